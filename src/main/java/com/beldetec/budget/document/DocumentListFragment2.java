/*
 * Edits a loan document stored in the "loan" table, covering the lending direction, the party,
 * currency, account, category, life event, amount and return date. The form is filled from one of
 * three sources: launch arguments and last-used values for a new document, a stored loan row, or a
 * payment template. The stored row and the template are both read through queryWithJoins, which
 * gives them the same column names. On posting, postMotions inserts party and money motion rows
 * and shifts the loan, party and money balances by a signed amount; onBeforeUnpost shifts them
 * back by the opposite sign and deletes the motions. Last-used party, account and category are
 * kept in the "CONFIGURATION_VALUES" preferences, which showEmptyState reads back for the next new
 * document.
 */
package com.beldetec.budget.document;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SpinnerBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DocumentListFragment2 extends DocumentEditFragment implements View.OnClickListener, DateTimeBox.OnTimeChangeListener, SelectBox.SelectionListener {
    /**
     * Argument key read only when an amount argument is present: if it is true the direction
     * starts as I_RETURN, otherwise as MONEY_RETURN.
     */
    private static final String BUNDLE_ARGUMENT_I_RETURN_MONEY = "BUNDLE_ARGUMENT_I_RETURN_MONEY";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        v = inflater.inflate(R.layout.fragment_loan, container, false);
        // The table name must be set here, before any load, because queryDocument builds its SQL
        // from getTableName.
        this.setTableName("loan");

        // The button is kept in a field so that onClick can recognise it by identity rather than
        // by view id.
        this.saveButton = initSaveButton(v, this, true);

        //noinspection ConstantConditions
        v.findViewById(R.id.bottom_menu_note).setOnClickListener(this);
        v.findViewById(R.id.bottom_menu_category).setOnClickListener(this);
        v.findViewById(R.id.bottom_menu_event).setOnClickListener(this);

        ((SelectBox) v.findViewById(R.id.account)).setCallbackListener(this);
        ((SelectBox) v.findViewById(R.id.currency)).setCallbackListener(this);
        ((DateTimeBox) v.findViewById(R.id.doc_date)).setCallbackListener(this);
        // The account and currency listeners set above route picks to onEntitySelected, and the
        // doc date listener routes changes to onTimeChanged; both refresh the balance shown beside
        // the account.
        this.setHasOptionsMenu(true);
        return v;
    }

    @Override
    protected void onBeforePost(SQLiteDatabase db, long docId, boolean isTemplate) {
        // Without an attached activity there are no widgets to read, so the stored row supplies
        // the values; otherwise the current widget values are posted, which can differ from what
        // is saved.
        if (getActivity() == null) {
            // moveToFirst's result is not checked, so a row with this id must exist.
            Cursor cursor = queryDocumentWith(db, docId);
            cursor.moveToFirst();
            postMotions(db, docId,
                    this.parseAmountOrZero(cursor.getString(cursor.getColumnIndex("amount"))),
                    cursor.getString(cursor.getColumnIndex("direction")),
                    cursor.getLong(cursor.getColumnIndex("borrower_id")),
                    cursor.getLong(cursor.getColumnIndex("currency_id")),
                    cursor.getLong(cursor.getColumnIndex("account_id")),
                    cursor.getLong(cursor.getColumnIndex("doc_date")),
                    cursor.getLong(cursor.getColumnIndex("category_id")),
                    cursor.getLong(cursor.getColumnIndex("life_event_id"))
            );
        } else {
            // These arguments come from the same widgets that fillValues writes into the row, so
            // both paths post the same fields.
            postMotions(db, docId,
                    this.parseAmountOrZero(((CalculatorBox) this.getView().findViewById(R.id.amount)).getDigitalValue()),
                    ((SpinnerBox) this.getView().findViewById(R.id.direction)).getEntityKey(),
                    ((SelectBox) this.getView().findViewById(R.id.borrower)).getEntityId(),
                    ((SelectBox) this.getView().findViewById(R.id.currency)).getEntityId(),
                    ((SelectBox) this.getView().findViewById(R.id.account)).getEntityId(),
                    ((DateTimeBox) this.getView().findViewById(R.id.doc_date)).getTime(),
                    ((SelectBox) this.getView().findViewById(R.id.category)).getEntityId(),
                    ((SelectBox) this.getView().findViewById(R.id.event)).getEntityId()
            );
        }

    }

    /**
     * partyId is the borrower and docDate is epoch milliseconds. The order is fixed: insert
     * motions first, then update balances, then schedule the next repetition.
     */
    private void postMotions(SQLiteDatabase db,
                             long docId,
                             BigDecimal amount,
                             String direction,
                             Long partyId,
                             Long currencyId,
                             Long accountId,
                             Long docDate,
                             Long categoryId,
                             Long lifeEventId) {
        // The preferences come from the attached activity if there is one, else from the inherited
        // activity field, else from the inherited context.
        SharedPreferences pref = (getActivity() == null
                ? (activity == null ? context : activity)
                : getActivity()
        ).getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);

        HashMap<String, ?> map = (HashMap<String, ?>) pref.getAll();
        // Converts the amount into the currency stored under "currency_id" at the document date;
        // if that key is absent the target currency is null. The result goes only into the motion
        // rows, while the balance updates below use the unconverted amount.
        BigDecimal baseAmount = this.convertAmountWithRates(docDate, amount, currencyId, (Long) map.get("currency_id"), null, BigDecimal.ONE);

        // A party motion is written for every direction, including the two that the money motion
        // skips.
        this.insertPartyMotion(db, getDocumentKind().getCode(), docId, amount, currencyId, accountId, docDate, categoryId, partyId, direction, lifeEventId, baseAmount);

        if (!(DocumentType.SOMEONE_SPEND_FOR_ME.getCode().equals(direction)
                || DocumentType.RENDERING_OF_SERVICE.getCode().equals(direction))) {
            // these directions do not move money on the account
            this.insertMoneyMotion(db, getDocumentKind().getCode(), docId, amount, currencyId, accountId, docDate, categoryId, partyId, direction, lifeEventId, baseAmount);
        }

        // Incoming directions add to the balances and all others subtract. For example, an amount
        // of 100 with an incoming code gives +100, and with an outgoing code gives -100.
        BigDecimal resultAmount = DocumentType.isIncomingCode(direction) ? amount : amount.negate();
        this.updateLoanBalance(db, resultAmount, currencyId, partyId);
        this.updatePartyBalance(db, resultAmount, currencyId, partyId, docDate);

        // This is the same exclusion as for the money motion, so the account balance changes
        // exactly when a money motion row was inserted.
        if (!(DocumentType.SOMEONE_SPEND_FOR_ME.getCode().equals(direction)
                || DocumentType.RENDERING_OF_SERVICE.getCode().equals(direction))) {
            this.updateMoneyBalance(db, resultAmount, currencyId, accountId, docDate);
        }


        // This runs last, with the document date, after every motion and balance for this document
        // has been written.
        this.scheduleNextRepetition(db, docDate);
    }

    /**
     * Reverses postMotions from the stored row c. The sign is the opposite of posting: 100
     * incoming becomes -100 here, undoing the +100 that posting applied.
     */
    @Override
    protected void onBeforeUnpost(SQLiteDatabase db, Cursor c, long docId) {
        BigDecimal amount = this.parseAmountOrZero(c.getString(c.getColumnIndex("amount")));
        String direction = c.getString(c.getColumnIndex("direction"));
        if (DocumentType.isIncomingCode(direction)) {
            amount = amount.negate();
        }
        Long currencyId = c.getLong(c.getColumnIndex("currency_id"));
        Long accountId = c.getLong(c.getColumnIndex("account_id"));
        Long partyId = c.getLong(c.getColumnIndex("borrower_id"));
        Long date = c.getLong(c.getColumnIndex("doc_date"));

        this.updateLoanBalance(db, amount, currencyId, partyId);
        this.updatePartyBalance(db, amount, currencyId, partyId, date);

        // Both kinds of motion are deleted by document kind and id for every direction; where no
        // money motion was inserted, the delete simply matches nothing.
        this.deleteMoneyMotions(db, getDocumentKind().getCode(), docId);
        this.deletePartyMotions(db, getDocumentKind().getCode(), docId);

        // The money balance is reversed only for directions that changed it during posting.
        if (!(DocumentType.SOMEONE_SPEND_FOR_ME.getCode().equals(direction)
                || DocumentType.RENDERING_OF_SERVICE.getCode().equals(direction))) {
            this.updateMoneyBalance(db, amount, currencyId, accountId, date);
        }


    }

    /**
     * Fills the form from a payment template, which keeps its party in party_id. This is why
     * queryWithJoins is asked to alias that column to borrower_id.
     */
    @Override
    public void onTemplateLoaded(View view, long docId) {
        Cursor cursor = this.queryWithJoins(docId, "payment_template", "party_id", "party_name");
        cursor.moveToFirst();

        ((DateTimeBox) view.findViewById(R.id.doc_date)).setTimeAndRefresh(new Date().getTime());


        // --- payment specific
        String repetition = cursor.getString(cursor.getColumnIndex("repetition"));
        // getArguments must be non-null here. The template's repetition, next date and reminder
        // settings are stored in it for later use.
        Bundle args = getArguments();
        args.putString("BUNDLE_ARGUMENT_REPETITION", repetition);
        args.putLong("BUNDLE_ARGUMENT_NEXT_DATE", cursor.getLong(cursor.getColumnIndex("next_date")));
        args.putLong("BUNDLE_ARGUMENT_REMINDER_DATE", cursor.getLong(cursor.getColumnIndex("reminder_date")));
        args.putString("BUNDLE_ARGUMENT_REMINDER_TYPE", cursor.getString(cursor.getColumnIndex("reminder_type")));
        // --- payment specific


        onCursorLoaded(view, cursor, 0);
        cursor.close();


        this.hideEmptyFields(view);

    }

    /**
     * Fills a new document. Launch arguments win where they are present, then the last-used values
     * in "CONFIGURATION_VALUES"; the two autofill switches are read from default preferences and
     * default to true.
     */
    @Override
    protected void showEmptyState(View view) {
        // set values from last used values
        HashMap<String, ?> map = (HashMap<String, ?>) this.getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE).getAll();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());

        SelectBox currency = (SelectBox) view.findViewById(R.id.currency);
        // Only the currency box is looked up in the passed view; the party, account and category
        // boxes come from getView(), so the fragment's view must already be set.
        SelectBox party = (SelectBox) this.getView().findViewById(R.id.borrower);
        SelectBox account = (SelectBox) this.getView().findViewById(R.id.account);
        SelectBox category = (SelectBox) this.getView().findViewById(R.id.category);

        boolean iReturnMoney = false;
        Bundle args = getArguments();
        if (args != null) {
            String amount = args.getString("BUNDLE_ARGUMENT_AMOUNT", null);
            if (amount != null) {
                ((CalculatorBox) view.findViewById(R.id.amount)).setText(amount);
                if (args.getBoolean(BUNDLE_ARGUMENT_I_RETURN_MONEY)) {
                    ((SpinnerBox) view.findViewById(R.id.direction)).populate(this.getDirectionItems(), DocumentType.I_RETURN.getCode());
                } else {
                    ((SpinnerBox) view.findViewById(R.id.direction)).populate(this.getDirectionItems(), DocumentType.MONEY_RETURN.getCode());
                }
                iReturnMoney = true;
            }
        }

        // Bundle.getLong returns 0 for a missing key, so a currency id argument is used only when
        // it is positive.
        if (args != null && args.getLong("BUNDLE_ARGUMENT_CURRENCY_ID") > 0) {
            currency.setEntity(args.getLong("BUNDLE_ARGUMENT_CURRENCY_ID"), args.getString("BUNDLE_ARGUMENT_CURRENCY_NAME"));
        } else {
            currency.setEntity((Long) map.get("operational_currency_id"), (String) map.get("operational_currency_name"));
        }

        if (args != null && args.getLong("BUNDLE_ARGUMENT_PARTY_ID") > 0) {
            party.setEntity(args.getLong("BUNDLE_ARGUMENT_PARTY_ID"), args.getString("BUNDLE_ARGUMENT_PARTY_NAME"));

        } else {
            // With autofill off, the party box is left as it is.
            if (pref.getBoolean("AUTOFILL_LAST_USED_PARTY", true)) {
                party.setEntity((Long) map.get("borrower_id"), (String) map.get("borrower_name"));
            }
        }
        // With no amount argument, the direction list is filled with no preselected code.
        if (!iReturnMoney) {
            ((SpinnerBox) view.findViewById(R.id.direction)).populate(this.getDirectionItems(), null);
        }

        account.setEntity((Long) map.get("account_id"), (String) map.get("account_name"));
        // The category falls back to the "loan_category" keys, which onDocumentSaved removes when
        // no category was matched; in that case both lookups return null.
        category.setEntity((Long) map.get("loan_category_id"), (String) map.get("loan_category_name"));

        SelectBox event = (SelectBox) view.findViewById(R.id.event);
        if (pref.getBoolean("AUTOFILL_LAST_USED_EVENT", true)) {
            event.setEntity((Long) map.get("life_event_id"), (String) map.get("life_event_name"));
        }
        ((DateTimeBox) view.findViewById(R.id.doc_date)).setTimeAndRefresh(new Date().getTime());
        DateTimeBox returnDate = (DateTimeBox) view.findViewById(R.id.return_date);
        // The return date defaults to the start of tomorrow.
        returnDate.setTimeAndRefresh(DateUtils.startOfDay(DateUtils.addDays(new Date(), 1)).getTime());

        // Empty fields are hidden before the account balance text is drawn.
        this.hideEmptyFields(view);
        account.setExtraTextAndRedraw(formatBigDecimal(this.getAmountFor(returnDate.getTime(), currency.getEntityId(), account.getEntityId())));
        // The amount field gets focus only when auto-activation is enabled and the fragment is
        // either not on the main screen or currently visible to the user.
        if (isActivateAmountOnStart() && (!isMainScreen() || (isMainScreen() && getUserVisibleHint()))) {
            this.focusAmountField(view);
        }
    }

    @Override
    protected void onViewShown(View view) {
        hideEmptyFields(view);
    }

    @Override
    protected Cursor queryDocument(long docId) {
        // Loan rows already store borrower_id and return_date, so no aliasing is needed here.
        return queryWithJoins(docId, this.getTableName(), "borrower_id", "borrower_name");
    }

    /**
     * Builds one query that returns the row with the given id, plus the names of its currency,
     * life event, party, account and category. LEFT JOINs keep the row when a reference is
     * missing; the name column is then null. The result is a live cursor that the caller must
     * position and close.
     */
    protected Cursor queryWithJoins(long id, String tableName, String partyIdField, String partyNameAlias) {
        StringBuilder sql = new StringBuilder("SELECT a.* ");
        sql.append(",b.").append("name").append(" AS ").append("currency_name");
        sql.append(",l.").append("name").append(" AS ").append("life_event_name");

        // For a template, party_id is exposed as borrower_id and next_date as return_date, so
        // onCursorLoaded reads the same column names for both sources.
        if (partyIdField.equals("party_id")) {
            sql.append(", ").append("party_id").append(" AS ").append("borrower_id");
            sql.append(", a.").append("next_date").append(" AS ").append("return_date");
        }

        sql.append(",c.").append("name").append(" AS ").append("borrower_name");
        sql.append(",d.").append("name").append(" AS ").append("account_name");
        sql.append(",e.").append("name").append(" AS ").append("category_name");
        sql.append(" FROM ").append(tableName).append(" a ");
        sql.append(" LEFT JOIN ").append("currency").append(" b ON a.").append("currency_id").append(" = b.").append("id");
        sql.append(" LEFT JOIN ").append("party").append(" c ON a.").append(partyIdField).append(" = c.").append("id");
        sql.append(" LEFT JOIN ").append("account").append(" d ON a.").append("account_id").append(" = d.").append("id");
        sql.append(" LEFT JOIN ").append("category").append(" e ON a.").append("category_id").append(" = e.").append("id");
        sql.append(" LEFT JOIN ").append("life_event").append(" l ON a.").append("life_event_id").append(" = l.").append("id");
        sql.append(" WHERE a.").append("id").append(" = '").append(id).append("'");
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        return db.rawQuery(sql.toString(), new String[0]);
    }

    /**
     * Copies a loaded row into the widgets, reading column names shared by loan rows and aliased
     * template rows.
     */
    @Override
    protected void onCursorLoaded(View view, Cursor cursor, long id) {
        int deletable = cursor.getInt(cursor.getColumnIndex("deletable"));
        Bundle args = getArguments();
        if (args != null) {
            // The row's deletable flag is stored in the arguments under "BUNDLE_DELETABLE".
            args.putInt("BUNDLE_DELETABLE", deletable);
        }

        SelectBox currency = (SelectBox) view.findViewById(R.id.currency);
        SelectBox account = (SelectBox) view.findViewById(R.id.account);

        currency.setEntity(cursor.getLong(cursor.getColumnIndex("currency_id")), cursor.getString(cursor.getColumnIndex("currency_name")));

        // When opened with a template id, the direction is forced to I_RETURN and the row's own
        // direction is ignored.
        if (args != null && args.getLong("BUNDLE_ARGUMENT_TEMPLATE_ID") > 0) {
            ((SpinnerBox) view.findViewById(R.id.direction)).populate(this.getDirectionItems(), DocumentType.I_RETURN.getCode());
        } else {
            String direction = cursor.getString(cursor.getColumnIndex("direction"));
            ((SpinnerBox) view.findViewById(R.id.direction)).populate(this.getDirectionItems(), direction);
        }
        account.setEntity(cursor.getLong(cursor.getColumnIndex("account_id")), cursor.getString(cursor.getColumnIndex("account_name")));
        ((SelectBox) view.findViewById(R.id.borrower)).setEntity(cursor.getLong(cursor.getColumnIndex("borrower_id")), cursor.getString(cursor.getColumnIndex("borrower_name")));
        ((SelectBox) view.findViewById(R.id.category)).setEntity(cursor.getLong(cursor.getColumnIndex("category_id")), cursor.getString(cursor.getColumnIndex("category_name")));
        ((SelectBox) view.findViewById(R.id.event)).setEntity(cursor.getLong(cursor.getColumnIndex("life_event_id")), cursor.getString(cursor.getColumnIndex("life_event_name")));
        long returnDate = cursor.getLong(cursor.getColumnIndex("return_date"));
        ((DateTimeBox) view.findViewById(R.id.return_date)).setTimeAndRefresh(returnDate);
        String amount = cursor.getString(cursor.getColumnIndex("amount"));
        ((CalculatorBox) view.findViewById(R.id.amount)).setText(amount);

        this.hideEmptyFields(view);
        // The balance beside the account is computed for the document date, the currency and the
        // account just set.
        account.setExtraTextAndRedraw(formatBigDecimal(this.getAmountFor(
                ((DateTimeBox) view.findViewById(R.id.doc_date)).getTime(),
                currency.getEntityId(),
                account.getEntityId()
                )
        ));
    }

    @Override
    public String getAppName() {
        return this.getActivity().getString(R.string.new_loan_document);
    }

    @Override
    protected boolean validateFields() {
        // Each validate call comes before "&& valid", so every field is validated and shows its
        // own error even after an earlier one fails.
        boolean valid = ((CalculatorBox) this.getView().findViewById(R.id.amount)).validateInput();
        valid = ((SelectBox) this.getView().findViewById(R.id.currency)).validate() && valid;
        valid = ((SelectBox) this.getView().findViewById(R.id.account)).validate() && valid;
        valid = ((SelectBox) this.getView().findViewById(R.id.borrower)).validate() && valid;
        return valid;
    }

    /**
     * These keys are the columns that onBeforePost and onBeforeUnpost read back from the stored
     * row. Category and event are written even though validateFields does not check them.
     */
    @Override
    protected void fillValues(ContentValues cv) {
        cv.put("currency_id", ((SelectBox) this.getView().findViewById(R.id.currency)).getEntityId());
        cv.put("account_id", ((SelectBox) this.getView().findViewById(R.id.account)).getEntityId());
        cv.put("borrower_id", ((SelectBox) this.getView().findViewById(R.id.borrower)).getEntityId());
        cv.put("category_id", ((SelectBox) this.getView().findViewById(R.id.category)).getEntityId());

        cv.put("direction", ((SpinnerBox) this.getView().findViewById(R.id.direction)).getEntityKey());
        cv.put("return_date", ((DateTimeBox) this.getView().findViewById(R.id.return_date)).getTime());
        cv.put("amount", ((CalculatorBox) this.getView().findViewById(R.id.amount)).getDigitalValue());
        cv.put("life_event_id", ((SelectBox) this.getView().findViewById(R.id.event)).getEntityId());
    }

    @Override
    protected void onDocumentSaved(long newId) {
        // save last used values
        SelectBox party = (SelectBox) this.getView().findViewById(R.id.borrower);
        SelectBox account = (SelectBox) this.getView().findViewById(R.id.account);
        SelectBox category = (SelectBox) this.getView().findViewById(R.id.category);


        SharedPreferences pref = this.getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Party and account are only overwritten when matched, so a previous value survives an
        // unmatched entry; the category is removed instead, so the next new document starts
        // without one.
        if (party.hasMatchedText()) {
            editor.putLong("borrower_id", party.getEntityId());
            editor.putString("borrower_name", party.getEntityName());
        }
        if (category.hasMatchedText()) {
            editor.putLong("loan_category_id", category.getEntityId());
            editor.putString("loan_category_name", category.getEntityName());
        } else {
            editor.remove("loan_category_id");
            editor.remove("loan_category_name");
        }
        if (account.hasMatchedText()) {
            editor.putLong("account_id", account.getEntityId());
            editor.putString("account_name", account.getEntityName());
        }
        // apply writes the preferences asynchronously.
        editor.apply();
    }

    /**
     * Only hides fields. Showing them again is done by the bottom-menu toggles in onClick, so an
     * empty field stays hidden until toggled.
     */
    private void hideEmptyFields(View view) {
        EditText comment = (EditText) view.findViewById(R.id.comment);
        // The comment counts as empty when the text is null or an empty string.
        if (comment.getText() == null || "".equals(comment.getText().toString())) {
            comment.setVisibility(View.GONE);
            view.findViewById(R.id.comment_lbl).setVisibility(View.GONE);
        }

        SelectBox category = (SelectBox) view.findViewById(R.id.category);
        if (!category.hasMatchedText()) {
            category.setVisibility(View.GONE);
            view.findViewById(R.id.category_lbl).setVisibility(View.GONE);
        }
        SelectBox event = (SelectBox) view.findViewById(R.id.event);
        if (!event.hasMatchedText()) {
            event.setVisibility(View.GONE);
            view.findViewById(R.id.event_lbl).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        this.hapticOnLongClick(view);
        // The save button acts as a second full-save button, the same as R.id.save.
        if (view.equals(this.saveButton)) {
            this.save(true);
        } else if (view.getId() == R.id.save) {
            this.save(true);
        } else if (view.getId() == R.id.preliminary_save) {
            // This is the only path that calls save with false.
            this.save(false);
        } else if (view.getId() == R.id.bottom_menu_note) {
            // Each bottom-menu item toggles its field and label together, using the field's
            // current visibility as the state.
            boolean exists = getView().findViewById(R.id.comment).getVisibility() == View.VISIBLE;
            getView().findViewById(R.id.comment).setVisibility(exists ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.comment_lbl).setVisibility(exists ? View.GONE : View.VISIBLE);
            this.shakeView(view);
        } else if (view.getId() == R.id.bottom_menu_category) {
            boolean exists = getView().findViewById(R.id.category).getVisibility() == View.VISIBLE;
            getView().findViewById(R.id.category).setVisibility(exists ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.category_lbl).setVisibility(exists ? View.GONE : View.VISIBLE);
            this.shakeView(view);
        } else if (view.getId() == R.id.bottom_menu_event) {
            boolean exists = getView().findViewById(R.id.event).getVisibility() == View.VISIBLE;
            getView().findViewById(R.id.event).setVisibility(exists ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.event_lbl).setVisibility(exists ? View.GONE : View.VISIBLE);
            this.shakeView(view);
        }
    }

    @Override
    public void onResume() {
        // The bottom bar is hidden while the form is shown and shown again in onPause, after the
        // parent's own steps.
        super.onResume();
        this.hideBottomBar(this.getView());
    }

    @Override
    public void onPause() {
        // The parent's pause steps run first, then the bottom bar is shown.
        super.onPause();
        this.showBottomBar(this.getView());
    }


    /**
     * Each spinner key is the type's code, which is the value stored in "direction" and compared
     * against the DocumentType codes in postMotions.
     */
    private ArrayList<SpinnerBox.Data> getDirectionItems() {
        ArrayList<SpinnerBox.Data> result = new ArrayList<>();
        for (DocumentType type : DocumentType.lendingTypes()) {
            result.add(new SpinnerBox.Data(type.getCode(),
                    this.getString(type.getLabelResId())));
        }
        return result;
    }

    /**
     * This kind's code tags every motion that is inserted or deleted for this document.
     */
    public DocumentKind getDocumentKind() {
        return DocumentKind.LOAN;
    }


    @Override
    public void onEntitySelected(long code, Long id, String name) {
        // Only these two fixed codes trigger a refresh; selections with any other code are
        // ignored.
        if (2131755352L == code
                || 2131755289L == code) {
            SelectBox account = ((SelectBox) this.getView().findViewById(R.id.account));
            SelectBox currency = ((SelectBox) this.getView().findViewById(R.id.currency));
            // Recomputed from the current doc date, currency and account, as in onTimeChanged.
            account.setExtraTextAndRedraw(formatBigDecimal(this.getAmountFor(
                    ((DateTimeBox) this.getView().findViewById(R.id.doc_date)).getTime(),
                    currency.getEntityId(),
                    account.getEntityId()
            )));
        }

    }

    @Override
    public void onTimeChanged(long time, long time2) {
        SelectBox account = ((SelectBox) this.getView().findViewById(R.id.account));
        SelectBox currency = ((SelectBox) this.getView().findViewById(R.id.currency));
        account.setExtraTextAndRedraw(formatBigDecimal(this.getAmountFor(
                ((DateTimeBox) this.getView().findViewById(R.id.doc_date)).getTime(),
                currency.getEntityId(),
                account.getEntityId()
        )));
    }
}
