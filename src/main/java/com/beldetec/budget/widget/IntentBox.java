package com.beldetec.budget.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A TextBox with an action icon on the right: a tap on the icon hands the text to another app
 * (dialer, mail, map) through the intent the subclass builds. Blank text starts nothing.
 */
abstract class IntentBox extends TextBox {

    IntentBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The icon shown on the right, a framework drawable.
     */
    protected abstract int getActionIcon();

    /**
     * The intent that acts on the (trimmed, not blank) text.
     */
    protected abstract Intent buildIntent(String value);

    private void init() {
        Drawable icon = getResources().getDrawable(getActionIcon());
        setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of the compound drawables is the right one.
                Drawable right = getCompoundDrawables()[2];
                if (right == null) {
                    return false;
                }
                // Touches on the icon are taken here, the UP one starts the action.
                if (event.getX() >= v.getWidth() - v.getPaddingRight() - right.getBounds().width()) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        startAction();
                    }
                    // DOWN and MOVE are taken too, so the UP arrives here and the text field
                    // itself does not react to a tap on the icon.
                    return true;
                }
                return false;
            }
        });
    }

    private void startAction() {
        String value = getTextValue().trim();
        if (value.length() == 0) {
            return;
        }
        Intent intent = buildIntent(value);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(getContext() instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles it: nothing happens.
        }
    }
}
