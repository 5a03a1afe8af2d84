package com.beldetec.budget.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

/**
 * A round floating button that shows one content view (usually an icon) in its middle and sits in
 * a bottom corner of its parent, a FrameLayout. Built with {@link Builder}; a click on it goes to
 * the listener set with setOnClickListener.
 */
public class NavigationButton extends FrameLayout {

    /**
     * The position that puts the button into the bottom left corner; any other keeps it in the
     * bottom right one.
     */
    private static final int POSITION_BOTTOM_LEFT = 6;

    /**
     * Button size and corner margin in dp. At density 2.625, 56 dp gives 147 px and 16 dp gives 42
     * px.
     */
    private static final int SIZE_DP = 56;
    private static final int MARGIN_DP = 16;

    public NavigationButton(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        // The fill comes from the theme attribute, so it follows the current theme.
        background.setColor(BaseBudgetFragment.resolveThemeColor(context.getTheme(), R.attr.handyFabBackground));
        setBackgroundDrawable(background);
    }

    private static int dp(Context context, int value) {
        // The cast drops the fraction: 10 dp at density 1.33 is 13.3 px and becomes 13.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    public static class Builder {

        private final Context context;
        private View contentView;
        private ViewGroup parent;
        /**
         * Starts at 0, so a builder without setPosition puts the button bottom right.
         */
        private int position;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        /**
         * The view group the button is added to.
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
            // A content view must be set. It keeps its own size and is centred in the circle.
            button.addView(contentView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            int size = dp(context, SIZE_DP);
            int margin = dp(context, MARGIN_DP);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size,
                    Gravity.BOTTOM | (position == POSITION_BOTTOM_LEFT ? Gravity.LEFT : Gravity.RIGHT));
            params.setMargins(margin, margin, margin, margin);
            // build adds the button to the parent itself. A parent must be set, and the caller
            // must not add the button again.
            parent.addView(button, params);
            return button;
        }
    }
}
