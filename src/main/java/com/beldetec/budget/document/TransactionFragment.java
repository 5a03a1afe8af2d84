/*
 * Edits a cash transaction, saves it as a row of the "cash_transaction" table, and on posting
 * writes the money motions and balance changes that it undoes again on unpost. The form is filled
 * from one of three sources: last-used values kept in the "CONFIGURATION_VALUES" shared
 * preferences, a stored record read through queryRecordByType, or a payment template whose
 * schedule values are first copied into the arguments bundle. onDocumentSaved writes the chosen
 * party, account and event back into those preferences, so the next empty form starts from them.
 * Account, currency and date callbacks recompute the account's extra text, and spoken commands
 * fill fields by matching a prefix.
 */
package com.beldetec.budget.document;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.TableCellBuilder;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SpinnerBox;
import com.beldetec.budget.widget.TextBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as its own click, date-change and selection listener; onCreateView does the wiring.
 */
public class TransactionFragment extends DocumentEditFragment implements
		View.OnClickListener, DateTimeBox.OnTimeChangeListener,
		SelectBox.SelectionListener {

	/**
	 * Account chosen by the caller for a new document; showEmptyState uses it ahead of the
	 * last-used account, but only when it is non-null and non-zero.
	 */
	private Long presetAccountId;
	private String presetAccountName;

	/**
	 * Ignores a null or non-positive id and keeps any earlier preset, so setPresetAccount(0L, "x")
	 * changes nothing.
	 */
	public void setPresetAccount(Long accountId, String accountName) {
		if (accountId != null && accountId > 0) {
			presetAccountId = accountId;
			presetAccountName = accountName;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_transaction, container,
				false);
		// Set before anything else runs, because queryDocument passes getTableName() to
		// queryRecordByType, which branches on "cash_transaction".
		setTableName("cash_transaction");
		// Keeps the save button in the saveButton field so that onClick can recognise it by
		// equality.
		saveButton = initSaveButton(view, this, true);
		view.findViewById(R.id.bottom_menu_event).setOnClickListener(this);
		view.findViewById(R.id.bottom_menu_party).setOnClickListener(this);
		view.findViewById(R.id.bottom_menu_note).setOnClickListener(this);
		view.findViewById(R.id.bottom_menu_tax).setOnClickListener(this);
		// okButton closes the voice help panel; see onClick.
		view.findViewById(R.id.okButton).setOnClickListener(this);

		((SelectBox) view.findViewById(R.id.account)).setCallbackListener(this);
		((SelectBox) view.findViewById(R.id.currency))
				.setCallbackListener(this);
		((DateTimeBox) view.findViewById(R.id.doc_date))
				.setCallbackListener(this);

		// Turns on the options menu for this fragment.
		setHasOptionsMenu(true);
		return view;
	}

	/**
	 * Gathers the transaction values and hands them to insertTransaction. With no host activity
	 * there is no form to read, so the values come from the stored row of the document. Otherwise
	 * they come from the form widgets.
	 */
	@Override
	protected void onBeforePost(SQLiteDatabase db, long docId, boolean template) {
		if (getActivity() == null) {
			// no host activity: take the values from the stored document
			Cursor doc = queryDocumentWith(db, docId);
			// The cursor from queryDocumentWith is read at its first row only.
			doc.moveToFirst();
			insertTransaction(
					db, 
					docId,
					parseAmountOrZero(doc.getString(doc.getColumnIndex("amount"))),
					doc.getString(doc.getColumnIndex("direction")),
					Long.valueOf(doc.getLong(doc.getColumnIndex("party_id"))),
					Long.valueOf(doc.getLong(doc.getColumnIndex("currency_id"))),
					Long.valueOf(doc.getLong(doc.getColumnIndex("account_id"))),
					Long.valueOf(doc.getLong(doc.getColumnIndex("category_id"))),
					Long.valueOf(doc.getLong(doc.getColumnIndex("doc_date"))),
					Long.valueOf(doc.getLong(doc.getColumnIndex("life_event_id"))),
					parseAmountOrZero(doc.getString(doc.getColumnIndex("tax_amount"))),
					Long.valueOf(doc.getLong(doc.getColumnIndex("tax_currency_id"))),
					Long.valueOf(doc.getLong(doc.getColumnIndex("tax_category_id"))));			
		} else {
			// take the values from the form
			BigDecimal amount = parseAmountOrZero(
					((CalculatorBox) getView().findViewById(R.id.amount))
							.getDigitalValue());

			// The tax amount goes through the same parse as the main amount; insertTransaction
			// writes a tax motion only when the result is above zero.
			BigDecimal taxAmount = parseAmountOrZero(
					((CalculatorBox) getView().findViewById(R.id.tax_amount))
							.getDigitalValue());

			// Passes the form fields in the same order as the stored-row branch above, so both
			// paths reach insertTransaction with the same meaning.
			insertTransaction(
					db,
					docId,
					amount,
					((SpinnerBox) getView().findViewById(R.id.direction))
							.getEntityKey(),
					((SelectBox) getView().findViewById(R.id.party))
							.getEntityId(),
					((SelectBox) getView().findViewById(R.id.currency))
							.getEntityId(),
					((SelectBox) getView().findViewById(R.id.account))
							.getEntityId(),
					((SelectBox) getView().findViewById(R.id.category))
							.getEntityId(),
					((DateTimeBox) getView().findViewById(R.id.doc_date))
							.getTime(),
					((SelectBox) getView().findViewById(R.id.event))
							.getEntityId(),
					taxAmount,
					((SelectBox) getView().findViewById(R.id.tax_currency))
							.getEntityId(),
					((SelectBox) getView().findViewById(R.id.tax))
							.getEntityId());
		}
	}

	/**
	 * Writes every posting effect of one document. First it writes a money motion with the
	 * unsigned amount and the direction code, plus a party motion when a debt is tracked. Then it
	 * sets the sign: outgoing amounts are negated. A positive tax adds an expenditure motion. The
	 * account balance then changes by the signed amount minus the tax. For example, an outgoing
	 * 100 with tax 5 changes the balance by -105, and an incoming 100 with tax 5 changes it by
	 * +95.
	 */
	private void insertTransaction(
			SQLiteDatabase db,
			long docId,
			BigDecimal amount,
			String direction, 
			Long partyId, 
			Long currencyId, 
			Long accountId, 
			Long categoryId,
			Long date,
			Long lifeEventId,
			BigDecimal taxAmount,
			Long taxCurrencyId, 
			Long taxCategoryId) 
	{
		// Converts the amount into the currency stored under "currency_id" in
		// CONFIGURATION_VALUES. It reads the preferences from getActivity(), or from the activity
		// field when there is no attached activity, or else from context.
		BigDecimal baseAmount = convertAmountWithRates(date, amount,
				currencyId, (Long) ((HashMap<String, ?>) (getActivity() == null ? ( activity == null ? context : activity) : getActivity())
						.getSharedPreferences("CONFIGURATION_VALUES", 0).getAll()).get("currency_id"), null, BigDecimal.ONE);


		// A party with settlement tracking makes this a debt. The 'spend for someone' direction
		// makes it one regardless of the party.
		boolean debt = isTrackingSettlement(partyId);
		
		// 'spend for someone'
		if (DocumentType.SPEND_FOR_SOMEONE.getCode().equals(direction))
			debt = true;

		// Written before the sign change below, so the motion holds the amount as entered together
		// with its direction.
		insertMoneyMotion(db, getDocumentType().getCode(), docId, amount,
				currencyId, accountId, date, categoryId,
				partyId, direction, lifeEventId, baseAmount);

		// update party balance
		if (debt) {
			insertPartyMotion(db, getDocumentType().getCode(), docId, amount, currencyId,
					accountId, date, categoryId, partyId,
					direction, lifeEventId, baseAmount);
		}

		// Only incoming codes keep a positive amount. Everything else, such as an expenditure of
		// 40, becomes -40 for the balance updates.
		if (!DocumentType.isIncomingCode(direction))
			amount = amount.negate();

		// Tax motions are written only for a strictly positive tax. They are always tagged as
		// expenditure and get a null base amount.
		if (BigDecimal.ZERO.compareTo(taxAmount) < 0)
			insertMoneyMotion(db, getDocumentType().getCode(), docId, 
					taxAmount, taxCurrencyId, accountId, date,
					taxCategoryId, partyId,
					DocumentType.EXPENDITURE.getCode(), lifeEventId, null);

		// Tax always lowers the account balance, whatever the direction. With amount -40 and tax
		// 2, the balance changes by -42.
		updateMoneyBalance(db, amount.subtract(taxAmount), currencyId,
				accountId, date);

		// Party and loan balances take the signed amount without the tax.
		if (debt) {
			updatePartyBalance(db, amount, currencyId, partyId, date);
			updateLoanBalance(db, amount, currencyId, partyId);
		}
		// The next repetition of the template is scheduled from the document date, so this runs
		// after all motions and balance updates have been written.
		scheduleNextRepetition(db, date.longValue());
	}

	/**
	 * Undoes insertTransaction using the stored row. It deletes the money motions and applies the
	 * opposite sign: incoming amounts are negated and outgoing ones stay positive. It then adds
	 * the tax back. For example, an outgoing 100 with tax 5 (posted as -105) now changes the
	 * balance by +105, and an incoming 100 with tax 5 (posted as +95) changes it by -95.
	 */
	@Override
	protected void onBeforeUnpost(SQLiteDatabase db,
									 Cursor doc, long docId) {
		deleteMoneyMotions(db, getDocumentType().getCode(), docId);
		
		BigDecimal amount = parseAmountOrZero(doc.getString(doc
				.getColumnIndex("amount")));
		BigDecimal taxAmount = parseAmountOrZero(doc.getString(doc
				.getColumnIndex("tax_amount")));

		boolean debt;
		
		String direction = doc.getString(doc
				.getColumnIndex("direction"));
		Long partyId = doc.getLong(doc
				.getColumnIndex("party_id"));
		
		// Uses the same debt rule as posting, so the same party and loan balances that were
		// changed are reverted.
		debt = isTrackingSettlement(partyId);

		// 'spend for someone'
		if (DocumentType.SPEND_FOR_SOMEONE.getCode().equals(direction))
			debt = true;

		if (DocumentType.isIncomingCode(direction)) {
			amount = amount.negate();
		}

		Long currencyId = doc.getLong(doc
				.getColumnIndex("currency_id"));
		Long accountId = doc.getLong(doc
				.getColumnIndex("account_id"));
		Long date = doc.getLong(doc
				.getColumnIndex("doc_date"));

		// The tax is added back because posting subtracted it from the account balance.
		updateMoneyBalance(db, amount.add(taxAmount), currencyId, accountId, date);

		if (debt)
		{
			// revert party account
			updateLoanBalance(db, amount, currencyId, partyId);
			updatePartyBalance(db, amount, currencyId, partyId, date);

			// Party motions are deleted only in the debt case, which is the only case in which
			// insertTransaction wrote them.
			deletePartyMotions(db, getDocumentType().getCode(), docId);
		}
	}

	/**
	 * Prepares a new document from the last-used values in CONFIGURATION_VALUES. The tax currency
	 * comes from "currency_id", while the document currency comes from "operational_currency_id".
	 * A missing key gives a null id and name.
	 */
	@Override
	protected void showEmptyState(View fragment) {
		@SuppressWarnings("unchecked")
		HashMap<String, ?> config_map = (HashMap<String, ?>) getActivity()
				.getSharedPreferences("CONFIGURATION_VALUES", 0).getAll();
		// Default preferences hold the autofill switches. Both switches are on when unset.
		SharedPreferences defaults = PreferenceManager
				.getDefaultSharedPreferences(HandyApplication.getAppContext());

		SelectBox currency = (SelectBox) fragment.findViewById(R.id.currency);
		SelectBox party = (SelectBox) fragment.findViewById(R.id.party);
		SelectBox account = (SelectBox) fragment.findViewById(R.id.account);
		SelectBox category = (SelectBox) fragment.findViewById(R.id.category);
		SelectBox event = (SelectBox) fragment.findViewById(R.id.event);
		SelectBox tax = (SelectBox) fragment.findViewById(R.id.tax);

		((SelectBox) fragment.findViewById(R.id.tax_currency)).setEntity(
				(Long) config_map.get("currency_id"), (String) config_map.get("currency_name"));
		tax.setEntity(
				(Long) config_map.get("tax_category_id"), (String) config_map.get("tax_category_name"));
		currency.setEntity(
				(Long) config_map.get("operational_currency_id"), (String) config_map.get("operational_currency_name"));

		// Party is filled only when the autofill switch allows it. Otherwise it stays unmatched,
		// and hideEmptyFields below hides it.
		if (defaults.getBoolean("AUTOFILL_LAST_USED_PARTY", true)) {
			party.setEntity(
					(Long) config_map.get("party_id"), (String) config_map.get("party_name"));
		}

		// an account preset by the caller takes precedence over the last used one
		if (presetAccountId != null && presetAccountId.longValue() != 0L) {
			account.setEntity(presetAccountId, presetAccountName);
		} else {
			account.setEntity(
					(Long) config_map.get("account_id"), (String) config_map.get("account_name"));
		}

		category.setEntity(
				(Long) config_map.get("category_id"), (String) config_map.get("category_name"));

		if (defaults.getBoolean("AUTOFILL_LAST_USED_EVENT", true)) {
			event.setEntity(
					(Long) config_map.get("life_event_id"), (String) config_map.get("life_event_name"));
		}

		((SpinnerBox) fragment.findViewById(R.id.direction))
				.populate(buildDirectionOptions(), null);

		// A new document is always dated at the current time.
		DateTimeBox docDate = (DateTimeBox) fragment.findViewById(R.id.doc_date);
		docDate.setTimeAndRefresh(new Date().getTime());

		// Must run after the boxes are filled, because it hides party, event and comment according
		// to their contents at this point.
		hideEmptyFields(fragment);

		// Shows the getAmountFor result for the chosen date, currency and account next to the
		// account. The same step runs in onCursorLoaded, onEntitySelected and onTimeChanged.
		BigDecimal rate = getAmountFor(docDate.getTime(),
				currency.getEntityId(), account.getEntityId());
		account.setExtraTextAndRedraw(formatBigDecimal(rate));

		// Reduces to: activation is enabled and either this is not the main screen or the fragment
		// is currently visible to the user.
		if (isActivateAmountOnStart() && (!isMainScreen() || isMainScreen() && getUserVisibleHint())) {
			focusAmountField(fragment);
		}
	}

	/**
	 * Hides party, event and comment again each time the view is shown. Fields the user opened
	 * stay open as long as they have content.
	 */
	@Override
	protected void onViewShown(View fragment) {
		hideEmptyFields(fragment);
	}
	
	@Override
	protected Cursor queryDocument(long recordId) {
		return queryRecordByType(recordId, getTableName());
	}
	
	/**
	 * Builds a single-row query with the referenced names joined in. LEFT JOINs keep the row even
	 * when a referenced id has no match, and the name is then null. Both tables give
	 * onCursorLoaded the same column names.
	 */
	protected Cursor queryRecordByType(long recordId, String tableName) {
		StringBuilder q = new StringBuilder("SELECT a.* ");
		q.append(",b.").append("name").append(" AS ").append("currency_name");
		q.append(",c.").append("name").append(" AS ").append("party_name");
		q.append(",d.").append("name").append(" AS ").append("account_name");
		q.append(",e.").append("name").append(" AS ").append("category_name");
		q.append(",l.").append("name").append(" AS ").append("life_event_name");
		// Only "cash_transaction" has its own tax columns, so only that table joins the tax
		// category (q) and tax currency (p) names.
		if ("cash_transaction".equals(tableName)) {
			q.append(",q.").append("name").append(" AS ").append("tax_category_name");
			q.append(",p.").append("name").append(" AS ").append("tax_currency_name");
		} else {
			q.append(",b.").append("name").append(" AS ").append("tax_currency_name");
			q.append(",e.").append("name").append(" AS ").append("tax_category_name");
			q.append(", '0' AS ").append("tax_amount");
			q.append(",a. ").append("category_id").append(" AS ").append("tax_category_id");
			q.append(",a. ").append("currency_id").append(" AS ").append("tax_currency_id");
		}
		q.append(" FROM ").append(tableName).append(" a ");
			
		q.append(" LEFT JOIN ").append("currency").append(" b ON a.").append("currency_id").append(" = b.").append("id");
		q.append(" LEFT JOIN ").append("life_event").append(" l ON a.").append("life_event_id").append(" = l.").append("id");
		q.append(" LEFT JOIN ").append("party").append(" c ON a.").append("party_id").append(" = c.").append("id");
		q.append(" LEFT JOIN ").append("account").append(" d ON a.").append("account_id").append(" = d.").append("id");
		q.append(" LEFT JOIN ").append("category").append(" e ON a.").append("category_id").append(" = e.").append("id");
		if ("cash_transaction".equals(tableName)) {
			q.append(" LEFT JOIN ").append("category").append(" q ON a.").append("tax_category_id").append(" = q.").append("id");
			q.append(" LEFT JOIN ").append("currency").append(" p ON a.").append("tax_currency_id").append(" = p.").append("id");
		}
		// recordId is a long, so the quoted literal holds only its decimal digits. The query is
		// run with an empty argument array.
		q.append(" WHERE a.").append("id").append(" = '").append(recordId).append("'");
		
		return HandyApplication.getDatabase().getReadableDatabase()
				.rawQuery(q.toString(), new String[] {});
	}
	
	/**
	 * Starts a new document from a payment template. It dates the form now, copies the template's
	 * repetition, next date, reminder date and reminder type into the arguments, and fills the
	 * fields through onCursorLoaded.
	 */
	@Override
	public void onTemplateLoaded(View fragment, long documentId) {
		Cursor paymentTemplate = queryRecordByType(documentId,
				"payment_template");
		paymentTemplate.moveToFirst();
		
		DateTimeBox dtb = (DateTimeBox) fragment.findViewById(R.id.doc_date);
		dtb.setTimeAndRefresh(new Date().getTime());

		// Read before onCursorLoaded and before the cursor is closed, because the value is needed
		// in the arguments bundle.
		final String repetition = paymentTemplate
				.getString(paymentTemplate.getColumnIndex("repetition"));
		// The template's schedule values are copied into the arguments bundle before the form is
		// filled. If getArguments returns null, this throws, unlike the null check in
		// onCursorLoaded.
		Bundle b = getArguments();
		b.putString("BUNDLE_ARGUMENT_REPETITION", repetition);
		b.putLong("BUNDLE_ARGUMENT_NEXT_DATE", paymentTemplate.getLong(paymentTemplate
				.getColumnIndex("next_date")));
		b.putLong("BUNDLE_ARGUMENT_REMINDER_DATE", paymentTemplate.getLong(paymentTemplate
				.getColumnIndex("reminder_date")));
		b.putString("BUNDLE_ARGUMENT_REMINDER_TYPE", paymentTemplate.getString(paymentTemplate
				.getColumnIndex("reminder_type")));

		// onCursorLoaded does not read the document id, so 0 here has no effect on filling the
		// fields. The template row also has to supply the "deletable" column that it reads.
		onCursorLoaded(fragment, paymentTemplate, 0);

		// Closed only after onCursorLoaded, which still reads from the cursor.
		paymentTemplate.close();
		hideEmptyFields(fragment);
		
		// let the form take focus before its input fields
		final GridLayout vf = (GridLayout) fragment.findViewById(R.id.grid_form);
		vf.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS );
		vf.setFocusableInTouchMode(true);
	}

	/**
	 * Fills the form from a query row in the shape built by queryRecordByType. It records
	 * "deletable" in the arguments when they exist, and takes the tax category and tax currency
	 * from the row when their id is positive or from CONFIGURATION_VALUES otherwise. The date box
	 * is read but not set here.
	 */
	@Override
	protected void onCursorLoaded(View fragment, Cursor cursor, long documentId) {
		int deletable = cursor.getInt(cursor.getColumnIndex("deletable"));
		Bundle b = getArguments();
		if (b != null) {
			b.putInt("BUNDLE_DELETABLE", deletable);
		}
		
		SharedPreferences config = getActivity().getSharedPreferences("CONFIGURATION_VALUES", 0);
		@SuppressWarnings("unchecked")
		HashMap<String, ?> config_map = (HashMap<String, ?>) config.getAll();
		
		SelectBox currency = (SelectBox) fragment.findViewById(R.id.currency);
		SelectBox account = (SelectBox) fragment.findViewById(R.id.account);

		
		// tax category
		long tax_category_id = cursor.getLong(cursor.getColumnIndex("tax_category_id"));
		if (tax_category_id > 0) {
			((SelectBox) fragment.findViewById(R.id.tax)).setEntity(
				Long.valueOf(tax_category_id), cursor.getString(cursor.getColumnIndex("tax_category_name")));
		} else {
			((SelectBox) fragment.findViewById(R.id.tax)).setEntity(
				(Long) config_map.get("tax_category_id"), (String) config_map.get("tax_category_name"));			
		}

		// A tax currency id of 0 falls back to the preference key "currency_id", the same key
		// showEmptyState uses.
		long tax_currency_id = cursor.getLong(cursor.getColumnIndex("tax_currency_id"));
		if (tax_currency_id > 0) {
			((SelectBox) fragment.findViewById(R.id.tax_currency)).setEntity(
				Long.valueOf(tax_currency_id), cursor.getString(cursor.getColumnIndex("tax_currency_name")));
		} else {
			((SelectBox) fragment.findViewById(R.id.tax_currency)).setEntity(
					(Long) config_map.get("currency_id"), (String) config_map.get("currency_name"));			
		}

		// A null or blank tax becomes "0". A positive tax such as "3.50" opens the four tax views.
		// A zero or negative tax leaves their visibility as it was.
		String tax_amount = cursor.getString(cursor.getColumnIndex("tax_amount"));
		if (tax_amount == null || "".equals(tax_amount.trim()))
			tax_amount = "0";
		else if (BigDecimal.ZERO.compareTo(parseAmountOrZero(tax_amount)) < 0) {
			fragment.findViewById(R.id.tax).setVisibility(View.VISIBLE);
			fragment.findViewById(R.id.tax_lbl).setVisibility(View.VISIBLE);
			fragment.findViewById(R.id.tax_amount_box).setVisibility(View.VISIBLE);
			fragment.findViewById(R.id.tax_amount_lbl).setVisibility(View.VISIBLE);
		}
		((CalculatorBox) fragment.findViewById(R.id.tax_amount)).setText(tax_amount);
		
		// currency
		currency.setEntity(Long.valueOf(cursor.getLong(cursor
				.getColumnIndex("currency_id"))), cursor.getString(cursor
				.getColumnIndex("currency_name")));
		// direction
		String direction = cursor.getString(cursor.getColumnIndex("direction"));
		((SpinnerBox) fragment.findViewById(R.id.direction))
				.populate(buildDirectionOptions(), direction);
		
		// account
		account.setEntity(Long.valueOf(cursor.getLong(cursor
				.getColumnIndex("account_id"))), cursor.getString(cursor
				.getColumnIndex("account_name")));
		// party
		((SelectBox) fragment.findViewById(R.id.party)).setEntity(
				Long.valueOf(cursor.getLong(cursor
						.getColumnIndex("party_id"))),
				cursor.getString(cursor
						.getColumnIndex("party_name")));
		// category
		((SelectBox) fragment.findViewById(R.id.category)).setEntity(
				Long.valueOf(cursor.getLong(cursor
						.getColumnIndex("category_id"))),
				cursor.getString(cursor
						.getColumnIndex("category_name")));
		// event
		((SelectBox) fragment.findViewById(R.id.event)).setEntity(
				Long.valueOf(cursor.getLong(cursor
						.getColumnIndex("life_event_id"))),
				cursor.getString(cursor
						.getColumnIndex("life_event_name")));
		
		// amount
		String amount = cursor.getString(cursor.getColumnIndex("amount"));
		((CalculatorBox) fragment.findViewById(R.id.amount)).setText(amount);

		// Only hides fields. It does not undo the tax views opened above, and it hides party or
		// event when the stored row left them unmatched.
		hideEmptyFields(fragment);
		
		BigDecimal rate = getAmountFor(
				((DateTimeBox) fragment.findViewById(R.id.doc_date)).getTime(),
				currency.getEntityId(), account.getEntityId());
		account.setExtraTextAndRedraw(formatBigDecimal(rate));
	}

	@Override
	public String getAppName() {
		return getString(R.string.new_transaction_document);
	}

	@Override
	public int getMenuResId() {
		return R.string.transaction_tab;
	}

	/**
	 * Runs every validator, because each call comes before the && ret, so evaluation cannot
	 * short-circuit and every field can show its error. Party is required only for 'spend for
	 * someone', and it is made visible so that its error can be seen.
	 */
	@Override
	protected boolean validateFields() {
		boolean ret = ((CalculatorBox) getView().findViewById(R.id.amount))
				.validateInput();
		ret = ((SelectBox) getView().findViewById(R.id.currency)).validate() && ret;
		ret = ((SelectBox) getView().findViewById(R.id.account)).validate() && ret;
		ret = ((SelectBox) getView().findViewById(R.id.category)).validate() && ret;
		if (DocumentType.SPEND_FOR_SOMEONE.getCode().equals(((SpinnerBox) getView().findViewById(R.id.direction))
				.getEntityKey())) {
			SelectBox pb = ((SelectBox) getView().findViewById(R.id.party));
			ret = pb.validate() && ret;
			if (pb.getVisibility() == View.GONE) {
				pb.setVisibility(View.VISIBLE);
				getView().findViewById(R.id.party_lbl).setVisibility(View.VISIBLE);
			}
		}
		return ret;
	}

	/**
	 * Copies the form into the row that is saved. The tax ids are taken from the form only when
	 * the tax is above zero. A tax that parses to zero, such as "0.00", is stored as "0" with both
	 * tax ids 0. A negative tax puts no tax ids and keeps the text as entered.
	 */
	@Override
	protected void fillValues(ContentValues row) {
		row.put("currency_id",
				((SelectBox) getView().findViewById(R.id.currency)).getEntityId());
		row.put("account_id",
				((SelectBox) getView().findViewById(R.id.account)).getEntityId());
		row.put("category_id",
				((SelectBox) getView().findViewById(R.id.category)).getEntityId());
		row.put("party_id",
				((SelectBox) getView().findViewById(R.id.party)).getEntityId());
		row.put("direction", ((SpinnerBox) getView().findViewById(R.id.direction))
				.getEntityKey());
		row.put("amount",
				((CalculatorBox) getView().findViewById(R.id.amount)).getDigitalValue());
		row.put("life_event_id",
				((SelectBox) getView().findViewById(R.id.event)).getEntityId());
		String tax_amount = ((CalculatorBox) getView().findViewById(R.id.tax_amount)).getDigitalValue();
		BigDecimal tax = parseAmountOrZero(tax_amount);
		if (BigDecimal.ZERO.compareTo(tax) < 0) {
			row.put("tax_category_id",
					((SelectBox) getView().findViewById(R.id.tax)).getEntityId());
			row.put("tax_currency_id",
					((SelectBox) getView().findViewById(R.id.tax_currency)).getEntityId());			
		} else if (BigDecimal.ZERO.compareTo(tax) == 0) {
			tax_amount = "0";
			row.put("tax_category_id", 0L);
			row.put("tax_currency_id", 0L);			
		}
		row.put("tax_amount", tax_amount);		
	}

	/**
	 * Remembers the choices for the next empty form. Party and event are removed when unmatched,
	 * so a cleared field is not filled again later. An unmatched account leaves the earlier
	 * account in place.
	 */
	@Override
	protected void onDocumentSaved(long date) {
		SelectBox party = (SelectBox) getView().findViewById(R.id.party);
		SelectBox account = (SelectBox) getView().findViewById(R.id.account);
		SelectBox event = (SelectBox) getView().findViewById(R.id.event);
		
		SharedPreferences config = getActivity().getSharedPreferences("CONFIGURATION_VALUES", 0);
		SharedPreferences.Editor edit = config.edit();
		
		if (party.hasMatchedText()) {
			edit.putLong("party_id", party.getEntityId());
			edit.putString("party_name", party.getEntityName());
		} else {
			edit.remove("party_id");
			edit.remove("party_name");
		}
		
		if (account.hasMatchedText()) {
			edit.putLong("account_id", account.getEntityId());
			edit.putString("account_name", account.getEntityName());
		}

		if (event.hasMatchedText()) {
			edit.putLong("life_event_id", event.getEntityId());
			edit.putString("life_event_name", event.getEntityName());
		} else {
			edit.remove("life_event_id");
			edit.remove("life_event_name");
		}
		
		// apply() writes the preferences asynchronously. Values already in memory are seen
		// immediately by later reads.
		edit.apply();
	}

	/**
	 * Hides event and party when unmatched, and the comment when it is empty, each together with
	 * its label. It never makes anything visible; the bottom menu toggles, voice notes and
	 * validateFields do that.
	 */
	private void hideEmptyFields(View fragment) {
		SelectBox event = (SelectBox) fragment.findViewById(R.id.event);
		if (!event.hasMatchedText()) {
			event.setVisibility(View.GONE);
			fragment.findViewById(R.id.event_lbl).setVisibility(View.GONE);			
		}
		
		SelectBox party = (SelectBox) fragment.findViewById(R.id.party);
		if (!party.hasMatchedText()) {
			party.setVisibility(View.GONE);
			fragment.findViewById(R.id.party_lbl).setVisibility(View.GONE);			
		}
		
		EditText comment = (EditText) fragment.findViewById(R.id.comment);
		if (comment.getText() == null || "".equals(comment.getText().toString())) {
			comment.setVisibility(View.GONE);
			fragment.findViewById(R.id.comment_lbl).setVisibility(View.GONE);			
		}
	}
	
	/**
	 * Routes clicks. The save button and R.id.save call save(true), and preliminary_save calls
	 * save(false). The bottom menu items switch a field and its label between GONE and VISIBLE,
	 * where any state other than VISIBLE counts as hidden.
	 */
	@Override
	public void onClick(View v) {
		
		hapticOnClick(v);
		
		if (v.equals(saveButton)) {
			save(true);
		} else if (v.getId() == R.id.save) {
			save(true);
		} else if (v.getId() == R.id.preliminary_save) {
			save(false);
		}
		else
		{
			
			if (v.getId() == R.id.bottom_menu_note) {
				boolean visible = getView().findViewById(R.id.comment)
						.getVisibility() == View.VISIBLE;
				getView().findViewById(R.id.comment)
						.setVisibility(visible ? View.GONE : View.VISIBLE);
				getView().findViewById(R.id.comment_lbl)
						.setVisibility(visible ? View.GONE : View.VISIBLE);
				shakeView(v);
			} else if (v.getId() == R.id.bottom_menu_party) {
				boolean visible = getView().findViewById(R.id.party)
						.getVisibility() == View.VISIBLE;
				getView().findViewById(R.id.party).setVisibility(
						visible ? View.GONE : View.VISIBLE);
				getView().findViewById(R.id.party_lbl).setVisibility(
						visible ? View.GONE : View.VISIBLE);
				shakeView(v);
			} else if (v.getId() == R.id.bottom_menu_tax) {
				boolean visible = getView().findViewById(R.id.tax)
						.getVisibility() == View.VISIBLE;
				getView().findViewById(R.id.tax).setVisibility(
						visible ? View.GONE : View.VISIBLE);
				getView().findViewById(R.id.tax_lbl).setVisibility(
						visible ? View.GONE : View.VISIBLE);
				getView().findViewById(R.id.tax_amount_box).setVisibility(
						visible ? View.GONE : View.VISIBLE);
				getView().findViewById(R.id.tax_amount_lbl).setVisibility(
						visible ? View.GONE : View.VISIBLE);
				shakeView(v);
			} else if (v.getId() == R.id.bottom_menu_event) {
				boolean visible = getView().findViewById(R.id.event)
						.getVisibility() == View.VISIBLE;
				getView().findViewById(R.id.event).setVisibility(
						visible ? View.GONE : View.VISIBLE);
				getView().findViewById(R.id.event_lbl).setVisibility(
						visible ? View.GONE : View.VISIBLE);
				shakeView(v);
			}
			else if (v.getId() == R.id.okButton)
			{
				getView().findViewById(R.id.voice_help).setVisibility(View.GONE);
			}
		}
	}

    /**
     * Hides the bottom bar while this form is in front. onPause below shows it again.
     */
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

    /**
     * One spinner entry per regular document type. The key is the type code that ends up in the
     * "direction" column and that posting compares against.
     */
    private ArrayList<SpinnerBox.Data> buildDirectionOptions() {
		ArrayList<SpinnerBox.Data> data = new ArrayList<SpinnerBox.Data>();
		for (DocumentType d : DocumentType.regularTypes()) {
			data.add(new SpinnerBox.Data(d.getCode(), getString(d.getLabelResId())));
		}
		return data;
	}

	/**
	 * Its code tags the motions written and deleted by posting and unposting, together with the
	 * document id.
	 */
	public DocumentKind getDocumentType() {
		return DocumentKind.TRANSACTION;
	}

	/**
	 * id is the view id of the box that reported the selection. Only changes to account or
	 * currency affect the value shown next to the account.
	 */
	@Override
	public void onEntitySelected(long id, Long entityId, String entityName) {

		// account or currency changed - refresh the account's extra text
		if (R.id.account == id || R.id.currency == id) {
			SelectBox account = (SelectBox) getView().findViewById(R.id.account);
			SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
			BigDecimal rate = getAmountFor(
					((DateTimeBox) getView().findViewById(R.id.doc_date))
							.getTime(), currency.getEntityId(),
					account.getEntityId());
			account.setExtraTextAndRedraw(formatBigDecimal(rate));
		}
	}

	/**
	 * Recomputes from the date box's current time rather than from the time argument.
	 */
	@Override
	public void onTimeChanged(long time, long recId) {
		SelectBox account = (SelectBox) getView().findViewById(R.id.account);
		SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
		BigDecimal rate = getAmountFor(
				((DateTimeBox) getView().findViewById(R.id.doc_date)).getTime(),
				currency.getEntityId(), account.getEntityId());
		account.setExtraTextAndRedraw(formatBigDecimal(rate));
	}
	
	/**
	 * Matches the lowercased command against localized prefixes in this order: category, account,
	 * currency, amount, save, note, cancel, help. The first prefix that matches wins, and the
	 * prefix strings are compared exactly as stored. The rest of the phrase, including any leading
	 * space, is passed on. Save, cancel and help do not call listenForNextVoiceCommand, so
	 * listening stops after them.
	 */
	@Override
	public void onVoiceCommand(String command) 
	{
		super.onVoiceCommand(command);
		String lcCommand = command.toLowerCase();
		
		String lcCategory = getString(R.string.voice_category);
		String lcAccount = getString(R.string.voice_account);
		String lcCurrency = getString(R.string.voice_currency);
		String lcAmount = getString(R.string.voice_amount);
		String lcNote = getString(R.string.voice_comment);
		String lcStore = getString(R.string.voice_save);
		
		if (lcCommand.startsWith(lcCategory))
		{
			setCategoryByVoice(getView(), R.id.category, lcCommand.substring(lcCategory.length()));
			listenForNextVoiceCommand();
		}
		else if (lcCommand.startsWith(lcAccount))
		{
			setAccountByVoice(getView(), R.id.account, lcCommand.substring(lcAccount.length()));
			listenForNextVoiceCommand();
		}
		else if (lcCommand.startsWith(lcCurrency))
		{
			setCurrencyByVoice(getView(), R.id.currency, lcCommand.substring(lcCurrency.length()));
			listenForNextVoiceCommand();
		}
		else if (lcCommand.startsWith(lcAmount))
		{
			String strAmount = lcCommand.substring(lcAmount.length());
			String lcDot = getString(R.string.voice_dot);
			String lcComma = getString(R.string.voice_comma);

			// The spoken "dot" and "comma" words are used as regular expressions. With English
			// words, " 21 dot 42" becomes " 21 . 42" and then "21.42" once spaces are removed, and
			// "5 comma 01" becomes "5.01".
			strAmount = strAmount.replaceAll(lcDot, ".").replaceAll(lcComma, ".").replaceAll(" ", "").replaceAll(",", ".");
			
			CalculatorBox amount = (CalculatorBox) getView().findViewById(R.id.amount);
			
			// A failure in parsing or formatting shows the wrong-amount message with the
			// normalised text. Listening continues in both cases.
			try
			{
				amount.setTextSilently(formatBigDecimal(parseAmountOrZero(strAmount)));
			}
			catch (Exception e)
			{
				showDialogMessage(getString(R.string.wrong_amount) + " " + strAmount);
			}
			listenForNextVoiceCommand();
		}
		else if (lcCommand.startsWith(lcStore))
		{
			saveOnResume();
		}
		else if (lcCommand.startsWith(lcNote))
		{
			TextBox comment = (TextBox) getView().findViewById(R.id.comment); 
			comment.setVisibility(View.VISIBLE); 
			getView().findViewById(R.id.comment_lbl).setVisibility(View.VISIBLE); 
			// The note keeps the lowercasing of the whole command, so "Note Buy Milk" is stored as
			// " buy milk".
			comment.setText(lcCommand.substring(lcNote.length()));
			listenForNextVoiceCommand();
		}
		else if (lcCommand.startsWith(getString(R.string.voice_cancel)))
		{
			// nothing to do on cancel
		}
		else if (lcCommand.startsWith(getString(R.string.voice_help)))
		{
			showVoiceHelp();
		}
		else
		{
			showDialogMessage(getString(R.string.unknown_command) + " " + command);
			listenForNextVoiceCommand();
		}
	}
	
	/**
	 * Rebuilds the voice help table from scratch. It adds a header row, then one row per command
	 * with the action on the left and a sample phrase on the right. Amount has three sample rows
	 * (dot, comma, whole number). The panel is shown last and is hidden again by okButton.
	 */
	private void showVoiceHelp()
	{
		TableLayout tb = (TableLayout) getView().findViewById(R.id.voice_data);
		// Cleared first, so repeated help commands do not stack duplicate rows.
		tb.removeAllViews();
		TableCellBuilder tcb = new TableCellBuilder(getMainActivity(), getMainActivity().getTheme());
		TableRow row;
		
		// header
		row = new TableRow(getMainActivity());
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		row.addView(tcb.create().applyLayoutParams().centerGravity()
				.setText(getString(R.string.voice_help_action_header)).bold()
				.applyTextSize()
				.setPadding(4, 8, 4, 8)
				.getView());
		row.addView(tcb.create().applyLayoutParams().centerGravity()
				.setText(getString(R.string.voice_help_command_header)).bold()
				.applyTextSize()
				.setPadding(10, 8, 4, 8)
				.getView());
		tb.addView(row);
		
		// help
		row = new TableRow(getMainActivity());
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		row.addView(tcb.create().applyLayoutParams()
				.setText(getString(R.string.voice_help_action_help)).applyTextSize()
				.setPadding(4, 8, 4, 8)
				.getView());
		row.addView(tcb.create().applyLayoutParams().centerGravity()
				.setText(getString(R.string.voice_help)).applyTextSize()
				.setPadding(10, 8, 4, 8)
				.getView());
		tb.addView(row);

		// save
		row = new TableRow(getMainActivity());
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		row.addView(tcb.create().applyLayoutParams()
				.setText(getString(R.string.voice_help_action_save)).applyTextSize()
				.setPadding(4, 8, 4, 8)
				.getView());
		row.addView(tcb.create().applyLayoutParams().centerGravity()
				.setText(getString(R.string.voice_save)).applyTextSize()
				.setPadding(10, 8, 4, 8)
				.getView());
		tb.addView(row);
		
		// cancel
		row = new TableRow(getMainActivity());
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		row.addView(tcb.create().applyLayoutParams()
				.setText(getString(R.string.voice_help_action_cancel)).applyTextSize()
				.setPadding(4, 8, 4, 8)
				.getView());
		row.addView(tcb.create().applyLayoutParams().centerGravity()
				.setText(getString(R.string.voice_cancel)).applyTextSize()
				.setPadding(10, 8, 4, 8)
				.getView());
		tb.addView(row);
		
		// note
		row = new TableRow(getMainActivity());
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		row.addView(tcb.create().applyLayoutParams()
				.setText(getString(R.string.voice_help_action_comment)).applyTextSize()
				.setPadding(4, 8, 4, 8)
				.getView());
		row.addView(tcb.create().applyLayoutParams().centerGravity()
				.setText(getString(R.string.voice_comment) + " bla-bla-bla").applyTextSize()
				.setPadding(10, 8, 4, 8)
				.getView());
		tb.addView(row);
		
		// amount
		row = new TableRow(getMainActivity());
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		row.addView(tcb.create().applyLayoutParams()
				.setText(getString(R.string.voice_help_action_amount)).applyTextSize()
				.setPadding(4, 8, 4, 8)
				.getView());
		row.addView(tcb.create().applyLayoutParams().centerGravity()
				.setText(getString(R.string.voice_amount) + 
						" 21 " + getString(R.string.voice_dot) + " 42"
						).applyTextSize()
				.setPadding(10, 8, 4, 8)
				.getView());
		tb.addView(row);		

		row = new TableRow(getMainActivity());
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		row.addView(tcb.create().applyLayoutParams()
				.setText(getString(R.string.voice_help_action_amount)).applyTextSize()
				.setPadding(4, 8, 4, 8)
				.getView());
		row.addView(tcb.create().applyLayoutParams().centerGravity()
				.setText(getString(R.string.voice_amount) + 
						" 5 " + getString(R.string.voice_comma) + " 01" 
						).applyTextSize()
				.setPadding(10, 8, 4, 8)
				.getView());
		tb.addView(row);
		
		row = new TableRow(getMainActivity());
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		row.addView(tcb.create().applyLayoutParams()
				.setText(getString(R.string.voice_help_action_amount)).applyTextSize()
				.setPadding(4, 8, 4, 8)
				.getView());
		row.addView(tcb.create().applyLayoutParams().centerGravity()
				.setText(getString(R.string.voice_amount) + 
						" 777").applyTextSize()
				.setPadding(10, 8, 4, 8)
				.getView());
		tb.addView(row);
		
		// category
		row = new TableRow(getMainActivity());
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		row.addView(tcb.create().applyLayoutParams()
				.setText(getString(R.string.voice_help_action_category)).applyTextSize()
				.setPadding(4, 8, 4, 8)
				.getView());
		row.addView(tcb.create().applyLayoutParams().centerGravity()
				.setText(getString(R.string.voice_category) + " <" + getString(R.string.category_food) + ">"
						).applyTextSize()
				.setPadding(10, 8, 4, 8)
				.getView());
		tb.addView(row);
		
		// account
		row = new TableRow(getMainActivity());
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		row.addView(tcb.create().applyLayoutParams()
				.setText(getString(R.string.voice_help_action_account)).applyTextSize()
				.setPadding(4, 8, 4, 8)
				.getView());
		row.addView(tcb.create().applyLayoutParams().centerGravity()
				.setText(getString(R.string.voice_account) + " <" + getString(R.string.account_purse) + ">"
						).applyTextSize()
				.setPadding(10, 8, 4, 8)
				.getView());
		tb.addView(row);
		
		// currency
		row = new TableRow(getMainActivity());
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		row.addView(tcb.create().applyLayoutParams()
				.setText(getString(R.string.voice_help_action_currency)).applyTextSize()
				.setPadding(4, 8, 4, 8)
				.getView());
		row.addView(tcb.create().applyLayoutParams().centerGravity()
				.setText(getString(R.string.voice_currency) + " <USD>"
						).applyTextSize()
				.setPadding(10, 8, 4, 8)
				.getView());
		tb.addView(row);
		getView().findViewById(R.id.voice_help).setVisibility(View.VISIBLE); 
	}
	
}
