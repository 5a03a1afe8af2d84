/*
 * Fragment that inflates the money balance chart layout and lends its view to a
 * MoneyBalanceFragment set through setReport. The title and the menu id both come from the
 * drawer_money_balance string, and visibility changes are ignored.
 */
package com.beldetec.budget.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

public class MoneyBalanceChartPage extends BaseBudgetFragment{
    private MoneyBalanceFragment report;

    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.drawer_money_balance);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_money_balance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.report_money_balance_chart, container, false);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(report != null){
            // The hand-off repeats on each resume and is skipped until setReport has run, so
            // setReport must come before this page resumes.
            report.setView(false, getView());
        }
    }

    public void setReport(MoneyBalanceFragment report) {
        this.report = report;
    }
}
