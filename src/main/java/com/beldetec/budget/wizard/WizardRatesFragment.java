/*
 * Wizard step that can download exchange rates before setup goes on. The update button starts a
 * background thread that calls YahooRateProvider.fetchRates with the codes from
 * getCurrencyCodesExcept and the default currency code, while a spinner is shown. On success it
 * shows a message and lists each non-deletable currency's stored rate in the logs panel. On
 * failure it reports the exception message. Next opens WizardCategoryFragment whether or not rates
 * were fetched.
 */
package com.beldetec.budget.wizard;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.rates.YahooRateProvider;
import com.beldetec.budget.ui.NavigationButton;

import java.util.HashMap;

public class WizardRatesFragment extends BaseBudgetFragment implements OnClickListener {

	private NavigationButton previousButton;	
	private NavigationButton nextButton;	
	
	private Button updateButton;
	/**
	 * updating is true while the worker runs; updated turns true after a successful fetch and is
	 * not reset here, so once rates are in, further update taps do nothing.
	 */
	private boolean updating = false;
	private boolean updated = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_wizard_rates, container, false);

		// Views
		ImageView previousIcon = new ImageView(getActivity().getApplicationContext());
		previousIcon.setImageDrawable(loadDrawable(R.drawable.ic_action_previous));
		previousButton = new NavigationButton.Builder(getActivity()).setContentView(previousIcon).setParent((ViewGroup) view).setPosition(6).build();
		previousButton.setOnClickListener(this); 
		
		ImageView nextIcon = new ImageView(getActivity().getApplicationContext());
		nextIcon.setImageDrawable(loadDrawable(R.drawable.ic_action_next));
		nextButton = new NavigationButton.Builder(getActivity()).setContentView(nextIcon).setParent((ViewGroup) view).build();
		nextButton.setOnClickListener(this); 
		
		updateButton = (Button) view.findViewById(R.id.buttonUpdate);
		updateButton.setOnClickListener(this); 
		
		// Progress bar
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(getString(R.string.main_info_currency_rates));
		progressDialog.setCanceledOnTouchOutside(false);
		
		// Manage navigation menu
		getMainActivity().lockDrawer();
		
		return view;
	}
	   
	private void downloadRates() {
		
		// The whole download is skipped when warnIfOffline returns true.
		if (!warnIfOffline(getMainActivity())) {
			
			if (!updating && !updated) {
				
				final String rawCurrencyCode = getDefaultCurrencyCode(getMainActivity());
				final HashMap<Long, String> rawCurrencies = getCurrencyCodesExcept(rawCurrencyCode);
				
				// With no other currencies there is nothing to fetch, so neither the dialog nor
				// the thread starts.
				if (rawCurrencies.size() > 0) {
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMax(rawCurrencies.size());
					progressDialog.setProgress(0);
					progressDialog.setMessage(getString(R.string.in_progress) + " ...");
					progressDialog.show();
					
					// Start the Thread
					Thread thread = new Thread(new Runnable() {
					    public void run() {
					    	
					    	try {
						    	updating = true;
						        
						        YahooRateProvider yahooRates = new YahooRateProvider(getMainActivity());
						        
						        yahooRates.fetchRates(rawCurrencies, rawCurrencyCode, false);
						        
						        // Reached only when fetchRates returns without throwing, so a
						        // failed download leaves updated false and can be retried.
						        updated = true;
						        
						        try {
				                    // A short pause before the result message; an interrupt is
				                    // only logged and the thread carries on.
				                    Thread.sleep(800L);
				                } catch (InterruptedException ex) {
				                    ex.printStackTrace();
				                }
						        
						        // getActivity() returns null if the fragment was detached during
						        // the download; the message is then skipped.
						        if (getActivity() != null) {
							        getActivity().runOnUiThread(new Runnable() {
								        public void run() {
								        	showDialogMessage(getString(R.string.done_successfully));
								        	// Runs on the UI thread because it adds views to this
								        	// fragment's layout.
								        	logRateChanges(rawCurrencyCode);
								        }
							        });
						        }
					    	
					    	} catch (final Exception e) {
					    		// The error message is skipped when getMainActivity returns null.
					    		if (getMainActivity() != null) {
						    		getMainActivity().runOnUiThread(new Runnable() {
							            public void run() {
							            	showMessageOrQueue(e.getMessage());
							            }
							        });
					    		}
					    	} finally {
					    		// Runs on both paths, so a failure also clears updating and closes
					    		// the spinner, letting the user tap update again.
					    		updating = false;
					    		progressDialog.dismiss();
					    	}

					    }
					});
					thread.start();
			
				}
			}
		}
		
	}
	
	/**
	 * Appends one row per non-deletable currency other than excludeLiteralCode, showing the value
	 * stored in its rate column; with a null code no rows are added.
	 */
	private void logRateChanges(String excludeLiteralCode) {
		LinearLayout rows = (LinearLayout) getView().findViewById(R.id.logs);
		
		final SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
		Cursor cursor = db.query("currency", null,
				" (deletable != '1' OR deletable is null )", null, null, null, null);
		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				                     
				while (cursor.moveToNext()) {
					String literalCode = cursor.getString(cursor.getColumnIndex("literal_code"));
					String rate = cursor.getString(cursor.getColumnIndex("rate"));
					
					if (excludeLiteralCode != null && !excludeLiteralCode.equals(literalCode)) {
						LayoutInflater inflater = getLayoutInflater(null);
						View rowView = inflater.inflate(R.layout.fragment_wizard_rates_log_row, null);
						
						// a row = "USD - RUB -> 35,25"
						TextView text = (TextView) rowView.findViewById(R.id.work);
						text.setText(literalCode + " - " + excludeLiteralCode + " -> " + formatStoredAmount(rate));
						
						rows.addView(rowView);
					}
				}
			}
			
			cursor.close();
		}
	}
	
	@Override
	public void onClick(View v) {
		hapticOnLongClick(v);
		
		// Next neither waits for nor requires a download.
		if (v.equals(nextButton)) {
			((MainActivity)getActivity()).showFragment(WizardCategoryFragment.class, true, null, true);
			
		} else if (v.equals(updateButton)) {	
			downloadRates();
					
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
	
	/**
	 * Clearing the menu leaves the navigation and update buttons as the only actions here.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}
}
