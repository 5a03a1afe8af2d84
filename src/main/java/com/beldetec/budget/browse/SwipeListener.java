package com.beldetec.budget.browse;

import android.view.View;

/**
 * Receives the swipes that a SwipeTouchListener recognises on a view.
 */
public interface SwipeListener {

    /**
     * Each method receives the view the fling was made on.
     */
    void onSwipeUp(View view);

    void onSwipeDown(View view);

    void onSwipeLeft(View view);

    void onSwipeRight(View view);
}
