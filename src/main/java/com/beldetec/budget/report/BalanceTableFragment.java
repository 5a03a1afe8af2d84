/*
 * Inflates the money balance table page and, each time it resumes, passes its root view to the
 * MoneyBalanceFragment given through setParent, with true as the flag so the report records it as
 * its table view.
 */
package com.beldetec.budget.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

@SuppressWarnings("unused")
public class BalanceTableFragment
        extends BaseBudgetFragment {
    private MoneyBalanceFragment parent;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_money_balance_table, container, false);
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
    public void onResume() {
        super.onResume();
        // With no parent set before resume the view is never reported, and the balance report,
        // which waits for both its table and chart views, does not set up its chart or table.
        if (parent != null) {
            parent.setView(true, getView());
        }
    }

    public void onPageVisibilityChanged(boolean isVisible) {
    }

    public void setParent(MoneyBalanceFragment parent) {
        this.parent = parent;
    }
}
