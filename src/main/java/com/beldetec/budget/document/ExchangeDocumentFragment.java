/*
 * Edits a currency exchange document: an amount leaves a source account in one currency, a
 * converted amount arrives in a target account in another currency, and an optional positive tax
 * is charged to the source account. The screen is filled from a stored cash_exchange row, from a
 * payment_template row or from saved preferences, all through the same column names that
 * buildQuery produces. Edits to the amount, the currencies or the date run recalculateAmountTo,
 * which converts at the rates for the document date and refreshes the rate note. Posting runs
 * saveExchange, which writes money motions and moves balances; unposting undoes those balance
 * changes from the stored row. After a save, the chosen accounts and target currency are written
 * back to the CONFIGURATION_VALUES preferences, which showEmptyState reads as defaults next time.
 */
package com.beldetec.budget.document;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.TextBox;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;

public class ExchangeDocumentFragment extends DocumentEditFragment implements View.OnClickListener, CalculatorBox.ResultCallback, DateTimeBox.OnTimeChangeListener, SelectBox.SelectionListener {

    /**
     * Source account that showEmptyState uses instead of the saved default; it stays null until
     * setPresetAccount is given a positive id.
     */
    private Long presetAccountId;

    private String presetAccountName;

    /**
     * A null, zero or negative id is ignored and leaves any earlier preset in place, so the name
     * is only stored together with a usable id.
     */
    public void setPresetAccount(Long id, String name) {
        if (id != null && id > 0) {
            presetAccountId = id;
            presetAccountName = name;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_exchange, container, false);

        // queryDocument passes this table name to buildQuery, which then takes its cash_exchange
        // branch with the real tax columns and joins.
        setTableName("cash_exchange");
        saveButton = initSaveButton(v, this, true);

        SelectBox currency = (SelectBox) v.findViewById(R.id.currency);
        currency.setCallbackListener(this);
        SelectBox currencyTo = (SelectBox) v.findViewById(R.id.currencyTo);
        currencyTo.setCallbackListener(this);
        CalculatorBox amount = (CalculatorBox) v.findViewById(R.id.amount);
        amount.setCallbackListener(this);
        // Leaving the amount field also converts it, so typing an amount and moving on fills the
        // target amount without the calculator callback.
        amount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    recalculateAmountTo();
                }
            }
        });
        // The target amount gets no focus listener; onResult only refreshes the rate note for it,
        // so a value typed here is not recomputed from the source side.
        CalculatorBox amountTo = (CalculatorBox) v.findViewById(R.id.amountTo);
        amountTo.setCallbackListener(this);

        DateTimeBox dateTimeBox = (DateTimeBox) v.findViewById(R.id.doc_date);
        dateTimeBox.setCallbackListener(this);

        View noteBtn = v.findViewById(R.id.bottom_menu_note);
        noteBtn.setOnClickListener(this);
        // The tax and note buttons go to onClick, which toggles the visibility of those field
        // groups.
        View taxBtn = v.findViewById(R.id.bottom_menu_tax);
        taxBtn.setOnClickListener(this);

        SelectBox account = (SelectBox) v.findViewById(R.id.account);
        account.setCallbackListener(this);

        SelectBox accountTo = (SelectBox) v.findViewById(R.id.accountTo);
        accountTo.setCallbackListener(this);

        setHasOptionsMenu(true);
        return v;
    }

    /**
     * Converts the source amount into the target currency at the rates for the document date and
     * overwrites the target amount with it. Nothing happens unless the date is set, the amount
     * text is not empty and both currency ids are present; in that case the rate note is not
     * refreshed either. The amount field's focus loss, onResult, onEntitySelected and
     * onTimeChanged all call this, and each needs a live view.
     */
    private void recalculateAmountTo() {
        DateTimeBox dateTimeBox = (DateTimeBox) getView().findViewById(R.id.doc_date);
        CalculatorBox amount = (CalculatorBox) getView().findViewById(R.id.amount);
        String amountStr = amount.getDigitalValue();
        SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
        Long currencyId = currency.getEntityId();
        SelectBox currencyTo = (SelectBox) getView().findViewById(R.id.currencyTo);
        Long currencyToId = currencyTo.getEntityId();
        if (dateTimeBox.getTime() != null && !"".equals(amountStr)
                && currencyId != null && currencyToId != null) {

            BigDecimal rateAmount = parseAmountOrZero(amountStr);
            // The two trailing nulls are passed as they stand to convertAmountWithRates; the
            // result is shown in short form, so the stored amount_to is the text that
            // formatAmountShort produces.
            BigDecimal result = convertAmountWithRates(dateTimeBox.getTime(), rateAmount, currencyId, currencyToId, null, null);
            CalculatorBox amountTo = (CalculatorBox) getView().findViewById(R.id.amountTo);
            amountTo.setText(formatAmountShort(result));
            // The note is rebuilt from the two box values after the new target amount is written,
            // so it reflects the converted figure.
            updateRateNote(getView());
        }
    }

    @Override
    protected void onBeforePost(SQLiteDatabase db, long restoredTagId, boolean reverse) {
        // When getActivity() is null the values come from the stored row for restoredTagId instead
        // of the on-screen widgets, so posting works without a live view.
        if (getActivity() == null) {
            // The cursor holds the stored document joined with names, and each value is read by
            // column name in the same order that saveExchange takes its parameters.
            Cursor cursor = queryDocumentWith(db, restoredTagId);
            cursor.moveToFirst();
            // The target-side values come first here, matching saveExchange's parameter order:
            // amount_to, currency_to_id and account_to_id, then the date, then the source side and
            // the tax.
            saveExchange(db, restoredTagId,
                    parseAmountOrZero(cursor.getString(cursor.getColumnIndex("amount_to"))),
                    cursor.getLong(cursor.getColumnIndex("currency_to_id")),
                    cursor.getLong(cursor.getColumnIndex("account_to_id")),
                    cursor.getLong(cursor.getColumnIndex("doc_date")),
                    cursor.getLong(cursor.getColumnIndex("currency_id")),
                    cursor.getLong(cursor.getColumnIndex("account_id")),
                    parseAmountOrZero(cursor.getString(cursor.getColumnIndex("amount"))),
                    parseAmountOrZero(cursor.getString(cursor.getColumnIndex("tax_amount"))),
                    cursor.getLong(cursor.getColumnIndex("tax_currency_id")),
                    cursor.getLong(cursor.getColumnIndex("tax_category_id")));

        } else {

            // Every value, the tax ones included, is read from the widgets whether or not their
            // group is visible, so a tax amount still in a hidden box is posted.
            CalculatorBox amountTo = (CalculatorBox) getView().findViewById(R.id.amountTo);
            BigDecimal amountToAmount = parseAmountOrZero(amountTo.getDigitalValue());
            SelectBox currencyTo = (SelectBox) getView().findViewById(R.id.currencyTo);
            Long currencyToId = currencyTo.getEntityId();
            SelectBox accountTo = (SelectBox) getView().findViewById(R.id.accountTo);
            Long accountToId = accountTo.getEntityId();
            DateTimeBox dateTimeBox = (DateTimeBox) getView().findViewById(R.id.doc_date);
            Long time = dateTimeBox.getTime();
            SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
            Long currencyId = currency.getEntityId();
            SelectBox account = (SelectBox) getView().findViewById(R.id.account);
            Long accountId = account.getEntityId();
            CalculatorBox amount = (CalculatorBox) getView().findViewById(R.id.amount);
            BigDecimal amountAmount = parseAmountOrZero(amount.getDigitalValue());
            SelectBox taxCurrency = (SelectBox) getView().findViewById(R.id.tax_currency);
            Long taxCurrencyId = taxCurrency.getEntityId();
            SelectBox taxCategory = (SelectBox) getView().findViewById(R.id.tax);
            Long taxCategoryId = taxCategory.getEntityId();
            CalculatorBox taxAmount = (CalculatorBox) getView().findViewById(R.id.tax_amount);
            BigDecimal taxAmountAmount = parseAmountOrZero(taxAmount.getDigitalValue());

            saveExchange(db, restoredTagId, amountToAmount, currencyToId, accountToId, time, currencyId, accountId,
                    amountAmount, taxAmountAmount, taxCurrencyId, taxCategoryId);
        }
    }

    /**
     * Writes the target and source motions with positive amounts and puts the sign only into the
     * balance updates. For example, 100 from account A in USD to 90 into account B in EUR with a
     * tax of 2 in the tax currency gives B EUR +90, A USD -100 and A tax currency -2.
     * onBeforeUnpost applies the same three changes with the opposite sign.
     */
    private void saveExchange(SQLiteDatabase db, long restoredTagId, BigDecimal amountToAmount, Long currencyToId, Long accountToId, Long time, Long currencyId, Long accountId, BigDecimal amountAmount, BigDecimal taxAmountAmount, Long taxCurrencyId, Long taxCategoryId) {
        // The target motion is tagged with the EXCHANGE_TO code and the source motion with
        // EXCHANGE_FROM, both under this document's type code and id, which is how
        // deleteMoneyMotions finds them again on unpost.
        insertMoneyMotion(db, getDocumentType().getCode(), restoredTagId, amountToAmount,
                currencyToId, accountToId, time, null, null, DocumentType.EXCHANGE_TO.getCode(), null, null);
        insertMoneyMotion(db, getDocumentType().getCode(), restoredTagId, amountAmount,
                currencyId, accountId, time, null, null, DocumentType.EXCHANGE_FROM.getCode(), null, null);
        // A tax motion is written only for a strictly positive tax; zero or a negative tax adds no
        // expenditure row and leaves the balances alone.
        if (BigDecimal.ZERO.compareTo(taxAmountAmount) < 0) {
            // The tax is charged to the source account but in the tax currency, booked as an
            // expenditure under the tax category, and comes off that currency's balance.
            insertMoneyMotion(db, getDocumentType().getCode(), restoredTagId, taxAmountAmount, taxCurrencyId, accountId,
                    time, taxCategoryId, null, DocumentType.EXPENDITURE.getCode(), null, null);
            updateMoneyBalance(db, taxAmountAmount.negate(), taxCurrencyId, accountId, time);
        }

        // The target account gains amount_to in the target currency.
        updateMoneyBalance(db, amountToAmount, currencyToId, accountToId, time);
        // The source side is debited by the exchanged amount; onBeforeUnpost adds it back.
        updateMoneyBalance(db, amountAmount.negate(), currencyId, accountId, time);

        // Runs once, after all balance changes, with the document time.
        scheduleNextRepetition(db, time);
    }

    /**
     * Motions are removed first, and then every balance change that saveExchange made is undone
     * from the values stored in row c rather than from the widgets. This only matches the original
     * post if the stored row still holds the posted amounts, currencies and accounts.
     */
    @Override
    protected void onBeforeUnpost(SQLiteDatabase db, Cursor c, long id) {
        deleteMoneyMotions(db, getDocumentType().getCode(), id);
        Long currencyId = c.getLong(c.getColumnIndex("currency_id"));
        Long currencyToId = c.getLong(c.getColumnIndex("currency_to_id"));
        Long accountId = c.getLong(c.getColumnIndex("account_id"));
        Long accountToId = c.getLong(c.getColumnIndex("account_to_id"));
        Long dateTime = c.getLong(c.getColumnIndex("doc_date"));
        BigDecimal amount = parseAmountOrZero(c.getString(c.getColumnIndex("amount")));
        BigDecimal amountTo = parseAmountOrZero(c.getString(c.getColumnIndex("amount_to")));
        BigDecimal taxAmount = parseAmountOrZero(c.getString(c.getColumnIndex("tax_amount")));
        updateMoneyBalance(db, amountTo.negate(), currencyToId, accountToId, dateTime);
        // Reverses saveExchange: the target balance loses amount_to, the source regains amount and
        // a positive tax_amount goes back in its own currency, so posting then unposting leaves
        // the balances where they were.
        updateMoneyBalance(db, amount, currencyId, accountId, dateTime);
        // The same positive-only test as in saveExchange decides whether a tax was posted;
        // tax_currency_id is read only in that case.
        if (BigDecimal.ZERO.compareTo(taxAmount) < 0) {
            updateMoneyBalance(db, taxAmount, c.getLong(c.getColumnIndex("tax_currency_id")), accountId, dateTime);
        }
    }

    @Override
    public void onTemplateLoaded(View v, long id) {
        // The template comes through buildQuery's non-exchange branch, which gives tax_amount as
        // '0' and makes the tax ids and names the template's own currency and category ids and
        // names, so onCursorLoaded keeps the tax fields hidden.
        final Cursor c = buildQuery(id, "payment_template");
        c.moveToFirst();

        DateTimeBox dateTimeBox = (DateTimeBox) v.findViewById(R.id.doc_date);
        // A template document is dated now, not with any date stored in the template.
        dateTimeBox.setTimeAndRefresh(new Date().getTime());

        final String repetition = c.getString(c.getColumnIndex("repetition"));
        final Bundle arguments = getArguments();
        // The template's repetition and reminder settings are copied into the fragment arguments
        // under these keys before the fields are filled.
        arguments.putString("BUNDLE_ARGUMENT_REPETITION", repetition);
        arguments.putLong("BUNDLE_ARGUMENT_NEXT_DATE", c.getLong(c.getColumnIndex("next_date")));
        arguments.putLong("BUNDLE_ARGUMENT_REMINDER_DATE", c.getLong(c.getColumnIndex("reminder_date")));
        arguments.putString("BUNDLE_ARGUMENT_REMINDER_TYPE", c.getString(c.getColumnIndex("reminder_type")));

        // Passing 0 as the id leaves the loaded form without a document id of its own; the cursor
        // is closed right after, because onCursorLoaded reads everything it needs during the call.
        onCursorLoaded(v, c, 0);
        c.close();

        hideEmptyComment(v);
    }

    @Override
    protected void onViewShown(View v) {
        hideEmptyComment(v);
    }

    /**
     * Fills a new document with defaults from the CONFIGURATION_VALUES preferences. The Long casts
     * match the putLong calls in onDocumentSaved, and a missing key yields a null id.
     */
    @Override
    protected void showEmptyState(View v) {
        final HashMap<String, ?> configurationValues = (HashMap<String, ?>) getActivity().
                getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE).getAll();

        SelectBox currency = (SelectBox) v.findViewById(R.id.currency);
        SelectBox currencyTo = (SelectBox) v.findViewById(R.id.currencyTo);

        SelectBox account = (SelectBox) v.findViewById(R.id.account);
        SelectBox accountTo = (SelectBox) v.findViewById(R.id.accountTo);
        SelectBox category = (SelectBox) v.findViewById(R.id.tax);

        SelectBox taxCurrency = (SelectBox) v.findViewById(R.id.tax_currency);
        taxCurrency.setEntity((Long) configurationValues.get("currency_id"), (String) configurationValues.get("currency_name"));
        category.setEntity((Long) configurationValues.get("tax_category_id"), (String) configurationValues.get("tax_category_name"));

        // The source currency comes from operational_currency_id, a key that onDocumentSaved does
        // not write, so the last source currency used is not remembered here.
        currency.setEntity((Long) configurationValues.get("operational_currency_id"), (String) configurationValues.get("operational_currency_name"));
        // The target currency falls back to the general currency_id until a save has stored
        // currency_to_id.
        if (configurationValues.get("currency_to_id") == null) {
            currencyTo.setEntity((Long) configurationValues.get("currency_id"), (String) configurationValues.get("currency_name"));
        } else {
            currencyTo.setEntity((Long) configurationValues.get("currency_to_id"), (String) configurationValues.get("currency_to_name"));
        }

        // A preset account from setPresetAccount takes priority over the last source account saved
        // in preferences.
        if (presetAccountId == null || presetAccountId == 0) {
            account.setEntity((Long) configurationValues.get("account_id"), (String) configurationValues.get("account_name"));
        } else {
            account.setEntity(presetAccountId, presetAccountName);
        }
        accountTo.setEntity((Long) configurationValues.get("account_to_id"), (String) configurationValues.get("account_to_name"));

        DateTimeBox dateTimeBox = (DateTimeBox) v.findViewById(R.id.doc_date);
        dateTimeBox.setTimeAndRefresh(new Date().getTime());

        hideEmptyComment(v);

        // Each account box shows that account's balance at the document date in the currency
        // selected beside it.
        account.setExtraTextAndRedraw(formatBigDecimal(getAmountFor(dateTimeBox.getTime(), currency.getEntityId(), account.getEntityId())));
        accountTo.setExtraTextAndRedraw(formatBigDecimal(getAmountFor(dateTimeBox.getTime(), currencyTo.getEntityId(), accountTo.getEntityId())));

        // The amount field is focused only when isActivateAmountOnStart() holds and, on the main
        // screen, also getUserVisibleHint().
        if (isActivateAmountOnStart() && (!isMainScreen() || isMainScreen() && getUserVisibleHint())) {
            focusAmountField(v);
        }
    }

    @Override
    protected Cursor queryDocument(long id) {
        return buildQuery(id, getTableName());
    }

    /**
     * Builds a single-row query for the given id that adds display names for the currencies,
     * accounts and category through LEFT JOINs, so a missing reference yields a null name instead
     * of dropping the row. Only for cash_exchange are the tax category and tax currency joined, as
     * q and p.
     */
    protected Cursor buildQuery(long id, String tableName) {
        StringBuilder query = new StringBuilder("SELECT a.* ")
                .append(",b.").append("name").append(" AS ").append("currency_name")
                .append(",c.").append("name").append(" AS ").append("account_to_name")
                .append(",d.").append("name").append(" AS ").append("account_name")
                .append(",e.").append("name").append(" AS ").append("category_name")
                .append(",f.").append("name").append(" AS ").append("currency_to_name");
        if ("cash_exchange".equals(tableName)) {
            query.append(",q.").append("name").append(" AS ").append("tax_category_name")
                    .append(",p.").append("name").append(" AS ").append("tax_currency_name");
        } else {
            // For other tables, such as payment_template, the tax columns are made up from the
            // document's own currency and category with a zero amount, so onCursorLoaded can read
            // the same names either way.
            query.append(",b.").append("name").append(" AS ").append("tax_currency_name") //currency
                    .append(",e.").append("name").append(" AS ").append("tax_category_name") //category
                    .append(", '0' AS ").append("tax_amount") //zero amount
                    .append(",a. ").append("category_id").append(" AS ").append("tax_category_id") //category id
                    .append(",a. ").append("currency_id").append(" AS ").append("tax_currency_id"); //currency
        }
        query.append(" FROM ").append(tableName).append(" a ")
                .append(" LEFT JOIN ").append("currency").append(" b ON a.").append("currency_id").append(" = b.").append("id")
                .append(" LEFT JOIN ").append("account").append(" c ON a.").append("account_to_id").append(" = c.").append("id")
                .append(" LEFT JOIN ").append("account").append(" d ON a.").append("account_id").append(" = d.").append("id")
                .append(" LEFT JOIN ").append("category").append(" e ON a.").append("category_id").append(" = e.").append("id")
                .append(" LEFT JOIN ").append("currency").append(" f ON a.").append("currency_to_id").append(" = f.").append("id");
        if ("cash_exchange".equals(tableName)) {
            query.append(" LEFT JOIN ").append("category").append(" q ON a.").append("tax_category_id")
                    .append(" = q.").append("id")
                    .append(" LEFT JOIN ").append("currency").append(" p ON a.").append("tax_currency_id")
                    .append(" = p.").append("id");
        }
        // The id is a long, so the quoted literal holds only digits and an optional minus sign,
        // and no selection arguments are needed.
        query.append(" WHERE a.").append("id").append(" = ").append("'").append(id).append("'");
        // The caller owns the returned cursor and must close it, as onTemplateLoaded does.
        return HandyApplication.getDatabase().getReadableDatabase().rawQuery(query.toString(), new String[]{});
    }

    @Override
    protected void onCursorLoaded(View v, Cursor c, long id) {
        final int deletable = c.getInt(c.getColumnIndex("deletable"));
        final Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.putInt("BUNDLE_DELETABLE", deletable);
        }
        final HashMap<String, ?> configurationValues = (HashMap<String, ?>) getActivity().
                getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE).getAll();

        final long taxCategoryId = c.getLong(c.getColumnIndex("tax_category_id"));
        if (taxCategoryId > 0) {
            SelectBox category = (SelectBox) v.findViewById(R.id.tax);
            category.setEntity(taxCategoryId,
                    c.getString(c.getColumnIndex("tax_category_name")));
        } else {
            SelectBox category = (SelectBox) v.findViewById(R.id.tax);
            //fill with default category (from configuration)
            category.setEntity((Long) configurationValues.get("tax_category_id"), (String) configurationValues.get("tax_category_name"));
        }

        final long taxCurrencyId = c.getLong(c.getColumnIndex("tax_currency_id"));
        if (taxCurrencyId > 0) {
            SelectBox currency = (SelectBox) v.findViewById(R.id.tax_currency);
            currency.setEntity(taxCurrencyId,
                    c.getString(c.getColumnIndex("tax_currency_name")));
        } else {
            SelectBox currency = (SelectBox) v.findViewById(R.id.tax_currency);
            currency.setEntity((Long) configurationValues.get("currency_id"), (String) configurationValues.get("currency_name"));
        }

        // A null or blank tax becomes "0". Only a positive tax makes the tax group visible; this
        // method never hides it, so an open group stays open.
        String taxAmountAmount = c.getString(c.getColumnIndex("tax_amount"));
        if (taxAmountAmount == null || "".equals(taxAmountAmount.trim())) {
            taxAmountAmount = "0";
        } else {
            if (BigDecimal.ZERO.compareTo(parseAmountOrZero(taxAmountAmount)) < 0) {
                v.findViewById(R.id.tax).setVisibility(View.VISIBLE);
                v.findViewById(R.id.tax_lbl).setVisibility(View.VISIBLE);
                v.findViewById(R.id.tax_amount_box).setVisibility(View.VISIBLE);
                v.findViewById(R.id.tax_amount_lbl).setVisibility(View.VISIBLE);
            }
        }
        CalculatorBox amount = (CalculatorBox) v.findViewById(R.id.tax_amount);
        amount.setText(taxAmountAmount);

        SelectBox account = (SelectBox) v.findViewById(R.id.account);
        SelectBox currency = (SelectBox) v.findViewById(R.id.currency);
        SelectBox accountTo = (SelectBox) v.findViewById(R.id.accountTo);
        SelectBox currencyTo = (SelectBox) v.findViewById(R.id.currencyTo);

        // The currency and account selections are set before the balances below are computed,
        // because getAmountFor reads their current entity ids.
        currency.setEntity(c.getLong(c.getColumnIndex("currency_id")), c.getString(c.getColumnIndex("currency_name")));
        currencyTo.setEntity(c.getLong(c.getColumnIndex("currency_to_id")), c.getString(c.getColumnIndex("currency_to_name")));
        account.setEntity(c.getLong(c.getColumnIndex("account_id")), c.getString(c.getColumnIndex("account_name")));
        accountTo.setEntity(c.getLong(c.getColumnIndex("account_to_id")), c.getString(c.getColumnIndex("account_to_name")));

        String paymentAmount = c.getString(c.getColumnIndex("amount"));
        CalculatorBox amountBox = (CalculatorBox) v.findViewById(R.id.amount);
        amountBox.setText(paymentAmount);

        String paymentAmountTo = c.getString(c.getColumnIndex("amount_to"));
        CalculatorBox amountBoxTo = (CalculatorBox) v.findViewById(R.id.amountTo);
        amountBoxTo.setText(paymentAmountTo);

        hideEmptyComment(v);

        // The balances use whatever time doc_date already holds; this method does not set the
        // date.
        DateTimeBox dateTimeBox = (DateTimeBox) v.findViewById(R.id.doc_date);
        account.setExtraTextAndRedraw(formatBigDecimal(getAmountFor(dateTimeBox.getTime(), currency.getEntityId(), account.getEntityId())));
        accountTo.setExtraTextAndRedraw(formatBigDecimal(getAmountFor(dateTimeBox.getTime(), currencyTo.getEntityId(), accountTo.getEntityId())));
        // Run last, after both amount boxes have been filled.
        updateRateNote(v);
    }

    /**
     * Called after a load, after any calculator result other than the source amount, and from
     * recalculateAmountTo.
     */
    private void updateRateNote(View v) {
        TextBox rateNote = (TextBox) v.findViewById(R.id.rate_note);

        CalculatorBox amountBox = (CalculatorBox) v.findViewById(R.id.amount);
        CalculatorBox amountBoxTo = (CalculatorBox) v.findViewById(R.id.amountTo);

        if (amountBox.hasValue() && amountBoxTo.hasValue()
                && parseAmountOrZero(amountBox.getDigitalValue()).signum() != 0
                && parseAmountOrZero(amountBoxTo.getDigitalValue()).signum() != 0) {
            // Shows both directions of the rate to 5 decimals, amount/amountTo then
            // amountTo/amount; for 100 and 25 this gives "4.00000 / 0.25000". A zero on either
            // side leaves the note empty.
            rateNote.setText("" + parseAmountOrZero(amountBox.getDigitalValue()).divide(parseAmountOrZero(amountBoxTo.getDigitalValue()), 5, RoundingMode.HALF_UP)
                    + " / " + parseAmountOrZero(amountBoxTo.getDigitalValue()).divide(parseAmountOrZero(amountBox.getDigitalValue()), 5, RoundingMode.HALF_UP));
        } else {
            // Also covers a box with no value, so an old rate never stays next to changed amounts.
            rateNote.setText("");
        }
    }

    @Override
    public String getAppName() {
        // Title shown while this document is being edited.
        return getString(R.string.new_exchange_document);
    }

    @Override
    public int getMenuResId() {
        return R.string.exchange_tab;
    }

    @Override
    protected boolean validateFields() {
        CalculatorBox amount = (CalculatorBox) getView().findViewById(R.id.amount);
        boolean isAmountValid = amount.validateInput();
        CalculatorBox amountTo = (CalculatorBox) getView().findViewById(R.id.amountTo);
        boolean isAmountToValid = amountTo.validateInput();
        SelectBox currencyTo = (SelectBox) getView().findViewById(R.id.currencyTo);
        boolean isCurrencyToValid = currencyTo.validate();
        SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
        boolean isCurrencyValid = currency.validate();
        SelectBox accountTo = (SelectBox) getView().findViewById(R.id.accountTo);
        boolean isAccountToValid = accountTo.validate();
        SelectBox account = (SelectBox) getView().findViewById(R.id.account);
        boolean isAccountValid = account.validate();

        return isAmountValid && isAmountToValid && isAccountToValid && isAccountValid && isCurrencyValid && isCurrencyToValid;
    }

    @Override
    protected void fillValues(ContentValues values) {
        SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
        values.put("currency_id", currency.getEntityId());
        SelectBox account = (SelectBox) getView().findViewById(R.id.account);
        values.put("account_id", account.getEntityId());
        SelectBox accountTo = (SelectBox) getView().findViewById(R.id.accountTo);
        values.put("account_to_id", accountTo.getEntityId());
        SelectBox currencyTo = (SelectBox) getView().findViewById(R.id.currencyTo);
        values.put("currency_to_id", currencyTo.getEntityId());
        CalculatorBox amount = (CalculatorBox) getView().findViewById(R.id.amount);
        values.put("amount", amount.getDigitalValue());
        CalculatorBox amountTo = (CalculatorBox) getView().findViewById(R.id.amountTo);
        values.put("amount_to", amountTo.getDigitalValue());

        CalculatorBox taxAmount = (CalculatorBox) getView().findViewById(R.id.tax_amount);
        String taxAmountAmount = taxAmount.getDigitalValue();
        BigDecimal taxAmountValue = parseAmountOrZero(taxAmountAmount);
        // A positive tax stores the chosen tax category and currency. A zero tax stores "0" and
        // ids of 0, which onCursorLoaded later replaces with defaults. A negative tax, such as
        // "-5", matches neither branch: no tax ids are put and "-5" is stored as typed, and
        // saveExchange and onBeforeUnpost then post and reverse no tax.
        if (BigDecimal.ZERO.compareTo(taxAmountValue) < 0) {
            values.put("tax_category_id", ((SelectBox) getView().findViewById(R.id.tax)).getEntityId());
            values.put("tax_currency_id", ((SelectBox) getView().findViewById(R.id.tax_currency)).getEntityId());
        } else if (BigDecimal.ZERO.compareTo(taxAmountValue) == 0) {
            taxAmountAmount = "0";
            values.put("tax_category_id", 0L);
            values.put("tax_currency_id", 0L);
        }
        values.put("tax_amount", taxAmountAmount);
    }

    @Override
    protected void onDocumentSaved(long restoredTagId) {
        SelectBox account = (SelectBox) getView().findViewById(R.id.account);
        SelectBox accountTo = (SelectBox) getView().findViewById(R.id.accountTo);
        SelectBox currencyTo = (SelectBox) getView().findViewById(R.id.currencyTo);

        final SharedPreferences.Editor editor = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE).edit();
        if (account.hasMatchedText()) {
            editor.putLong("account_id", account.getEntityId());
            editor.putString("account_name", account.getEntityName());
        }
        if (accountTo.hasMatchedText()) {
            editor.putLong("account_to_id", accountTo.getEntityId());
            editor.putString("account_to_name", accountTo.getEntityName());
        }
        if (currencyTo.hasMatchedText()) {
            editor.putLong("currency_to_id", currencyTo.getEntityId());
            editor.putString("currency_to_name", currencyTo.getEntityName());
        }
        editor.apply();
    }

    /**
     * Only ever hides the comment and its label, and only when the comment is empty; showing them
     * again is left to the note button in onClick.
     */
    private void hideEmptyComment(View v) {
        EditText comment = (EditText) v.findViewById(R.id.comment);
        if (comment.getText() == null || "".equals(comment.getText().toString())) {
            comment.setVisibility(View.GONE);
            v.findViewById(R.id.comment_lbl).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        hapticOnClick(v);

        // The fragment's own save button and a view with the save id both do a full save;
        // preliminary_save calls save(false).
        if (v.equals(saveButton)) {
            save(true);
        } else if (v.getId() == R.id.save) {
            save(true);
        } else if (v.getId() == R.id.preliminary_save) {
            save(false);
        } else if (v.getId() == R.id.bottom_menu_tax) {
            // Only the tax selector's visibility is checked, and all four tax views are set from
            // it, so the selectors, the amount box and their labels always move together.
            boolean visible = getView().findViewById(R.id.tax).getVisibility() == View.VISIBLE;
            getView().findViewById(R.id.tax).setVisibility(visible ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.tax_lbl).setVisibility(visible ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.tax_amount_box).setVisibility(visible ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.tax_amount_lbl).setVisibility(visible ? View.GONE : View.VISIBLE);
            shakeView(v);
        } else if (v.getId() == R.id.bottom_menu_note) {
            boolean visible = getView().findViewById(R.id.comment).getVisibility() == View.VISIBLE;
            getView().findViewById(R.id.comment).setVisibility(visible ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.comment_lbl).setVisibility(visible ? View.GONE : View.VISIBLE);
            shakeView(v);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hideBottomBar(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
        showBottomBar(getView());
    }

    @Override
    public void onEntitySelected(long id, Long entityId, String name) {
        if (R.id.currency == id || R.id.currencyTo == id) {
            recalculateAmountTo();
        }
        if (R.id.account == id || R.id.currency == id) {
            SelectBox account = (SelectBox) getView().findViewById(R.id.account);
            SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
            DateTimeBox dateTimeBox = (DateTimeBox) getView().findViewById(R.id.doc_date);
            account.setExtraTextAndRedraw(formatBigDecimal(getAmountFor(dateTimeBox.getTime(), currency.getEntityId(), account.getEntityId())));
        }
        if (R.id.accountTo == id || R.id.currencyTo == id) {
            SelectBox accountTo = (SelectBox) getView().findViewById(R.id.accountTo);
            SelectBox currencyTo = (SelectBox) getView().findViewById(R.id.currencyTo);
            DateTimeBox dateTimeBox = (DateTimeBox) getView().findViewById(R.id.doc_date);
            accountTo.setExtraTextAndRedraw(formatBigDecimal(getAmountFor(dateTimeBox.getTime(), currencyTo.getEntityId(), accountTo.getEntityId())));
        }
    }

    @Override
    public void onResult(long id, String value) {
        if (id == R.id.amount) {
            recalculateAmountTo();
        } else {
            updateRateNote(getView());
        }
    }

    @Override
    public void onTimeChanged(long dateField, long time) {
        recalculateAmountTo();
        SelectBox account = (SelectBox) getView().findViewById(R.id.account);
        SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
        DateTimeBox dateTimeBox = (DateTimeBox) getView().findViewById(R.id.doc_date);
        account.setExtraTextAndRedraw(formatBigDecimal(getAmountFor(dateTimeBox.getTime(), currency.getEntityId(), account.getEntityId())));
        SelectBox accountTo = (SelectBox) getView().findViewById(R.id.accountTo);
        SelectBox currencyTo = (SelectBox) getView().findViewById(R.id.currencyTo);
        accountTo.setExtraTextAndRedraw(formatBigDecimal(getAmountFor(dateTimeBox.getTime(), currencyTo.getEntityId(), accountTo.getEntityId())));
    }

    /**
     * Its code tags every motion that saveExchange writes and is the key onBeforeUnpost uses to
     * delete them.
     */
    public DocumentKind getDocumentType() {
        return DocumentKind.EXCHANGE;
    }
}
