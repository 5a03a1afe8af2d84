package com.beldetec.budget.browse;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that recognises a fling in one of four directions on the view it is set on and
 * reports it to a SwipeListener. It only watches the touches: it never consumes them, so the view
 * keeps its own touch handling (a pager still pages, a clickable view still clicks). A view that
 * handles no touches itself must be clickable for the listener to see the whole gesture.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    /**
     * Shortest travel, in pixels, and lowest speed, in pixels per second, that count as a swipe.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final SwipeListener listener;
    private GestureDetector detector;
    private View touchedView;

    public SwipeTouchListener(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Created on the first touch, because the constructor has no context to build it with.
        if (detector == null) {
            detector = new GestureDetector(view.getContext(), new FlingListener());
        }
        // Saved for the fling callback, which receives only motion events. One listener may be set
        // on several views.
        touchedView = view;
        detector.onTouchEvent(event);
        // Returning false leaves every event to the view's own touch handling.
        return false;
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            // GestureDetector may pass a null start event, and such a fling is ignored.
            if (start == null || end == null || listener == null) {
                return false;
            }
            float diffX = end.getX() - start.getX();
            float diffY = end.getY() - start.getY();
            // The longer of the two moves decides the direction.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                // Both the distance and the speed must exceed 100. For example, a 150 px move at
                // 80 px/s is not a swipe.
                if (Math.abs(diffX) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
                    if (diffX > 0) {
                        listener.onSwipeRight(touchedView);
                    } else {
                        listener.onSwipeLeft(touchedView);
                    }
                    return true;
                }
            } else if (Math.abs(diffY) > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY) {
                if (diffY > 0) {
                    listener.onSwipeDown(touchedView);
                } else {
                    listener.onSwipeUp(touchedView);
                }
                return true;
            }
            return false;
        }
    }
}
