/*
 * Hosts the settings tab of an SMS template editor and hands its lifecycle to a shared
 * SmsTemplateFragment. onCreateView inflates the settings layout. onResume then passes that root
 * view to setPanelView with false, and each visibility change calls onToggle with false;
 * CategoryRulePage passes true to the same methods. Until setTemplateFragment has been called,
 * both hooks do nothing.
 */
package com.beldetec.budget.roster;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

public class AmountRulePage extends BaseBudgetFragment {

    /**
     * Stays null until setTemplateFragment runs, so every use below is guarded.
     */
    private SmsTemplateFragment templateFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_roster_item_sms_settings, container, false);
    }

    @Override
    public String getAppName() {
        return getString(R.string.sms_template);
    }

    @Override
    public int getMenuResId() {
        return R.string.settings_tab;
    }

    @Override
    public void onResume() {
        super.onResume();

        // By onResume, getView returns the layout inflated in onCreateView, so the template
        // fragment receives this page's panel.
        if (templateFragment != null) {
            templateFragment.setPanelView(false, getView());
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // A page restored before setTemplateFragment has run does nothing here.
        if (templateFragment != null)
            templateFragment.onToggle(false, visible);
    }

    public void setTemplateFragment(SmsTemplateFragment templateFragment) {
        this.templateFragment = templateFragment;
    }
}
