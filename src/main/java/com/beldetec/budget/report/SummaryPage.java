/*
 * Fragment that inflates the debts dynamics table layout and lends its view to a
 * DebtsDynamicsFragment set through setReport. It uses the same drawer_debts_dynamics title and
 * menu string as DetailPage, and visibility changes are ignored.
 */
package com.beldetec.budget.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

public class SummaryPage extends BaseBudgetFragment{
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
        View v = inflater.inflate(R.layout.report_debts_dynamics_table, container, false);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(report != null){
            // On each resume, and only after setReport, the report gets this view and refreshes.
            // It passes true with the table layout, where DetailPage passes false with the chart
            // layout.
            report.setViewAndRefresh(true, getView());
        }
    }

    public void setReport(DebtsDynamicsFragment report) {
        this.report = report;
    }
}
