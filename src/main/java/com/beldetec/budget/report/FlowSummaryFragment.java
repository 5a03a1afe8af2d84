package com.beldetec.budget.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

/**
 * The table page of the flow report. It reports to its parent through setToggleView, passing true
 * for the table (sum) page. Its layout is the plain report table that the balance report's table
 * page uses as well.
 */
@SuppressWarnings("unused")
public class FlowSummaryFragment
        extends BaseBudgetFragment {
    /**
     * Null until setParent is called; while null the page does not report its view.
     */
    private ReportFragment parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_money_balance_table, container, false);
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.drawer_money_flow);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (parent != null) {
            // True marks the table (sum) page; getView is the layout inflated in onCreateView.
            parent.setToggleView(true, getView());
        }
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_money_flow;
    }

    /**
     * Left empty: the table page does nothing when its visibility changes.
     */
    public void onPageVisibilityChanged(boolean isVisible) {
    }

    public void setParent(ReportFragment parent) {
        this.parent = parent;
    }
}
