/*
 * Shows payment templates as a date-ordered list whose rows open in PaymentTemplateFragment.
 * onCreateView sets the document type and layout. The inherited list code calls buildQuery for SQL
 * and calls the row describers to render each cursor row. The filter panel moves values between
 * its widgets and the argument bundle. Until a date range is confirmed, the list covers one year
 * before to one year after the current time.
 */
package com.beldetec.budget.document;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;

import java.util.Date;

/**
 * Lists documents of type "payment_template". The filter state lives in the bundle returned by
 * getArguments(), under the REPORT_FILTER_* keys. confirmFilter writes it, and buildQuery and
 * toggleFilterPanel read it.
 */
public class ContactScreen extends DocumentListFragment implements View.OnClickListener
{
	/**
	 * Attaches an empty argument bundle at construction, so every later getArguments() call here
	 * has a bundle to read filter keys from and write them into. Without it, the getLong, putLong
	 * and remove calls would run on null.
	 */
	public ContactScreen()
	{
		Bundle args = new Bundle();
		setArguments(args);
	}
	
	@Override
	protected long defaultFromDate()
	{
		// Fallback lower bound for doc_date when no from date is stored: the current moment moved
		// back one year, in epoch milliseconds.
		return DateUtils.addYears(new Date(), -1).getTime();
	}	
	
	@Override
	protected long defaultToDate()
	{
		// Fallback upper bound, one year after now, so templates dated within the coming year show
		// by default.
		return DateUtils.addYears(new Date(), 1).getTime();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// buildQuery uses getDocumentType() as the main table name, so this value decides which
		// table is listed.
		setDocumentType("payment_template");
		
		final View view = inflater.inflate(R.layout.fragment_document_list, container, false);
		// Rows of this list open in PaymentTemplateFragment.
		setupView(view, PaymentTemplateFragment.class);
		return view;
	}
	
	@Override
	public String buildQuery(String query)
	{
		final Bundle bundle = getArguments();
		
		// Missing keys fall back: dates to the two-year default window, and ids to 0, which below
		// means no filter.
		long fromDate = 	bundle.getLong("REPORT_FILTER_FROM_DATE", defaultFromDate());
	    long toDate = 		bundle.getLong("REPORT_FILTER_TO_DATE", defaultToDate());
	    long currencyId = 	bundle.getLong("REPORT_FILTER_CURRENCY_ID", 0);
	    long accountId = 	bundle.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
	    
	    StringBuilder builder = new StringBuilder();
		// Selects every template column plus the currency name and the party name as store_name.
		// The LEFT JOINs keep templates with no currency or party, with those names null.
		builder.append("SELECT ")
				.append("a.* ")
				.append(",b.").append("name").append(" AS ").append("currency_name")
				.append(",c.").append("name").append(" AS ").append("store_name")
				.append(" FROM ").append(getDocumentType()).append(" a ")
				.append(" LEFT JOIN ").append("currency").append(" b ON a.").append("currency_id").append(" = b.").append("id")
				.append(" LEFT JOIN ").append("party").append(" c ON a.").append("party_id").append(" = c.").append("id");
		if(query != null)
			builder.append(" WHERE ").append(query);
		// Dates are epoch milliseconds compared as quoted numbers, and both ends are inclusive.
		// For example, fromDate 1000 and toDate 5000 give doc_date >= '1000' AND doc_date <=
		// '5000'.
		builder.append(" AND a.").append("doc_date").append(" >= '").append(fromDate).append("' AND a.").append("doc_date").append(" <= '").append(toDate).append("' ");
			// Account and currency conditions are added only for positive ids, so the 0 left by a
			// cleared filter leaves that column unrestricted.
			if(accountId > 0)
				builder.append(" AND a.").append("account_id").append(" = '").append(accountId).append("' ");
			if(currencyId > 0)
				builder.append(" AND a.").append("currency_id").append(" = '").append(currencyId).append("' ");
	    // The inherited ascending flag sets the direction; when it is false, the latest doc_date
	    // comes first.
	    builder.append(" ORDER BY ").append("doc_date").append(isAscendingListOrder() ? "" : " DESC");
	    
		return builder.toString();
	}
	
	@Override
	public String getAppName() 
	{
		return getString(R.string.payment_templates);
	}
	
	@Override
	public int getMenuResId()
	{
		return R.string.payment_templates;
	}

	@Override
	public int getRowIcon(Cursor cursor) 
	{
		return R.drawable.doc_list_indicator_template;
	}

	@Override
	public String getRowTitle(Cursor cursor) 
	{
		// Builds title -> amount currency. For title Rent, amount 500 and currency name EUR, the
		// result is Rent -> then formatAmountString of 500, then EUR. A null or blank amount is
		// formatted as 0, an empty title drops the arrow part, and a null currency name is left
		// out.
		String comment = cursor.getString(cursor.getColumnIndex("title"));
		String amount = cursor.getString(cursor.getColumnIndex("amount"));
		String currencyId = cursor.getString(cursor.getColumnIndex("currency_name"));
		StringBuilder builder = new StringBuilder();
		if(comment != null && !"".equals(comment)) builder.append(comment).append(" -> ");
		builder.append(formatAmountString(amount == null || "".equals(amount.trim()) ? "0" : amount));
		if(currencyId != null) builder.append(" ").append(currencyId);

		return builder.toString();
	}
	
	@Override
	public String getRowSubtitle(Cursor cursor)
	{
		// Parts come in this order: an active label when active is 1, the repetition label for a
		// non-empty code, the next date, then the party. Each part after the first is joined by a
		// period and a space. An inactive template with no repetition gets only the next date
		// label, the date and the party.
		String organization = cursor.getString(cursor.getColumnIndex("store_name"));
		int active = cursor.getInt(cursor.getColumnIndex("active"));
		String repetition = cursor.getString(cursor.getColumnIndex("repetition"));
		StringBuilder builder = new StringBuilder();
		if(active == 1)
		{
			builder.append(getString(R.string.template_active));
		}
		if(repetition != null && !"".equals(repetition))
		{
			if(builder.length() > 0) builder.append(". ");
			builder.append(getString(Repetition.getLabelResIdByCode(repetition)));
		}
		if(builder.length() > 0) builder.append(". ");
		long nextDate = cursor.getLong(cursor.getColumnIndex("next_date"));
		builder.append(getString(R.string.next_date_lbl)).append(" ").append(dateFormat.format(new Date(nextDate))).append(".");
		if(organization != null) builder.append(" ").append(getString(R.string.party_lbl)).append(" ").append(organization);
		return builder.toString();
	}

	
	@Override
	protected boolean toggleFilterPanel()
	{
		// Only when the inherited toggle returns true is the list dimmed to 30% and the widgets
		// reloaded; otherwise full opacity is restored. This override returns true whatever the
		// inherited result.
		boolean r = super.toggleFilterPanel();
		if(r)
		{
			contentView.setAlpha(0.30f);
			final Bundle bundle = getArguments();
			
			// A stored value is pushed into its widget only when positive, so a key that was never
			// set or was removed leaves the widget as it is. Select boxes get the saved display
			// name, or ERROR if the name key is absent.
			long fromDate = bundle.getLong("REPORT_FILTER_FROM_DATE", 0);
			if(fromDate > 0)
				((DateTimeBox) filterView.findViewById(R.id.from_date)).setTimeAndRefresh(fromDate);
			long toDate = bundle.getLong("REPORT_FILTER_TO_DATE", 0);
			if(toDate > 0)
				((DateTimeBox) filterView.findViewById(R.id.to_date)).setTimeAndRefresh(toDate);
			
			long currencyId = bundle.getLong("REPORT_FILTER_CURRENCY_ID", 0);
			if(currencyId > 0)
				((SelectBox) getView().findViewById(R.id.currency)).setEntity(currencyId, bundle.getString("REPORT_FILTER_CURRENCY_NAME", "ERROR"));
			
			long accountId = bundle.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
			if(accountId > 0)
				((SelectBox) getView().findViewById(R.id.account)).setEntity(accountId, bundle.getString("REPORT_FILTER_ACCOUNT_NAME", "ERROR"));
		}
		else
		{
			contentView.setAlpha(1.0f);
			
		}
		return true;
	}
	
	@Override
	public void onClick(View v)
	{
		
	}
	
	@Override
	protected void confirmFilter()
	{
		Bundle bundle = getArguments();
		// Both date boxes are always saved, so after a confirm the list uses their times instead
		// of the default window.
		DateTimeBox fromBox = (DateTimeBox) filterView.findViewById(R.id.from_date);
		bundle.putLong("REPORT_FILTER_FROM_DATE", fromBox.getTime());
		DateTimeBox toBox = (DateTimeBox) filterView.findViewById(R.id.to_date);
		bundle.putLong("REPORT_FILTER_TO_DATE", toBox.getTime());
		
		SelectBox currencyBox = (SelectBox) getView().findViewById(R.id.currency);
		// When the select text matches no entity, both the id key and the name key are removed,
		// which turns that filter off in buildQuery and toggleFilterPanel.
		if(currencyBox.hasMatchedText())
		{
			bundle.putLong("REPORT_FILTER_CURRENCY_ID", currencyBox.getEntityId());
			bundle.putString("REPORT_FILTER_CURRENCY_NAME", currencyBox.getEntityName());
		}
		else
		{
			bundle.remove("REPORT_FILTER_CURRENCY_ID");
			bundle.remove("REPORT_FILTER_CURRENCY_NAME");
		}
		
		SelectBox accountBox = (SelectBox) getView().findViewById(R.id.account);
		if(accountBox.hasMatchedText())
		{
			bundle.putLong("REPORT_FILTER_ACCOUNT_ID", accountBox.getEntityId());
			bundle.putString("REPORT_FILTER_ACCOUNT_NAME", accountBox.getEntityName());
		}
		else
		{
			bundle.remove("REPORT_FILTER_ACCOUNT_ID");
			bundle.remove("REPORT_FILTER_ACCOUNT_NAME");
		}
		
		// Restores full opacity, then passes control to the inherited confirm step once the bundle
		// already holds the new values.
		resetFilterAppearance();
		super.confirmFilter();
	}
	
	@Override
	protected void resetFilterAppearance()
	{
		// Undoes the 30% dimming applied when the filter panel was loaded.
		contentView.setAlpha(1.0f);
	}
}
