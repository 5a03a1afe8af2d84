/*
 * Shows a filterable list of cash transaction documents, keeping the whole filter state in the
 * fragment's argument Bundle under REPORT_FILTER_* keys. confirmFilter copies the filter widgets'
 * values into that Bundle and then calls the parent's confirmFilter. buildQuery reads the same
 * keys to build the SQL that selects the rows and joins in display names. toggleFilterPanel does
 * the reverse of confirmFilter, loading stored values back into the widgets when the panel opens.
 * Row title, icon and subtitle are taken from parent helpers.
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
import com.beldetec.budget.widget.SpinnerBox;

import java.util.ArrayList;

public class CashTransactionFragment extends DocumentListFragment implements View.OnClickListener {
    /**
     * An empty Bundle is set here so that buildQuery, toggleFilterPanel and confirmFilter can read
     * and write filter keys through getArguments() before any filter has been confirmed.
     */
    public CashTransactionFragment() {
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // buildQuery uses this value as the table name in its FROM clause.
        setDocumentType("cash_transaction");
        View rootView = inflater.inflate(R.layout.fragment_document_list, container, false);
        setupView(rootView, TransactionFragment.class);

        SpinnerBox typeSelect = rootView.findViewById(R.id.type);
        // The spinner is filled without a selection; toggleFilterPanel later selects the stored
        // type code, or ANY when none is stored.
        typeSelect.populate(buildTypeOptions(), null);
        return rootView;
    }

    // Spinner entries for the transaction type filter
    private ArrayList<SpinnerBox.Data> buildTypeOptions() {
        ArrayList<SpinnerBox.Data> dataList = new ArrayList<>();
        // The list includes ANY, whose code is the default REPORT_FILTER_TYPE and adds no
        // direction condition in buildQuery.
        for (DocumentType v : DocumentType.regularTypesWithAny())
            dataList.add(new SpinnerBox.Data(v.getCode(), getString(v.getLabelResId())));
        return dataList;
    }

    @Override
    public String buildQuery(String extra) {
        Bundle activeFilter = getArguments();
        // Unset dates fall back to defaultFromDate and defaultToDate. An unset currency, account
        // or category id reads as 0, and each of those conditions below is only added when its id
        // is above 0.
        long filterStartDate = activeFilter.getLong("REPORT_FILTER_FROM_DATE", defaultFromDate());
        long filterFinishDate = activeFilter.getLong("REPORT_FILTER_TO_DATE", defaultToDate());
        long filterCurrencyId = activeFilter.getLong("REPORT_FILTER_CURRENCY_ID", 0L);
        long filterAccountId = activeFilter.getLong("REPORT_FILTER_ACCOUNT_ID", 0L);
        long filterCategoryId = activeFilter.getLong("REPORT_FILTER_CATEGORY_ID", 0L);
        String filterType = activeFilter.getString("REPORT_FILTER_TYPE", DocumentType.ANY.getCode());

        StringBuilder qBuilder = new StringBuilder()
                .append("SELECT ")
                    .append("a.* ")
                    .append(",b.").append("name").append(" AS currency_name")
                    .append(",d.").append("name").append(" AS account_name")
                    .append(",c.").append("name").append(" AS party_name")
                    .append(",e.").append("name").append(" AS category_name")
                    .append(",q.").append("name").append(" AS tax_category_name")
                    .append(",p.").append("name").append(" AS tax_currency_name");
                    // The three ancestor-name columns refer to aliases k, l and m, which are
                    // joined under the same flag further down. Both blocks must change together or
                    // the query names aliases that have no join.
                    if (isCategoryHierarchyInLists()) {
                        qBuilder.append(",k.").append("name").append(" AS category_2_name")
                                .append(",l.").append("name").append(" AS category_3_name")
                                .append(",m.").append("name").append(" AS category_4_name");
                    }
        qBuilder.append(" FROM ").append(getDocumentType()).append(" a ")
                .append(" LEFT JOIN ").append("currency").append(" b ON a.").append("currency_id").append(" = b.").append("id")
                .append(" LEFT JOIN ").append("party").append(" c ON a.").append("party_id").append(" = c.").append("id")
                .append(" LEFT JOIN ").append("account").append(" d ON a.").append("account_id").append(" = d.").append("id")
                .append(" LEFT JOIN ").append("category").append(" e ON a.").append("category_id").append(" = e.").append("id");
                    if (isCategoryHierarchyInLists()) {
                        qBuilder.append(" LEFT JOIN ").append("category").append(" k ON e.").append("parent_id").append(" = k.").append("id")
                                .append(" LEFT JOIN ").append("category").append(" l ON k.").append("parent_id").append(" = l.").append("id")
                                .append(" LEFT JOIN ").append("category").append(" m ON l.").append("parent_id").append(" = m.").append("id");
                    }
        // The tax category and tax currency get their own aliases, q and p, so their names do not
        // clash with the main category e and currency b.
        qBuilder.append(" LEFT JOIN ").append("category").append(" q ON a.").append("tax_category_id").append(" = q.").append("id")
                .append(" LEFT JOIN ").append("currency").append(" p ON a.").append("tax_currency_id").append(" = p.").append("id");

        // Every condition after this starts with AND and is appended after the extra clause.
        if (extra != null) qBuilder.append(" WHERE ").append(extra);
        // Both date bounds are inclusive. For example, with a from value of 100 and a to value of
        // 200, rows dated 100 through 200 match.
        qBuilder.append(" AND a.").append("doc_date").append(" >= '").append(filterStartDate).append("' AND a.").append("doc_date").append(" <= '").append(filterFinishDate).append("' ");
        if (filterAccountId > 0) qBuilder.append(" AND a.").append("account_id").append(" = '").append(filterAccountId).append("' ");
        if (filterCategoryId > 0) {
            // The ids come from collectCategoryIds called with the chosen category and 3, and
            // toInClause turns them into an IN list. A row matches if either its category or its
            // tax category is in that list.
            final String ids = toInClause(collectCategoryIds(filterCategoryId, 3));
            qBuilder.append(" AND (a.").append("category_id").append(" IN ").append(ids).append(" OR a.").append("tax_category_id").append(" IN ").append(ids).append(") ");
        }
        // A row passes the currency filter if either its main currency or its tax currency is the
        // chosen one.
        if (filterCurrencyId > 0)
            qBuilder.append(" AND (a.").append("currency_id").append(" = '").append(filterCurrencyId).append("' OR a.").append("tax_currency_id").append(" = '").append(filterCurrencyId).append("') ");

        // The stored type code is compared with the direction column. When the code is ANY, this
        // condition is left out.
        if (! DocumentType.ANY.getCode().equals(filterType)) qBuilder.append(" AND a.").append("direction").append(" = '").append(filterType).append("' ");

        // Rows are sorted by doc_date, ascending or descending depending on isAscendingListOrder.
        qBuilder.append(" ORDER BY ").append("doc_date").append(isAscendingListOrder() ? "" : " DESC");
        return qBuilder.toString();
    }

    /**
     * The row title, icon and subtitle come from parent helpers that read the current cursor row.
     */
    @Override
    public String getRowTitle(Cursor rowDataCursor) {
        return describeParty(rowDataCursor);
    }

    @Override
    public int getRowIcon(Cursor rowDataCursor) {
        return getDirectionIndicatorIcon(rowDataCursor);
    }

    @Override
    public String getRowSubtitle(Cursor rowDataCursor) {
        return describeTransaction(rowDataCursor);
    }

    @Override
    public String getAppName() {
        return getString(R.string.drawer_transactions);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_transactions;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected boolean toggleFilterPanel() {
        // A true result from the parent opens the filter state: the list is dimmed and the widgets
        // are filled from the stored filter. Any other result restores full opacity. This method
        // returns true in both cases.
        if (super.toggleFilterPanel()) {
            contentView.setAlpha(0.3f);

            Bundle activeFilter = getArguments();
            // Dates default to 0 here, not to the list defaults. The date widgets are only changed
            // once a date has been stored.
            long filterStartDate = activeFilter.getLong("REPORT_FILTER_FROM_DATE", 0L);
            if (filterStartDate > 0)
                ((DateTimeBox)filterView.findViewById(R.id.from_date)).setTimeAndRefresh(filterStartDate);

            long filterFinishDate = activeFilter.getLong("REPORT_FILTER_TO_DATE", 0L);
            if (filterFinishDate > 0)
                ((DateTimeBox)filterView.findViewById(R.id.to_date)).setTimeAndRefresh(filterFinishDate);

            long filterCurrencyId = activeFilter.getLong("REPORT_FILTER_CURRENCY_ID", 0L);
            if (filterCurrencyId > 0) {
                SelectBox currencySelect = getView().findViewById(R.id.currency);
                // The name is stored next to the id, so the SelectBox can show its label without a
                // lookup. "ERROR" is shown if the name key is missing.
                currencySelect.setEntity(filterCurrencyId, activeFilter.getString("REPORT_FILTER_CURRENCY_NAME", "ERROR"));
            }

            long filterAccountId = activeFilter.getLong("REPORT_FILTER_ACCOUNT_ID", 0L);
            if (filterAccountId > 0) {
                SelectBox accountSelect = getView().findViewById(R.id.account);
                accountSelect.setEntity(filterAccountId, activeFilter.getString("REPORT_FILTER_ACCOUNT_NAME","ERROR"));
            }

            long filterCategoryId = activeFilter.getLong("REPORT_FILTER_CATEGORY_ID", 0L);
            SelectBox categorySelect = getView().findViewById(R.id.category);
            // The category and type widgets and their labels are made visible on each opening,
            // even when no value is stored for them.
            categorySelect.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.category_lbl).setVisibility(View.VISIBLE);
            if (filterCategoryId > 0) {
                categorySelect.setEntity(filterCategoryId, activeFilter.getString("REPORT_FILTER_CATEGORY_NAME","ERROR"));
            }

            String filterType = activeFilter.getString("REPORT_FILTER_TYPE", DocumentType.ANY.getCode());
            SpinnerBox typeSelect = getView().findViewById(R.id.type);
            // With nothing stored, ANY is selected, which matches the default buildQuery applies.
            typeSelect.setEntityKeyAndSelection(filterType);

            typeSelect.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.type_lbl).setVisibility(View.VISIBLE);
        } else {
            contentView.setAlpha(1.0f);
        }
        return true;
    }

    @Override
    protected void confirmFilter() {
        // Dates and type are always written. For each SelectBox, the id and name are stored only
        // when hasMatchedText is true. Otherwise both keys are removed, so buildQuery reads the id
        // as 0 and skips that condition.
        Bundle activeFilter = getArguments();
        final DateTimeBox filterFrom = filterView.findViewById(R.id.from_date);
        final DateTimeBox filterTo = filterView.findViewById(R.id.to_date);

        activeFilter.putLong("REPORT_FILTER_FROM_DATE", filterFrom.getTime());
        activeFilter.putLong("REPORT_FILTER_TO_DATE", filterTo.getTime());
        SpinnerBox typeSelect = getView().findViewById(R.id.type);
        activeFilter.putString("REPORT_FILTER_TYPE", typeSelect.getEntityKey());

        SelectBox categorySelect = getView().findViewById(R.id.category);
        if (categorySelect.hasMatchedText()) {
            activeFilter.putLong("REPORT_FILTER_CATEGORY_ID", categorySelect.getEntityId());
            activeFilter.putString("REPORT_FILTER_CATEGORY_NAME", categorySelect.getEntityName());
        } else {
            activeFilter.remove("REPORT_FILTER_CATEGORY_ID");
            activeFilter.remove("REPORT_FILTER_CATEGORY_NAME");
        }

        SelectBox currencySelect = getView().findViewById(R.id.currency);
        if (currencySelect.hasMatchedText()) {
            activeFilter.putLong("REPORT_FILTER_CURRENCY_ID", currencySelect.getEntityId());
            activeFilter.putString("REPORT_FILTER_CURRENCY_NAME", currencySelect.getEntityName());
        } else {
            activeFilter.remove("REPORT_FILTER_CURRENCY_ID");
            activeFilter.remove("REPORT_FILTER_CURRENCY_NAME");
        }

        SelectBox accountSelect = getView().findViewById(R.id.account);
        if (accountSelect.hasMatchedText()) {
            activeFilter.putLong("REPORT_FILTER_ACCOUNT_ID", accountSelect.getEntityId());
            activeFilter.putString("REPORT_FILTER_ACCOUNT_NAME", accountSelect.getEntityName());
        } else {
            activeFilter.remove("REPORT_FILTER_ACCOUNT_ID");
            activeFilter.remove("REPORT_FILTER_ACCOUNT_NAME");
        }

        // The list is restored to full opacity before the parent's confirmFilter runs.
        resetFilterAppearance();
        super.confirmFilter();
    }

    @Override
    protected void resetFilterAppearance() {
        // Undoes the dimming that toggleFilterPanel applies when the panel opens.
        contentView.setAlpha(1.0f);
    }
}
