/*
 * Fragment that inflates the debts dynamics chart layout and lends its view to a
 * DebtsDynamicsFragment set through setReport. The title and the menu id both come from the
 * drawer_debts_dynamics string, and visibility changes are ignored.
 */
package com.beldetec.budget.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

public class DetailPage extends BaseBudgetFragment{
    private DebtsDynamicsFragment report;

    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.drawer_debts_dynamics);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_debts_dynamics;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.report_debts_dynamics_chart, container, false);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(report != null){
            // On each resume, and only after setReport, the report gets this view and refreshes.
            // It passes false with the chart layout, where SummaryPage passes true with the table
            // layout.
            report.setViewAndRefresh(false, getView());
        }
    }

    public void setReport(DebtsDynamicsFragment report) {
        this.report = report;
    }
}
