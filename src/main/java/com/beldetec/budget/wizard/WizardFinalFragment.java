/*
 * Last wizard step; it shows a save icon in place of next. Saving marks setup as done by writing
 * INITIAL_SETUP as true, and unlocks the navigation drawer that each wizard step locks. It then
 * clears the main activity's setup cache, empties the whole fragment back stack and opens the
 * dashboard.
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
import android.support.v4.app.FragmentManager;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.DashboardFragment;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.ui.NavigationButton;

public class WizardFinalFragment extends BaseBudgetFragment implements OnClickListener {

	private NavigationButton previousButton;	
	private NavigationButton nextButton;	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_wizard_final, container, false);

		// Views
		ImageView previousIcon = new ImageView(getActivity().getApplicationContext());
		previousIcon.setImageDrawable(loadDrawable(R.drawable.ic_action_previous));
		previousButton = new NavigationButton.Builder(getActivity()).setContentView(previousIcon).setParent((ViewGroup) view).setPosition(6).build();
		previousButton.setOnClickListener(this); 
		
		ImageView nextIcon = new ImageView(getActivity().getApplicationContext());
		// The save icon marks this as the step that completes the wizard rather than moving to
		// another one.
		nextIcon.setImageDrawable(loadDrawable(R.drawable.ic_action_save));
		nextButton = new NavigationButton.Builder(getActivity()).setContentView(nextIcon).setParent((ViewGroup) view).build();
		nextButton.setOnClickListener(this); 
		
		// Manage navigation menu
		getMainActivity().lockDrawer();
		
		return view;
	}
	   
	@Override
	public void onClick(View v) {
		hapticOnLongClick(v);
		
		if (v.equals(nextButton)) {
			
			SharedPreferences settings = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putBoolean("INITIAL_SETUP", true);
			
			editor.apply();
			
			// Each wizard step locks the drawer when its view is created, so it has to be unlocked
			// here on the way out.
			getMainActivity().unlockDrawer();
			
			((MainActivity)getActivity()).clearInitialSetupCache();
			
			// A null name with POP_BACK_STACK_INCLUSIVE removes every back stack entry, so Back
			// from the dashboard does not lead into the wizard screens.
			getMainActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			
			((MainActivity)getActivity()).openScreenOnce(DashboardFragment.class, true);
			
		} else if (v.equals(previousButton)) {	
			((MainActivity)getActivity()).popBack();
		}
	}
 
	/**
	 * This call and the one in onActivityCreated enable options menu callbacks, so
	 * onCreateOptionsMenu can clear the menu.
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
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}
}
