/*
 * First wizard step: a welcome screen with a Next button only, which opens WizardCurrencyFragment
 * and has no previous button.
 */
package com.beldetec.budget.wizard;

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

public class WizardGreetingFragment extends BaseBudgetFragment implements OnClickListener {

	private NavigationButton nextButton;	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_wizard_greeting, container, false);

		// Views
		ImageView nextIcon = new ImageView(getActivity().getApplicationContext());
		nextIcon.setImageDrawable(loadDrawable(R.drawable.ic_action_next));
		// Unlike the previous buttons of later steps, no setPosition call is made, so the
		// builder's default placement applies.
		nextButton = new NavigationButton.Builder(getActivity()).setContentView(nextIcon).setParent((ViewGroup) view).build();
		nextButton.setOnClickListener(this); 
		
		// Manage navigation menu
		getMainActivity().lockDrawer();
		
		return view;
	}
	   
	@Override
	public void onClick(View v) {
		hapticOnLongClick(v);
		
		// Only the next button is registered as a listener, so no other view reaches this handler.
		if (v.equals(nextButton)) {
				((MainActivity)getActivity()).showFragment(WizardCurrencyFragment.class, true, null, true);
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
	 * Clearing the menu leaves the next button as the way forward.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}
}
