/*
 * Edits one row of the account table. queryById loads the row with its currency name,
 * onCreateDefaults or onBindCursor fill the form for a new or existing account, and fillValues
 * copies the form back into ContentValues. Boolean columns are written as 1 or 0 and read back by
 * comparing with 1, so both sides must stay in step. After a save, onSaved may record a positive
 * opening balance as a correction in cash_transaction and post it. buildTypeItems supplies the
 * account-type choices to this editor and to any screen that needs an extra "any" entry.
 */
package com.beldetec.budget.catalog;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.document.TransactionFragment;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.ColorPickerBox;
import com.beldetec.budget.widget.IconBox;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SpinnerBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public class AccountEditFragment
        extends CatalogItemEditor
        implements OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View result = inflater.inflate(R.layout.fragment_catalog_item_account, container, false);

        // The table name is set before anything calls getTableName(), so queryById reads from
        // account.
        setTableName("account");

        saveButton = initSaveButton(result, this, false);

        return result;
    }

    @Override
    protected Cursor queryById(long id) {
        // The LEFT JOIN still returns an account whose currency_id matches no currency row;
        // currency_name is then null, and onBindCursor passes that null to the currency box. The
        // id is bound as a parameter, while the table name is concatenated into the SQL.
        final String tableName = getTableName();
        SQLiteDatabase database = HandyApplication.getDatabase().getReadableDatabase();
        return database
                .rawQuery("SELECT a.*,b.name AS currency_name "
                        + " FROM " + tableName + " a "
                        + " LEFT JOIN currency b "
                        + " ON a.currency_id = b.id "
                        + " WHERE a.id = ? "
                    , new String[]{ String.valueOf(id) });
    }

    @Override
    protected void onCreateDefaults(View fragmentView) {

        // Defaults for a new account come from the CONFIGURATION_VALUES preferences, which
        // CurrencyEditFragment updates when a currency is renamed.
        SharedPreferences prefs = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);

        Map<String, ?> configuration = prefs.getAll();

        SelectBox currencyIdText = (SelectBox) fragmentView.findViewById(R.id.currency);
        // Preselects the operational currency. If a key is missing from the preferences, get
        // returns null and null reaches setEntity; the casts require the stored values to be a
        // long and a string.
        currencyIdText.setEntity((Long) configuration.get("operational_currency_id"), (String) configuration.get("operational_currency_name"));

        CheckBox multiCurrencyCheckbox = (CheckBox) fragmentView.findViewById(R.id.multicurrency);
        // A new account starts multi-currency, counted in statistics and balance, and shown on the
        // dashboard; skip_on_sync keeps its layout default.
        multiCurrencyCheckbox.setChecked(true);

        CheckBox incIntoStatCheckbox = (CheckBox) fragmentView.findViewById(R.id.inc_into_stat);
        incIntoStatCheckbox.setChecked(true);

        CheckBox incIntoBalanceCheckbox = (CheckBox) fragmentView.findViewById(R.id.inc_into_balance);
        incIntoBalanceCheckbox.setChecked(true);

        CheckBox visOnDashboardCheckbox = (CheckBox) fragmentView.findViewById(R.id.vis_on_dashboard);
        visOnDashboardCheckbox.setChecked(true);

        SpinnerBox accountTypeSpinner = (SpinnerBox) fragmentView.findViewById(R.id.type);
        // Passing false leaves out the ANY entry, so an account always gets a concrete type. Null
        // is passed as the selected key here, where onBindCursor passes the stored code.
        accountTypeSpinner.populate(buildTypeItems(getMainActivity(), false), null);

        // The color picker is looked up through getView() rather than fragmentView, unlike the
        // other widgets here.
        ColorPickerBox colorPicker = (ColorPickerBox) getView().findViewById(R.id.colorId);
        // Each new account gets a random color from randomColorHex.
        colorPicker.setValueAndRefresh(randomColorHex());

        // The opening-balance field and its label are made visible only on this new-record path;
        // onSaved reads that field to decide whether to create a starting transaction.
        fragmentView.findViewById(R.id.balance).setVisibility(View.VISIBLE);
        fragmentView.findViewById(R.id.balance_lbl).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onBindCursor(View fragmentView, Cursor cursor) {

        // Each flag column checks its box only when it holds 1; 0 or any other value unchecks it.
        // Column names differ from view ids: skip_sync maps to skip_on_sync and vis_on_dash to
        // vis_on_dashboard.
        int skipSyncFlag = cursor.getInt(cursor.getColumnIndex("skip_sync"));
        CheckBox skipSyncOnCheckbox = (CheckBox) fragmentView.findViewById(R.id.skip_on_sync);
        skipSyncOnCheckbox.setChecked(skipSyncFlag == 1);

        SelectBox currencyIdText = (SelectBox) fragmentView.findViewById(R.id.currency);
        // currency_name is the alias produced by the join in queryById, not a column of account.
        currencyIdText.setEntity(
                cursor.getLong(cursor.getColumnIndex("currency_id")),
                cursor.getString(cursor.getColumnIndex("currency_name")));

        int incIntoStatFlag = cursor.getInt(cursor.getColumnIndex("inc_into_stat"));
        CheckBox incIntoStatCheckbox = (CheckBox) fragmentView.findViewById(R.id.inc_into_stat);
        incIntoStatCheckbox.setChecked(incIntoStatFlag == 1);

        int incIntoBalanceFlag = cursor.getInt(cursor.getColumnIndex("inc_into_balance"));
        CheckBox incIntoBalanceCheckbox = (CheckBox) fragmentView.findViewById(R.id.inc_into_balance);
        incIntoBalanceCheckbox.setChecked(incIntoBalanceFlag == 1);

        int visOnDashFlag = cursor.getInt(cursor.getColumnIndex("vis_on_dash"));
        CheckBox visOnDashboardCheckbox = (CheckBox) fragmentView.findViewById(R.id.vis_on_dashboard);
        visOnDashboardCheckbox.setChecked(visOnDashFlag == 1);

        int multiCurrencyFlag = cursor.getInt(cursor.getColumnIndex("multicurrency"));
        CheckBox multiCurrencyOnCheckbox = (CheckBox) fragmentView.findViewById(R.id.multicurrency);
        multiCurrencyOnCheckbox.setChecked(multiCurrencyFlag == 1);

        String type = cursor.getString(cursor.getColumnIndex("type"));
        SpinnerBox accountTypeSpinner = (SpinnerBox) fragmentView.findViewById(R.id.type);
        // The stored type code, for example "B" for a bank account, selects among the same nine
        // items used for new accounts.
        accountTypeSpinner.populate(buildTypeItems(getMainActivity(), false), type);

        ColorPickerBox colorPicker = (ColorPickerBox) getView().findViewById(R.id.colorId);
        colorPicker.setValueAndRefresh(cursor.getString(cursor.getColumnIndex("color_data")));

        IconBox iconPicker = (IconBox) fragmentView.findViewById(R.id.icon_id);
        iconPicker.setCodeAndRedraw(cursor.getString(cursor.getColumnIndex("icon_id")));

        EditText commentText = (EditText) fragmentView.findViewById(R.id.comment);
        commentText.setText(cursor.getString(cursor.getColumnIndex("comment")));
        // Links are added after setText so they apply to the loaded text; Linkify.ALL covers web
        // URLs, e-mail addresses, phone numbers and map addresses.
        Linkify.addLinks(commentText, Linkify.ALL);
    }

    @Override
    protected boolean isInputValid() {
        // Always true, so no account field blocks saving.
        return true;
    }

    @Override
    protected void fillValues(ContentValues values) {

        SelectBox currencyIdText = (SelectBox) getView().findViewById(R.id.currency);
        // Each put mirrors a read in onBindCursor. Checkboxes are written as 1 or 0 so that the ==
        // 1 tests there restore them.
        values.put("currency_id", currencyIdText.getEntityId());

        CheckBox incIntoBalanceCheckbox = (CheckBox) getView().findViewById(R.id.inc_into_balance);
        values.put("inc_into_balance", incIntoBalanceCheckbox.isChecked() ? 1 : 0);

        CheckBox incIntoStatCheckbox = (CheckBox) getView().findViewById(R.id.inc_into_stat);
        values.put("inc_into_stat", incIntoStatCheckbox.isChecked() ? 1 : 0);

        CheckBox visOnDashboardCheckbox = (CheckBox) getView().findViewById(R.id.vis_on_dashboard);
        values.put("vis_on_dash", visOnDashboardCheckbox.isChecked() ? 1 : 0);

        CheckBox multiCurrencyOnCheckbox = (CheckBox) getView().findViewById(R.id.multicurrency);
        values.put("multicurrency", multiCurrencyOnCheckbox.isChecked() ? 1 : 0);

        SpinnerBox accountTypeSpinner = (SpinnerBox) getView().findViewById(R.id.type);
        // Stores the selected AccountType code, for example "C" for a credit card.
        values.put("type", accountTypeSpinner.getEntityKey());

        ColorPickerBox colorPicker = (ColorPickerBox) getView().findViewById(R.id.colorId);
        values.put("color_data", colorPicker.getTextValue());

        EditText commentText = (EditText) getView().findViewById(R.id.comment);
        values.put("comment", commentText.getText().toString());

        IconBox iconPicker = (IconBox) getView().findViewById(R.id.icon_id);
        values.put("icon_id", iconPicker.getCode());

        CheckBox skipSyncOnCheckbox = (CheckBox) getView().findViewById(R.id.skip_on_sync);
        // skip_sync is also read by AccountListFragment.isSyncable to keep this account out of
        // sync.
        values.put("skip_sync", skipSyncOnCheckbox.isChecked() ? 1 : 0);
    }

    @Override
    protected void onSaved(boolean added, long recordId, String accountName) {

        // This editor instance is used only for postDocument below; it gets the activity and the
        // cash_transaction table first.
        TransactionFragment transactionEditor = new TransactionFragment();
        transactionEditor.setActivity(getMainActivity());

        transactionEditor.setTableName("cash_transaction");

        CalculatorBox accountBalanceText = (CalculatorBox) getView().findViewById(R.id.balance);
        SelectBox accountCurrencyText = (SelectBox) getView().findViewById(R.id.currency);

        // For example, a balance entry of 250.00 gives 250 and passes the check below, while 0 or
        // a negative amount skips the transaction. The check ignores added, so it applies after
        // edits as well as after new accounts.
        BigDecimal balanceAmount = parseAmountOrZero(accountBalanceText.getDigitalValue());

        // Without a matched currency, no transaction is written, whatever the amount.
        if (accountCurrencyText.hasMatchedText() && balanceAmount.compareTo(BigDecimal.ZERO) > 0) {

            SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();
            // The insert runs in its own transaction. setTransactionSuccessful is reached only if
            // insert returns without throwing, and endTransaction in finally then commits or rolls
            // back.
            database.beginTransaction();

            long documentId;

            try {

                ContentValues values = new ContentValues();
                // category_id 1 and direction CORRECTION mark the row as a balance correction.
                // posted starts at 0, and postDocument below posts it.
                values.put("doc_date", currentTimeMillis());
                values.put("posted", 0);
                values.put("modified", currentTimeMillis());
                values.put("currency_id", accountCurrencyText.getEntityId());
                values.put("account_id", recordId);
                values.put("category_id", 1L);
                values.put("direction", DocumentType.CORRECTION.getCode());
                // The raw digital value is stored, not the parsed balanceAmount used only for
                // the positive check.
                values.put("amount", accountBalanceText.getDigitalValue());

                // insert returns the new row id, or -1 if the row could not be written.
                documentId = database.insert("cash_transaction", null, values);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                // The message is shown and the error is rethrown, so the code below never runs
                // with documentId unassigned.
                showDialogMessage("ERROR: " + e.getMessage());
                throw new RuntimeException(e);
            } finally {
                database.endTransaction();
            }

            // Posting happens after endTransaction and only for a positive row id, that is, when
            // the insert went through.
            if (documentId > 0) {
                transactionEditor.postDocument(documentId, false);
            }


        }
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.account);
    }

    @Override
    public void onClick(View view) {

        // Feedback is given for any view, but only the save button triggers save.
        hapticOnLongClick(view);

        if (view.equals(saveButton)) {
            save(true);
        }
    }

    /**
     * Builds spinner items as pairs of code and localized label. With withAny true, ANY ("A")
     * comes first and the list has ten items; otherwise it has nine, BANK through OTHER in the
     * order below. Selections and stored rows match by these codes.
     */
    public static ArrayList<SpinnerBox.Data> buildTypeItems(Context context, boolean withAny) {

        ArrayList<SpinnerBox.Data> list = new ArrayList<SpinnerBox.Data>();

        if (withAny) {
            list.add(new SpinnerBox.Data(AccountType.ANY.getCode(), context.getString(AccountType.ANY.getLabelResId())));
        }

        list.add(new SpinnerBox.Data(AccountType.BANK.getCode(), context.getString(AccountType.BANK.getLabelResId())));
        list.add(new SpinnerBox.Data(AccountType.CREDIT_CARD.getCode(), context.getString(AccountType.CREDIT_CARD.getLabelResId())));
        list.add(new SpinnerBox.Data(AccountType.DEBIT_CARD.getCode(), context.getString(AccountType.DEBIT_CARD.getLabelResId())));
        list.add(new SpinnerBox.Data(AccountType.PURSE.getCode(), context.getString(AccountType.PURSE.getLabelResId())));
        list.add(new SpinnerBox.Data(AccountType.SAFE.getCode(), context.getString(AccountType.SAFE.getLabelResId())));
        list.add(new SpinnerBox.Data(AccountType.SAVINGS.getCode(), context.getString(AccountType.SAVINGS.getLabelResId())));
        list.add(new SpinnerBox.Data(AccountType.DEBTS.getCode(), context.getString(AccountType.DEBTS.getLabelResId())));
        list.add(new SpinnerBox.Data(AccountType.ONLINE.getCode(), context.getString(AccountType.ONLINE.getLabelResId())));
        list.add(new SpinnerBox.Data(AccountType.OTHER.getCode(), context.getString(AccountType.OTHER.getLabelResId())));

        return list;
    }
}
