/*
 * Lays out a content child and a full-height panel child, and places the panel's top by
 * interpolating between a collapsed top and an expanded top with slideOffset. A ViewDragHelper,
 * driven by the inner DragCallback, moves the panel. Touch interception decides which gestures
 * reach the helper, the callback clamps the movement and keeps slideOffset in step, and on release
 * the panel settles at one end frame by frame through computeScroll. When the helper goes idle,
 * slideOffset and expanded are recomputed from the panel's top. slideTo either animates the same
 * way or, before the first layout after attaching, only stores the offset for onLayout.
 */
package com.beldetec.budget.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout of two children: the first is the main content at the top, the second a panel that
 * slides up over it. Collapsed, the panel's top rests at the bottom of the layout minus a peek
 * height, or, with attachToBottomOfFirstChild, at the bottom of the first child. Expanded, it
 * covers the whole layout. The panel is dragged up and down by touch and settles in the nearer
 * state.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * In dp; the constructor converts both values to pixels with the screen density.
     */
    private static final int DEFAULT_PEEK_HEIGHT_DP = 68;
    private static final int MIN_FLING_VELOCITY_DP = 400;

    /**
     * Does all dragging and settling of the panel; DragCallback decides what it may move and
     * where.
     */
    private final ViewDragHelper dragHelper;
    /**
     * Pixels, rounded to nearest: at density 2.0, 68 * 2 + 0.5 = 136.5, so 136.
     */
    private final int peekHeight;

    /**
     * 0 is collapsed, 1 is expanded.
     */
    private float slideOffset = 0f;
    /**
     * True only while the panel rests at the expanded top; it is not set while dragging.
     */
    private boolean expanded = false;
    private boolean enableDragViewTouchEvents = false;
    private boolean attachToBottomOfFirstChild = false;
    /**
     * While true, slideTo stores the offset instead of animating, because the panel has no valid
     * position yet; onLayout clears it and onAttachedToWindow sets it again.
     */
    private boolean firstLayout = true;

    /**
     * Down point and hit result of the current gesture, shared by onInterceptTouchEvent and
     * onTouchEvent.
     */
    private float downX;
    private float downY;
    private boolean touchInPanel;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        peekHeight = (int) (DEFAULT_PEEK_HEIGHT_DP * density + 0.5f);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
        // Flings slower than this many pixels per second reach onViewReleased with a velocity of
        // 0.
        dragHelper.setMinVelocity(MIN_FLING_VELOCITY_DP * density);
    }

    /**
     * With true, touches on the panel also reach the panel's own children (a list can be clicked
     * and scrolled); the panel is dragged only once a vertical drag passes the touch slop. With
     * false, every touch that starts on the panel drags it.
     */
    public void setEnableDragViewTouchEvents(boolean enabled) {
        this.enableDragViewTouchEvents = enabled;
    }

    /**
     * With true, the collapsed panel starts right below the first child instead of a fixed peek
     * height above the bottom.
     */
    public void setAttachToBottomOfFirstChild(boolean attach) {
        this.attachToBottomOfFirstChild = attach;
        // collapsedTop depends on this flag, so the panel must be placed again.
        requestLayout();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void collapse() {
        slideTo(0f);
    }

    /**
     * Before the first layout, the offset is stored and a layout is requested so that onLayout
     * places the panel there. Afterwards, the move is animated; smoothSlideViewTo returns false
     * when the panel is already at the target, and the state is then set here because no drag
     * state change will follow.
     */
    private void slideTo(float offset) {
        View panel = getPanel();
        if (panel == null) {
            return;
        }
        if (firstLayout || !ViewCompat.isLaidOut(this)) {
            slideOffset = offset;
            expanded = offset >= 1f;
            requestLayout();
            return;
        }
        int top = topForOffset(offset);
        if (dragHelper.smoothSlideViewTo(panel, panel.getLeft(), top)) {
            // computeScroll carries the animation on, and onViewDragStateChanged sets the final
            // state.
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            slideOffset = offset;
            expanded = offset >= 1f;
        }
    }

    /**
     * Only the first two children are measured and laid out; any further child is ignored.
     */
    private View getMainContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int expandedTop() {
        return getPaddingTop();
    }

    /**
     * Reads measured sizes, so it is valid only after onMeasure. Example: height 1000, no padding
     * and a peek of 136 give 864; with attachToBottomOfFirstChild and a main child 400 tall, it
     * gives 400.
     */
    private int collapsedTop() {
        View main = getMainContent();
        int top;
        if (attachToBottomOfFirstChild && main != null) {
            top = getPaddingTop() + main.getMeasuredHeight();
        } else {
            top = getMeasuredHeight() - getPaddingBottom() - peekHeight;
        }
        // Keeps the result between the expanded top and the inner bottom edge; if both limits
        // cross, the expanded top wins.
        return Math.max(expandedTop(), Math.min(top, getMeasuredHeight() - getPaddingBottom()));
    }

    private int topForOffset(float offset) {
        int collapsed = collapsedTop();
        // Linear interpolation, truncated: with collapsed 864 and expanded 0, an offset of 0.5
        // gives 864 - 432 = 432.
        return (int) (collapsed - (collapsed - expandedTop()) * offset);
    }

    private float offsetForTop(int top) {
        // Inverse of topForOffset: a top of 432 in a range of 864 gives (864 - 432) / 864 = 0.5.
        // With no room to slide, it returns 0 to avoid dividing by zero.
        int range = collapsedTop() - expandedTop();
        if (range <= 0) {
            return 0f;
        }
        return (float) (collapsedTop() - top) / range;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever their mode, so the layout always takes all the space
        // offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();

        View main = getMainContent();
        if (main != null && main.getVisibility() != GONE) {
            LayoutParams lp = main.getLayoutParams();
            int heightSpec;
            if (lp.height == LayoutParams.MATCH_PARENT) {
                heightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY);
            } else if (lp.height == LayoutParams.WRAP_CONTENT) {
                heightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST);
            } else {
                // A fixed height in pixels is used exactly, even if it exceeds the inner height.
                heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            }
            main.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), heightSpec);
        }
        View panel = getPanel();
        if (panel != null && panel.getVisibility() != GONE) {
            // The panel is as tall as the layout, so that expanded it covers everything.
            panel.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        View main = getMainContent();
        if (main != null && main.getVisibility() != GONE) {
            main.layout(left, getPaddingTop(), left + main.getMeasuredWidth(), getPaddingTop() + main.getMeasuredHeight());
        }
        View panel = getPanel();
        if (panel != null && panel.getVisibility() != GONE) {
            // Uses the stored offset, so a layout pass during or after a drag keeps the panel
            // where it is.
            int top = topForOffset(slideOffset);
            panel.layout(left, top, left + panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
        }
        // From now on, slideTo animates.
        firstLayout = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A reattached layout has to be laid out again before slideTo may animate.
        firstLayout = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View panel = getPanel();
        if (panel == null || !isEnabled()) {
            // Resets the helper so that no half-tracked gesture is left behind.
            dragHelper.cancel();
            return false;
        }
        int action = ev.getActionMasked();
        // A finished gesture is never taken over; the helper forgets it.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            dragHelper.cancel();
            return false;
        }
        float x = ev.getX();
        float y = ev.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            // Hit-tests against the panel's current bounds, which move with the slide.
            touchInPanel = dragHelper.isViewUnder(panel, (int) x, (int) y);
            // Without child touch events, the down goes straight to the helper and the whole
            // gesture is claimed, so the panel's children see none of it.
            if (touchInPanel && !enableDragViewTouchEvents) {
                dragHelper.processTouchEvent(ev);
                return true;
            }
        } else if (action == MotionEvent.ACTION_MOVE && touchInPanel) {
            float dy = y - downY;
            // An expanded panel leaves the drag to its content while that content can still
            // scroll in the drag direction.
            if (expanded && canScrollAt(panel, dy > 0 ? -1 : 1, (int) (x - panel.getLeft()), (int) (y - panel.getTop()))) {
                return false;
            }
            // A move that is mostly sideways, or none at all, stays with the children; for
            // example, dy = 5 and dx = 10 is not intercepted.
            if (Math.abs(dy) <= Math.abs(x - downX)) {
                return false;
            }
        }
        // The helper intercepts only once the vertical move passes its touch slop and the panel is
        // captured.
        return touchInPanel && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || getPanel() == null) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A down reaches here when no child took it, so the hit test is done again.
            touchInPanel = dragHelper.isViewUnder(getPanel(), (int) ev.getX(), (int) ev.getY());
        }
        if (!touchInPanel) {
            // Touches outside the panel are not consumed, so the views below keep them.
            return false;
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    /**
     * Whether the view under (x, y), relative to v, or one of its descendants there can scroll
     * vertically in the given direction (negative: towards the top).
     */
    private boolean canScrollAt(View v, int direction, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            // Children are checked last to first, so the child drawn on top at the point is asked
            // first; each level passes on coordinates relative to that child.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE
                        && x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom()
                        && canScrollAt(child, direction, x - child.getLeft(), y - child.getTop())) {
                    return true;
                }
            }
        }
        // When no child under the point can scroll, the view itself decides.
        return v.canScrollVertically(direction);
    }

    @Override
    public void computeScroll() {
        // Advances the settle animation by one step per frame until the helper reports it
        // finished.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without parameters get full width and wrapped height.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Parameters that fail this check are converted by generateLayoutParams(LayoutParams) when
        // a child is added.
        return p instanceof MarginLayoutParams;
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the panel can be captured; the main content never moves.
            return child == getPanel();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps the panel between fully expanded and collapsed.
            return Math.max(expandedTop(), Math.min(top, collapsedTop()));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeping the current left rules out any sideways movement.
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // With a range of 0, the helper does not take vertical drags past the slop.
            return collapsedTop() - expandedTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Keeps slideOffset in step during drags and settling, which onLayout relies on.
            slideOffset = offsetForTop(top);
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // An upward fling opens the panel and a downward one closes it, wherever it was
            // released. With no velocity, the nearer end wins: released at 0.6 it expands, at 0.4
            // it collapses.
            boolean open = yvel < 0 || (yvel == 0 && slideOffset > 0.5f);
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), open ? expandedTop() : collapsedTop());
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                View panel = getPanel();
                if (panel != null) {
                    slideOffset = offsetForTop(panel.getTop());
                    // Requires some room to slide, so a layout with no travel range never counts
                    // as expanded.
                    expanded = panel.getTop() <= expandedTop() && collapsedTop() > expandedTop();
                }
            }
        }
    }
}
