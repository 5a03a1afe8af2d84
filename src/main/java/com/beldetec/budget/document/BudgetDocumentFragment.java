/*
 * Lists budget documents, each covering a period from doc_date to to_date, and lets the user
 * filter them by period and currency. The filter is kept in the fragment's arguments bundle.
 * confirmFilter writes the panel's widget values into it, toggleFilterPanel copies them back into
 * the widgets when the panel opens, and buildQuery reads them. When no filter is stored,
 * buildQuery uses defaultFromDate() and defaultToDate() and builds a SELECT that joins the
 * currency and life event names. getRowTitle, getRowSubtitle and getRowIcon turn each cursor row
 * of that query into list text and an icon.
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

public class BudgetDocumentFragment extends DocumentListFragment implements View.OnClickListener {

    /**
     * The arguments bundle is set here so that getArguments() always returns a non-null bundle in which the
     * filter values are kept.
     */
    public BudgetDocumentFragment() {
        Bundle args = new Bundle();
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDocumentType() later supplies the table name in buildQuery's FROM clause, so the type
        // must be set before any query is built.
        setDocumentType("budget");

        View view = inflater.inflate(R.layout.fragment_document_list, container, false);

        setupView(view, BudgetFragment.class);

        return view;
    }

    @Override
    protected long defaultFromDate() {
        // The default lower bound is the current time moved back one year and then passed to
        // DateUtils.startOfMonth.
        return DateUtils.startOfMonth(DateUtils.addYears(new Date(), -1).getTime());
    }

    @Override
    protected long defaultToDate() {
        // The default upper bound is the current time moved forward one month and then passed
        // through endOfNextMonth and endOfDay, so the default window reaches ahead of now.
        return DateUtils.endOfDay(DateUtils.endOfNextMonth(DateUtils.addMonths(new Date(), 1).getTime()));
    }

    @Override
    public String buildQuery(String whereClause) {
        Bundle args = getArguments();
        // When no filter is saved, the defaults from defaultFromDate() and defaultToDate() apply.
        long fromDate = args.getLong("REPORT_FILTER_FROM_DATE", defaultFromDate());
        long toDate = args.getLong("REPORT_FILTER_TO_DATE", defaultToDate());
        // 0 means no currency filter; a stored id only arrives through confirmFilter.
        long currencyId = args.getLong("REPORT_FILTER_CURRENCY_ID", 0);

        StringBuilder s = new StringBuilder();
        s.append("SELECT a.* ");

        // The aliases currency_name and life_event_name are the columns getRowTitle reads. LEFT
        // JOIN keeps budgets whose currency or life event is unset and leaves those names null.
        s.append(",b.").append("name").append(" AS ").append("currency_name");
        s.append(",e.").append("name").append(" AS ").append("life_event_name");
        s.append(" FROM ");
        s.append(getDocumentType());
        s.append(" a ");
        s.append(" LEFT JOIN ").append("currency");
        s.append(" b ON a.").append("currency_id").append(" = b.").append("id");
        s.append(" LEFT JOIN ").append("life_event");
        s.append(" e ON a.").append("life_event_id").append(" = e.").append("id");

        if(whereClause != null) {
            s.append(" WHERE ").append(whereClause);
        }
        // A budget is listed when its period overlaps the filter period
        s.append(" AND a.").append("to_date").append(" >= '").append(fromDate).append("'");
        // Example: with a filter period of March to April, a budget running from February to March
        // passes both tests, because its to_date is after the start and its doc_date is before the
        // end, so it is listed.
        s.append(" AND a.").append("doc_date").append(" <= '").append(toDate).append("' ");
        if (currencyId > 0) {
            s.append(" AND a.").append("currency_id").append(" = '").append(currencyId).append("' ");
        }
        // Rows sort by doc_date, descending unless isAscendingListOrder() is true.
        s.append(" ORDER BY ").append("doc_date").append(isAscendingListOrder() ? "" : " DESC");
        return s.toString();
    }

    @Override
    public String getRowTitle(Cursor itemCursor) {
        String amount = itemCursor.getString(itemCursor.getColumnIndex("amount"));
        String currencyName = itemCursor.getString(itemCursor.getColumnIndex("currency_name"));
        String lifeEventName = itemCursor.getString(itemCursor.getColumnIndex("life_event_name"));

        StringBuilder s = new StringBuilder();
        // The life event prefix and the currency suffix are dropped when their joined name is
        // null. Example: life event Holiday, amount 150 and currency EUR give "Holiday. ", then
        // the formatted amount, then " EUR".
        if(lifeEventName != null) {
            s.append(lifeEventName).append(". ");
        }
        s.append(formatAmountString(amount));
        if(currencyName != null) {
            s.append(" ").append(currencyName);
        }

        return s.toString();
    }

    @Override
    public int getRowIcon(Cursor itemCursor) {
        return R.drawable.doc_list_indicator_budget;
    }

    @Override
    public String getRowSubtitle(Cursor cursor) {
        long dateValue = cursor.getLong(cursor.getColumnIndex("doc_date"));
        long toDateValue = cursor.getLong(cursor.getColumnIndex("to_date"));
        String comment = cursor.getString(cursor.getColumnIndex("comment"));

        StringBuilder stringBuilder = new StringBuilder();
        // Both dates are stored as millisecond longs and printed with the inherited dateFormat.
        // The comment is appended only when it has text other than whitespace.
        stringBuilder.append(getString(R.string.from_date_lbl)).append(" ").append(dateFormat.format(new Date(dateValue))).append(". ");
        stringBuilder.append(getString(R.string.to_date_lbl)).append(" ").append(dateFormat.format(new Date(toDateValue))).append(". ");
        if(comment != null && !"".equals(comment.trim())) {
            stringBuilder.append(comment);
        }
        return stringBuilder.toString();
    }

    @Override
    public String getAppName() {
        return getString(R.string.drawer_budgets);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_budgets;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected boolean toggleFilterPanel() {
        // When the base class reports true, the list is dimmed and the panel widgets are filled
        // from the stored filter; otherwise full opacity is restored.
        if (super.toggleFilterPanel()) {
            contentView.setAlpha(0.3f);

            Bundle args = getArguments();
            // 0 stands for no stored value, so the widgets keep their current time until a filter
            // has been confirmed once.
            long fromDate = args.getLong("REPORT_FILTER_FROM_DATE", 0);
            if (fromDate > 0) {
                DateTimeBox box = (DateTimeBox) filterView.findViewById(R.id.from_date);
                box.setTimeAndRefresh(fromDate);
            }
            long toDate = args.getLong("REPORT_FILTER_TO_DATE", 0);
            if (toDate > 0) {
                DateTimeBox box = (DateTimeBox) filterView.findViewById(R.id.to_date);
                box.setTimeAndRefresh(toDate);
            }
            long currencyId = args.getLong("REPORT_FILTER_CURRENCY_ID", 0);
            if (currencyId > 0) {
                SelectBox box = (SelectBox) getView().findViewById(R.id.currency);
                // confirmFilter stores the name beside the id, so the fallback text shows only if
                // the id exists without its name.
                box.setEntity(currencyId, args.getString("REPORT_FILTER_CURRENCY_NAME", "ERROR"));
            }

            // Budgets are not filtered by account
            getView().findViewById(R.id.account).setVisibility(View.GONE);
            getView().findViewById(R.id.account_lbl).setVisibility(View.GONE);
        } else {
            contentView.setAlpha(1f);
        }
        // true is returned whether the panel was opened or closed.
        return true;
    }

    @Override
    protected void confirmFilter() {
        Bundle args = getArguments();

        // Both dates are always stored, so after the first confirm buildQuery no longer falls back
        // to the defaults.
        long fromDate = ((DateTimeBox)filterView.findViewById(R.id.from_date)).getTime();
        args.putLong("REPORT_FILTER_FROM_DATE", fromDate);

        long toDate = ((DateTimeBox)filterView.findViewById(R.id.to_date)).getTime();
        args.putLong("REPORT_FILTER_TO_DATE", toDate);

        SelectBox currency = (SelectBox)getView().findViewById(R.id.currency);
        // A currency is stored only when the box text matched an entity. Otherwise both keys are
        // removed, so buildQuery reads 0 and drops the currency condition.
        if(currency.hasMatchedText()) {
            args.putLong("REPORT_FILTER_CURRENCY_ID", currency.getEntityId());
            args.putString("REPORT_FILTER_CURRENCY_NAME", currency.getEntityName());
        } else {
            args.remove("REPORT_FILTER_CURRENCY_ID");
            args.remove("REPORT_FILTER_CURRENCY_NAME");
        }

        // The dimming from toggleFilterPanel is undone first. super.confirmFilter() runs last so
        // that anything it does sees the updated bundle.
        resetFilterAppearance();

        super.confirmFilter();
    }

    @Override
    protected void resetFilterAppearance() {
        // Brings the list back to full opacity after toggleFilterPanel dimmed it to 0.3.
        contentView.setAlpha(1f);
    }
}
