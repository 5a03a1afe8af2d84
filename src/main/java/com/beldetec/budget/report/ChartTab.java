package com.beldetec.budget.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

/**
 * The chart page of the purchase report, its second page. On resume it hands its view to the
 * parent as page two, passing false. The line chart is laid out like the dynamics report's chart
 * page, so it uses that layout.
 */
@SuppressWarnings("unused")
public class ChartTab
        extends BaseBudgetFragment {
    /**
     * Null until setParent is called; until then onResume hands nothing over.
     */
    private PurchaseReportFragment parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_money_dynamics_chart, container, false);
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.drawer_purchase_report);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_purchase_report;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (parent != null) {
            // False marks the chart page; getView is the layout inflated in onCreateView.
            parent.setPageView(false, getView());
        }
    }

    /**
     * Left empty: the chart page does nothing when its visibility changes.
     */
    public void onVisibilityChanged(boolean isVisible) {
    }

    public void setParent(PurchaseReportFragment parent) {
        this.parent = parent;
    }
}
