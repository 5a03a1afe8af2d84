/*
 * Lists loan documents filtered by a date range and, optionally, by currency and account. The
 * fragment's arguments bundle is the single store for the filter. confirmFilter writes the panel's
 * values into it, toggleFilterPanel copies them back into the panel widgets when the panel opens,
 * and buildQuery reads them to build the SQL. Each row takes its title, subtitle and icon from
 * inherited helpers that describe the borrower, the return state and the loan direction.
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

public class LoanReportFragment extends DocumentListFragment implements View.OnClickListener {
	/**
	 * An empty arguments bundle is attached up front because buildQuery, toggleFilterPanel and
	 * confirmFilter call methods on getArguments() without a null check.
	 */
	public LoanReportFragment() {
		super();
		Bundle args = new Bundle();
		setArguments(args);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						   Bundle savedInstanceState) {
		// buildQuery uses getDocumentType() as the table name, so the type must be set before any
		// query is built.
		setDocumentType("loan");
		View view = inflater.inflate(R.layout.fragment_document_list, container, false);
		setupView(view, DocumentListFragment2.class);

		return view;
	}


	@Override
	public String buildQuery(String order) {
		Bundle ag = getArguments();

		long fromDate = ag.getLong("REPORT_FILTER_FROM_DATE", defaultFromDate());
		long toDate = ag.getLong("REPORT_FILTER_TO_DATE", defaultToDate());

		// An id of 0, which is also the value when the key is absent, means no filter. For
		// example, accountId 0 adds nothing, while 7 appends " AND a.account_id = '7'".
		long currencyId = ag.getLong("REPORT_FILTER_CURRENCY_ID", 0);
		long accountId = ag.getLong("REPORT_FILTER_ACCOUNT_ID", 0);

		StringBuilder sb = new StringBuilder();
		// The LEFT JOINs expose currency_name and borrower_name. A loan with no matching currency
		// or party row still appears, with that name null.
		sb.append("SELECT a.* ")
				.append(",b.").append("name").append(" AS ").append("currency_name")
				.append(",c.").append("name").append(" AS ").append("borrower_name")
				.append(" FROM ").append(getDocumentType()).append(" a ")
				.append(" LEFT JOIN ").append("currency").append(" b ON a.").append("currency_id").append(" = b.").append("id")
				.append(" LEFT JOIN ").append("party").append(" c ON a.").append("borrower_id").append(" = c.").append("id");

		if (order != null) {
			sb.append(" WHERE ").append(order);
		}
		sb.append(" AND a.").append("doc_date").append(" >= '").append(fromDate).append("' AND a.").append("doc_date").append(" <= '").append(toDate).append("' ");
		if (accountId > 0) {
			sb.append(" AND a.").append("account_id").append(" = '").append(accountId).append("' ");
		}
		if (currencyId > 0) {
			sb.append(" AND a.").append("currency_id").append(" = '").append(currencyId).append("' ");
		}
		// The sort is ascending when isAscendingListOrder() is true, otherwise descending.
		sb.append(" ORDER BY ").append("doc_date").append(isAscendingListOrder() ? "" : " DESC");

		return sb.toString();
	}

	@Override
	public String getRowTitle(Cursor cursor) {
		return describeBorrower(cursor);
	}

	@Override
	public int getRowIcon(Cursor cursor) {
		return getDirectionIcon(cursor);
	}

	@Override
	public String getRowSubtitle(Cursor cursor) {
		return describeReturn(cursor, dateFormat);
	}

	@Override
	public void onClick(View v) {

	}

	@Override public String getAppName() {
		return getString(R.string.drawer_loans);
	}

	@Override public int getMenuResId() {
		return R.string.drawer_loans;
	}

	@Override
	protected boolean toggleFilterPanel() {
		// A true result from super means the panel is now open. The list is then dimmed and the
		// widgets are refilled. Otherwise full opacity is restored. This method returns true in
		// both cases.
		boolean result = super.toggleFilterPanel();
		if (result) {
			// dim the list while the filter panel is open
			contentView.setAlpha(0.3f);

			// restore the filter fields from the saved arguments
			Bundle ag = getArguments();
			// x is reused for each key. A missing or zero value leaves that widget as it is, so
			// only saved filters are pushed back.
			long x = ag.getLong("REPORT_FILTER_FROM_DATE", 0);
			if (x > 0) {
				((DateTimeBox)filterView.findViewById(R.id.from_date)).setTimeAndRefresh(x);
			}

			x = ag.getLong("REPORT_FILTER_TO_DATE", 0);
			if (x > 0) {
				((DateTimeBox)filterView.findViewById(R.id.to_date)).setTimeAndRefresh(x);
			}

			x = ag.getLong("REPORT_FILTER_CURRENCY_ID", 0);
			if (x > 0) {
				((SelectBox)getView().findViewById(R.id.currency)).setEntity(x, ag.getString("REPORT_FILTER_CURRENCY_NAME", "ERROR"));
			}

			x = ag.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
			if (x > 0) {
				((SelectBox)getView().findViewById(R.id.account)).setEntity(x, ag.getString("REPORT_FILTER_ACCOUNT_NAME", "ERROR"));
			}

			return true;
		} else {
			contentView.setAlpha(1f);
			return true;
		}
	}

	/**
	 * The two dates are always saved. Currency and account are saved only when their SelectBox has
	 * matched text. Otherwise both the id and name keys are removed, so buildQuery drops that
	 * clause. The list opacity is reset before the base class applies the filter.
	 */
	@Override protected void confirmFilter() {
		Bundle ag = getArguments();

		ag.putLong("REPORT_FILTER_FROM_DATE", ((DateTimeBox)filterView.findViewById(R.id.from_date)).getTime());
		ag.putLong("REPORT_FILTER_TO_DATE", ((DateTimeBox)filterView.findViewById(R.id.to_date)).getTime());
		SelectBox aSB = (SelectBox)getView().findViewById(R.id.currency);
		if (aSB.hasMatchedText()) {
			ag.putLong("REPORT_FILTER_CURRENCY_ID", aSB.getEntityId());
			ag.putString("REPORT_FILTER_CURRENCY_NAME", aSB.getEntityName());
		} else {
			ag.remove("REPORT_FILTER_CURRENCY_ID");
			ag.remove("REPORT_FILTER_CURRENCY_NAME");
		}
		aSB = (SelectBox)getView().findViewById(R.id.account);
		if (aSB.hasMatchedText()) {
			ag.putLong("REPORT_FILTER_ACCOUNT_ID", aSB.getEntityId());
			ag.putString("REPORT_FILTER_ACCOUNT_NAME", aSB.getEntityName());
		} else {
			ag.remove("REPORT_FILTER_ACCOUNT_ID");
			ag.remove("REPORT_FILTER_ACCOUNT_NAME");
		}
		resetFilterAppearance();
		super.confirmFilter();
	}

	@Override
	protected void resetFilterAppearance() {
    	contentView.setAlpha(1f);
    }
}
