package com.beldetec.budget.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An ExpandableListView whose groups open and close with a short animation of their child rows:
 * on expand the rows grow down from their top edge and fade in, on collapse they shrink and fade
 * out before the group is closed. The adapter must extend AnimatedBaseAdapter, which gives the
 * child rows through getRealChildView and countChildren. Plain expandGroup and collapseGroup still
 * work without animation.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final long ANIMATION_DURATION = 250;

    private AnimatedBaseAdapter adapter;
    private boolean animationEnabled = true;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter is shown but not animated; the animated calls then act at once.
        this.adapter = adapter instanceof AnimatedBaseAdapter ? (AnimatedBaseAdapter) adapter : null;
    }

    /**
     * Groups expand and collapse at once from now on, also through the animated calls.
     */
    public void disableAnimation() {
        animationEnabled = false;
    }

    private boolean isAnimationPossible() {
        // A list that is not attached is not drawn, so no animation would end, and a collapse
        // waiting on one would never happen.
        return animationEnabled && adapter != null && getWindowToken() != null;
    }

    /**
     * Expands the group; its child rows are animated as the list binds them.
     */
    public boolean expandGroupWithAnimation(int groupPosition) {
        if (isAnimationPossible() && !isGroupExpanded(groupPosition)) {
            final Integer group = groupPosition;
            // Marked before expandGroup, so the rows bound for the opening group start the grow
            // animation in getChildView.
            adapter.expandingGroups.add(group);
            // The mark is dropped once the animation time has passed, so rows bound later by
            // scrolling are not animated again.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.expandingGroups.remove(group);
                    }
                }
            }, ANIMATION_DURATION);
        }
        // The group is expanded whether or not the animation applies.
        return expandGroup(groupPosition);
    }

    /**
     * Animates the visible child rows of the group away, then collapses it. Returns false when the
     * group was not expanded.
     */
    public boolean collapseGroupWithAnimation(final int groupPosition) {
        if (!isGroupExpanded(groupPosition)) {
            return false;
        }
        if (!isAnimationPossible()) {
            return collapseGroup(groupPosition);
        }
        final Integer group = groupPosition;
        // A second call during a running collapse returns true without restarting it.
        if (adapter.collapsingGroups.contains(group)) {
            // already on its way
            return true;
        }
        final List<View> rows = getVisibleChildRows(groupPosition);
        // A group with no child row on screen has nothing to animate and is closed at once.
        if (rows.isEmpty()) {
            return collapseGroup(groupPosition);
        }
        // Stops a running expand, so rows rebound during the collapse don't grow again.
        adapter.expandingGroups.remove(group);
        adapter.collapsingGroups.add(group);
        for (int i = 0; i < rows.size(); i++) {
            Animation animation = createAnimation(false);
            // Every row shares one duration, so only the last row's listener closes the group.
            if (i == rows.size() - 1) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The group is closed after the current frame, not inside the draw pass
                        // that ends the animation.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (View row : rows) {
                                    // Collapse animations fill after, keeping the rows hidden
                                    // until they are cleared here.
                                    row.clearAnimation();
                                }
                                // The adapter may have been replaced meanwhile by one that does
                                // not animate.
                                if (adapter != null) {
                                    adapter.collapsingGroups.remove(group);
                                }
                                collapseGroup(groupPosition);
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            rows.get(i).startAnimation(animation);
        }
        return true;
    }

    /**
     * Collapses every expanded group at once.
     */
    public void collapseAllGroups() {
        ExpandableListAdapter listAdapter = getExpandableListAdapter();
        if (listAdapter != null) {
            for (int i = 0; i < listAdapter.getGroupCount(); i++) {
                if (isGroupExpanded(i)) {
                    collapseGroup(i);
                }
            }
        }
    }

    private List<View> getVisibleChildRows(int groupPosition) {
        List<View> rows = new ArrayList<View>();
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            // Visible view i sits at flat position first + i. Only child rows of this group are
            // kept.
            long packed = getExpandableListPosition(first + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(packed) == groupPosition) {
                rows.add(getChildAt(i));
            }
        }
        return rows;
    }

    static Animation createAnimation(boolean expand) {
        AnimationSet set = new AnimationSet(true);
        // Scales height only, pivoting on the top edge, so rows grow down from or shrink up to
        // their top.
        set.addAnimation(new ScaleAnimation(1f, 1f, expand ? 0f : 1f, expand ? 1f : 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f));
        set.addAnimation(new AlphaAnimation(expand ? 0f : 1f, expand ? 1f : 0f));
        set.setDuration(ANIMATION_DURATION);
        // Only a collapse fills after, so its rows stay shrunk and transparent until the group
        // closes.
        set.setFillAfter(!expand);
        return set;
    }

    /**
     * Adapter for AnimatedExpandableListView. Subclasses give their child rows through
     * getRealChildView and the number of child rows of a group through countChildren; the list
     * animates the rows it gets from here.
     */
    public static abstract class AnimatedBaseAdapter extends BaseExpandableListAdapter {

        /**
         * Group positions whose rows animate. Only the list adds and removes them.
         */
        final Set<Integer> expandingGroups = new HashSet<Integer>();
        final Set<Integer> collapsingGroups = new HashSet<Integer>();

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int countChildren(int groupPosition);

        @Override
        public int getChildrenCount(int groupPosition) {
            return countChildren(groupPosition);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (view != null) {
                if (expandingGroups.contains(groupPosition)) {
                    Animation running = view.getAnimation();
                    // A row rebound while its grow animation runs is not restarted.
                    if (running == null || running.hasEnded()) {
                        view.startAnimation(createAnimation(true));
                    }
                } else if (!collapsingGroups.contains(groupPosition)) {
                    // a recycled row may still carry the end state of a collapse
                    view.clearAnimation();
                }
            }
            return view;
        }
    }
}
