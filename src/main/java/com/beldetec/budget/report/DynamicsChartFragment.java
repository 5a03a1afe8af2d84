/*
 * Inflates the money dynamics chart page and, each time it resumes, hands its root view to the
 * FilterScreen given through setParent with false as the flag, while the matching table page
 * passes true for the same screen.
 */
package com.beldetec.budget.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

@SuppressWarnings("unused")
public class DynamicsChartFragment
        extends BaseBudgetFragment {
    private FilterScreen parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_money_dynamics_chart, container, false);
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.drawer_money_dynamics);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no parent set before resume the hand-off is skipped; getView() is available here
        // because onCreateView always returns the inflated layout.
        if (parent != null) {
            parent.setView(false, getView());
        }
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_money_dynamics;
    }

    public void onPageVisibilityChanged(boolean isVisible) {
    }

    public void setParent(FilterScreen parent) {
        this.parent = parent;
    }
}
