/*
 * Edits a transfer document that moves an amount between two accounts in one currency, with an
 * optional tax charged to the source account in its own currency. The form is filled from three
 * places: CONFIGURATION_VALUES preferences and the preset in showEmptyState, a cash_transfer row,
 * or a payment_template row. The last two both go through queryTransaction and onCursorLoaded.
 * Posting writes money motions and balance changes in createTransfers, and unposting deletes those
 * motions and reverses the balances from the stored row. Account, currency and date callbacks
 * recompute the balance shown beside each account box.
 */
package com.beldetec.budget.document;

import android.content.ContentValues;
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

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

/**
 * One object handles the bottom-menu clicks, the save buttons, date changes and entity selections,
 * so every balance refresh goes through this class.
 */
public class TransferFragment extends DocumentEditFragment implements View.OnClickListener, DateTimeBox.OnTimeChangeListener, SelectBox.SelectionListener {

    // source account preset for a new transfer
    private Long accountId;
    /**
     * Used only together with accountId, and only when setPreset received a positive id.
     */
    private String accountName;

    /**
     * Null, zero or negative ids are ignored, so an earlier valid preset stays. showEmptyState
     * prefers this preset over the stored account defaults.
     */
    public void setPreset(Long _accountId, String _accountName) {
        if (_accountId != null && _accountId > 0L) {
            this.accountId = _accountId;
            this.accountName = _accountName;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_transfer, container, false);
        // The table name must be set before any query, because queryDocument reads it and
        // queryTransaction adds the tax joins only for "cash_transfer".
        setTableName("cash_transfer");

        // The returned button is kept so onClick can match it by identity and treat it as a final
        // save.
        saveButton = initSaveButton(view, this, true);

        // Both bottom-menu items only toggle visibility, in onClick; they do not change stored
        // values.
        view.findViewById(R.id.bottom_menu_note).setOnClickListener(this);
        view.findViewById(R.id.bottom_menu_tax).setOnClickListener(this);

        ((SelectBox) view.findViewById(R.id.account)).setCallbackListener(this);
        ((SelectBox) view.findViewById(R.id.accountTo)).setCallbackListener(this);
        ((SelectBox) view.findViewById(R.id.currency)).setCallbackListener(this);
        ((DateTimeBox) view.findViewById(R.id.doc_date)).setCallbackListener(this);

        // Asks the host to build this fragment's options menu.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    protected void onBeforePost(final SQLiteDatabase sqLiteDatabase, final long doc_id, final boolean post) {
        // Without an attached activity the form cannot be read, so every value comes from the row
        // already stored under doc_id.
        if (getActivity() == null) {
            // actualno v bazata -> izcheta togava
            final Cursor documentCursor = queryDocumentWith(sqLiteDatabase, doc_id);
            // The query filters on the document id, so the values are taken from the first row.
            documentCursor.moveToFirst();

            createTransfers(sqLiteDatabase, doc_id,
                    parseAmountOrZero(documentCursor.getString(documentCursor.getColumnIndex("amount"))),
                    documentCursor.getLong(documentCursor.getColumnIndex("currency_id")),
                    documentCursor.getLong(documentCursor.getColumnIndex("account_id")),
                    documentCursor.getLong(documentCursor.getColumnIndex("account_to_id")),
                    documentCursor.getLong(documentCursor.getColumnIndex("doc_date")),
                    parseAmountOrZero(documentCursor.getString(documentCursor.getColumnIndex("tax_amount"))),
                    documentCursor.getLong(documentCursor.getColumnIndex("tax_currency_id")),
                    documentCursor.getLong(documentCursor.getColumnIndex("tax_category_id")));
        } else {
            // values from the form
            final BigDecimal amount = parseAmountOrZero(((CalculatorBox) getView().findViewById(R.id.amount)).getDigitalValue());
            final BigDecimal taxAmount = parseAmountOrZero(((CalculatorBox) getView().findViewById(R.id.tax_amount)).getDigitalValue());
            final Long currencyId = ((SelectBox) getView().findViewById(R.id.currency)).getEntityId();
            final Long accountToId = ((SelectBox) getView().findViewById(R.id.accountTo)).getEntityId();
            // This single timestamp dates every motion and balance change written by
            // createTransfers.
            final Long timeLong = ((DateTimeBox) getView().findViewById(R.id.doc_date)).getTime();

            createTransfers(sqLiteDatabase, doc_id,
                    amount,
                    currencyId,
                    ((SelectBox) getView().findViewById(R.id.account)).getEntityId(),
                    accountToId,
                    timeLong,
                    taxAmount,
                    ((SelectBox) getView().findViewById(R.id.tax_currency)).getEntityId(),
                    ((SelectBox) getView().findViewById(R.id.tax)).getEntityId());

        }
    }

    /**
     * Writes all motions under the transfer kind and doc_id: TRANSFER_TO on the destination,
     * EXPENDITURE for a positive tax on the source, and TRANSFER_FROM on the source. It then
     * applies the balance changes and schedules the next repetition from the document time.
     */
    private void createTransfers(final SQLiteDatabase sqLiteDatabase,
                                 final long doc_id,
                                 final BigDecimal amount,
                                 final Long currencyId,
                                 final Long accountId,
                                 final Long accountToId,
                                 final Long timeLong,

                                 final BigDecimal taxAmount,
                                 final Long taxCurrencyId,
                                 final Long taxCategoryId
    ) {
        // The destination motion carries no category; only the tax motion is categorised.
        insertMoneyMotion(sqLiteDatabase,
                getTransactionType().getCode(),
                doc_id,
                amount,
                currencyId,
                accountToId,
                timeLong,
                null,
                null,
                DocumentType.TRANSFER_TO.getCode(),
                null,
                null);

        // A tax expense motion is written only for a strictly positive tax, and its amount comes
        // off the source account's balance in the tax currency; zero or an unparseable tax (read
        // as zero) adds no motion and leaves the balances alone.
        if (BigDecimal.ZERO.compareTo(taxAmount) < 0) {
            // The tax motion is the only one that records a category, the tax category chosen on
            // the form or stored row.
            insertMoneyMotion(sqLiteDatabase,
                    getTransactionType().getCode(),
                    doc_id,
                    taxAmount,
                    taxCurrencyId,
                    accountId,
                    timeLong,
                    taxCategoryId,
                    null,
                    DocumentType.EXPENDITURE.getCode(),
                    null,
                    null);
            // Negated, so the tax lowers the source balance in the tax currency, which may differ
            // from the transfer currency.
            updateMoneyBalance(sqLiteDatabase, taxAmount.negate(), taxCurrencyId, accountId, timeLong);
        }

        // The source motion stores the same positive amount as the destination motion; the
        // TRANSFER_FROM code, not the sign, marks the direction.
        insertMoneyMotion(sqLiteDatabase,
                getTransactionType().getCode(),
                doc_id,
                amount,
                currencyId,
                accountId,
                timeLong,
                null,
                null,
                DocumentType.TRANSFER_FROM.getCode(),
                null,
                null);


        // The destination is credited in the transfer currency.
        updateMoneyBalance(sqLiteDatabase, amount, currencyId, accountToId, timeLong);
        // The source account is debited by the amount in the transfer currency. Example: amount
        // 100, tax 2 gives -100 on the source, -2 in the tax currency and +100 on the destination.
        updateMoneyBalance(sqLiteDatabase, amount.negate(), currencyId, accountId, timeLong);

        // Called last, after every motion and balance change for this document has been written.
        scheduleNextRepetition(sqLiteDatabase, timeLong);
    }

    @Override
    protected void onBeforeUnpost(final SQLiteDatabase sqLiteDatabase, final Cursor documentCursor, final long doc_id) {
        // Removes the motions stored under this kind and doc_id, which covers all of the motions
        // written by createTransfers for this document.
        deleteMoneyMotions(sqLiteDatabase, getTransactionType().getCode(), doc_id);

        // The ids and date come from the row so the reversal hits the same accounts, currency and
        // time that posting used.
        final long currencyId = documentCursor.getLong(documentCursor.getColumnIndex("currency_id"));
        final long accountId = documentCursor.getLong(documentCursor.getColumnIndex("account_id"));
        final long accountToId = documentCursor.getLong(documentCursor.getColumnIndex("account_to_id"));
        final long timeLong = documentCursor.getLong(documentCursor.getColumnIndex("doc_date"));

        // Amounts are stored as text, since fillValues puts the calculator's digital value, so
        // they are parsed back before negating.
        final BigDecimal amount = parseAmountOrZero(documentCursor.getString(documentCursor.getColumnIndex("amount")));
        final BigDecimal taxAmount = parseAmountOrZero(documentCursor.getString(documentCursor.getColumnIndex("tax_amount")));


        // Unposting reverses exactly what posting applied: the destination loses the amount and
        // the source gets the amount back, and a positive tax in its own currency, read from the
        // stored row, not the form.
        updateMoneyBalance(sqLiteDatabase, amount.negate(), currencyId, accountToId, timeLong);
        updateMoneyBalance(sqLiteDatabase, amount, currencyId, accountId, timeLong);
        // This uses the same positive test as posting. A zero tax, stored by fillValues with
        // tax_currency_id 0, therefore never changes a balance.
        if (BigDecimal.ZERO.compareTo(taxAmount) < 0) {
            updateMoneyBalance(sqLiteDatabase, taxAmount, documentCursor.getLong(documentCursor.getColumnIndex("tax_currency_id")), accountId, timeLong);
        }
    }

    @Override
    public void onTemplateLoaded(final View view, final long documentId) {
        // In this table queryTransaction supplies tax_amount '0' and copies the main currency and
        // category into the tax columns, so a template never brings a tax.
        final Cursor documentCursor = queryTransaction(documentId, "payment_template");

        documentCursor.moveToFirst();
        ((DateTimeBox) view.findViewById(R.id.doc_date)).setTimeAndRefresh(new Date().getTime());

        final String repetition = documentCursor.getString(documentCursor.getColumnIndex("repetition"));

        // The template's repetition, next date and reminder settings are copied into the fragment
        // arguments under these keys.
        final Bundle arguments = getArguments();
        arguments.putString("BUNDLE_ARGUMENT_REPETITION", repetition);
        arguments.putLong("BUNDLE_ARGUMENT_NEXT_DATE", documentCursor.getLong(documentCursor.getColumnIndex("next_date")));
        arguments.putLong("BUNDLE_ARGUMENT_REMINDER_DATE", documentCursor.getLong(documentCursor.getColumnIndex("reminder_date")));
        arguments.putString("BUNDLE_ARGUMENT_REMINDER_TYPE", documentCursor.getString(documentCursor.getColumnIndex("reminder_type")));

        // The id 0 marks that the row is a template; onCursorLoaded does not read this parameter.
        onCursorLoaded(view, documentCursor, 0);

        // The cursor is closed only after onCursorLoaded has read every column it needs.
        documentCursor.close();

        hideEmptyComment(view);
    }

    @Override
    protected void showEmptyState(final View view) {
        // All preferences are read once as a map; a missing key gives null, which is passed on to
        // setEntity.
        final HashMap<String, ?> pref = (HashMap<String, ?>) getActivity().getSharedPreferences("CONFIGURATION_VALUES", 0).getAll();

        final SelectBox currencyBox = (SelectBox) view.findViewById(R.id.currency);
        final SelectBox accountBox = (SelectBox) view.findViewById(R.id.account);
        final SelectBox accountToBox = (SelectBox) view.findViewById(R.id.accountTo);
        final SelectBox tax = (SelectBox) view.findViewById(R.id.tax);
        final SelectBox tax_currency = (SelectBox) view.findViewById(R.id.tax_currency);

        tax_currency.setEntity((Long) pref.get("currency_id"), (String) pref.get("currency_name"));
        tax.setEntity((Long) pref.get("tax_category_id"), (String) pref.get("tax_category_name"));
        currencyBox.setEntity((Long) pref.get("operational_currency_id"), (String) pref.get("operational_currency_name"));

        // Source account precedence: the preset, then the last saved source from onDocumentSaved,
        // then the general account_id default.
        if (accountId == null || accountId == 0L) {
            if (pref.get("account_from_id") == null) {
                accountBox.setEntity((Long) pref.get("account_id"), (String) pref.get("account_name"));
            } else {
                accountBox.setEntity((Long) pref.get("account_from_id"), (String) pref.get("account_from_name"));
            }
        } else {
            accountBox.setEntity(accountId, accountName);
        }

        // The destination defaults to the last destination saved by onDocumentSaved.
        accountToBox.setEntity((Long) pref.get("account_to_id"), (String) pref.get("account_to_name"));

        final DateTimeBox dateTimeBox = (DateTimeBox) view.findViewById(R.id.doc_date);
        // The date is set before the balances below, because getAmountFor is given the date box's
        // time.
        dateTimeBox.setTimeAndRefresh(new Date().getTime());

        hideEmptyComment(view);

        // Shows the value getAmountFor gives for the source account and transfer currency at the
        // form's time as the box's extra text.
        final BigDecimal fromAmount = getAmountFor(dateTimeBox.getTime(), currencyBox.getEntityId(), accountBox.getEntityId());
        accountBox.setExtraTextAndRedraw(formatBigDecimal(fromAmount));

        final BigDecimal amountTo = getAmountFor(dateTimeBox.getTime(), currencyBox.getEntityId(), accountToBox.getEntityId());
        accountToBox.setExtraTextAndRedraw(formatBigDecimal(amountTo));

        // The condition reduces to: the option is on, and either this is not the main screen or
        // the fragment is visible to the user.
        if (isActivateAmountOnStart() && (!isMainScreen() || (isMainScreen() && getUserVisibleHint()))) {
            focusAmountField(view);
        }
    }

    @Override
    protected void onViewShown(final View view) {
        hideEmptyComment(view);
    }

    @Override
    protected Cursor queryDocument(long documentId) {
        // Uses the table set in onCreateView, so a normal load always gets the real tax columns.
        return queryTransaction(documentId, getTableName());
    }

    /**
     * Builds one SELECT of the row plus display names. LEFT JOINs keep the row when a referenced
     * id has no match, and the name is then null. For any other table the tax columns are
     * synthesised, for example tax_currency_id equals currency_id. This lets onCursorLoaded read
     * the same columns either way.
     */
    protected Cursor queryTransaction(long documentId, String tableName) {
        final StringBuilder sb = new StringBuilder("SELECT a.* ");

        sb.append(",b.").append("name").append(" AS ").append("currency_name");
        sb.append(",c.").append("name").append(" AS ").append("account_to_name");
        sb.append(",d.").append("name").append(" AS ").append("account_name");
        sb.append(",e.").append("name").append(" AS ").append("category_name");

        if ("cash_transfer".equals(tableName)) {
            sb.append(",q.").append("name").append(" AS ").append("tax_category_name");
            sb.append(",p.").append("name").append(" AS ").append("tax_currency_name");
        } else {
            sb.append(",b.").append("name").append(" AS ").append("tax_currency_name");
            sb.append(",e.").append("name").append(" AS ").append("tax_category_name");
            sb.append(", '0' AS ").append("tax_amount");
            sb.append(",a. ").append("category_id").append(" AS ").append("tax_category_id");
            sb.append(",a. ").append("currency_id").append(" AS ").append("tax_currency_id");
        }

        sb.append(" FROM ").append(tableName).append(" a ");

        sb.append(" LEFT JOIN ").append("currency").append(" b ON a.").append("currency_id").append(" = b.").append("id");
        sb.append(" LEFT JOIN ").append("account").append(" c ON a.").append("account_to_id").append(" = c.").append("id");
        sb.append(" LEFT JOIN ").append("account").append(" d ON a.").append("account_id").append(" = d.").append("id");
        sb.append(" LEFT JOIN ").append("category").append(" e ON a.").append("category_id").append(" = e.").append("id");

        if ("cash_transfer".equals(tableName)) {
            sb.append(" LEFT JOIN ").append("category").append(" q ON a.").append("tax_category_id").append(" = q.").append("id");
            sb.append(" LEFT JOIN ").append("currency").append(" p ON a.").append("tax_currency_id").append(" = p.").append("id");
        }

        // The id is concatenated into the SQL, so the query is run with no selection arguments.
        sb.append(" WHERE a.").append("id").append(" = '").append(documentId).append("'");

        // The caller owns the returned cursor and must close it, as onTemplateLoaded does.
        return HandyApplication.getDatabase().getReadableDatabase().rawQuery(sb.toString(), new String[0]);
    }

    @Override
    protected void onCursorLoaded(final View view, final Cursor documentCursor, final long doc_id) {

        // The deletable flag is copied into the arguments only when arguments exist.
        final int deletable = documentCursor.getInt(documentCursor.getColumnIndex("deletable"));
        final Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putInt("BUNDLE_DELETABLE", deletable);
        }

        final HashMap<String, ?> pref = (HashMap<String, ?>) getActivity().getSharedPreferences("CONFIGURATION_VALUES", 0).getAll();

        // A category id of 0, which fillValues stores for a zero tax, falls back to the default
        // tax category in preferences.
        final long tax_category_id = documentCursor.getLong(documentCursor.getColumnIndex("tax_category_id"));
        if (tax_category_id > 0L) {
            ((SelectBox) view.findViewById(R.id.tax)).setEntity(tax_category_id, documentCursor.getString(documentCursor.getColumnIndex("tax_category_name")));
        } else {
            ((SelectBox) view.findViewById(R.id.tax)).setEntity((Long) pref.get("tax_category_id"), (String) pref.get("tax_category_name"));
        }

        // The same fallback applies to the tax currency: 0 uses the preferred default currency.
        final long tax_currency_id = documentCursor.getLong(documentCursor.getColumnIndex("tax_currency_id"));
        if (tax_currency_id > 0L) {
            ((SelectBox) view.findViewById(R.id.tax_currency)).setEntity(tax_currency_id, documentCursor.getString(documentCursor.getColumnIndex("tax_currency_name")));
        } else {
            ((SelectBox) view.findViewById(R.id.tax_currency)).setEntity((Long) pref.get("currency_id"), (String) pref.get("currency_name"));
        }

        // A positive tax makes all four tax views visible. A zero tax leaves their current
        // visibility, and null or blank text becomes "0".
        String tax_amount = documentCursor.getString(documentCursor.getColumnIndex("tax_amount"));
        if (tax_amount != null && !"".equals(tax_amount.trim())) {
            if (BigDecimal.ZERO.compareTo(parseAmountOrZero(tax_amount)) < 0) {

                view.findViewById(R.id.tax).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tax_lbl).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tax_amount_box).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tax_amount_lbl).setVisibility(View.VISIBLE);
            }
        } else {
            tax_amount = "0";
        }

        ((CalculatorBox) view.findViewById(R.id.tax_amount)).setText(tax_amount);

        final SelectBox currencyBox = (SelectBox) view.findViewById(R.id.currency);
        final SelectBox accountBox = (SelectBox) view.findViewById(R.id.account);
        final SelectBox accountToBox = (SelectBox) view.findViewById(R.id.accountTo);

        // The main currency and both accounts are taken from the row as stored, with no preference
        // fallback.
        currencyBox.setEntity(documentCursor.getLong(documentCursor.getColumnIndex("currency_id")), documentCursor.getString(documentCursor.getColumnIndex("currency_name")));
        accountBox.setEntity(documentCursor.getLong(documentCursor.getColumnIndex("account_id")), documentCursor.getString(documentCursor.getColumnIndex("account_name")));
        accountToBox.setEntity(documentCursor.getLong(documentCursor.getColumnIndex("account_to_id")), documentCursor.getString(documentCursor.getColumnIndex("account_to_name")));

        final String amount = documentCursor.getString(documentCursor.getColumnIndex("amount"));
        ((CalculatorBox) view.findViewById(R.id.amount)).setText(amount);

        hideEmptyComment(view);

        // Balances use whatever time the date box already holds; this method does not set the
        // date.
        final DateTimeBox dateTimeBox = (DateTimeBox) view.findViewById(R.id.doc_date);

        final BigDecimal fromAmount = getAmountFor(dateTimeBox.getTime(), currencyBox.getEntityId(), accountBox.getEntityId());
        accountBox.setExtraTextAndRedraw(formatBigDecimal(fromAmount));

        final BigDecimal amountTo = getAmountFor(dateTimeBox.getTime(), currencyBox.getEntityId(), accountToBox.getEntityId());
        accountToBox.setExtraTextAndRedraw(formatBigDecimal(amountTo));
    }

    @Override
    public String getAppName() {
        // Title shown for this document screen.
        return getString(R.string.new_transfer_document);
    }

    @Override
    public int getMenuResId() {
        // String resource used as this screen's menu or tab label.
        return R.string.transfer_tab;
    }

    @Override
    protected boolean validateFields() {
        // Each check runs on its own line so every box validates and can flag itself; a chained &&
        // would skip the checks after the first failure.
        final boolean amountOK = ((CalculatorBox) getView().findViewById(R.id.amount)).validateInput();
        final boolean currencyOK = ((SelectBox) getView().findViewById(R.id.currency)).validate();
        final boolean accountToOK = ((SelectBox) getView().findViewById(R.id.accountTo)).validate();
        final boolean accountOK = ((SelectBox) getView().findViewById(R.id.account)).validate();

        // Tax fields are not validated, since a zero or empty tax is accepted.
        return amountOK && accountToOK && accountOK && currencyOK;
    }

    @Override
    protected void fillValues(final ContentValues values) {
        values.put("currency_id", ((SelectBox) getView().findViewById(R.id.currency)).getEntityId());
        values.put("account_id", ((SelectBox) getView().findViewById(R.id.account)).getEntityId());
        values.put("account_to_id", ((SelectBox) getView().findViewById(R.id.accountTo)).getEntityId());
        // The amount is stored as the calculator's digital text, which createTransfers and
        // onBeforeUnpost parse back.
        values.put("amount", ((CalculatorBox) getView().findViewById(R.id.amount)).getDigitalValue());

        String tax_amount = ((CalculatorBox) getView().findViewById(R.id.tax_amount)).getDigitalValue();
        final BigDecimal tax = parseAmountOrZero(tax_amount);
        // A positive tax stores the chosen category and currency. A zero tax such as "0.00" is
        // stored as "0" with both ids 0. A negative tax matches neither branch, so only tax_amount
        // is put.
        if (BigDecimal.ZERO.compareTo(tax) < 0) {
            values.put("tax_category_id", ((SelectBox) getView().findViewById(R.id.tax)).getEntityId());
            values.put("tax_currency_id", ((SelectBox) getView().findViewById(R.id.tax_currency)).getEntityId());
        } else if (BigDecimal.ZERO.compareTo(tax) == 0) {
            tax_amount = "0";
            values.put("tax_category_id", 0L);
            values.put("tax_currency_id", 0L);
        }

        values.put("tax_amount", tax_amount);
    }

    @Override
    protected void onDocumentSaved(final long id) {
        // A box's selection is remembered as the next default only when hasMatchedText reports
        // true for it.
        final SelectBox accountBox = ((SelectBox) getView().findViewById(R.id.account));
        final SelectBox accountToBox = ((SelectBox) getView().findViewById(R.id.accountTo));

        final SharedPreferences.Editor edit = getActivity().getSharedPreferences(
                "CONFIGURATION_VALUES", 0).edit();

        if (accountBox.hasMatchedText()) {
            edit.putLong("account_from_id", accountBox.getEntityId());
            edit.putString("account_from_name", accountBox.getEntityName());
        }

        if (accountToBox.hasMatchedText()) {
            edit.putLong("account_to_id", accountToBox.getEntityId());
            edit.putString("account_to_name", accountToBox.getEntityName());
        }

        // apply writes the preferences asynchronously, so showEmptyState sees them next time
        // without blocking here.
        edit.apply();
    }

    /**
     * Only hides the comment and its label, never shows them, so a filled comment keeps its
     * current visibility. It is called after each way of filling the form.
     */
    private void hideEmptyComment(final View view) {
        //suppress empty comment field
        EditText commentText = (EditText) view.findViewById(R.id.comment);
        if (commentText.getText() == null || "".equals(commentText.getText().toString())) {
            commentText.setVisibility(View.GONE);
            view.findViewById(R.id.comment_lbl).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View v) {

        // Haptic feedback runs before dispatch, for every handled view.
        hapticOnLongClick(v);

        // The kept save button is matched by identity first; R.id.save also saves finally, and
        // R.id.preliminary_save passes false.
        if (v.equals(saveButton)) {
            save(true);
        } else if (v.getId() == R.id.save) {
            save(true);
        } else if (v.getId() == R.id.preliminary_save) {
            save(false);
        } else if (v.getId() == R.id.bottom_menu_tax) {
            // The tax select box's visibility decides the toggle, and all four tax views follow it
            // together.
            boolean show = (getView().findViewById(R.id.tax).getVisibility() == View.VISIBLE);
            getView().findViewById(R.id.tax).setVisibility(show ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.tax_lbl).setVisibility(show ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.tax_amount_box).setVisibility(show ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.tax_amount_lbl).setVisibility(show ? View.GONE : View.VISIBLE);
            shakeView(v);
        } else if (v.getId() == R.id.bottom_menu_note) {
            // The comment field and its label toggle together, based on the field's current
            // visibility.
            boolean show = (getView().findViewById(R.id.comment).getVisibility() == View.VISIBLE);
            getView().findViewById(R.id.comment).setVisibility(show ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.comment_lbl).setVisibility(show ? View.GONE : View.VISIBLE);
            shakeView(v);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared bottom bar is hidden while this screen is resumed and shown again in onPause.
        hideBottomBar(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
        showBottomBar(getView());
    }

    /**
     * The same kind code is used for every motion written and for deleteMoneyMotions, so unposting
     * finds exactly what posting wrote.
     */
    public DocumentKind getTransactionType() {
        return DocumentKind.TRANSFER;
    }

    @Override
    public void onEntitySelected(long entitySelectionTypeEnumId, Long entityId, String _selectedEntityName) {

        // A currency change refreshes both accounts, while an account change refreshes only its
        // own box. Example: picking a new destination recomputes only the destination balance.
        if (R.id.account == entitySelectionTypeEnumId || R.id.currency == entitySelectionTypeEnumId) {
            final SelectBox account = (SelectBox) getView().findViewById(R.id.account);
            final SelectBox currencyBox = (SelectBox) getView().findViewById(R.id.currency);

            final BigDecimal fromAmount = getAmountFor(((DateTimeBox) getView().findViewById(R.id.doc_date)).getTime(), currencyBox.getEntityId(), account.getEntityId());
            account.setExtraTextAndRedraw(formatBigDecimal(fromAmount));
        }

        if (R.id.accountTo == entitySelectionTypeEnumId || R.id.currency == entitySelectionTypeEnumId) {
            final SelectBox accountTo = (SelectBox) getView().findViewById(R.id.accountTo);
            final SelectBox currencyBox = (SelectBox) getView().findViewById(R.id.currency);

            final BigDecimal amountTo = getAmountFor(((DateTimeBox) getView().findViewById(R.id.doc_date)).getTime(), currencyBox.getEntityId(), accountTo.getEntityId());
            accountTo.setExtraTextAndRedraw(formatBigDecimal(amountTo));
        }
    }

    @Override
    public void onTimeChanged(long oldTime, long newTime) {
        final SelectBox account = (SelectBox) getView().findViewById(R.id.account);
        final SelectBox currencyBox = (SelectBox) getView().findViewById(R.id.currency);
        final DateTimeBox dateTimeBox = (DateTimeBox) getView().findViewById(R.id.doc_date);

        final BigDecimal fromAmount = getAmountFor(dateTimeBox.getTime(), currencyBox.getEntityId(), account.getEntityId());
        account.setExtraTextAndRedraw(formatBigDecimal(fromAmount));

        final SelectBox accountTo = (SelectBox) getView().findViewById(R.id.accountTo);

        final BigDecimal toAmount = getAmountFor(dateTimeBox.getTime(), currencyBox.getEntityId(), accountTo.getEntityId());
        accountTo.setExtraTextAndRedraw(formatBigDecimal(toAmount));
    }
}
