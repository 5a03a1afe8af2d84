/*
 * Shared base for rate providers: subclasses implement fetchRates and call saveRate for each rate
 * they parse. saveRate compares the new rate with the stored one. Only when they differ does it
 * update the currency row and append a history row, both in one transaction. The silent flag set
 * by fetchRates gates both UI helpers, which post to the UI thread so they can be called from a
 * background thread.
 */
package com.beldetec.budget.rates;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.home.HomeFragment;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;

public abstract class RateProviderBase {
	protected boolean silent = false;
	protected MainActivity activity;
	
	protected void postStatus(final String text) {
		if(silent) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	activity.showMessage(text);
                }
            });
	}

	/**
	 * Returns 1 when the rate was written and 0 otherwise, so callers can add up the results.
	 * value must be a decimal string that BigDecimal accepts; anything else throws
	 * NumberFormatException before the database is touched.
	 */
	protected int saveRate(long modified, String value, String code, Long idSelectedCur) {
		int updated = 1;
		BigDecimal rate = new BigDecimal(value);
		SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();
    	BigDecimal oldRate = BaseBudgetFragment.getExchangeRate(idSelectedCur, modified);
    	// a missing stored rate is treated like an unchanged one
    	if(oldRate != null && rate.compareTo(oldRate) != 0) {
    		database.beginTransaction();
			try {
	    		SQLiteStatement stmt = database.compileStatement(
						"UPDATE currency SET rate =? WHERE id = ? ");
	    		// The rate is stored as a double in both the currency row and the history row.
	    		stmt.bindDouble(1, rate.doubleValue());
	    		stmt.bindLong(2, idSelectedCur);
				stmt.execute();
				
				ContentValues values = new ContentValues();
				values.put("currency_id", idSelectedCur);
				values.put("modified", modified);
				values.put("rate", rate.doubleValue());
				database.insert("currency_rate_history", null, values);
				
				// Cached rates are invalidated inside the transaction, before it commits.
				HomeFragment.invalidateCurrencyRates();
    			database.setTransactionSuccessful();
				
				if(BaseActivity.isDeveloperTrace()) {
					showToast("Saved " + code + " - " + value);
				}
    		} finally {
    			database.endTransaction();
    		}
    	} else {
    		if(BaseActivity.isDeveloperTrace()) {
    			showToast("Rate for " + code + " - " + value + " is the same " + oldRate);
    		}
    		
    		updated = 0;
    	}
    	return updated;
	}

	public abstract int fetchRates(HashMap<Long, String> codesToIds, String baseCode, boolean silent) throws IOException;
	
	protected void showToast(final String message) {
		if(silent) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				BaseActivity.showToastOnMainThread(activity, message);
			}
		});
	}
}
