/*
 * Shows the settlements tab of the party editor inside PartyFragment's pager and hands its view
 * back to that fragment on each resume.
 */
package com.beldetec.budget.catalog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

public class PartySettlementsFragment extends BaseBudgetFragment {

    /**
     * Back-reference set through setPartyFragment by PartyFragment.setupPager; each use checks it
     * for null.
     */
    private PartyFragment partyFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_catalog_item_party_settlement, container, false);
        return rootView;
    }

    @Override
    public String getAppName() {
        return getString(R.string.party);
    }

    @Override
    public int getMenuResId() {
        return R.string.party_settlements_tab;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (partyFragment != null) {
            // Passes false, so PartyFragment stores this view in contactPanel. Together with the
            // contacts tab's call, this lets setupContent wire the list and load the settlements.
            partyFragment.setContactView(false, getView());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Passes false for fromContact as the settlements tab; a tab restored before
        // setPartyFragment has run does nothing here.
        if (partyFragment != null)
            partyFragment.onSettingsChanged(false, isVisibleToUser);
    }

    public void setPartyFragment(PartyFragment partyFragment) {
        this.partyFragment = partyFragment;
    }
}
