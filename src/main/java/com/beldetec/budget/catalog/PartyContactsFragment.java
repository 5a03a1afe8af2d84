/*
 * Shows the contacts tab of the party editor inside PartyFragment's pager and hands its view back
 * to that fragment whenever it resumes.
 */
package com.beldetec.budget.catalog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

public class PartyContactsFragment extends BaseBudgetFragment {

    /**
     * Set through setPartyFragment by PartyFragment.setupPager; every use checks it for null.
     */
    private PartyFragment partyFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_catalog_item_party_contacts, container, false);
        return rootView;
    }

    @Override
    public String getAppName() {
        return getString(R.string.party);
    }

    @Override
    public int getMenuResId() {
        return R.string.party_contacts_tab;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (partyFragment != null) {
            // Passes true, so PartyFragment stores this view in its settlementsPanel field.
            // setupContent runs its body only once both tab views are stored.
            partyFragment.setContactView(true, getView());
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // As in onResume, a tab restored before setPartyFragment has run does nothing here.
        if (partyFragment != null)
            partyFragment.onSettingsChanged(true, isVisibleToUser);
    }

    public void setPartyFragment(PartyFragment partyFragment) {
        this.partyFragment = partyFragment;
    }

}
