/*
 * Fragment that inflates the debts chart layout and lends its view to a DebtsReportFragment set
 * through setReport. The title and the menu id both come from the drawer_debts_report string, and
 * visibility changes are ignored.
 */
package com.beldetec.budget.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

public class DebtsPage extends BaseBudgetFragment{
    private DebtsReportFragment report;

    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.drawer_debts_report);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_debts_report;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.report_debts_chart, container, false);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hand-off repeats on each resume, and only when setReport ran first. It passes false
        // with the chart layout, where MotionsPage passes true with the table layout.
        if(report != null){
            report.setView(false, getView());
        }
    }

    public void setReport(DebtsReportFragment report) {
        this.report = report;
    }
}
