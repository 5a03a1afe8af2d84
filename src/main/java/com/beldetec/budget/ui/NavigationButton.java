package com.beldetec.budget.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

/**
 * A round floating button that shows one content view (usually an icon) in its middle and sits in
 * a corner or at the middle of an edge of its parent. Built with {@link Builder}; a click on it
 * goes to the listener set with setOnClickListener.
 */
public class NavigationButton extends FrameLayout {

    /**
     * Positions, numbered clockwise from the middle of the top edge.
     */
    public static final int POSITION_TOP_CENTER = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_RIGHT_CENTER = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_BOTTOM_CENTER = 5;
    public static final int POSITION_BOTTOM_LEFT = 6;
    public static final int POSITION_LEFT_CENTER = 7;
    public static final int POSITION_TOP_LEFT = 8;

    private static final int SIZE_DP = 56;
    private static final int MARGIN_DP = 16;

    public NavigationButton(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(BaseBudgetFragment.resolveThemeColor(context.getTheme(), R.attr.handyFabBackground));
        setBackgroundDrawable(background);
    }

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    private static int gravityOf(int position) {
        switch (position) {
            case POSITION_TOP_CENTER:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case POSITION_TOP_RIGHT:
                return Gravity.TOP | Gravity.RIGHT;
            case POSITION_RIGHT_CENTER:
                return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            case POSITION_BOTTOM_CENTER:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case POSITION_BOTTOM_LEFT:
                return Gravity.BOTTOM | Gravity.LEFT;
            case POSITION_LEFT_CENTER:
                return Gravity.LEFT | Gravity.CENTER_VERTICAL;
            case POSITION_TOP_LEFT:
                return Gravity.TOP | Gravity.LEFT;
            case POSITION_BOTTOM_RIGHT:
            default:
                return Gravity.BOTTOM | Gravity.RIGHT;
        }
    }

    /**
     * Layout parameters that put the button at the position inside the given parent. A
     * FrameLayout or RelativeLayout parent places it exactly; any other parent only gets its size
     * and margins.
     */
    private ViewGroup.LayoutParams layoutParamsFor(ViewGroup parent, int position) {
        int size = dp(getContext(), SIZE_DP);
        int margin = dp(getContext(), MARGIN_DP);
        if (parent instanceof FrameLayout) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, gravityOf(position));
            params.setMargins(margin, margin, margin, margin);
            return params;
        } else if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            int gravity = gravityOf(position);
            int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            params.addRule(vertical == Gravity.TOP ? RelativeLayout.ALIGN_PARENT_TOP
                    : vertical == Gravity.BOTTOM ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.CENTER_VERTICAL);
            params.addRule(horizontal == Gravity.LEFT ? RelativeLayout.ALIGN_PARENT_LEFT
                    : horizontal == Gravity.RIGHT ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.CENTER_HORIZONTAL);
            return params;
        } else {
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            return params;
        }
    }

    public static class Builder {

        private final Context context;
        private View contentView;
        private ViewGroup parent;
        private int position = POSITION_BOTTOM_RIGHT;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        /**
         * The view group the button is added to; without one the button is built but not shown.
         */
        public Builder setParent(ViewGroup parent) {
            this.parent = parent;
            return this;
        }

        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public NavigationButton build() {
            NavigationButton button = new NavigationButton(context);
            if (contentView != null) {
                button.addView(contentView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            if (parent != null) {
                parent.addView(button, button.layoutParamsFor(parent, position));
            }
            return button;
        }
    }
}
