/*
 * Toggles answers in a grid whose items each hold a question view followed by an answer view.
 * onCreateView attaches one click listener to each item's question. With animation enabled, the
 * slide animation starts at once and the visibility flips 400 ms later; otherwise it flips
 * immediately. The options menu is cleared only while the drawer is closed.
 */
package com.beldetec.budget;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A fragment to show frequently asked questions. Clicking a question shows or hides its answer.
 */
public class FaqFragment extends BaseBudgetFragment implements OnClickListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_faq, container, false);

        // Attaching listener to list items.
        GridLayout gridLayout = view.findViewById(R.id.items);
        // Each grid child must be a LinearLayout whose child 0 is the question TextView and whose
        // child 1 is the answer, or the casts here and in the listener fail.
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            LinearLayout itemWrapper = (LinearLayout) gridLayout.getChildAt(i);
            TextView titleView = (TextView) itemWrapper.getChildAt(0);
            titleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(@NonNull final View view) {
                    hapticOnLongClick(view);
                    // Finding answer to show/hide.
                    final ViewGroup parent = (ViewGroup) view.getParent();
                    // The answer is found through the clicked view's parent, so one listener body
                    // works for every item without capturing the loop index.
                    final View answer = parent.getChildAt(1);
                    // Toggling answer visibility, with animation in the first case.
                    if (isAnimationEnabled()) {
                        Animation animation;
                        // slide_up is used for a visible answer and slide_down for a hidden one,
                        // and the visibility flip is delayed 400 ms so it follows the animation.
                        if (answer.getVisibility() == View.VISIBLE) {
                            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                        } else {
                            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                        }
                        answer.startAnimation(animation);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                answer.setVisibility(answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                            }
                        }, 400);
                    } else {
                        answer.setVisibility(answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onClick(@NonNull final View view) {
        // Clicks routed to the fragment itself only reach hapticOnLongClick.
        hapticOnLongClick(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Make sure that we will have separate menu added for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Make sure that we will have separate menu added for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu while the drawer is not opened.
        if (!getMainActivity().isDrawerOpen()) {
            menu.clear();
            super.onCreateOptionsMenu(menu, inflater);
        }
    }
}
