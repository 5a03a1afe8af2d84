package com.beldetec.budget.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beldetec.budget.browse.DateUtils;

/**
 * A small round label (e.g. a count) that floats over the top right corner of a target view. On
 * its first badge the target is wrapped in a frame of the target's size, so that the badge can lie
 * over it; the frame stays, and clearBadges on the target's parent removes the badges again.
 */
public class FloatingBadge extends TextView {

    private static final int BADGE_COLOR = Color.rgb(229, 57, 53);

    private final View target;

    public FloatingBadge(Context context, View target) {
        super(context);
        this.target = target;
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        int horizontal = DateUtils.dpToPx(5);
        int vertical = DateUtils.dpToPx(1);
        setPadding(horizontal, vertical, horizontal, vertical);
        setMinWidth(DateUtils.dpToPx(18));
        GradientDrawable background = new GradientDrawable();
        background.setColor(BADGE_COLOR);
        background.setCornerRadius(DateUtils.dpToPx(9));
        setBackgroundDrawable(background);
    }

    /**
     * Puts the badge over the top right corner of the target.
     */
    public void show() {
        // Returns null while the target has no ViewGroup parent, e.g. before it is put in a
        // layout; no badge appears then.
        ViewGroup container = wrapTarget();
        if (container == null) {
            return;
        }
        // A view may have only one parent and addView throws otherwise, so a badge shown again is
        // first taken off its old frame.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        container.addView(this, params);
        setVisibility(View.VISIBLE);
    }

    /**
     * Removes every badge that lies directly in the parent view.
     */
    public static void clearBadges(View parent) {
        // Pass the target's parent after show(), i.e. the frame; the badges lie there, not in the
        // outer layout.
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            // Goes backwards so that a removal does not shift the children still to check.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (group.getChildAt(i) instanceof FloatingBadge) {
                    group.removeViewAt(i);
                }
            }
        }
    }

    private ViewGroup wrapTarget() {
        if (!(target.getParent() instanceof ViewGroup)) {
            return null;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        // A target already wrapped reuses its frame, so repeated shows never nest frames.
        if (parent instanceof BadgeFrame) {
            return parent;
        }
        // The frame takes the target's place and layout in the parent; the target fills the frame.
        BadgeFrame frame = new BadgeFrame(getContext());
        int index = parent.indexOfChild(target);
        // The target's layout params are read before it is removed and go to the frame, so the
        // frame keeps the target's size and position rules in the parent.
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        parent.removeViewAt(index);
        frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(frame, index, targetParams);
        return frame;
    }

    /**
     * The frame that holds a target together with its badges.
     */
    private static class BadgeFrame extends FrameLayout {
        BadgeFrame(Context context) {
            super(context);
            // Children of the frame may draw outside its bounds.
            setClipChildren(false);
        }
    }
}
