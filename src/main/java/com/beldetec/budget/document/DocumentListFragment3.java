/*
 * Lists task documents and lets the user narrow them to a date range. onCreateView sets the
 * document type to "task" before setupView, so buildQuery selects from that table and joins
 * currency, party and task type names. The filter dates live in the arguments bundle under
 * REPORT_FILTER_FROM_DATE and REPORT_FILTER_TO_DATE: confirmFilter writes them, while buildQuery
 * and toggleFilterPanel read them. Row title, icon and subtitle come from helpers in
 * DocumentListFragment.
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

public class DocumentListFragment3 extends DocumentListFragment
        implements View.OnClickListener {

    /**
     * Gives the fragment an empty bundle up front, so the filter methods have a bundle to read
     * from and write to.
     */
    public DocumentListFragment3() {
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        setDocumentType("task");

        View view = inf.inflate(R.layout.fragment_document_list, container, false);
        setupView(view, TaskFragment.class);
        return view;
    }

    // Default start of the filter period: start of the month two months back.
    @Override
    protected long defaultFromDate() {
        // Example: at any moment in May, adding -2 months lands in March, so the result is the
        // start of March.
        long toTime = System.currentTimeMillis();
        return DateUtils.startOfMonth(DateUtils.addMonths(toTime, -2));
    }

    @Override
    public String buildQuery(String where) {
        long fromDate, toDate;
        Bundle b = getArguments();
        // Until confirmFilter has stored values, both keys are missing and the default range from
        // defaultFromDate and defaultToDate is used.
        fromDate = b.getLong("REPORT_FILTER_FROM_DATE", defaultFromDate());
        toDate = b.getLong("REPORT_FILTER_TO_DATE", defaultToDate());

        // Every column of the task row is kept, and the joined names are added under aliases that
        // the row helpers read.
        StringBuilder builder = new StringBuilder("SELECT a.* ");

        builder.append(",b.").append("name").append(" AS ").append("currency_name");
        builder.append(",c.").append("name").append(" AS ").append("party_name");
        builder.append(",d.").append("type").append(" AS ").append("type");

        builder.append(" FROM ").append(getDocumentType()).append(" a ");

        // LEFT JOIN keeps tasks that have no matching currency, party or type; their joined
        // columns are then null.
        builder.append(" LEFT JOIN ").append("currency").append(" b ON a.").append("currency_id").
                append(" = b.").append("id");

        builder.append(" LEFT JOIN ").append("party").append(" c ON a.").append("party_id").
                append(" = c.").append("id");

        builder.append(" LEFT JOIN ").append("task_type").append(" d ON a.").append("type_id").
                append(" = d.").append("id");

        if (where != null) {
            builder.append(" WHERE ").append(where);
        }
        // The millisecond values are written as quoted literals. With from 1000 and to 2000 this
        // adds " AND a.doc_date >= '1000' AND a.doc_date <= '2000' ", so both ends of the range
        // are included.
        builder.append(" AND a.").append("doc_date").append(" >= '").append(fromDate).append("'").
                append(" AND a.").append("doc_date").append(" <= '").append(toDate).append("' ");

        // Ascending order adds no suffix; otherwise the newest dates come first.
        builder.append(" ORDER BY ").append("doc_date").
                append(isAscendingListOrder() ? "" : " DESC");

        return builder.toString();
    }

    @Override
    public String getRowTitle(Cursor cursor) {
        return describeName(cursor);
    }

    @Override
    public int getRowIcon(Cursor cursor) {
        return getNoteTypeIcon(cursor);
    }

    @Override
    public String getRowSubtitle(Cursor cursor) {
        return describeTask(cursor, dateFormat);
    }

    @Override
    public String getAppName() {
        return getString(R.string.drawer_tasks);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_tasks;
    }

    @Override
    protected boolean toggleFilterPanel() {
        // Dims the list while the parent reports true and restores full opacity otherwise; the
        // method itself returns true in both cases.
        if (super.toggleFilterPanel()) {
            contentView.setAlpha(0.3f);
            Bundle b = getArguments();

            // A stored value of 0 or less is treated as unset, so the date box keeps whatever
            // value it already shows.
            long fromDate = b.getLong("REPORT_FILTER_FROM_DATE", 0);
            if (fromDate > 0) {
                DateTimeBox dtb = filterView.findViewById(R.id.from_date);
                dtb.setTimeAndRefresh(fromDate);
            }
            long toDate = b.getLong("REPORT_FILTER_TO_DATE", 0);
            if (toDate > 0) {
                DateTimeBox dtb = filterView.findViewById(R.id.to_date);
                dtb.setTimeAndRefresh(toDate);
            }

            // Tasks are not filtered by account or currency, so those fields and their labels are
            // hidden.
            filterView.findViewById(R.id.account).setVisibility(View.GONE);
            filterView.findViewById(R.id.account_lbl).setVisibility(View.GONE);

            filterView.findViewById(R.id.currency).setVisibility(View.GONE);
            filterView.findViewById(R.id.currency_lbl).setVisibility(View.GONE);

        } else {
            contentView.setAlpha(1);
        }
        return true;
    }

    @Override
    protected void confirmFilter() {
        Bundle b = getArguments();

        DateTimeBox dtb = filterView.findViewById(R.id.from_date);
        // Both dates are stored before the superclass handles the confirm, so the bundle already
        // holds the new range by then.
        b.putLong("REPORT_FILTER_FROM_DATE", dtb.getTime());
        dtb = filterView.findViewById(R.id.to_date);
        b.putLong("REPORT_FILTER_TO_DATE", dtb.getTime());

        resetFilterAppearance();

        super.confirmFilter();
    }

    @Override
    protected void resetFilterAppearance() {
        // Undoes the dimming that toggleFilterPanel applies when the panel opens.
        contentView.setAlpha(1);
    }

    @Override
    public void onClick(View v) {
    }
}
