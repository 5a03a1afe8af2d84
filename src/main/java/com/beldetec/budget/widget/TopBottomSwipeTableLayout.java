package com.beldetec.budget.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TableLayout;

/**
 * TableLayout for the dashboard's bottom sheet: a swipe from bottom to top that starts anywhere on
 * the table, also on one of its icons, asks the listener to hide the sheet. Taps still reach the
 * cells.
 */
public class TopBottomSwipeTableLayout extends TableLayout {

    /**
     * Told when the user swipes the table upwards.
     */
    public interface TableSwipeListener {
        void onHideBottomSheet();
    }

    private TableSwipeListener listener;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean swiped;

    public TopBottomSwipeTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListener(TableSwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // getAction() is not masked, so pointer-down and pointer-up events of a second finger fall
        // to default.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Each gesture starts unswiped, so the listener can fire again on the next one.
                swiped = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move mostly upwards and longer than the touch slop (several times, so that a
                // shaky tap stays a tap) is taken from the cells and handled here.
                float dy = downY - event.getY();
                float dx = Math.abs(event.getX() - downX);
                // With a touch slop of 24 px, the finger must have moved more than 72 px up and
                // more up than sideways.
                if (dy > touchSlop * 3 && dy > dx) {
                    // Taking the gesture cancels it for the cells. Later events come to
                    // onTouchEvent, which keeps the downX and downY recorded here.
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiped = false;
                // Claiming the DOWN makes the following moves arrive here when no cell takes the
                // touch.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = downY - event.getY();
                float dx = Math.abs(event.getX() - downX);
                // swiped makes the listener fire only once per gesture, however far the finger
                // goes.
                if (!swiped && dy > touchSlop * 3 && dy > dx) {
                    swiped = true;
                    if (listener != null) {
                        listener.onHideBottomSheet();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
