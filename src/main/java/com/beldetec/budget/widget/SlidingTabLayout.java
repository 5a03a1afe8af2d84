/*
 * Keeps a scrollable row of titles in step with a ViewPager. setViewPager fills a TabStrip from
 * the adapter and registers a PageListener. As the pager moves, the listener passes the page and
 * its fraction to the strip, which stores them and redraws, then scrolls the row so the current
 * title stays near the left edge. The strip's selectedPosition and selectionOffset are the state
 * these paths share, while selectTab only marks titles as selected. A colorizer may be set at any
 * time and triggers a redraw; without one, fixed default colours are used.
 */
package com.beldetec.budget.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Row of tab titles over a ViewPager. There is one title per page of the pager's adapter, taken
 * from getPageTitle; a click on a title selects its page, and a strip under the titles follows the
 * pager while it scrolls. The colours of the strip and of the dividers between the titles come
 * from a TabColorizer.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the colour of the selection strip and of the divider for a tab position.
     */
    public interface TabColorizer {

        /**
         * Asked on every draw, for the selected tab and, mid-scroll, for the next one.
         */
        int getIndicatorColor(int position);

        /**
         * Asked for each divider i, the one between titles i and i + 1.
         */
        int getDividerColor(int position);
    }

    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;

    private final int titleOffset;
    private final TabStrip tabStrip;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The strip fills the width when the titles are narrower than the screen.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // Truncated to whole pixels: 24 dp at density 1.5 gives 36 px.
        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        tabStrip = new TabStrip(context);
        // The strip is the scroll view's only child; all title views live inside it.
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.setColorizer(colorizer);
    }

    /**
     * Builds one title per page of the pager's current adapter, so the adapter must be set on the
     * pager before this is called.
     */
    public void setViewPager(ViewPager pager) {
        // Old titles are dropped first; a null pager leaves the row empty.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // Without an adapter the row stays empty, and setViewPager must be called again once one
        // is set.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = createTabView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            // A null title gives an empty label. Other titles are upper-cased in the default
            // locale.
            tabView.setText(title == null ? "" : title.toString().toUpperCase(Locale.getDefault()));
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 makes the titles share the strip's width equally.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // Places the strip and the selected state under the current page before any scroll event
        // arrives.
        int current = viewPager.getCurrentItem();
        tabStrip.onPageChanged(current, 0f);
        tabStrip.selectTab(current);
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setSingleLine(true);
        int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        TypedValue outValue = new TypedValue();
        // Themes without the attribute leave the title with no touch feedback background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            textView.setBackgroundResource(outValue.resourceId);
        }
        return textView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Realigns the row with the pager's current page whenever the view is attached.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so that the given tab, moved by the given pixels, stays in view a little way from the
     * left edge.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        int tabCount = tabStrip.getChildCount();
        if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // Tab 0 at rest scrolls to its own left edge. Any later position backs off by
            // titleOffset so the previous title still shows. Example: left 400 and titleOffset 48
            // give 352.
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= titleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0, which is ViewPager.SCROLL_STATE_IDLE, so selections made before any drag
         * count as idle.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = tabStrip.getChildCount();
            if (tabCount == 0 || position < 0 || position >= tabCount) {
                return;
            }
            // position is the left page of the two in view, and positionOffset runs from 0 to 1
            // towards the next one.
            tabStrip.onPageChanged(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // The row scrolls by the same fraction of the title's width. Example: offset 0.25 on a
            // 200 px title gives 50 px.
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging, onPageScrolled already moves the strip; an idle selection (a click
            // or a programmatic change) jumps straight to the page.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Runs in every scroll state, so the title's selected state always follows the page.
            tabStrip.selectTab(position);
        }
    }

    /**
     * Holds the title views and draws the selection strip under them, a thin line along the
     * bottom and a divider between neighbouring titles.
     */
    private static class TabStrip extends LinearLayout {
        private static final int BOTTOM_BORDER_DIPS = 2;
        private static final int INDICATOR_DIPS = 6;
        private static final int DIVIDER_DIPS = 1;
        /**
         * The dividers span this fraction of the strip's height, centred.
         */
        private static final float DIVIDER_HEIGHT = 0.5f;
        private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
        private static final int DEFAULT_DIVIDER_ALPHA = 0x20;
        private static final int BOTTOM_BORDER_ALPHA = 0x26;

        private final int bottomBorderThickness;
        private final int indicatorThickness;
        private final Paint fillPaint = new Paint();
        private final Paint dividerPaint = new Paint();

        private TabColorizer colorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; without this, no strip or dividers would
            // appear.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            bottomBorderThickness = (int) (BOTTOM_BORDER_DIPS * density);
            indicatorThickness = (int) (INDICATOR_DIPS * density);
            dividerPaint.setStrokeWidth((int) (DIVIDER_DIPS * density));
        }

        void setColorizer(TabColorizer colorizer) {
            this.colorizer = colorizer;
            invalidate();
        }

        /**
         * Stores the state read by onDraw and redraws; it is called both while scrolling and on
         * idle selection.
         */
        void onPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        void selectTab(int position) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
        }

        private int indicatorColor(int position) {
            return colorizer != null ? colorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        private int dividerColor(int position) {
            if (colorizer != null) {
                return colorizer.getDividerColor(position);
            }
            return Color.argb(DEFAULT_DIVIDER_ALPHA, 0, 0, 0);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int height = getHeight();
            final int childCount = getChildCount();

            // A position beyond the titles draws no strip or border, only the dividers.
            if (childCount > 0 && selectedPosition < childCount) {
                View selectedTitle = getChildAt(selectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                int color = indicatorColor(selectedPosition);

                // While the pager is between two pages the strip lies between their titles and
                // its colour is a mix of both.
                if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                    int nextColor = indicatorColor(selectedPosition + 1);
                    if (color != nextColor) {
                        // The ratio weights the first colour, so the strip turns from the current
                        // tab's colour at offset 0 to the next tab's at 1.
                        color = blendColors(nextColor, color, selectionOffset);
                    }
                    View nextTitle = getChildAt(selectedPosition + 1);
                    left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                    right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
                }

                fillPaint.setColor(color);
                canvas.drawRect(left, height - indicatorThickness, right, height, fillPaint);

                // A full-width border in the strip's colour at alpha 0x26, thinner than the
                // indicator and drawn over its lower part.
                fillPaint.setColor(setAlpha(color, BOTTOM_BORDER_ALPHA));
                canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, fillPaint);
            }

            // Example: for a height of 100, the top is (100 - 50) / 2 = 25, so each divider runs
            // from 25 to 75.
            int separatorTop = (int) ((height - height * DIVIDER_HEIGHT) / 2);
            // childCount - 1 dividers, each on a title's right edge; none after the last one.
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                dividerPaint.setColor(dividerColor(i));
                canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                        separatorTop + height * DIVIDER_HEIGHT, dividerPaint);
            }
        }

        /**
         * Keeps the red, green and blue values and replaces only the alpha.
         */
        private static int setAlpha(int color, int alpha) {
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }

        private static int blendColors(int color1, int color2, float ratio) {
            final float inverseRatio = 1f - ratio;
            float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
            float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
            float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
            // Each channel is mixed on its own and truncated, and the result is opaque. Example:
            // red 255 against 0 at ratio 0.25 gives 63.
            return Color.rgb((int) r, (int) g, (int) b);
        }
    }
}
