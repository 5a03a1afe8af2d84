/*
 * Chooses a rate provider from the RATES_PROVIDER_SETTINGS preference and runs it on a background
 * thread for every currency except the default one. A run that changes at least one rate records
 * the day in AUTOUPDATE_CURRENCY_RATES_LAST_RUN and may add a notification row. startRateUpdate
 * must be called first, because it sets the activity that the other methods use.
 */
package com.beldetec.budget.rates;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.DashboardFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.Navigator;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.roster.NotificationType;

import java.util.HashMap;

public class RateUpdater {
	private MainActivity activity;
	
	public void startRateUpdate(MainActivity activity) {
		this.activity = activity;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String rateSource = prefs.getString("RATES_PROVIDER_SETTINGS", "1");
		// A value of 2 turns off automatic updates, and 3, 4 and 5 pick the three XML providers.
		// The default 1, or any unknown value, falls back to YahooRateProvider.
		if("2".equals(rateSource)) {			
			// do nothing
		} else if("3".equals(rateSource)) {
			updateCurrencyRates(new EcbRateProvider(activity));
		} else if("4".equals(rateSource)) {
			updateCurrencyRates(new NbuRateProvider(activity));
		} else if("5".equals(rateSource)) {
			updateCurrencyRates(new CbrRateProvider(activity));
		} else {
			updateCurrencyRates(new YahooRateProvider(activity));
		}
		
		// The dashboard refresh is queued right after the fetch thread starts, so it does not wait
		// for the new rates.
		if(activity != null) {
        	Navigator navigator = activity.getNavigator();
        	if(navigator != null && navigator instanceof DashboardFragment) {
        		final DashboardFragment dashboardNavigator = (DashboardFragment)navigator;
        		activity.runOnUiThread(new Runnable() {
	        		@Override
	        		public void run() {
	        			dashboardNavigator.refreshFirstPage();
	        		}
	        	});        		
        	}
        }
	}

	private void updateCurrencyRates(final RateProviderBase provider) {
		// When offline, nothing is fetched and no thread is started.
		if(BaseBudgetFragment.warnIfOffline(activity)) {
			return;
		}
		
		final String currencyCode = BaseBudgetFragment.getDefaultCurrencyCode(activity);
		final HashMap<Long, String> currencies = BaseBudgetFragment.getCurrencyCodesExcept(currencyCode);
		// If there are no other currencies, there is nothing to fetch.
		if(currencies.size() > 0) {
			Thread t = new Thread(new Runnable() {   
				public void run() {
					try {
						// This runs silent, so provider status messages and developer toasts are
						// suppressed. Parsing errors are still shown by the providers.
						int rowsAffected = provider.fetchRates(currencies, currencyCode, true);
						if(rowsAffected > 0) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
							prefs.edit().putLong("AUTOUPDATE_CURRENCY_RATES_LAST_RUN", 
									DateUtils.startOfDay(System.currentTimeMillis())).commit();
							if(prefs.getBoolean("AUTOPROCESSING_NOTIFICATION", true)) {
								String message = activity.getString(R.string.autoupdate_rates_is_done);
								addNotification(message);
								HomeFragment.invalidateNotifications();
							}
	        			}
					} catch (Exception e) {
						// just ignore
					}
				}  
			});  
			t.start();
		}
	}
	
	protected void addNotification(String name) {
		SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("modified", System.currentTimeMillis());
			values.put("active", 1);
			values.put("name", name);
			values.put("type", NotificationType.AUTOUPDATE_RATES.getCode());
			database.insert("notification", null, values);
			
			HomeFragment.invalidateNotifications();
			database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			database.endTransaction();
		}
	}
}
