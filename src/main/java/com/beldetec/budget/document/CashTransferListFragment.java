/*
 * Lists cash transfer documents, filtered by a date range and optionally by one currency and one
 * account. The filter lives in the fragment's argument Bundle. confirmFilter writes the panel
 * widgets into it, toggleFilterPanel reads it back into the widgets when the panel opens, and
 * buildQuery turns it into the SQL that the base class runs. The base class drives the lifecycle
 * and calls the row methods to render each transfer.
 */
package com.beldetec.budget.document;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.R;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;

public class CashTransferListFragment extends DocumentListFragment implements View.OnClickListener
{
	/**
	 * An empty Bundle is attached at construction because the base class and every filter method
	 * here read and write getArguments() without a null check.
	 */
	public CashTransferListFragment()
	{
		setArguments(new Bundle());
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Must be set before setupView, which builds the list controller from the type; the same
		// string is also the table name in buildQuery.
		setDocumentType("cash_transfer");

		View view = inflater.inflate(R.layout.fragment_document_list, container, false);
		setupView(view, TransferFragment.class);

		return view;
	}

	@Override
	protected boolean toggleFilterPanel()
	{
		// The base call shows or hides the panel; visible is true only when the panel was just
		// opened.
		boolean visible = super.toggleFilterPanel();

		if (visible)
		{
			// fadeout content view
			contentView.setAlpha(0.3f);

			Bundle bundle = getArguments();

			// A missing key or a stored 0 leaves the date box showing whatever it already holds.
			long fromDate = bundle.getLong("REPORT_FILTER_FROM_DATE", 0L);
			if (fromDate > 0)
			{
				DateTimeBox fromDateBox = (DateTimeBox) filterView.findViewById(R.id.from_date);
				fromDateBox.setTimeAndRefresh(fromDate);
			}
			long toDate = bundle.getLong("REPORT_FILTER_TO_DATE", 0L);
			if (toDate > 0)
			{
				DateTimeBox toDateBox = (DateTimeBox) filterView.findViewById(R.id.to_date);
				toDateBox.setTimeAndRefresh(toDate);
			}

			long id;
			String name;

			// Currency and account are restored only when a positive id was saved; if only the id
			// is present, the name falls back to the literal ERROR.
			id = bundle.getLong("REPORT_FILTER_CURRENCY_ID", 0L);
			if (id > 0)
			{
				SelectBox selectBox = (SelectBox) getView().findViewById(R.id.currency);
				name = bundle.getString("REPORT_FILTER_CURRENCY_NAME", "ERROR");
				selectBox.setEntity(id, name);
			}

			id = bundle.getLong("REPORT_FILTER_ACCOUNT_ID", 0L);
			if (id > 0)
			{
				SelectBox selectBox = (SelectBox) getView().findViewById(R.id.account);
				name = bundle.getString("REPORT_FILTER_ACCOUNT_NAME", "ERROR");
				selectBox.setEntity(id, name);
			}
		}
		else
		{
			// bring back content view
			contentView.setAlpha(1f);
		}

		return true;
	}

	@Override
	protected void resetFilterAppearance()
	{
		// bring back content view
		contentView.setAlpha(1f);
	}

	@Override
	public void onClick(View v)
	{

	}

	@Override
	protected void confirmFilter()
	{
		// Each confirm overwrites both dates. Currency and account are stored only when the box
		// text matches an entity; otherwise their keys are removed, so buildQuery reads 0 and
		// skips that condition.
		Bundle bundle = getArguments();

		DateTimeBox fromDateBox = (DateTimeBox) filterView.findViewById(R.id.from_date);
		bundle.putLong("REPORT_FILTER_FROM_DATE", fromDateBox.getTime());

		DateTimeBox toDateBox = (DateTimeBox) filterView.findViewById(R.id.to_date);
		bundle.putLong("REPORT_FILTER_TO_DATE", toDateBox.getTime());

		SelectBox selectBox = (SelectBox) getView().findViewById(R.id.currency);
		if (selectBox.hasMatchedText())
		{
			bundle.putLong("REPORT_FILTER_CURRENCY_ID", selectBox.getEntityId());
			bundle.putString("REPORT_FILTER_CURRENCY_NAME", selectBox.getEntityName());
		}
		else
		{
			bundle.remove("REPORT_FILTER_CURRENCY_ID");
			bundle.remove("REPORT_FILTER_CURRENCY_NAME");
		}

		selectBox = (SelectBox) getView().findViewById(R.id.account);
		if (selectBox.hasMatchedText())
		{
			bundle.putLong("REPORT_FILTER_ACCOUNT_ID", selectBox.getEntityId());
			bundle.putString("REPORT_FILTER_ACCOUNT_NAME", selectBox.getEntityName());
		}
		else
		{
			bundle.remove("REPORT_FILTER_ACCOUNT_ID");
			bundle.remove("REPORT_FILTER_ACCOUNT_NAME");
		}

		// Restores full opacity before the base class hides the panel and schedules the reload.
		resetFilterAppearance();

		super.confirmFilter();
	}

	@Override
	public String buildQuery(String selectionKey)
	{
		Bundle bundle = getArguments();

		// Missing dates fall back to the base class defaults, so the query has a date range even
		// before the first confirm.
		long fromDate = bundle.getLong("REPORT_FILTER_FROM_DATE", defaultFromDate());
		long toDate = bundle.getLong("REPORT_FILTER_TO_DATE", defaultToDate());
		long currencyId = bundle.getLong("REPORT_FILTER_CURRENCY_ID", 0L);
		long accountId = bundle.getLong("REPORT_FILTER_ACCOUNT_ID", 0L);

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT a.* ");
		sql.append(",b.").append("name").append(" AS ").append("currency_name");
		sql.append(",c.").append("name").append(" AS ").append("account_to_name");
		sql.append(",d.").append("name").append(" AS ").append("account_name");
		sql.append(",q.").append("name").append(" AS ").append("tax_category_name");
		sql.append(",p.").append("name").append(" AS ").append("tax_currency_name");
		// Every reference column gets a LEFT JOIN, so a transfer with no matching currency,
		// account or category still appears, with a null name alias.
		sql.append(" FROM ").append(getDocumentType()).append(" a ");
		sql.append(" LEFT JOIN ").append("currency").append(" b ON a.").append("currency_id").append(" = ").append("b.").append("id");
		sql.append(" LEFT JOIN ").append("account").append(" c ON a.").append("account_to_id").append(" = ").append("c.").append("id");
		sql.append(" LEFT JOIN ").append("account").append(" d ON a.").append("account_id").append(" = ").append("d.").append("id");
		sql.append(" LEFT JOIN ").append("category").append(" q ON a.").append("tax_category_id").append(" = ").append("q.").append("id");
		sql.append(" LEFT JOIN ").append("currency").append(" p ON a.").append("tax_currency_id").append(" = ").append("p.").append("id");
		if (selectionKey != null)
		{
			sql.append(" WHERE ").append(selectionKey);
		}
		sql.append(" AND a.").append("doc_date").append(" >= ").append("'").append(fromDate).append("'");
		sql.append(" AND a.").append("doc_date").append(" <= ").append("'").append(toDate).append("' ");
		// An account matches either side of the transfer: with accountId 5 a row is kept if
		// account_id or account_to_id is 5. The currency filter likewise accepts either the main
		// currency or the tax currency.
		if (accountId > 0)
		{
			sql.append(" AND (a.").append("account_id").append(" = ").append("'").append(accountId).append("'");
			sql.append(" OR ").append("a.").append("account_to_id").append(" = ").append("'").append(accountId).append("') ");
		}
		if (currencyId > 0)
		{
			sql.append(" AND (a.").append("currency_id").append(" = ").append("'").append(currencyId).append("'");
			sql.append(" OR ").append("a.").append("tax_currency_id").append(" = ").append("'").append(currencyId).append("') ");
		}
		// Newest first unless the base class reports ascending order.
		sql.append(" ORDER BY ").append("doc_date").append(isAscendingListOrder() ? "" : " DESC");

		return sql.toString();
	}

    @Override
	public String getRowTitle(Cursor cursor)
	{
		return describeAmount(cursor);
	}

	@Override
	public int getRowIcon(Cursor cursor)
	{
		return getTransferIndicatorIcon(cursor);
	}

    @Override
	public String getRowSubtitle(Cursor cursor)
	{
		return describeAccountTransfer(cursor);
	}

    @Override
	public String getAppName()
	{
		return getString(R.string.drawer_transfers);
	}

    @Override
    public int getMenuResId()
    {
        return R.string.drawer_transfers;
    }
}
