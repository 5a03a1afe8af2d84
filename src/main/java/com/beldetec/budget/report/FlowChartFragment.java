/*
 * Inflates the money flow chart page and, each time it resumes, hands its root view to the
 * ReportFragment given through setParent by calling setToggleView with false as the flag.
 */
package com.beldetec.budget.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

@SuppressWarnings("unused")
public class FlowChartFragment
        extends BaseBudgetFragment {
    private ReportFragment parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_money_flow_chart, container, false);
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.drawer_money_flow);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no parent set before resume the view is never handed over; getView() is available
        // here because onCreateView always returns the inflated layout.
        if (parent != null) {
            parent.setToggleView(false, getView());
        }
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_money_flow;
    }

    public void onPageVisibilityChanged(boolean isVisible) {
    }

    public void setParent(ReportFragment parent) {
        this.parent = parent;
    }
}
