/*
 * Wizard step where the user picks two currencies, one saved under the currency_* keys and one
 * under the operational_currency_* keys in CONFIGURATION_VALUES. Both selectors are prefilled from
 * whatever those keys already hold, so returning to this step shows the earlier choice. Next
 * validates both, saves the pairs and opens WizardRatesFragment. WizardBalanceFragment later
 * presets its row currencies from the operational pair.
 */
package com.beldetec.budget.wizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.ui.NavigationButton;
import com.beldetec.budget.widget.SelectBox;

import java.util.HashMap;

public class WizardCurrencyFragment extends BaseBudgetFragment implements OnClickListener {

	private NavigationButton previousButton;	
	private NavigationButton nextButton;	
	
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_wizard_currency, container, false);

		// Views
		ImageView previousIcon = new ImageView(getActivity().getApplicationContext());
		previousIcon.setImageDrawable(loadDrawable(R.drawable.ic_action_previous));
		previousButton = new NavigationButton.Builder(getActivity()).setContentView(previousIcon).setParent((ViewGroup) view).setPosition(6).build();
		previousButton.setOnClickListener(this); 
		
		ImageView nextIcon = new ImageView(getActivity().getApplicationContext());
		nextIcon.setImageDrawable(loadDrawable(R.drawable.ic_action_next));
		nextButton = new NavigationButton.Builder(getActivity()).setContentView(nextIcon).setParent((ViewGroup) view).build();
		nextButton.setOnClickListener(this); 
		
		// Pre-populate with non-empty values
		SelectBox nodeCurrency = (SelectBox) view.findViewById(R.id.currency);
		SelectBox nodeOpCurrency = (SelectBox) view.findViewById(R.id.operationalCurrency);
		
		// On a first run these keys may be absent; get then returns null and setEntity receives
		// nulls.
		HashMap<String, Object> settings = (HashMap<String, Object>) getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE).getAll();
		
		nodeCurrency.setEntity((Long)settings.get("currency_id"), (String)settings.get("currency_name"));
		nodeOpCurrency.setEntity((Long)settings.get("operational_currency_id"), (String)settings.get("operational_currency_name"));
		
		// Manage navigation menu
		getMainActivity().lockDrawer();
		
		return view;
	}
	   
	@Override
	public void onClick(View v) {
		hapticOnLongClick(v);
		
		if (v.equals(nextButton)) {
			
			hideKeyboard();
			
			SelectBox nodeCurrency = (SelectBox) getView().findViewById(R.id.currency);
			SelectBox nodeOpCurrency = (SelectBox) getView().findViewById(R.id.operationalCurrency);
			
			// Both run before the check, so each box is validated even when the other fails.
			boolean valid_1 = nodeCurrency.validate();
			boolean valid_2 = nodeOpCurrency.validate();
			
			if (valid_1 && valid_2) {
				
				SharedPreferences settings = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				// Both id and name are stored, so later screens can preset a selector from
				// preferences without a database lookup.
				editor.putLong("currency_id", nodeCurrency.getEntityId());
				editor.putString("currency_name", nodeCurrency.getEntityName());
				
				editor.putLong("operational_currency_id", nodeOpCurrency.getEntityId());
				editor.putString("operational_currency_name", nodeOpCurrency.getEntityName());
				
				// apply updates the in-memory preferences immediately, so the next steps see the
				// new values.
				editor.apply();
				
				((MainActivity)getActivity()).showFragment(WizardRatesFragment.class, true, null, true);
			}
			
		} else if (v.equals(previousButton)) {	
			((MainActivity)getActivity()).popBack();
		}
	}
 
	/**
	 * This call and the one in onActivityCreated enable options menu callbacks, so
	 * onCreateOptionsMenu runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true); 
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {  
	  super.onActivityCreated(savedInstanceState);
	  setHasOptionsMenu(true);
	}
	
	/**
	 * Clearing the menu keeps the action bar empty during the wizard.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}
}
