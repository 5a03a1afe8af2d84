/*
 * Edits one document row in the table named by tableName. populateView fills the form from the
 * argument bundle: a stored row, a copy already on screen, a template or a task. save writes the
 * form back in a transaction and can then post the row. Posting and unposting set the posted
 * column around the subclass hooks onBeforePost, onBeforeUnpost and onBeforeSave, while protected
 * helpers add and remove money_motion and party_motion rows and adjust money_balance,
 * party_balance and loan_balance on the caller's database handle. The argument bundle is the
 * shared state: setSheetListener rewrites its keys, and populateView, save and
 * scheduleNextRepetition read them, while a few flags carry voice-command work across the pause
 * that the speech screen causes.
 */
package com.beldetec.budget.document;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;

import com.beldetec.budget.BaseFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.ClickableMovementMethod;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.database.ReportQueries;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Base fragment for creating and editing documents.
 */
public abstract class DocumentEditFragment extends BaseFragment {

    /**
     * Every query, insert and update here reads the table through getTableName, so setTableName
     * must run before populateView, save, isPosted, unpostDocument or postDocument.
     */
    private String tableName;

    /**
     * Second choice of context in insertMoneyMotion, used when getActivity() returns null; set
     * through setActivity.
     */
    protected MainActivity activity;

    /**
     * Last choice of context in insertMoneyMotion, after getActivity() and activity; set through
     * setContext.
     */
    protected Context context;

    /**
     * Read only by onResume, where true keeps the form as it is; onHiddenChanged reloads
     * regardless of it.
     */
    private boolean reloadSuppressed = false;

    /**
     * Prevents updating the "modified" column when posting or unposting.
     */
    private boolean skipModifiedStamp = false;

    /**
     * Set when a voice command has filled the form while the speech screen was on top, so the
     * next resume or show does not reload the form over it.
     */
    private boolean skipReload = false;

    /**
     * Set by listenForNextVoiceCommand: the next resume listens for the next voice command.
     */
    private boolean voiceInputPending = false;

    /**
     * Set by saveOnResume: the document is saved once the form is resumed.
     */
    private boolean savePending = false;

    /**
     * Chooses one source for the form in a fixed order: a nonzero id loads the stored row,
     * otherwise a copying flag keeps what is on screen, otherwise a template id and then a task id
     * clear the fields and hand off to their hook. Example: id 0, template 5, task 9 gives
     * clearFields then onTemplateLoaded(view, 5); the task is ignored. With no bundle or none of
     * these keys, the fields are cleared and showEmptyState runs.
     */
    public void populateView(View view) {
        boolean isNew = true;
        Bundle bundle = getArguments();

        if (bundle != null) {

            // Absent keys read as 0, which every branch below treats as not given.
            long id = bundle.getLong("BUNDLE_ARGUMENT_ID", 0L);
            long templateId = bundle.getLong("BUNDLE_ARGUMENT_TEMPLATE_ID", 0L);
            long taskId = bundle.getLong("BUNDLE_ARGUMENT_TASK_ID", 0L);

            if (id != 0L) {

                isNew = false;

                // show existing data
                Cursor cursor = queryDocument(id);

                // The id is expected to name a stored row; the reads below all use this first row.
                cursor.moveToFirst();

                /* load date */
                long longDate = cursor.getLong(cursor.getColumnIndex("doc_date"));
                DateTimeBox dateTimeBox = (DateTimeBox) view.findViewById(R.id.doc_date);
                dateTimeBox.setTimeAndRefresh(longDate);

                /* load comment */
                String comment = cursor.getString(cursor.getColumnIndex("comment"));
                EditText editText = (EditText) view.findViewById(R.id.comment);
                editText.setText(comment);

                /* in case user manually entered a link */
				if (!HandyApplication.getDeviceName().toUpperCase().contains("SAMSUNG")) {
					Linkify.addLinks(editText, Linkify.ALL);
				} else {
					Linkify.addLinks(editText, Linkify.ALL);
					editText.setMovementMethod(ClickableMovementMethod.getInstance());
				}

                // Subclasses read their own columns here while the cursor is still positioned on
                // the row; it is closed right after, so they must not keep it.
                onCursorLoaded(view, cursor, id);

                cursor.close();

                // copy
                if (bundle.getBoolean("BUNDLE_ARGUMENT_COPYING", false)) {
                    // Removing the id while copying makes a later save read id 0 and insert a new
                    // row, so the source document is never updated by the copy.
                    bundle.remove("BUNDLE_ARGUMENT_ID");
                }

            } else if (bundle.getBoolean("BUNDLE_ARGUMENT_COPYING", false)) {
                // the copied values and edits are already on screen
                isNew = false;
            } else if (templateId > 0L) {
                // isNew false keeps the final block from clearing the fields again after the
                // template hook has filled them.
                isNew = false;
                clearFields(view);
                onTemplateLoaded(view, templateId);
            } else if (taskId > 0L) {
                // Same as for a template: the task hook owns the fields after this clear.
                isNew = false;
                clearFields(view);
                onTaskLoaded(view, taskId);
            }
        }
        // Reached with no bundle at all, or a bundle whose id, copying flag, template id and task
        // id are all absent or zero.
        if (isNew) {
            clearFields(view);
            showEmptyState(view);
        }
    }

    /**
     * Reads the document row from the readable database; the caller must close the cursor.
     */
    protected Cursor queryDocument(long id) {
        return queryDocumentWith(HandyApplication.getDatabase().getReadableDatabase(), id);
    }

    /**
     * Selects every column of the row with this id on the given handle, so a caller may pass the
     * writable database it is already using.
     */
    protected Cursor queryDocumentWith(SQLiteDatabase db, long id) {
        return db.query(getTableName(), null, "id = '" + id + "'", null, null, null, null);
    }

    /**
     * Empty here; populateView calls it for a blank form, and the default template and task hooks
     * call it as well.
     */
    protected void showEmptyState(View view) {
    }

    /**
     * populateView passes the template id in the parameter named documentId.
     */
    protected void onTemplateLoaded(View view, long documentId) {
        // show new document based on a template
        showEmptyState(view);
    }

    protected void onTaskLoaded(View view, long taskId) {
        // show new document based on a task
        showEmptyState(view);
    }

    /**
     * Subclass hook for reading its own columns; the cursor is already on the stored row and the
     * caller closes it afterwards.
     */
    protected void onCursorLoaded(View view, Cursor cursor, long id) {

    }

    /**
     * save consults this only when posting, and only after the date box has validated; false makes
     * save return before anything is written or unposted.
     */
    protected boolean validateFields() {
        return true;
    }

    /**
     * Runs after doc_date, posted, modified, comment and, for a template, template_id are put, so
     * a subclass can add columns or overwrite these before the insert or update.
     */
    protected void fillValues(ContentValues values) {
        // do nothing by default - subclasses can override it if needed
    }

    // focuses the amount box and shows the keyboard after a short delay
	protected void focusAmountField(final View view) {
        // A no-argument Handler posts to the looper of the calling thread, which for fragment
        // callbacks is the main thread.
        Handler handler = new Handler();
        // The task runs 300 ms later, when the fragment may already be detached or the activity
        // closing; the check inside skips all work then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getMainActivity() != null && !getMainActivity().isClosing()) {
                    // The view must contain a CalculatorBox with id R.id.amount, or the cast and
                    // the calls below fail.
                    CalculatorBox numberBox = (CalculatorBox) view.findViewById(R.id.amount);
                    numberBox.setFocusableInTouchMode(true);
                    numberBox.setFocusable(true);
                    numberBox.requestFocus();

                    // The keyboard is toggled only after the focus request, so it follows the
                    // amount box.
                    toggleKeyboard();
                }
            }
        }, 300);
    }

    @Override
    public void setSheetListener(SyncRecord syncRecord) {

        if (syncRecord != null) {

            Bundle bundle = getArguments();
            // A fragment without arguments gets an empty bundle, so the puts below have somewhere
            // to go.
            if (bundle == null) {
                bundle = new Bundle();
                setArguments(bundle);
            }
            if (syncRecord.recordId != null) {
                // The record fields are boxed, which is why each one is null-checked before
                // putLong or putBoolean unboxes it.
                bundle.putLong("BUNDLE_ARGUMENT_ID",
                        syncRecord.recordId);
            } else {
                bundle.remove("BUNDLE_ARGUMENT_ID");
            }
            if (syncRecord.deleted != null) {
                bundle.putBoolean("BUNDLE_ARGUMENT_COPYING",
                        syncRecord.deleted);
            } else {
                bundle.remove("BUNDLE_ARGUMENT_COPYING");
            }
            if (syncRecord.createdAt != null) {
                bundle.putLong("BUNDLE_ARGUMENT_TEMPLATE_ID",
                        syncRecord.createdAt);
            } else {
                bundle.remove("BUNDLE_ARGUMENT_TEMPLATE_ID");
            }
            if (syncRecord.parentId != null) {
                bundle.putLong("BUNDLE_ARGUMENT_TASK_ID",
                        syncRecord.parentId);
            } else {
                bundle.remove("BUNDLE_ARGUMENT_TASK_ID");
            }
            if (syncRecord.note != null) {
                bundle.putString("BUNDLE_ARGUMENT_AMOUNT",
                        syncRecord.note);
            } else {
                bundle.remove("BUNDLE_ARGUMENT_AMOUNT");
            }
            if (syncRecord.categoryId != null) {
                bundle.putLong("BUNDLE_ARGUMENT_PARTY_ID",
                        syncRecord.categoryId);
            } else {
                bundle.remove("BUNDLE_ARGUMENT_PARTY_ID");
            }
            if (syncRecord.tag != null) {
                bundle.putString("BUNDLE_ARGUMENT_PARTY_NAME",
                        syncRecord.tag);
            } else {
                bundle.remove("BUNDLE_ARGUMENT_PARTY_NAME");
            }
            if (syncRecord.version != null) {
                bundle.putLong("BUNDLE_ARGUMENT_CURRENCY_ID",
                        syncRecord.version);
            } else {
                bundle.remove("BUNDLE_ARGUMENT_CURRENCY_ID");
            }
            if (syncRecord.description != null) {
                bundle.putString(
                        "BUNDLE_ARGUMENT_CURRENCY_NAME",
                        syncRecord.description);
            } else {
                bundle.remove("BUNDLE_ARGUMENT_CURRENCY_NAME");
            }
            if (syncRecord.active != null) {
                bundle.putBoolean(
                        "BUNDLE_ARGUMENT_I_RETURN_MONEY",
                        syncRecord.active);
            } else {
                bundle.remove("BUNDLE_ARGUMENT_I_RETURN_MONEY");
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && !skipReload) {
            populateView(getView());
        }
        skipReload = false;
    }

    /**
     * If the fragment is recreated after a death, the data won't be reloaded.
     */
    @Override
    public void onResume() {

        // Both values are taken before super.onResume(); any of the four flags below skips the
        // reload, and only skipUpdate calls onViewShown in its place.
        boolean recreated = isCompactLayout();
        boolean skipUpdate = isToolbarHidden();

        super.onResume();

        if (reloadSuppressed || recreated || skipUpdate || skipReload) {
            if (skipUpdate) {
                onViewShown(getView());
            }
        } else {
            populateView(getView());
        }

        // One-shot: a voice command skips only the reload of the resume that follows it.
        skipReload = false;

        // Listening starts again only once the form is back on top, that is after the speech
        // screen has closed.
        if (voiceInputPending) {
            voiceInputPending = false;
            startVoiceRecognition();
        }

        // The save runs 300 ms after the resume and with post set to true, so it validates and
        // posts like a normal post.
        if (savePending) {
            savePending = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If validation fails, save returns before writing and the voice-requested
                    // save is dropped.
                    save(true);
                }
            }, 300);
        }
    }

    /**
     * Takes a recognised voice command. It arrives before the form resumes, so the reload that the
     * resume would do is skipped once; subclasses read the command itself.
     */
    @Override
    public void onVoiceCommand(String command) {
        // An override that does not call this leaves skipReload unset, and the next resume reloads
        // the form over the values the command applied.
        skipReload = true;
    }

    /**
     * After a voice command was applied: listen for the next one once the form is resumed.
     */
    protected void listenForNextVoiceCommand() {
        // Consumed and cleared by the next onResume.
        voiceInputPending = true;
    }

    /**
     * Starts speech recognition for the next voice command. The result comes back to MainActivity
     * with request code 942, which hands it to the current screen.
     */
    protected void startVoiceRecognition() {
        // With no attached activity nothing starts and the voice sequence ends.
        if (getActivity() != null) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            try {
                getActivity().startActivityForResult(intent, 942);
            } catch (ActivityNotFoundException e) {
                // no speech recognition on this device: voice input just ends
            }
        }
    }

    /**
     * The voice command "save": the document is saved once the form is resumed.
     */
    protected void saveOnResume() {
        // Consumed and cleared by the next onResume.
        savePending = true;
    }

    /**
     * Same lookup as setAccountByVoice and setCurrencyByVoice, each passing its own table name.
     */
    protected void setCategoryByVoice(View view, int boxId, String spokenName) {
        setEntityByVoice(view, boxId, "category", spokenName);
    }

    protected void setAccountByVoice(View view, int boxId, String spokenName) {
        setEntityByVoice(view, boxId, "account", spokenName);
    }

    protected void setCurrencyByVoice(View view, int boxId, String spokenName) {
        setEntityByVoice(view, boxId, "currency", spokenName);
    }

    /**
     * Selects in the box the row of the table whose name (for currencies also the literal code)
     * equals the spoken name, ignoring case. Nothing changes when no row matches.
     */
    private void setEntityByVoice(View view, int boxId, String table, String spokenName) {
        // Null becomes an empty name after trimming; an empty or whitespace-only name, or a null
        // view, returns at once.
        String name = spokenName == null ? "" : spokenName.trim();
        if (view == null || "".equals(name)) {
            return;
        }
        boolean currency = "currency".equals(table);
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        // Every row of the table is scanned and the first match wins. Example: a spoken "usd"
        // selects a currency whose literal_code is USD even when its name differs.
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                String rowName = cursor.getString(cursor.getColumnIndex("name"));
                // Only currency rows read literal_code; for other tables code stays null, and
                // equalsIgnoreCase(null) is false, so only the name can match.
                String code = currency ? cursor.getString(cursor.getColumnIndex("literal_code")) : null;
                if (name.equalsIgnoreCase(rowName) || name.equalsIgnoreCase(code)) {
                    ((SelectBox) view.findViewById(boxId)).setEntity(
                            cursor.getLong(cursor.getColumnIndex("id")), rowName);
                    // Stops at the first match, so later rows with the same name are never chosen.
                    break;
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Called on resume instead of reloading the data when the update is skipped.
     */
    protected void onViewShown(View rootView) {
        // do nothing by default
    }

    /**
     * Adds amount, negative to reduce, to the loan_balance row for this borrower and currency, or
     * creates that row with amount as its value. Example: a stored balance read back as 100.00
     * plus an amount of -30.00 is written back as 70.00. It works on the caller's handle, so it
     * joins any open transaction.
     */
    protected void updateLoanBalance(SQLiteDatabase db, BigDecimal amount, Long currencyId, Long borrowerId) {
        // reduce/increase loan balance whenever related payment is posted
        Cursor cursor = db.rawQuery("SELECT * FROM loan_balance WHERE borrower_id = '" + borrowerId
                + "' AND currency_id = '" + currencyId + "' ", new String[]{});
        try {
            // A null cursor is treated like no row, and a new balance row is inserted.
            if (cursor == null || cursor.getCount() == 0) {
                // loan balance is not exists - create it

                ContentValues values = new ContentValues();
                values.put("currency_id", currencyId);
                values.put("borrower_id", borrowerId);
                values.put("amount", toCents(amount));

                db.insert("loan_balance", null, values);
            } else {
                // loan balance exists - increase or decrease it
                cursor.moveToFirst();

                // If several rows match, only the first one is changed.
                long loanBalanceId = cursor.getLong(cursor.getColumnIndex("id"));
                BigDecimal balance = centsToAmount(cursor.getLong(cursor.getColumnIndex("amount")));
                balance = balance.add(amount);

                ContentValues values = new ContentValues();
                values.put("amount", toCents(balance));

                db.update("loan_balance", values, " id = ? ",
                        new String[]{String.valueOf(loanBalanceId)});
            }

            // invalidate cache
            HomeFragment.invalidateLoanBalances();

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

	/**
	 * True only when the party row exists and its track_settlement column is exactly 1; a null id,
	 * a missing row or any other value gives false.
	 */
	protected boolean isTrackingSettlement(Long partyId) {
		int result = 0;
		if (partyId != null) {
			SQLiteDatabase db1 = HandyApplication.getDatabase().getReadableDatabase();
			Cursor cursor1 = db1.query("party", null, "id = '" + partyId + "'", null, null, null, null);
			try {
				// With getCount above zero, moveToNext moves to the first row.
				if (cursor1 != null && cursor1.getCount() > 0 && cursor1.moveToNext()) {
					result = cursor1.getInt(cursor1.getColumnIndex("track_settlement"));
				}
			} finally {
				if (cursor1 != null) cursor1.close();
			}
		}
		return result == 1;
	}

    /**
     * Writes one money_motion row for the document given by type and id, storing amount and
     * baseAmount through toCents. A given baseAmount is stored as is; a null one is derived from
     * amount with convertAmountWithRates, from currencyId to the base currency id kept in
     * preferences, for the given datePeriod.
     */
    protected void insertMoneyMotion(SQLiteDatabase db, String docType, Long docId, BigDecimal amount, Long currencyId,
                                   Long accountId, Long datePeriod, Long categoryId, Long partyId,
                                   String direction, Long lifeEventId, BigDecimal baseAmount) {

        // Without a given base amount, the amount is converted into the base currency stored under
        // currency_id in CONFIGURATION_VALUES. The context is taken from getActivity(), then the
        // activity field, then the context field.
        if (baseAmount == null) {
            Context context = getActivity();
            if (context == null) {
                context = activity;
            }
            if (context == null) {
                context = this.context;
            }

            // At least one of the three context sources must be non-null for this preference read.
            SharedPreferences prefs = context.getSharedPreferences(
                    "CONFIGURATION_VALUES",
                    Context.MODE_PRIVATE);
            // The base currency must be stored as a long under currency_id; a value of another
            // type fails the Long cast, and a missing key passes null on.
            HashMap map = (HashMap) prefs.getAll();
            Long baseCurrencyId = (Long) map.get("currency_id");

            baseAmount = convertAmountWithRates(datePeriod, amount, currencyId, baseCurrencyId,
                    null, BigDecimal.ONE);
        }

        ContentValues values = new ContentValues();
        values.put("doc_id", docId);
        values.put("doc_type", docType);
        values.put("currency_id", currencyId);
        values.put("account_id", accountId);
        values.put("party_id", partyId);
        values.put("life_event_id", lifeEventId);
        values.put("category_id", categoryId);
        values.put("direction", direction);
        values.put("amount", toCents(amount));
        values.put("base_amount", toCents(baseAmount));
        values.put("date_period", datePeriod);

        // Inserts on the caller's handle, so the row joins the caller's transaction when one is
        // open.
        db.insert("money_motion", null, values);

        // invalidate cache
        HomeFragment.invalidateSections();
    }

    /**
     * Same columns as insertMoneyMotion but in party_motion, and baseAmount is stored as given: a
     * null one is not converted here.
     */
    protected void insertPartyMotion(SQLiteDatabase db, String docType, Long docId, BigDecimal amount, Long currencyId,
                                   Long accountId, Long datePeriod, Long categoryId, Long partyId,
                                   String direction, Long lifeEventId, BigDecimal baseAmount) {

        ContentValues values = new ContentValues();
        values.put("doc_id", docId);
        values.put("doc_type", docType);
        values.put("currency_id", currencyId);
        values.put("account_id", accountId);
        values.put("party_id", partyId);
        values.put("life_event_id", lifeEventId);
        values.put("category_id", categoryId);
        values.put("direction", direction);
        values.put("amount", toCents(amount));
        values.put("base_amount", toCents(baseAmount));
        values.put("date_period", datePeriod);

        db.insert("party_motion", null, values);

        // invalidate cache
        HomeFragment.invalidateSections();
    }

    /**
     * Removes every money_motion row of this document, matching on both doc_id and doc_type.
     */
    protected void deleteMoneyMotions(SQLiteDatabase db, String docType, Long docId) {
        db.execSQL("DELETE FROM money_motion WHERE doc_id = '" + docId +
                "' AND doc_type = '" + docType + "' ");

        // invalidate cache
        HomeFragment.invalidateSections();
    }

    /**
     * Removes every party_motion row of this document, matching on both doc_id and doc_type.
     */
    protected void deletePartyMotions(SQLiteDatabase db, String docType, Long docId) {
        db.execSQL("DELETE FROM party_motion WHERE doc_id = '" + docId +
                "' AND doc_type = '" + docType + "' ");

        // invalidate cache
        HomeFragment.invalidateSections();
    }

    /**
     * Keeps one cumulative balance row per account, currency and month, so an amount dated in
     * month M changes M and every later month. When M has no row, one is created from the latest
     * earlier month's balance plus amount, or from amount alone. Example: rows Jan 100 and Mar
     * 150, plus 20 dated in Feb, create Feb 120 and raise Mar to 170, while Jan stays 100.
     */
    protected void updateMoneyBalance(SQLiteDatabase db, BigDecimal amount, Long currencyId,
                                    Long accountId, Long date) {

        // Rows are keyed by this value, so every date with the same startOfMonth result updates
        // the same row.
        Long datePeriod = DateUtils.startOfMonth(date);

        // update corresponding balance of accounts
        Cursor cursor = db.rawQuery(
                "SELECT * FROM money_balance WHERE account_id = '"
                        + accountId + "' AND currency_id = '"
                        + currencyId + "' " +
                        "AND date_period = '" + datePeriod + "' ", new String[] {});
        try {
            if (cursor == null || cursor.getCount() == 0) {
                // account balance is not exists - create it
                BigDecimal balance = amount;

                // set prev date balance
                Cursor cursor1 = db.rawQuery(
                        "SELECT * FROM money_balance WHERE account_id = '"
                                + accountId + "'" +
                                " AND currency_id = '"
                                + currencyId + "' " +
                                "AND date_period < '" + datePeriod + "' ORDER BY date_period  DESC LIMIT 1 ", new String[]{});

                try {
                    // With no earlier month the new row holds amount alone.
                    if (cursor1 != null && cursor1.getCount() > 0) {
                        cursor1.moveToFirst();
                        balance = centsToAmount(cursor1.getLong(cursor1.getColumnIndex("amount")))
                                .add(amount);
                    }
                } finally {
                    if (cursor1 != null)
                        cursor1.close();
                }

                ContentValues values = new ContentValues();
                values.put("currency_id", currencyId);
                values.put("account_id", accountId);
                values.put("amount", toCents(balance));
                values.put("date_period", datePeriod);

                db.insert("money_balance", null, values);
            } else {
                // account balance is exists - increase or decrease it
                cursor.moveToFirst();

                // current date
                long accountBalanceId = cursor.getLong(cursor.getColumnIndex("id"));
                // The stored month already includes earlier months, so only amount is added to it.
                BigDecimal balance = centsToAmount(
                        cursor.getLong(cursor.getColumnIndex("amount"))).add(
                        amount);

                ContentValues values = new ContentValues();
                values.put("amount", toCents(balance));

                db.update("money_balance", values, " id = ? ",
                        new String[]{String.valueOf(accountBalanceId)});
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }

        // The strict greater-than leaves out this month's row, which the block above has already
        // changed, so it is never counted twice.
        Cursor cursor2 = db.rawQuery(
                "SELECT * FROM money_balance WHERE account_id = '" + accountId + "'"
                        + " AND currency_id = '" + currencyId + "' AND date_period > '" + datePeriod + "' ", new String[]{});

        try {
            if (cursor2 != null && cursor2.getCount() > 0) {
                // update next date periods
                while (cursor2.moveToNext()) {
                    long accountBalanceId1 = cursor2.getLong(cursor2.getColumnIndex("id"));

                    BigDecimal balance = centsToAmount(cursor2.getLong(cursor2.getColumnIndex("amount")))
                            .add(amount);

                    ContentValues values = new ContentValues();
                    values.put("amount", toCents(balance));

                    // Each later month gets the same amount, which keeps each row cumulative.
                    db.update("money_balance", values, " id = ? ",
                            new String[]{String.valueOf(accountBalanceId1)});
                }
            }
        } finally {
            if (cursor2 != null)
                cursor2.close();
        }
    }

    /**
     * Same month-by-month cumulative scheme as updateMoneyBalance, applied to party_balance keyed
     * by party and currency. Example: party rows Jan 50 and Apr 80, minus 10 dated in Mar, create
     * Mar 40 and lower Apr to 70.
     */
    protected void updatePartyBalance(SQLiteDatabase db, BigDecimal amount, Long currencyId,
                                    Long partyId, Long date) {

        Long datePeriod = DateUtils.startOfMonth(date);

        // update corresponding balance of party
        Cursor cursor1 = db.rawQuery(
                "SELECT * FROM party_balance WHERE party_id = '"
                        + partyId + "' AND currency_id = '"
                        + currencyId + "' " +
                        "AND date_period = '" + datePeriod + "' ", new String[] {});

        try {
            if (cursor1 == null || cursor1.getCount() == 0) {
                // party balance is not exists - create it
                BigDecimal balance = amount;

                // set prev date balance
                Cursor cursor2 = db.rawQuery(
                        "SELECT * FROM party_balance WHERE party_id = '"
                                + partyId + "'" +
                                " AND currency_id = '"
                                + currencyId + "' " +
                                "AND date_period < '" + datePeriod + "' ORDER BY date_period  DESC LIMIT 1 ", new String[] {});

                try {
                    // Without an earlier month the new party row starts from amount alone.
                    if (cursor2 != null && cursor2.getCount() > 0) {
                        cursor2.moveToFirst();
                        balance = centsToAmount(cursor2
                                .getLong(cursor2.getColumnIndex("amount")))
                                .add(amount);
                    }
                } finally {
                    if (cursor2 != null)
                        cursor2.close();
                }

                ContentValues values = new ContentValues();
                values.put("currency_id", currencyId);
                values.put("party_id", partyId);
                values.put("amount", toCents(balance));
                values.put("date_period", datePeriod);

                db.insert("party_balance", null, values);

            } else {
                // party balance is exists - increase or decrease it
                cursor1.moveToFirst();

                long partyBalanceId = cursor1.getLong(cursor1.getColumnIndex("id"));
                BigDecimal balance = centsToAmount(cursor1.getLong(cursor1.getColumnIndex("amount")))
                        .add(amount);

                ContentValues values = new ContentValues();
                values.put("amount", toCents(balance));

                db.update("party_balance", values, " id = ? ",
                        new String[]{String.valueOf(partyBalanceId)});
            }

        } finally {
            if (cursor1 != null) {
                cursor1.close();
            }
        }

        // Runs after this month's cursor is closed; the strict comparison leaves out the month
        // just written.
        Cursor cursor3 = db.rawQuery(
                "SELECT * FROM party_balance WHERE party_id = '"
                        + partyId + "'" +
                        " AND currency_id = '"
                        + currencyId + "' " +
                        "AND date_period > '" + datePeriod + "' ", new String[] {});

        try {
            if (cursor3 != null && cursor3.getCount() > 0) {
                // update next date periods
                while (cursor3.moveToNext()) {
                    long partyBalanceId1 = cursor3.getLong(cursor3.getColumnIndex("id"));

                    BigDecimal balance = centsToAmount(cursor3.getLong(cursor3.getColumnIndex("amount")))
                            .add(amount);

                    ContentValues values = new ContentValues();
                    values.put("amount", toCents(balance));

                    db.update("party_balance", values, " id = ? ",
                            new String[]{String.valueOf(partyBalanceId1)});
                }
            }
        } finally {
            if (cursor3 != null) {
                cursor3.close();
            }
        }
    }

    @Override
    protected void save(boolean post) {
        boolean isNew = true;

        hideKeyboard();

        /* validate date */
        DateTimeBox dateTimeBox = (DateTimeBox) getView().findViewById(R.id.doc_date);

        if (post) {
            if (dateTimeBox.validate() && validateFields()) {
                /* everything is ok */
            } else {
                return;
            }
        }

        // id is set only when the fragment is showing an existing document
        long id = (getArguments() == null ? 0L : getArguments().getLong("BUNDLE_ARGUMENT_ID"));
        // getInt returns 0 for a missing key, so a document without BUNDLE_DELETABLE counts as not
        // deletable.
        int deletable = getArguments() == null ? 0 : getArguments().getInt("BUNDLE_DELETABLE");

        // only posted documents need corrections
        if ((id > 0L) && deletable == 0) {
            // Unposting runs before the update below, so onBeforeUnpost still sees the stored row
            // of the old version.
            unpostDocument(id);
        }
        long templateId = getArguments() == null ? 0L : getArguments()
                .getLong("BUNDLE_ARGUMENT_TEMPLATE_ID", 0L);

        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("doc_date", dateTimeBox.getTime());
			// Every save writes posted 0; only postDocument sets it to 1.
			values.put("posted", Integer.valueOf(0));

            // modified
            values.put("modified", currentTimeMillis());

            values.put("comment",
                    ((EditText) getView().findViewById(R.id.comment)).getText()
                            .toString());

            // only when the document is based on a template
            if (templateId > 0L) {
                values.put("template_id", templateId);
            }

            // Subclass columns are added after the base ones and can overwrite them.
            fillValues(values);

            /* insert */
            if (id == 0L) {
                /* new document */
                id = db.insert(getTableName(), null, values);
            }
            /*
             * document edit
             */
			else {
                // An existing row keeps its id, and isNew is false for the hooks.
                db.update(getTableName(), values, " id = ? ",
                        new String[]{String.valueOf(id)});

                isNew = false;
            }

            // add motions
            onBeforeSave(db, id, isNew);
            // Committed only when the write and onBeforeSave both finish without an exception.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            showDialogMessage("ERROR: " + e.getMessage());
            // The exception is rethrown after it is shown. endTransaction in the finally block runs
            // without setTransactionSuccessful, so nothing in the transaction is kept.
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }

        // A deletable document is saved but never posted here, whatever post says.
        if (deletable == 0 && post) {
            // Runs outside the save transaction, after the commit and before posting.
            onDocumentSaved(id);

            // post the document
            postDocument(id, isNew);
        }
        // As a page inside a pager the editor stays on screen after saving. Otherwise the app
        // navigates back.
        if (!isMainScreen()) {
            // getMainActivity() is expected to be non-null at this point.
            getMainActivity().popBack();
        }
    }

    protected void onDocumentSaved(long id) {
        // do nothing by default
    }

    /**
     * Runs inside the save transaction with the final id, the new insert id or the existing one;
     * an exception here rolls back the row write as well.
     */
    protected void onBeforeSave(SQLiteDatabase db, long id, boolean isNew) {
        // do nothing by default
    }

    /**
     * Runs inside the unpost transaction with the cursor on the stored row, before posted is
     * cleared.
     */
    protected void onBeforeUnpost(SQLiteDatabase db, Cursor cursor, long id) {
        // do nothing by default
    }

    /**
     * True only when the row exists and its posted column is exactly 1; a missing row gives false.
     */
    public boolean isPosted(long id) {
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        String tableName = getTableName();

        boolean isEditing = false;

        // check that id belongs to an actual document
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName
                + " WHERE id = '" + id + "'", new String[] {});

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            if (cursor.getInt(cursor.getColumnIndex("posted")) == 1) {
                isEditing = true;
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return isEditing;
    }

    /**
     * Clears posted only when the stored row has posted 1, calling onBeforeUnpost first inside one
     * transaction on the writable database; a missing or already unposted row is left as it is.
     * The modified column is stamped unless skipModifiedStamp is set.
     */
    public void unpostDocument(long id) {

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        String tableName = getTableName();

        boolean isEditing = false;

        // check that id belongs to an actual document
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName
                + " WHERE id = '" + id + "'", new String[] {});

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                if (cursor.getInt(cursor.getColumnIndex("posted")) == 1) {
                    isEditing = true;
                }
            }

            if (isEditing) {
                // perform unposting
                SQLiteDatabase db1 = HandyApplication.getDatabase().getWritableDatabase();
                db1.beginTransaction();
                try {
                    // The cursor from the read stays open through the transaction and is closed
                    // after it.
                    onBeforeUnpost(db1, cursor, id);
                    ContentValues values = new ContentValues();
                    values.put("posted", Integer.valueOf(0));

                    if (!skipModifiedStamp) {
                        values.put("modified", currentTimeMillis());
                    }

                    db1.update(getTableName(), values, " id = ? ",
                            new String[]{String.valueOf(id)});

                    db1.setTransactionSuccessful();

                } catch (Exception e) {
                    showDialogMessage("ERROR: " + e.getMessage());
                    throw new RuntimeException(e);
                } finally {
                    db1.endTransaction();
                }

            }

            cursor.close();
        }
    }

    /**
     * Runs inside the post transaction before posted is set; an exception here rolls back the
     * whole post.
     */
    protected void onBeforePost(SQLiteDatabase db, long id, boolean isNew) {

    }

    /**
     * Sets posted to 1 and deletable to 0 in one transaction after onBeforePost; with
     * skipModifiedStamp set, modified is left unchanged.
     */
    public void postDocument(long id, boolean isNew) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            onBeforePost(db, id, isNew);

            /* update the document in the table transaction */
            ContentValues values = new ContentValues();
            values.put("posted", Integer.valueOf(1));

            // set deletable = 0
            values.put("deletable", 0);

            if (!skipModifiedStamp) {
                values.put("modified", currentTimeMillis());
            }

            db.update(getTableName(), values, " id = ? ",
                    new String[]{String.valueOf(id)});

            db.setTransactionSuccessful();

        } catch (Exception e) {
            showDialogMessage("ERROR: " + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }

    protected void scheduleNextRepetition(SQLiteDatabase db, long newId) {
        // Acts only when the bundle has a template id above 0 and a non-empty repetition code, and
        // then hands the repetition, reminder and date values with the new document id to
        // updatePaymentTemplateDates. For every repetition except on demand, and only when
        // isPlainLaunch is true, the returned next date is shown in the user's date format with an
        // action that opens PaymentTemplateFragment.showDatePicker.
        Bundle bundle = getArguments();

        if (bundle != null) {
            // template
            long templateId = bundle.getLong(
                    "BUNDLE_ARGUMENT_TEMPLATE_ID",
                    0L);
            // repetition
            if (templateId > 0L) {
                String repetition = bundle.getString(
                        "BUNDLE_ARGUMENT_REPETITION", "");
                // need to repeat?
                if (!"".equals(repetition)) {
                    // the current next date
                    long nextDate = bundle
                            .getLong("BUNDLE_ARGUMENT_NEXT_DATE");
                    String reminderType = bundle
                            .getString("BUNDLE_ARGUMENT_REMINDER_TYPE");
                    long reminderDate = bundle
                            .getLong("BUNDLE_ARGUMENT_REMINDER_DATE");

                    long updatedNextDate = updatePaymentTemplateDates(db,
                            repetition, reminderType, nextDate, reminderDate,
                            templateId, newId);

                    // not for documents repeated on demand
                    if (!Repetition.ON_DEMAND.getCode().equals(repetition)) {
                        SharedPreferences sharedPref = PreferenceManager
                                .getDefaultSharedPreferences(HandyApplication.getAppContext());
                        // The pattern comes from preferences with dd/MM/yyyy as the default;
                        // SimpleDateFormat rejects an invalid pattern with
                        // IllegalArgumentException.
                        String dateFormat = sharedPref.getString(
                                "DEFAULT_DATE_FORMAT",
                                "dd/MM/yyyy");

                        SimpleDateFormat formater = new SimpleDateFormat(
                                dateFormat);

                        // popup for asking
                        final MainActivity activity = getMainActivity();
                        // The snackbar, with an action to change the new next date, is shown only
                        // when isPlainLaunch returns true.
                        if (activity.isPlainLaunch()) {
                            final Date newNextDate = new Date(
                                    updatedNextDate);

                            showActionMessage(getString(R.string.new_next_date_forTemplate_is) + " - "
                                    + formater.format(newNextDate),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // templateId and reminderType are never reassigned, so
                                            // the anonymous listener can capture them.
                                            PaymentTemplateFragment.showDatePicker(
                                                    activity,
                                                    templateId, newNextDate,
                                                    reminderType, null);
                                        }
                                    }, getString(R.string.change_action_txt));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the account's balance in the currency at datePeriod by running
     * ReportQueries.moneyBalanceQuery from the start of that month to datePeriod and reading the
     * amount column of the first row. Any null argument, or a query with no rows, gives zero.
     */
    protected BigDecimal getAmountFor(Long datePeriod, Long currencyId, Long accountId) {

        if (accountId == null || currencyId == null || datePeriod == null) {
            return BigDecimal.ZERO;
        }

        // start date period
        Long startDatePeriod = DateUtils.startOfMonth(datePeriod);

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();

        Cursor cursor = db.rawQuery(
                ReportQueries.moneyBalanceQuery(startDatePeriod, datePeriod,
                        currencyId, accountId), new String[]{});

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            BigDecimal balance = centsToAmount(cursor.getLong(cursor.getColumnIndex("amount")));

            cursor.close();
            return balance;
        } else if (cursor != null) {
            cursor.close();
        }

        return BigDecimal.ZERO;
    }

    /**
     * A null view is ignored, but a non-null one must contain doc_bottom_bar.
     */
    protected void hideBottomBar(View view) {
        if (view != null) {
            View bottomBarView = view.findViewById(R.id.doc_bottom_bar);
            if (bottomBarView.getVisibility() == View.VISIBLE) {
                bottomBarView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only GONE becomes VISIBLE; a bar set to INVISIBLE stays invisible.
     */
    protected void showBottomBar(View view) {
        if (view != null) {
            View bottomBarView = view.findViewById(R.id.doc_bottom_bar);
            if (bottomBarView.getVisibility() == View.GONE) {
                bottomBarView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Read only by onResume; it stays in force until set back to false.
     */
    public void setReloadSuppressed(boolean reloadSuppressed) {
        this.reloadSuppressed = reloadSuppressed;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Applies to postDocument and unpostDocument only; save stamps modified on every write.
     */
    public void setSkipModifiedStamp(boolean skipModifiedStamp) {
        this.skipModifiedStamp = skipModifiedStamp;
    }

}
