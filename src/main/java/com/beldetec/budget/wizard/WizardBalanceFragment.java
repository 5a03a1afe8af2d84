/*
 * Setup wizard step that records starting balances. It builds one editable row for every account
 * not flagged deletable, plus two blank rows, and presets each row's currency to the operational
 * currency saved in CONFIGURATION_VALUES. On Next, it first checks the rows with a positive
 * amount. Each complete row is then inserted into cash_transaction as a correction document and
 * posted through a TransactionFragment, after which WizardFinalFragment opens.
 */
package com.beldetec.budget.wizard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.document.TransactionFragment;
import com.beldetec.budget.ui.NavigationButton;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.SelectBox;

import java.math.BigDecimal;
import java.util.HashMap;

public class WizardBalanceFragment extends BaseBudgetFragment implements OnClickListener {

	private NavigationButton previousButton;	
	private NavigationButton nextButton;	
	/**
	 * Set once saveBalances reports at least one stored document, so later Next taps on this
	 * instance only navigate and do not insert the balances again; if nothing was saved it stays
	 * false and the next tap validates and saves again.
	 */
	private boolean saved = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_wizard_balance, container, false);

		// Views 
		ImageView previousIcon = new ImageView(getActivity().getApplicationContext());
		previousIcon.setImageDrawable(loadDrawable(R.drawable.ic_action_previous));
		previousButton = new NavigationButton.Builder(getActivity()).setContentView(previousIcon).setParent((ViewGroup) view).setPosition(6).build();
		previousButton.setOnClickListener(this); 
		
		ImageView nextIcon = new ImageView(getActivity().getApplicationContext());
		nextIcon.setImageDrawable(loadDrawable(R.drawable.ic_action_next));
		nextButton = new NavigationButton.Builder(getActivity()).setContentView(nextIcon).setParent((ViewGroup) view).build();
		nextButton.setOnClickListener(this); 
		
		// Manage navigation menu
		getMainActivity().lockDrawer();
		
		// The rows must exist before the view is returned, because validateRows and saveBalances
		// read them back from R.id.content.
		populateRows(view);
		
		return view;
	}
	
	/**
	 * Only rows whose parsed amount is above zero are checked, so rows left blank or at zero, such
	 * as the two spare rows, never block the step; both validate calls run on each such row even
	 * after the first fails, and any failure makes the result false.
	 */
	private boolean validateRows() {
		boolean validated = true;
		
		LinearLayout rows = (LinearLayout) getView().findViewById(R.id.content);
		
		for (int i = 0; i < rows.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) rows.getChildAt(i);
			
			// These casts rely on the row layout: the account box is child 0, then a LinearLayout
			// holds the calculator at 0 and the currency box at 1; reordering
			// fragment_wizard_balance_row breaks both this loop and the one in saveBalances.
			SelectBox account = (SelectBox) row.getChildAt(0);
			LinearLayout right = (LinearLayout) row.getChildAt(1);
			CalculatorBox amount = (CalculatorBox) right.getChildAt(0);
			SelectBox currency = (SelectBox) right.getChildAt(1);
			
			if (parseAmountOrZero(amount.getDigitalValue()).compareTo(BigDecimal.ZERO) > 0) {
				if (!account.validate()) {
					validated = false;
				}
				if (!currency.validate()) {
					validated = false;
				}
			}
		}
		
		return validated;
	}
	
	/**
	 * Returns how many documents were inserted and posted; a row counts only when both boxes have
	 * matched text and the amount is above zero, so rows with amounts 100, 0 and 50, all matched,
	 * give 2.
	 */
	private int saveBalances() {
		int result = 0;
		
		TransactionFragment transactionFragment = new TransactionFragment();
		transactionFragment.setActivity(getMainActivity());
		transactionFragment.setTableName("cash_transaction");
		
		LinearLayout rows = (LinearLayout) getView().findViewById(R.id.content);
		
		for (int i = 0; i < rows.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) rows.getChildAt(i);
			
			SelectBox account = (SelectBox) row.getChildAt(0);
			LinearLayout right = (LinearLayout) row.getChildAt(1);
			CalculatorBox amount = (CalculatorBox) right.getChildAt(0);
			SelectBox currency = (SelectBox) right.getChildAt(1);
			
			BigDecimal value = parseAmountOrZero(amount.getDigitalValue());
			if (account.hasMatchedText() && currency.hasMatchedText() && value.compareTo(BigDecimal.ZERO) > 0) {
				
				long documentId = 0L;
				
				// Each row gets its own database transaction, so rows stored before a later
				// failure stay stored.
				final SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
				db.beginTransaction();
				try {
					ContentValues values = new ContentValues();
					
					values.put("doc_date", currentTimeMillis());
					values.put("posted", 0);
					values.put("modified", currentTimeMillis());
					values.put("currency_id", currency.getEntityId());
					values.put("account_id", account.getEntityId());
					// Category 1 and the CORRECTION direction are the same for every row written
					// here.
					values.put("category_id", 1L);
					values.put("direction", DocumentType.CORRECTION.getCode());		
					// Stores the calculator's raw value, not the parsed BigDecimal used for the
					// checks.
					values.put("amount", amount.getDigitalValue());
					
					documentId = db.insert("cash_transaction", null, values);
					
					db.setTransactionSuccessful();
				} catch (Exception e) {
					showDialogMessage("ERROR: " + e.getMessage());
					// Rethrowing ends the loop, so later rows are not saved and the method returns
					// no count.
					throw new RuntimeException(e);
				} finally {
					db.endTransaction();
				}
				// SQLiteDatabase.insert returns -1 on failure, so only a real row id is posted and
				// counted; posting runs after endTransaction, outside the insert transaction.
				if (documentId > 0) {
					// Need to post the document
					transactionFragment.postDocument(documentId, false);
					result++;
				}
			}
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private void populateRows(View view) {
		
		// These keys are written by WizardCurrencyFragment; if the operational currency keys are
		// absent, the casts yield null and setEntity receives nulls.
		HashMap<String, Object> settings = (HashMap<String, Object>) getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE).getAll();
		
		LinearLayout rows = (LinearLayout) view.findViewById(R.id.content);
		
		// A null deletable counts as not deletable, so those accounts get a row too.
		Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().query("account", null,
				" (deletable != '1' OR deletable is null )", null, null, null, null);
		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				                     
				while (cursor.moveToNext()) {
					
					LayoutInflater inflater = getLayoutInflater(null);
					View rowView = inflater.inflate(R.layout.fragment_wizard_balance_row, null);
					
					SelectBox currency = (SelectBox) rowView.findViewById(R.id.currency);
					currency.setEntity((Long)settings.get("operational_currency_id"), (String)settings.get("operational_currency_name"));
					
					SelectBox account = (SelectBox) rowView.findViewById(R.id.account);
					long accountId = cursor.getLong(cursor.getColumnIndex("id"));
					String accountName = cursor.getString(cursor.getColumnIndex("name"));
					account.setEntity(accountId, accountName);
					
					rows.addView(rowView);
				}
			}
			
			cursor.close();
		}
			
		// Add a couple of empty rows
		LayoutInflater inflater = getLayoutInflater(null);
		
		// The spare rows come with only the currency preset, leaving the account for the user to
		// pick.
		View emptyRow = inflater.inflate(R.layout.fragment_wizard_balance_row, null);
		SelectBox emptyCurrency = (SelectBox) emptyRow.findViewById(R.id.currency);
		emptyCurrency.setEntity((Long)settings.get("operational_currency_id"), (String)settings.get("operational_currency_name"));
		rows.addView(emptyRow);
		
		View anotherEmptyRow = inflater.inflate(R.layout.fragment_wizard_balance_row, null);
		SelectBox anotherEmptyCurrency = (SelectBox) anotherEmptyRow.findViewById(R.id.currency);
		anotherEmptyCurrency.setEntity((Long)settings.get("operational_currency_id"), (String)settings.get("operational_currency_name"));
		rows.addView(anotherEmptyRow);
	}
	
	private void openFinalStep() {
		((MainActivity)getActivity()).showFragment(WizardFinalFragment.class, true, null, true);
	}
	   
	@Override
	public void onClick(View v) {
		hapticOnLongClick(v);
		
		if (v.equals(nextButton)) {
			
			if (!saved) {
				
				// When validation fails, nothing is saved and the wizard stays on this step.
				if (validateRows()) {
					
					int documents = saveBalances();
					
					if (documents > 0) {
						saved = true;
					}
					
					// Navigation proceeds even when no row qualified, so the step can be passed
					// with no balances entered.
					openFinalStep();
				}
			} else {
				openFinalStep();
			}
			
		} else if (v.equals(previousButton)) {	
			((MainActivity)getActivity()).popBack();
		}
	}
 
	/**
	 * This call and the one in onActivityCreated enable options menu callbacks, so
	 * onCreateOptionsMenu runs and can clear the menu.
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
	 * Clearing every item leaves no action bar actions while this step shows, so the wizard is
	 * driven by its navigation buttons.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}
}
