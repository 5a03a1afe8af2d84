/*
 * Edits one row of the currency table: its literal and numeral codes, exchange rate and skip-sync
 * flag. isInputValid checks the literal code and the rate. onAfterSave, given the database and the
 * currency id, appends the current rate to currency_rate_history and clears the rates cached by
 * HomeFragment. On edits, onSaved copies the new name into each CONFIGURATION_VALUES entry that
 * refers to this currency. The history menu item opens CurrencyRateListFragment for a currency
 * that already has an id.
 */
package com.beldetec.budget.catalog;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.beldetec.budget.R;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.TextBox;

public class CurrencyEditFragment extends CatalogItemEditor implements OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View result = inflater.inflate(R.layout.fragment_catalog_item_currency, container, false);

        setTableName("currency");

        saveButton = initSaveButton(result, this, false);

        return result;
    }

    @Override
    protected void onCreateDefaults(View fragmentView) {
        CalculatorBox rateText = (CalculatorBox) fragmentView.findViewById(R.id.rate);
        // A new currency starts at a rate of 1.00.
        rateText.setText("1.00");
    }

    @Override
    protected void onBindCursor(View fragmentView, Cursor cursor) {

        int skipSyncFlag = cursor.getInt(cursor.getColumnIndex("skip_sync"));
        CheckBox skipSyncOnCheckbox = (CheckBox) fragmentView.findViewById(R.id.skip_on_sync);
        skipSyncOnCheckbox.setChecked(skipSyncFlag == 1);

        TextBox literalCodeText = (TextBox) fragmentView.findViewById(R.id.literal_code);
        literalCodeText.setText(cursor.getString(cursor.getColumnIndex("literal_code")));

        TextBox numeralCodeText = (TextBox) fragmentView.findViewById(R.id.numeral_code);
        numeralCodeText.setText(cursor.getString(cursor.getColumnIndex("numeral_code")));

        CalculatorBox rateText = (CalculatorBox) fragmentView.findViewById(R.id.rate);
        rateText.setText(cursor.getString(cursor.getColumnIndex("rate")));
    }

    @Override
    protected boolean isInputValid() {

        TextBox literalCodeText = (TextBox) getView().findViewById(R.id.literal_code);
        // Both checks run before they are combined, so neither is skipped by short-circuit
        // evaluation and each box validates its own input.
        boolean literalValid = literalCodeText.validate();

        CalculatorBox rateText = (CalculatorBox) getView().findViewById(R.id.rate);
        boolean rateValid = rateText.validateInput();

        return rateValid && literalValid;
    }

    @Override
    protected void fillValues(ContentValues values) {

        TextBox literalCodeText = (TextBox) getView().findViewById(R.id.literal_code);
        values.put("literal_code", literalCodeText.getTextValue());

        TextBox numeralCodeText = (TextBox) getView().findViewById(R.id.numeral_code);
        values.put("numeral_code", numeralCodeText.getTextValue());

        CalculatorBox rateText = (CalculatorBox) getView().findViewById(R.id.rate);
        // The same getDigitalValue result is appended to the rate history in onAfterSave.
        values.put("rate", rateText.getDigitalValue());

        CheckBox skipSyncOnCheckbox = (CheckBox) getView().findViewById(R.id.skip_on_sync);
        values.put("skip_sync", skipSyncOnCheckbox.isChecked() ? 1 : 0);
    }

    @Override
    protected void onAfterSave(SQLiteDatabase database, long currencyId) {

        // Each call inserts a new history row rather than updating an existing one, so every save
        // adds an entry, even when the rate is unchanged.
        ContentValues contentValues = new ContentValues();
        contentValues.put("currency_id", currencyId);
        contentValues.put("modified", currentTimeMillis());

        CalculatorBox rateText = (CalculatorBox) getView().findViewById(R.id.rate);
        contentValues.put("rate", rateText.getDigitalValue());

        database.insert("currency_rate_history", null, contentValues);

        // Clears HomeFragment's cached rates so that the new rate is used there.
        HomeFragment.invalidateCurrencyRates();
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.currency);
    }

    @Override
    public void onClick(View view) {

        hapticOnLongClick(view);

        if (view.equals(saveButton)) {
            save(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the changed flag each time the screen resumes; saveThenShowHistory sets it to
        // true before opening the history screen.
        setDataChanged(false);
    }

    @Override
    protected void onSaved(boolean added, long recordId, String newElementName) {
        // Up to three preference pairs may refer to this currency: currency_id,
        // operational_currency_id and currency_to_id. Each match gets its name replaced; for
        // example, if operational_currency_id is 3 and currency 3 is saved as "EUR",
        // operational_currency_name becomes "EUR". The first write uses commit, which is
        // synchronous, and the others use apply.
        if (!added) {
            SharedPreferences prefs = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
            Long currencyId = prefs.getLong("currency_id", 0L);
            if (currencyId == recordId) {
                prefs.edit()
                        .putString("currency_name", newElementName)
                        .commit();
            }
            Long operatingCurrencyId = prefs.getLong("operational_currency_id", 0L);
            if (operatingCurrencyId == recordId) {
                prefs.edit()
                        .putString("operational_currency_name", newElementName)
                        .apply();
            }
            Long currencyToId = prefs.getLong("currency_to_id", 0L);
            if (currencyToId == recordId) {
                prefs.edit()
                        .putString("currency_to_name", newElementName)
                        .apply();
            }
        }
    }

    private void saveThenShowHistory() {
        // The id comes from the fragment arguments and is 0 when there are none, so a currency
        // without an id opens nothing.
        long recordId = null == getArguments() ? 0 : getArguments().getLong("BUNDLE_ARGUMENT_ID");
        if (recordId > 0) {
            setDataChanged(true);

            SyncRecord syncRecord = new SyncRecord();
            // The SyncRecord carries the currency id, with the literal code as its name, to
            // CurrencyRateListFragment.
            syncRecord.recordId = recordId;

            TextBox literalCodeText = (TextBox) getView().findViewById(R.id.literal_code);
            syncRecord.name = literalCodeText.getTextValue();

            getMainActivity().openScreenWithParams(CurrencyRateListFragment.class, true, syncRecord);
        }
    }

    @Override
    protected int getMenuResource() {
        return R.menu.save_and_history;
    }

    @Override
    protected void setupMenu(Menu menu) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The history item gets a custom action view, so taps on that view go to this listener.
        final View historyBtnView = inflater.inflate(R.layout.menu_history_btn, null);
        MenuItem menuItem = menu.findItem(R.id.history);
        menuItem.setActionView(historyBtnView);
        historyBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hapticOnClick(view);
                saveThenShowHistory();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean result;

        // Haptic feedback runs for every item before dispatch.
        hapticFeedback(null);

        if(item.getItemId() == R.id.history) {
            // Opens history only when isAnimationEnabled() is false; the item is consumed either way.
            if(!isAnimationEnabled()) {
                saveThenShowHistory();
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
