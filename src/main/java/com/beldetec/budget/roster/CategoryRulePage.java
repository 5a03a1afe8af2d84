/*
 * Hosts the parsing tab of an SMS template editor and hands its lifecycle to a shared
 * SmsTemplateFragment. onCreateView inflates the parsing layout. onResume then passes that root
 * view to setPanelView with true, and each visibility change calls onToggle with true;
 * AmountRulePage passes false to the same methods. Until setTemplateFragment has been called, both
 * hooks are skipped.
 */
package com.beldetec.budget.roster;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

public class CategoryRulePage extends BaseBudgetFragment {

    /**
     * Stays null until setTemplateFragment runs, so each call through it is guarded.
     */
    private SmsTemplateFragment templateFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_roster_item_sms_parsing, container, false);
    }

    @Override
    public String getAppName() {
        return getString(R.string.sms_template);
    }

    @Override
    public int getMenuResId() {
        return R.string.parsing_tab;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The true flag is what sets this page apart from AmountRulePage when the shared fragment
        // receives the view.
        if (templateFragment != null) {
            templateFragment.setPanelView(true, getView());
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // As in onTabSelected, a page restored before setTemplateFragment has run does nothing
        // here.
        if (templateFragment != null)
            templateFragment.onToggle(true, visible);
    }

    public void setTemplateFragment(SmsTemplateFragment templateFragment) {
        this.templateFragment = templateFragment;
    }
}
