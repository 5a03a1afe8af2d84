/*
 * Shows a money-flow report as a pie chart and a category table, both built from one grouped SQL
 * query over money_motion. Filter values travel through the fragment's argument Bundle.
 * loadFilterArguments seeds them from the current month or a stored settings record, toggleFilter
 * copies them into the filter widgets, saveFilterState copies the widgets back, and refreshReport
 * reads them to build the query. refreshReport folds the result rows into a tree of ReportNode
 * objects, buildTable renders that tree, and the pie gets one slice per top-level node. Chart
 * setup waits until both toggle views arrive through setToggleView, and initChart then loads the
 * first report.
 */
package com.beldetec.budget.report;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.TitledScreen;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.browse.TableCellBuilder;
import com.beldetec.budget.browse.ViewCellBuilder;
import com.beldetec.budget.catalog.CategoryEditFragment;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.journal.JournalFragment;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.FlipAnimation;
import com.beldetec.budget.widget.ReportPagerAdapter;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SpinnerBox;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Fragment that owns both the chart and the table. It handles taps on the table headers and on the
 * sum and percent buttons, and it reacts to slice selection on the chart.
 */
public class ReportFragment extends BaseReportFragment implements View.OnClickListener, OnChartValueSelectedListener {

    /**
     * Top level of the category tree built by refreshReport. It has at most four levels, and
     * buildTable walks exactly that many.
     */
    private final ArrayList<ReportNode> rootNodes = new ArrayList();

    /**
     * Found and configured in initChart. toggleFilter, refreshReport and onClick all use it, so
     * initChart has to run before them.
     */
    public PieChart pieChart;
    private View sumView, percentView;
    
    /**
     * Default currency label, read from the CONFIGURATION_VALUES preferences in initChart. It is
     * empty when that preference is missing.
     */
    public String currencyName;
    private TableLayout dataTable;
    /**
     * Sum of every row amount that refreshReport keeps after the minimum filter, in the same units
     * as ReportNode.amount. It is the base for each row's percentage and for both total lines.
     */
    private long totalAmount = 0L;
    /**
     * Id of the header cell the table was last sorted by, or 0 right after refreshReport.
     * buildTable compares it with the tapped column to choose between a fresh sort and a reversal.
     */
    private int sortColumnId = 0;
    public int textColor;
    private int reportTextSize;
    /**
     * Formats the two range dates shown in the chart's center text.
     */
    public SimpleDateFormat dateFormat;
    /**
     * Label printed after every amount. It is currencyName by default, or the filtered currency's
     * name while a currency filter is set.
     */
    public String currencyLabel;
    /**
     * Read in onCreateView. buildQuery widens the direction filter to include loan types unless
     * this is exactly false.
     */
    private Boolean includeLoanInTurnover;

    private ViewPager viewPager;
    private ArrayList<ImageView> pageDots;
    private FlowChartFragment firstPage;
    private FlowSummaryFragment secondPage;
    /**
     * Pages handed to the pager adapter. initPages refills the list, so it holds only the two
     * current page fragments.
     */
    private final ArrayList<TitledScreen> pages = new ArrayList<>();
    private boolean darkTheme = false;

    /**
     * Gives the fragment an empty Bundle, which the filter methods read from and write into.
     */
    public ReportFragment() {
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Display preferences are read here. refreshReport and buildQuery later rely on
        // dateFormat, includeLoanInTurnover and reportTextSize.
        View view = inflater.inflate(R.layout.report_money_flow_main, container, false);
        darkTheme = BaseActivity.isDarkTheme();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
        String datePattern = preferences.getString("DEFAULT_DATETIME_FORMAT", "dd/MM/yyyy HH:mm");
        // With the default pattern "dd/MM/yyyy HH:mm", this turns it into "dd/MM/yy HH:mm",
        // shortening the year to two digits for the chart center.
        datePattern = datePattern.replace("yyyy", "yy");
        dateFormat = new SimpleDateFormat(datePattern);
        // Read once per view creation, so a changed preference takes effect only when the view is
        // created again.
        includeLoanInTurnover = preferences.getBoolean("INCLUDE_LOAN_INTO_TURNOVER", false);
        
        // Text size for the pie value labels, applied in refreshReport.
        reportTextSize = resolveThemeValue(getMainActivity().getTheme(), R.attr.handyReportTableTextSize);

        // setupViews runs before loadFilterArguments. Anything it reads from the arguments therefore
        // still holds the values from before the defaults below are written.
        setupViews(view, true);
        loadFilterArguments();
        
        // Fills the type spinner with the options from getTypeOptions, expenditure first.
        SpinnerBox type = (SpinnerBox) view.findViewById(R.id.type);
        type.populate(getTypeOptions(), null);
        
        return view;
    }
    
    @Override
    protected void loadFilterArguments() {
        Bundle arguments = getArguments();
        // Every call resets the range to run from the start of the current month to the end of
        // today, and only a stored settings record replaces it below. For example, on the 17th of
        // a month the report covers the 1st to the 17th.
        arguments.putLong("REPORT_FILTER_FROM_DATE", DateUtils.startOfMonth(System.currentTimeMillis()));
        arguments.putLong("REPORT_FILTER_TO_DATE", DateUtils.endOfDay(System.currentTimeMillis()));
        
        // A settings id of 0 or less leaves the remaining filter keys as they already are in the
        // arguments.
        long recordId = arguments.getLong("BUNDLE_ARGUMENT_SETTINGS_ID", 0);
        if (recordId > 0) {
            // A null cursor leaves only the month defaults written above.
            Cursor cursor = querySettings(recordId);
            if(cursor != null) {
                // Only the first row of the settings cursor is read.
                cursor.moveToFirst();
                // date_type decides how DatePeriod turns the stored start and end values into the
                // actual range.
                arguments.putLong("REPORT_FILTER_FROM_DATE", DatePeriod.resolveStart(cursor.getString(cursor.getColumnIndex("date_type")), cursor.getLong(cursor.getColumnIndex("start_period_date"))));
                arguments.putLong("REPORT_FILTER_TO_DATE", DatePeriod.resolveEndOfPeriod(cursor.getString(cursor.getColumnIndex("date_type")), cursor.getLong(cursor.getColumnIndex("end_period_date"))));
                arguments.putString("REPORT_FILTER_TYPE", cursor.getString(cursor.getColumnIndex("type")));
                
                // Each optional filter below is written only when its stored id is positive. An id
                // of 0 does not remove a value that is already in the arguments.
                long categoryId = cursor.getLong(cursor.getColumnIndex("category_id"));
                if(categoryId >  0) {
                    // A single stored category becomes a one-element list, the same list form that
                    // refreshReport and the category box read.
                    arguments.putLongArray("REPORT_FILTER_CATEGORY_ID_LIST", new long[] {categoryId});
                    arguments.putStringArray("REPORT_FILTER_CATEGORY_NAME_LIST", new String[] {cursor.getString(cursor.getColumnIndex("category_name"))});
                }
                
                long eventId = cursor.getLong(cursor.getColumnIndex("life_event_id"));
                if(eventId >  0) {
                    arguments.putLong("REPORT_FILTER_EVENT_ID", eventId);
                    arguments.putString("REPORT_FILTER_EVENT_NAME", cursor.getString(cursor.getColumnIndex("life_event_name")));
                }
                
                long currencyId = cursor.getLong(cursor.getColumnIndex("currency_id"));
                if(currencyId >  0) {
                    arguments.putLong("REPORT_FILTER_CURRENCY_ID", currencyId);
                    arguments.putString("REPORT_FILTER_CURRENCY_NAME", cursor.getString(cursor.getColumnIndex("currency_name")));
                }
                
                long accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
                if(accountId >  0) {
                    arguments.putLong("REPORT_FILTER_ACCOUNT_ID", accountId);
                    arguments.putString("REPORT_FILTER_ACCOUNT_NAME", cursor.getString(cursor.getColumnIndex("account_name")));
                }
                
                cursor.close();
            }
        }
    }
    
    @Override
    protected boolean toggleFilter() {
        
        // When super.toggleFilter returns true, this branch loads the filter widgets from the
        // arguments. Any other result only restores the chart's opacity. Both branches return
        // true.
        if(super.toggleFilter() == true) {
            
            // Dims the chart to 30% opacity while the filter is shown. The else branch and
            // resetChart set it back to 1.
            pieChart.setAlpha(0.3f);
            
            Bundle arguments = getArguments();
            
            // A stored date of 0 or less leaves that date box unchanged.
            long fromDate = arguments.getLong("REPORT_FILTER_FROM_DATE", 0);
            if (fromDate > 0) {
                // The date boxes are looked up in filterView, while the other widgets are looked
                // up in the fragment's root view.
                DateTimeBox fromBox = (DateTimeBox) filterView.findViewById(R.id.from_date);
                fromBox.setTimeAndRefresh(fromDate);
            }
            
            long toDate = arguments.getLong("REPORT_FILTER_TO_DATE", 0);
            if (toDate > 0) {
                DateTimeBox toBox = (DateTimeBox) filterView.findViewById(R.id.to_date);
                toBox.setTimeAndRefresh(toDate);
            }
    
            // Each selection box is filled only when its id is positive. The text "ERROR" appears
            // in the box when an id is stored without its name.
            long eventId = arguments.getLong("REPORT_FILTER_EVENT_ID", 0);
            if (eventId > 0) {
                SelectBox event = (SelectBox) getView().findViewById(R.id.event);
                event.setEntity(eventId, arguments.getString("REPORT_FILTER_EVENT_NAME", "ERROR"));
            }
    
            long currencyId = arguments.getLong("REPORT_FILTER_CURRENCY_ID", 0);
            if (currencyId > 0) {
                SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
                currency.setEntity(currencyId, arguments.getString("REPORT_FILTER_CURRENCY_NAME", "ERROR"));
            }
    
            long accountId = arguments.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
            if (accountId > 0) {
                SelectBox account = (SelectBox) getView().findViewById(R.id.account);
                account.setEntity(accountId, arguments.getString("REPORT_FILTER_ACCOUNT_NAME", "ERROR"));
            }
    
            // Ids and names are passed as parallel arrays, so index i of one belongs to index i of
            // the other.
            long[] categoryIds = arguments.getLongArray("REPORT_FILTER_CATEGORY_ID_LIST");
            if(categoryIds != null && categoryIds.length > 0) {
                SelectBox category = (SelectBox) getView().findViewById(R.id.category);
                category.setEntities(categoryIds, arguments.getStringArray("REPORT_FILTER_CATEGORY_NAME_LIST"));
            }
    
            // The minimum box is always written. An unset minimum shows as "0.0", which is what
            // String.valueOf gives for 0.0.
            double minimum = arguments.getDouble("REPORT_FILTER_MINIMUM", 0.0D);
            CalculatorBox amount = (CalculatorBox) getView().findViewById(R.id.minimum);
            amount.setText(String.valueOf(minimum));
    
            // An unset type falls back to expenditure, the same default that refreshReport uses.
            String type = arguments.getString("REPORT_FILTER_TYPE", ReportType.EXPENDITURE.getCode());
            SpinnerBox box = (SpinnerBox) getView().findViewById(R.id.type);
            box.setEntityKeyAndSelection(type);
            
            return true;
        } else {
            pieChart.setAlpha(1f);
            return true;
        }
    }
    
    @Override
    protected void saveFilterState() {
        
        // Copies every filter widget back into the arguments, under the same keys that
        // refreshReport, toggleFilter and openTransactionList read.
        Bundle arguments = getArguments();
        DateTimeBox fromBox = (DateTimeBox) filterView.findViewById(R.id.from_date);
        // Both dates are stored unconditionally, so after a save the month fallbacks in
        // refreshReport no longer apply.
        arguments.putLong("REPORT_FILTER_FROM_DATE", fromBox.getTime());
        
        DateTimeBox toBox = (DateTimeBox) filterView.findViewById(R.id.to_date);
        arguments.putLong("REPORT_FILTER_TO_DATE", toBox.getTime());
        
        CalculatorBox amount = (CalculatorBox) getView().findViewById(R.id.minimum);
        arguments.putDouble("REPORT_FILTER_MINIMUM", amount.getDoubleValue());
        
        SelectBox event = (SelectBox) getView().findViewById(R.id.event);
        // A box without matched text removes both its id and name keys. refreshReport then reads 0
        // for that id and drops the filter.
        if(event.hasMatchedText()) {
            arguments.putLong("REPORT_FILTER_EVENT_ID", event.getEntityId());
            arguments.putString("REPORT_FILTER_EVENT_NAME", event.getEntityName());
        } else {
            arguments.remove("REPORT_FILTER_EVENT_ID");
            arguments.remove("REPORT_FILTER_EVENT_NAME");
        }
        
        SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
        if(currency.hasMatchedText()) {
            arguments.putLong("REPORT_FILTER_CURRENCY_ID", currency.getEntityId());
            arguments.putString("REPORT_FILTER_CURRENCY_NAME", currency.getEntityName());
        } else {
            arguments.remove("REPORT_FILTER_CURRENCY_ID");
            arguments.remove("REPORT_FILTER_CURRENCY_NAME");
        }
        
        SelectBox categories = (SelectBox) getView().findViewById(R.id.category);
        if(categories.hasMatchedText()) {
            // Several categories can be stored here, each with its name at the same index.
            arguments.putLongArray("REPORT_FILTER_CATEGORY_ID_LIST", categories.getEntityIdsArray());
            arguments.putStringArray("REPORT_FILTER_CATEGORY_NAME_LIST", categories.getEntityNamesArray());
        } else {
            arguments.remove("REPORT_FILTER_CATEGORY_ID_LIST");
            arguments.remove("REPORT_FILTER_CATEGORY_NAME_LIST");
        }
        
        SelectBox account = (SelectBox) getView().findViewById(R.id.account);
        if(account.hasMatchedText()) {
            arguments.putLong("REPORT_FILTER_ACCOUNT_ID", account.getEntityId());
            arguments.putString("REPORT_FILTER_ACCOUNT_NAME", account.getEntityName());
        } else {
            arguments.remove("REPORT_FILTER_ACCOUNT_ID");
            arguments.remove("REPORT_FILTER_ACCOUNT_NAME");
        }
        
        SpinnerBox box = (SpinnerBox) getView().findViewById(R.id.type);
        arguments.putString("REPORT_FILTER_TYPE", box.getEntityKey());
        
        // Restores full chart opacity before the base class runs its own part of the save.
        resetChart();
        
        // Runs last, when the arguments already hold the new values.
        super.saveFilterState();
    }

    @Override
    protected void resetChart() {
        pieChart.setAlpha(1f);
    }
    
    @SuppressWarnings("unchecked")
    private void sortTree(Comparator comparator) {
        for(ReportNode node : this.rootNodes) {
            for(ReportNode node1 : node.children) {
                for(ReportNode node2 : node1.children) {
                    Collections.sort(node2.children, comparator);
                }
                Collections.sort(node1.children, comparator);
            }
            Collections.sort(node.children, comparator);
        }
        Collections.sort(rootNodes, comparator);
    }

    /**
     * Reverses each sibling list in place at every level without comparing anything. The result
     * therefore depends on the order the tree was in before.
     */
    private void reverseTree() {
        for(ReportNode node : this.rootNodes) {
            for(ReportNode node1 : node.children) {
                for(ReportNode node2 : node1.children) {
                    Collections.reverse(node2.children);
                }
                Collections.reverse(node1.children);
            }
            Collections.reverse(node.children);
        }
        Collections.reverse(rootNodes);
    }
    
    /**
     * Rebuilds the whole table: a header row, a separator, one row per node in depth-first order,
     * then the total row and a closing separator. columnId is the tapped header cell, or
     * category_lnk when called from refreshReport.
     */
    private void buildTable(int columnId) {
        
        // Removes the old rows first, so each call replaces the table rather than appending to it.
        this.dataTable.removeAllViews();
        TableCellBuilder cellBuilder = new TableCellBuilder(getMainActivity(), getMainActivity().getTheme());
        
        TableRow title = new TableRow(getMainActivity());
        title.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        // The three header cells carry the ids that onClick checks, so tapping a header calls
        // buildTable with that column.
        title.addView(
            cellBuilder.create().applyLayoutParams().centerGravity().setId(R.id.category_lnk).setText(getString(R.string.category))
                .bold().applyTextSize().setOnClickListener(this).getView());
        title.addView(
            cellBuilder.create().applyLayoutParams().centerGravity().setId(R.id.amount_lnk).setText(getString(R.string.amount)).bold()
                .applyTextSize().setPadding(20, 8, 4, 8).setOnClickListener(this).getView());
        title.addView(
            cellBuilder.create().applyLayoutParams().centerGravity().setId(R.id.percent_lnk).setText("%").bold().applyTextSize()
                .setPadding(20, 8, 4, 8).setOnClickListener(this).getView());
        this.dataTable.addView(title);

        TableRow horizLine = new TableRow(getMainActivity());
        horizLine.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        horizLine.addView(
            new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 2, 3)
                .setBackgroundColor(Color.rgb(51, 51, 51)).setPadding(0, 0, 0, 10).build());
        this.dataTable.addView(horizLine);

        // Chooses the ordering from the tapped column and the previous one. Traced after
        // refreshReport: the first build sorts names ascending. Tapping Category again reverses
        // them. Tapping Amount after Category sorts amounts descending. Tapping Percent next
        // reverses that to ascending amounts. Tapping Category from there sorts names ascending
        // again.
        if(this.sortColumnId != 0) {
            if((R.id.category_lnk == columnId) && (R.id.category_lnk != this.sortColumnId)) {
                sortTree(new Comparator() {

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareNodes((ReportNode) o1, (ReportNode) o2);
                    }
                    
                    public int compareNodes(ReportNode n1, ReportNode n2) {
                        // String.compareTo compares char values, so case matters and uppercase
                        // initials sort before lowercase ones.
                        return n1.name.compareTo(n2.name);
                    }
                    
                });
            } else if(((R.id.amount_lnk == columnId) || (R.id.percent_lnk == columnId)) && (R.id.category_lnk == this.sortColumnId)) {
                // Reached only when moving from Category to Amount or Percent. The tree is
                // re-sorted by amount, largest first.
                sortTree(new Comparator() {

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareNodes((ReportNode) o1, (ReportNode) o2);
                    }
                    
                    public int compareNodes(ReportNode n1, ReportNode n2) {
                        // Returns 1 when n2 is larger, which puts larger amounts first. For
                        // example, amounts 300 and 500 come out as 500, then 300.
                        return n1.amount == n2.amount ? 0 : n2.amount > n1.amount ? 1 : -1;
                    }
                    
                });
            } else {
                // Every other combination, such as Amount after Amount or Percent after Amount,
                // flips the existing order instead of sorting.
                reverseTree();
            }
        } else {
            // sortColumnId is 0 only on the first build after refreshReport, so each new report
            // opens sorted by name.
            sortTree(new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareNodes((ReportNode) o1, (ReportNode) o2);
                }
                
                public int compareNodes(ReportNode n1, ReportNode n2) {
                    return n1.name.compareTo(n2.name);
                }
            });
        }
        
        // Stored after sorting, so the next tap is compared against this column.
        this.sortColumnId = columnId;
        
        // Deeper rows get longer dash prefixes, which is the only visual sign of nesting in the
        // table.
        for(ReportNode node1 : this.rootNodes) {
            this.addRow("", node1, cellBuilder);
            for(ReportNode node2 : node1.children) {
                this.addRow("- ", node2, cellBuilder);
                for(ReportNode node3 : node2.children) {
                    this.addRow("  -- ", node3, cellBuilder);
                    for(ReportNode node4 : node3.children) {
                        this.addRow("    --- ", node4, cellBuilder);
                    }
                }
            }
        }
        // The total row uses totalAmount, not a sum of the displayed rows, and its percent cell is
        // fixed at "100 %".
        String totalAmountText = formatAmount(centsToAmount(totalAmount));
        TableRow finalTotal = new TableRow(getMainActivity());
        finalTotal.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        finalTotal.addView(
            cellBuilder.create().applyLayoutParams().setText(getString(R.string.total_txt)).applyTextSize().getView());
        finalTotal
            .addView(
                cellBuilder.create().applyLayoutParams().alignRight().setText(totalAmountText + " " + currencyLabel).applyTextSize()
                    .setPadding(20, 8, 4, 8).getView());
        finalTotal.addView(cellBuilder.create().applyLayoutParams().alignRight().applyTextSize().setPadding(20, 8, 4, 8).setText("100 %")
            .getView());
        this.dataTable.addView(finalTotal);

        TableRow horizLine2 = new TableRow(getMainActivity());
        horizLine2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        horizLine2.addView(new ViewCellBuilder(getMainActivity()).create()
                .setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1, 3).setBackgroundColor(Color.rgb(51, 51, 51)).build());
        this.dataTable.addView(horizLine2);
    }
    
    /**
     * A long press on a name cell opens the edit screen for that category. Only recordId is set on
     * the SyncRecord passed along.
     */
    private void openDetail(long categoryId) {
        SyncRecord syncRecord = new SyncRecord();
        syncRecord.recordId = categoryId;
        getMainActivity().openScreenWithParams(CategoryEditFragment.class, true, syncRecord);
    }

    /**
     * Opens the journal for one category with the report's current date, event, currency and
     * account filters.
     */
    private void openTransactionList(long categoryId, String categoryName) {
        
        Bundle arguments = getArguments();
        
        // Falls back to the same current-month range that refreshReport uses.
        long fromDate = arguments.getLong("REPORT_FILTER_FROM_DATE", DateUtils.startOfMonth(System.currentTimeMillis()));
        long toDate = arguments.getLong("REPORT_FILTER_TO_DATE", DateUtils.endOfDay(System.currentTimeMillis()));

        long eventId = arguments.getLong("REPORT_FILTER_EVENT_ID", 0);
        long accountId = arguments.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
        long currencyId = arguments.getLong("REPORT_FILTER_CURRENCY_ID", 0);
        
        // The filters travel in these SyncRecord fields: fromDate in amount, toDate in accountId,
        // event in parentId and color, currency in version and description, account in startDate
        // and endDate, and the category in sortOrder and icon.
        SyncRecord syncRecord = new SyncRecord();
        syncRecord.amount = fromDate;
        syncRecord.accountId = toDate;
        
        // Each optional filter is copied only when its id is positive. Otherwise the record's
        // fields keep their initial values.
        if(eventId > 0) {
            syncRecord.parentId = eventId;
            syncRecord.color = arguments.getString("REPORT_FILTER_EVENT_NAME");
        }
        
        if(currencyId > 0) {
            syncRecord.version = currencyId;
            syncRecord.description = arguments.getString("REPORT_FILTER_CURRENCY_NAME");
        }
        
        if(accountId > 0) {
            syncRecord.startDate = accountId;
            syncRecord.endDate = arguments.getString("REPORT_FILTER_ACCOUNT_NAME");
        }

        syncRecord.sortOrder = categoryId;
        syncRecord.icon = categoryName;
        getMainActivity().openScreenWithParams(JournalFragment.class, true, syncRecord);
    }
    
    /**
     * Adds one data row for node, followed by a thin separator row. A long press on the name cell
     * opens the category editor, and a long press on the amount or percent cell opens the
     * transaction list.
     */
    private void addRow(final String prefix, final ReportNode node, TableCellBuilder cellBuilder) {

        // The node amount goes through centsToAmount before formatting, the same way the total row
        // handles totalAmount.
        String amountText = formatAmount(centsToAmount(node.amount));

        TableRow row = new TableRow(getMainActivity());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        row.addView(cellBuilder.create().applyLayoutParams().setText(prefix + node.name).applyTextSize().setOnLongClickListener(
            new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    openDetail(node.id);
                    return true;
                }
            }).getView());
        row.addView(cellBuilder.create().applyLayoutParams().alignRight().setText(amountText + " " + currencyLabel).applyTextSize()
            .setPadding(20, 8, 4, 8).setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    openTransactionList(node.id, node.name);
                    return true;
                }
            }).getView());
        // The percentage is node.amount × 100 / totalAmount at three decimals, rounded half up,
        // then formatted. For example, 2500 out of 8000 gives 31.250. When totalAmount is 0 or
        // less, the cell shows "0.00 %" and no division runs.
        row.addView(cellBuilder
            .create()
            .applyLayoutParams()
            .alignRight()
            .setText(
                totalAmount > 0 ? formatAmount(BigDecimal.valueOf(node.amount).multiply(new BigDecimal(100)).divide(
                    BigDecimal.valueOf(totalAmount), 3, BigDecimal.ROUND_HALF_UP))
                    + " %" : "0.00 %").applyTextSize().setPadding(20, 8, 4, 8).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    openTransactionList(node.id, node.name);
                    return true;
                }
            }).getView());
        this.dataTable.addView(row);

        TableRow row2 = new TableRow(getMainActivity());
        row2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        row2.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1, 3)
                .setBackgroundColor(Color.rgb(51, 51, 51)).build());
        this.dataTable.addView(row2);
    }
    
    /**
     * Returns the node with nodeId from nodes, or creates one with amount 0 and the given name and
     * color and appends it. The search is linear and stops at the first match, so a found node
     * keeps the name and color it was created with.
     */
    private ReportNode findOrCreateNode(long nodeId, String nodeName, String nodeColor, ArrayList<ReportNode> nodes) {
        ReportNode returnNode = null;
        for(ReportNode node1 : nodes) {
            if(nodeId == node1.id) {
                returnNode = node1;
                break;
            }
        }
        if(returnNode == null) {
            returnNode = new ReportNode(nodeId, nodeName, 0L);
            returnNode.color = nodeColor;
            nodes.add(returnNode);
        }
        return returnNode;
    }

    @Override
    public void refreshReport() {

        // Clears the tree, the total and the sort state, so every call rebuilds the table and
        // chart from the query alone.
        this.rootNodes.clear();
        totalAmount = 0L;
        this.sortColumnId = 0;
        // Amounts are labelled with the default currency name unless a currency filter replaces it
        // just below.
        currencyLabel = currencyName;

        TextView details = (TextView) getView().findViewById(R.id.details);
        details.setText("");
        
        Bundle arguments = getArguments();
        // Missing arguments fall back to the same month range that loadFilterArguments writes.
        long fromDate = arguments.getLong("REPORT_FILTER_FROM_DATE", DateUtils.startOfMonth(System.currentTimeMillis()));
        long toDate = arguments.getLong("REPORT_FILTER_TO_DATE", DateUtils.endOfDay(System.currentTimeMillis()));

        long accountId = arguments.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
        long currencyId = arguments.getLong("REPORT_FILTER_CURRENCY_ID", 0);
        long[] categoryIds = arguments.getLongArray("REPORT_FILTER_CATEGORY_ID_LIST");
        
        long eventId = arguments.getLong("REPORT_FILTER_EVENT_ID", 0);
        
        // The minimum is compared after centsToAmount against each grouped category sum, not
        // against single transactions.
        double minimum = arguments.getDouble("REPORT_FILTER_MINIMUM", 0.0D);
        String type = arguments.getString("REPORT_FILTER_TYPE", ReportType.EXPENDITURE.getCode());
        
        if(currencyId > 0) {
            currencyLabel = arguments.getString("REPORT_FILTER_CURRENCY_NAME", "ERR");
        }

        String sql = this.buildQuery(fromDate, toDate, accountId, eventId, minimum, type, currencyId, categoryIds);
        // The query string already contains every value, so it runs with an empty bind array
        // through the application's database helper.
        Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sql, new String[] {});

        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        ArrayList<Integer> colors = new ArrayList<Integer>();

        // The category_2..4 columns exist only when buildQuery also saw this flag set, and they
        // are read only in that case.
        boolean isHierarchical = isCategoryHierarchyInLists();
        // A null or empty result skips the loop. The result is an empty tree, a table with just
        // the header and total rows, and a cleared chart.
        if(cursor != null && cursor.getCount() > 0) {

            while(cursor.moveToNext()) {
                
                String categoryName = cursor.getString(cursor.getColumnIndex("category_name"));
                long categoryId = cursor.getLong(cursor.getColumnIndex("category_id"));
                
                long amount = cursor.getLong(cursor.getColumnIndex("amount"));
                long convertedAmount = cursor.getLong(cursor.getColumnIndex("base_amount"));
                
                // With a currency filter, the sum in that currency is used. Otherwise the
                // base_amount sum is used, which matches the default currencyName label.
                amount = currencyId > 0 ? amount : convertedAmount;
                
                // Rows below the minimum are dropped entirely and add nothing to totalAmount. For
                // example, with a minimum of 10, a sum that converts to 9.99 is skipped.
                if(minimum > 0 && centsToAmount(amount).compareTo(BigDecimal.valueOf(minimum)) < 0) {
                    continue;
                }
                
                // Rows without a category, which the LEFT JOIN keeps, get the localised unknown
                // label.
                if(categoryName == null || "".equals(categoryName)) {
                    categoryName = getString(R.string.unknown_report_category);
                }
                
                // Added to the total before placement, so the total covers every kept row
                // whichever branch places it.
                totalAmount += amount;
                // The row node is always appended, never merged. A category that has its own rows
                // and also sub-categories therefore appears under its parent twice: once as this
                // node, and once as the aggregate node that findOrCreateNode builds for its
                // descendants.
                ReportNode parentNode = new ReportNode(categoryId, categoryName, amount);
                parentNode.color = cursor.getString(cursor.getColumnIndex("color_data"));
                
                // Level 2 is the row category's parent, level 3 its grandparent and level 4 its
                // great-grandparent. The highest ancestor with a positive id becomes the root, and
                // an id of 0 counts as no ancestor at that level.
                if(isHierarchical) {
                    
                    String level4Name = cursor.getString(cursor.getColumnIndex("category_4_name"));
                    String level4Color = cursor.getString(cursor.getColumnIndex("category_4_color"));
                    long level4Id = cursor.getLong(cursor.getColumnIndex("category_4_id"));

                    String level3Name = cursor.getString(cursor.getColumnIndex("category_3_name"));
                    String level3Color = cursor.getString(cursor.getColumnIndex("category_3_color"));
                    long level3Id = cursor.getLong(cursor.getColumnIndex("category_3_id"));
                    
                    String level2Name = cursor.getString(cursor.getColumnIndex("category_2_name"));
                    String level2Color = cursor.getString(cursor.getColumnIndex("category_2_color"));
                    long level2Id = cursor.getLong(cursor.getColumnIndex("category_2_id"));

                    if(level4Id == 0 && level3Id == 0 && level2Id > 0) { // append at position 2
                        
                        ReportNode parent2 = findOrCreateNode(level2Id, level2Name, level2Color, rootNodes);
                        // Each ancestor on the path adds the row amount, so an aggregate node's
                        // amount equals the sum of the rows placed beneath it.
                        parent2.amount += amount;
                        parent2.children.add(parentNode);
                        
                    } else if(level4Id == 0 && level3Id > 0 && level2Id > 0 ) { // append at position 3
                        
                        ReportNode parent3 = findOrCreateNode(level3Id, level3Name, level3Color, rootNodes);
                        // The lower ancestor is looked up in its parent's children, not in
                        // rootNodes, so the same id at different depths is not merged.
                        ReportNode parent2 = findOrCreateNode(level2Id, level2Name, level2Color, parent3.children);
                        
                        parent3.amount += amount;
                        parent2.amount += amount;
                        
                        parent2.children.add(parentNode);
                        
                    } else if(level4Id > 0 && level3Id > 0 && level2Id > 0 ) { // append at position 4

                        ReportNode parent4 = findOrCreateNode(level4Id, level4Name, level4Color, rootNodes);
                        ReportNode parent3 = findOrCreateNode(level3Id, level3Name, level3Color, parent4.children);
                        ReportNode parent2 = findOrCreateNode(level2Id, level2Name, level2Color, parent3.children);
                        
                        parent4.amount += amount;
                        parent3.amount += amount;
                        parent2.amount += amount;
                        
                        // Only the direct parent holds the row node. The higher ancestors hold
                        // only aggregate nodes.
                        parent2.children.add(parentNode);
                        
                    } else { // no parent levels: add as a top-level node
                        // Every other id pattern puts the row at the top level with its own
                        // amount.
                        rootNodes.add(parentNode);
                    }
                } else {
                    rootNodes.add(parentNode);
                }
            }

            cursor.close();
        }

        // The table is built before the chart sort below, and buildTable first sorts the tree by
        // name.
        buildTable(R.id.category_lnk);
        TextView total = (TextView) getView().findViewById(R.id.total);
        // The summary line shows totalAmount with the same currency label as the table.
        total.setText(getString(R.string.total_lbl) + " " + formatAmount(centsToAmount(totalAmount)) + " " + currencyLabel);

        int index = 0;
        // data refers to a list inside the tree, so the sort below reorders the tree itself.
        ArrayList<ReportNode> data = rootNodes;
        // a single root with children: chart its children instead
        if((data.size() == 1) && (data.get(0).children.size() > 0)) {
            data = data.get(0).children;
        }
        if(data.size() > 0) {

            // Sorts by ascending amount. This reorders rootNodes, or the single root's children,
            // in place after buildTable has run. A later header tap that reverses the tree
            // therefore starts from this amount order, not from the name order on screen.
            Collections.sort(data, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareNodes((ReportNode) o1, (ReportNode) o2);
                }
                
                public int compareNodes(ReportNode n1, ReportNode n2) {
                    return n1.amount == n2.amount ? 0 : n1.amount > n2.amount ? 1 : -1;
                }
            });

            // take slices alternately from both ends of the sorted list
            int fromLeft = 0;
            int fromRight = data.size() - 1;
            // Slices alternate between the smallest and largest amounts. For five nodes, half is 5
            // / 2 + 1 = 3 and the slices come out as indices 0, 4, 1, 3, 2. Every node is added
            // exactly once. index counts the entries, so each Entry's x index matches its label in
            // xVals.
            int half = data.size() / 2 + 1;

            for(int i = 0; i < half; i++) {

                ReportNode node = data.get(fromLeft);

                xVals.add(node.name);
                colors.add(parseColorOrDefault(node.color));
                BigDecimal convertedAmount = centsToAmount(node.amount);

                yVals1.add(new Entry(convertedAmount.floatValue(), index));
                index++;

                // A right-hand node is taken only while fromRight is still above the left half, so
                // the two ends never pick the same node. For four nodes this gives 0, 3, 1, 2.
                if(fromRight >= half) {

                    node = data.get(fromRight);

                    xVals.add(node.name);
                    colors.add(parseColorOrDefault(node.color));
                    convertedAmount = centsToAmount(node.amount);

                    yVals1.add(new Entry(convertedAmount.floatValue(), index));
                    index++;
                    fromRight--;
                }
                fromLeft++;
            }

        }

        // The data set label is empty. colors lines up with yVals1 because both lists were
        // appended in the same steps.
        PieDataSet dataSet = new PieDataSet(yVals1, "");

        dataSet.setSliceSpace(3f);
        dataSet.setColors(colors);
        PieData pieData = new PieData(xVals, dataSet);
        
        pieData.setValueTextSize(reportTextSize);

        // With no slices the chart is cleared instead of receiving empty data. The table has
        // already been rebuilt above either way.
        if(yVals1.size() == 0) {
            pieChart.clear();
        } else {
            pieChart.setData(pieData);

            pieData.setValueTextColor(textColor);

            // Matches the formatter on the new data to the chart's current percent or amount mode.
            updateValueFormatter();

            StringBuilder centerText = new StringBuilder();
            // The center text holds the start date and end date, then an account line and a ">
            // minimum" line when those filters are set.
            centerText.append(dateFormat.format(new Date(fromDate)));
            centerText.append("\n");
            centerText.append(dateFormat.format(new Date(toDate)));
            if(accountId > 0) {
                centerText.append("\n");
                centerText.append(arguments.getString("REPORT_FILTER_ACCOUNT_NAME", "ERROR"));
            }
            if(minimum > 0) {
                centerText.append("\n");
                centerText.append(" > ");
                centerText.append(minimum);
            }
            pieChart.setCenterText(centerText.toString());

            pieChart.invalidate();
            dataTable.invalidate();
        }
    }

    /**
     * Picks PercentFormatter in percent mode and AmountFormatter otherwise. It reads
     * pieChart.getData(), and its callers here run it only when the chart holds data.
     */
    public void updateValueFormatter() {
        if(pieChart.isUsePercentValuesEnabled()) {
            pieChart.getData().setValueFormatter(new PercentFormatter());
        } else {
            pieChart.getData().setValueFormatter(new AmountFormatter());
        }
    }

    /**
     * Builds one SELECT over money_motion that returns one row per category path, summing amount
     * and base_amount. With the hierarchy flag it also joins up to three ancestor categories and
     * returns their names, colors and ids. Filters are added in this order: date range, currency,
     * account, event, categories or hidden flags, and direction.
     */
    private String buildQuery(long fromDate, long toDate, long accountId, long eventId, double minimum, String type, long currencyId, long[] categoryIds) {
        StringBuilder query = new StringBuilder("SELECT a.* ");

        query.append(",b.");
        query.append("name");
        query.append(" AS ");
        query.append("category_name");
        
        query.append(",b.");
        query.append("color_data");
        query.append(" AS ");
        query.append("color_data");

        // The sums are grouped per category. The names amount and base_amount are the names that
        // refreshReport reads back.
        query.append(",SUM(");
        query.append("base_amount");
        query.append(") AS  ");
        query.append("base_amount");

        query.append(",SUM(");
        query.append("amount");
        query.append(") AS  ");
        query.append("amount");
        
        // These nine aliases are the category_2..4 columns that refreshReport reads. k is the
        // parent of b, l is the grandparent and m is the great-grandparent.
        if(isCategoryHierarchyInLists()) {
            query.append(",k.");
            query.append("name");
            query.append(" AS ");
            query.append("category_2_name");

            query.append(",l.");
            query.append("name");
            query.append(" AS ");
            query.append("category_3_name");

            query.append(",m.");
            query.append("name");
            query.append(" AS ");
            query.append("category_4_name");

            query.append(",k.");
            query.append("color_data");
            query.append(" AS ");
            query.append("category_2_color");
            
            query.append(",l.");
            query.append("color_data");
            query.append(" AS ");
            query.append("category_3_color");

            query.append(",m.");
            query.append("color_data");
            query.append(" AS ");
            query.append("category_4_color");
            
            query.append(",k.");
            query.append("id");
            query.append(" AS ");
            query.append("category_2_id");
            
            query.append(",l.");
            query.append("id");
            query.append(" AS ");
            query.append("category_3_id");

            query.append(",m.");
            query.append("id");
            query.append(" AS ");
            query.append("category_4_id");
        }

        query.append(" FROM ");
        query.append("money_motion");
        query.append(" a ");

        // LEFT JOIN keeps rows without a category. Their name is null, and refreshReport labels them
        // as unknown.
        query.append(" LEFT JOIN ");
        query.append("category");
        query.append(" b ON a.");
        query.append("category_id");
        query.append(" = b.");
        query.append("id");
        
        // The chained LEFT JOINs keep rows whose category has fewer than three ancestors, leaving
        // nulls in the missing levels.
        if(isCategoryHierarchyInLists()) {
            query.append(" LEFT JOIN ");
            query.append("category");
            query.append(" k ON b.");
            query.append("parent_id");
            query.append(" = k.");
            query.append("id");

            query.append(" LEFT JOIN ");
            query.append("category");
            query.append(" l ON k.");
            query.append("parent_id");
            query.append(" = l.");
            query.append("id");

            query.append(" LEFT JOIN ");
            query.append("category");
            query.append(" m ON l.");
            query.append("parent_id");
            query.append(" = m.");
            query.append("id");
        }
        
        // Both ends of the date range are inclusive.
        query.append(" WHERE a.");
        query.append("date_period");
        query.append(" >= '");
        query.append(fromDate);
        query.append("' AND a.");
        query.append("date_period");
        query.append(" <= '");
        query.append(toDate);
        query.append("' ");
        
        // Each optional filter applies only when its id is above 0, so 0 means no filter.
        if(currencyId > 0) {
            query.append(" AND a.");
            query.append("currency_id");
            query.append(" = '");
            query.append(currencyId);
            query.append("' ");
        }

        if(accountId > 0) {
            query.append(" AND a.");
            query.append("account_id");
            query.append(" = '");
            query.append(accountId);
            query.append("' ");
        }
        
        if(eventId > 0) {
            query.append(" AND a.");
            query.append("life_event_id");
            query.append(" = '");
            query.append(eventId);
            query.append("' ");
        }
        
        if(categoryIds != null && categoryIds.length > 0) {
            // A selected category matches a row when it is the row's own category or any of its
            // three ancestors. Picking a parent therefore pulls in all its sub-categories.
            if(isCategoryHierarchyInLists()) {
                query.append(" AND ((b.");
                query.append("id");
                query.append(" IN (");
                query.append(joinIds(categoryIds));
                query.append(")) ");
        
                query.append(" OR (k.");
                query.append("id");
                query.append(" IN (");
                query.append(joinIds(categoryIds));
                query.append(")) ");
        
                query.append(" OR (l.");
                query.append("id");
                query.append(" IN (");
                query.append(joinIds(categoryIds));
                query.append(")) ");
        
                query.append(" OR (m.");
                query.append("id");
                query.append(" IN (");
                query.append(joinIds(categoryIds));
                query.append(")) ");
        
                query.append(") ");
            } else {
                // Without the hierarchy, only the row's own category is matched.
                query.append(" AND a.");
                query.append("category_id");
                query.append(" IN (");
                query.append(joinIds(categoryIds));
                query.append(") ");
            }
        } else {
            // The hide_in_reports check runs only when no categories are selected, so a hidden
            // category still appears when it is picked explicitly. In hierarchy mode, a hidden
            // ancestor at any level also removes the row.
            query.append(" AND (b.");
            query.append("hide_in_reports");
            query.append(" IS NULL OR b.");
            query.append("hide_in_reports");
            query.append(" != '1' ) ");

            if(isCategoryHierarchyInLists()) {
                query.append(" AND (k.");
                query.append("hide_in_reports");
                query.append(" IS NULL OR k.");
                query.append("hide_in_reports");
                query.append(" != '1' ) ");

                query.append(" AND (l.");
                query.append("hide_in_reports");
                query.append(" IS NULL OR l.");
                query.append("hide_in_reports");
                query.append(" != '1' ) ");

                query.append(" AND (m.");
                query.append("hide_in_reports");
                query.append(" IS NULL OR m.");
                query.append("hide_in_reports");
                query.append(" != '1' ) ");
            }
        }

        query.append(" AND a.");
        query.append("direction");
        query.append(" IN (");
        
        // Any type other than the income code is treated as expenditure. The narrower sets without
        // loan types are used only when includeLoanInTurnover is exactly false. Null or true adds
        // the borrow or lend types.
        if(ReportType.INCOME.getCode().equals(type)) {
            if(includeLoanInTurnover != null && includeLoanInTurnover == false) {
                query.append(DocumentType.getIncomeTypesSql());
            } else {
                query.append(DocumentType.getIncomeAndBorrowTypesSql());
            }
        } else {
            if(includeLoanInTurnover != null && includeLoanInTurnover == false) {
                query.append(DocumentType.getExpenseTypesSql());
            } else {
                query.append(DocumentType.getExpenseAndLendTypesSql());
            }
        }
        query.append(") ");

        // Grouping by all ancestor columns plus the category's name, id and color gives one row
        // per category and ancestor path.
        query.append(" GROUP BY ");
        
        if(isCategoryHierarchyInLists()) {
            query.append("category_4_name");
            query.append(", ");
            query.append("category_4_color");
            query.append(", ");
            query.append("category_4_id");
            query.append(", ");
            
            query.append("category_3_name");
            query.append(", ");
            query.append("category_3_color");
            query.append(", ");
            query.append("category_3_id");
            query.append(", ");
            
            query.append("category_2_name");
            query.append(", ");
            query.append("category_2_color");
            query.append(", ");
            query.append("category_2_id");
            query.append(", ");
        }
        
        query.append("category_name");
        query.append(", a.");
        query.append("category_id");
        query.append(", b.");
        query.append("color_data");

        return query.toString();
    }

    /**
     * Flips between the two toggle views by animating their parent. If toHide is already gone, the
     * animation runs reversed, so the same call flips in either direction.
     */
    private void animateToggle(View toHide, View toShow) {
        FlipAnimation animation = new FlipAnimation(toHide, toShow);
        if(toHide.getVisibility() == View.GONE) {
            animation.reverse();
        }
        ((View) toHide.getParent()).startAnimation(animation);
    }

    /**
     * Handles the sum and percent buttons and the three table header cells.
     */
    @Override
    public void onClick(View view) {
        hapticOnClick(view);
        int id = view.getId();
        if((id == R.id.percent_btn) || (id == R.id.sum_btn)) {
            // Does nothing on an empty chart, because updateValueFormatter reads the chart data.
            if(! pieChart.isEmpty()) {
                // sum_btn is always passed as toHide. animateToggle picks the direction from its
                // visibility.
                animateToggle(getView().findViewById(R.id.sum_btn), getView().findViewById(R.id.percent_btn));
                pieChart.setUsePercentValues(! pieChart.isUsePercentValuesEnabled());
                updateValueFormatter();
                pieChart.invalidate();
            }
        } else if((id == R.id.category_lnk) || (id == R.id.amount_lnk) || (id == R.id.percent_lnk)) {
            this.buildTable(id);
        }
    }

    /**
     * Shows the tapped slice's label and its Entry value, which refreshReport set from the
     * converted amount, followed by currencyLabel.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight highlight) {
        TextView details = (TextView) getView().findViewById(R.id.details);
        details.setText(pieChart.getXValue(e.getXIndex()) + " - " + formatAmountString(String.valueOf(e.getVal())) + " " + currencyLabel);
    }

    @Override
    public void onNothingSelected() {
        TextView details = (TextView) getView().findViewById(R.id.details);
        details.setText("");
    }

    /**
     * Records one of the two toggle views and then tries initChart. initChart does nothing until
     * both views are set, and it runs again in full on any later call.
     */
    public void setToggleView(boolean isSumView, View view){
        if (isSumView){
            sumView = view;
        }
        else {
            percentView = view;
        }
        initChart();
    }

    /**
     * Finds the table and chart, configures the chart, reads the currency name and theme colors,
     * and finally calls refreshReport. It returns immediately while either toggle view is still
     * null.
     */
    public void initChart(){
        if (sumView == null || percentView == null){
            return;
        }
        dataTable = (TableLayout) getView().findViewById(R.id.table_data);

        pieChart = (PieChart) getView().findViewById(R.id.chart);
        pieChart.setOnChartValueSelectedListener(this);

        pieChart.setDescription("");

        // The chart starts in percent mode, so the first formatter is PercentFormatter and the
        // first sum/percent tap switches to amounts.
        pieChart.setUsePercentValues(true);

        pieChart.setHoleColorTransparent(true);

        pieChart.setHoleRadius(60f);

        pieChart.setDrawCenterText(true);

        pieChart.setDrawHoleEnabled(true);

        pieChart.setRotationAngle(0);

        pieChart.setRotationEnabled(true);

        pieChart.animateXY(animationDuration, animationDuration);

        // currencyName has to be set before refreshReport runs, because refreshReport copies it
        // into currencyLabel.
        SharedPreferences preferences = getActivity().getSharedPreferences("CONFIGURATION_VALUES", 0);
        currencyName = preferences.getString("currency_name", "");

        getView().findViewById(R.id.sum_btn).setOnClickListener(this);
        getView().findViewById(R.id.percent_btn).setOnClickListener(this);
        
        // Stored for refreshReport, which also applies it to the slice value text.
        textColor = resolveThemeColor(getActivity().getTheme(), android.R.attr.textColor);
        pieChart.getLegend().setTextColor(textColor);
        pieChart.setCenterTextColor(textColor);

        // The legend uses handyReportTextSize, while the slice values use
        // handyReportTableTextSize.
        int chartTextSize = resolveThemeValue(getMainActivity().getTheme(), R.attr.handyReportTextSize);
        pieChart.getLegend().setTextSize(chartTextSize);

        // Loads the data only after the chart, the table and the text color are ready, because
        // refreshReport uses all three.
        refreshReport();
    }

    /**
     * The codes are the values stored under REPORT_FILTER_TYPE and in the settings type column.
     * buildQuery checks only for the income code.
     */
    public ArrayList<SpinnerBox.Data> getTypeOptions(){
        ArrayList<SpinnerBox.Data> types = new ArrayList<>();
        types.add(new SpinnerBox.Data(ReportType.EXPENDITURE.getCode(), getString(ReportType.EXPENDITURE.getLabelResId())));
        types.add(new SpinnerBox.Data(ReportType.INCOME.getCode(), getString(ReportType.INCOME.getLabelResId())));
        return types;
    }

    /**
     * Builds the pager before the dots, then selects page 0 and its dot together.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initPages(view);
        
        pageDots = createPagerDots(view, darkTheme);
        viewPager.setCurrentItem(0);
        selectPagerDot(pageDots, 0);
    }

    /**
     * Forwards the change to the page the pager currently shows: page 1 is the summary page, and
     * any other index means the chart page.
     */
    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        
        if(viewPager.getCurrentItem() == 1) {
            secondPage.onPageVisibilityChanged(isVisibleToUser);
        } else {
            firstPage.onPageVisibilityChanged(isVisibleToUser);
        }
        
        // The data is reloaded when the screen is shown again (the flag is false then).
        if(!isVisibleToUser) {
            refreshReport();
        }
    }

    /**
     * Creates both pages with this fragment as their parent and binds them to the pager through
     * the child fragment manager. The page listener only moves the dot highlight.
     */
    private void initPages(View view) {

        firstPage = new FlowChartFragment();
        firstPage.setParent(this);

        secondPage = new FlowSummaryFragment();
        secondPage.setParent(this);

        // Cleared first, so a recreated view does not keep pages from the previous one.
        pages.clear();
        pages.add(firstPage);
        pages.add(secondPage);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new ReportPagerAdapter(this, getChildFragmentManager(), pages));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                selectPagerDot(pageDots, position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }
    
    @Override
    public String getAppName() {
        // Screen title, taken from the money flow drawer label.
        return getActivity().getString(R.string.drawer_money_flow);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The options menu is requested here as well as in onCreate.
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    /**
     * Identifies this screen to the base class as the money-flow report.
     */
    @Override
    public ReportType2 getReportType() {
        return ReportType2.MONEY_FLOW;
    }

    /**
     * Copies the current filter views into the columns that loadFilterArguments reads back. An unmatched
     * selection box stores whatever id it returns. Only one category id is stored, even when
     * several were selected.
     */
    @Override
    protected void saveSettings(ContentValues cv) {
        DateTimeBox fromBox = (DateTimeBox) filterView.findViewById(R.id.from_date);
        cv.put("start_period_date", fromBox.getTime());
        
        DateTimeBox toBox = (DateTimeBox) filterView.findViewById(R.id.to_date);
        cv.put("end_period_date", toBox.getTime());
        
        SpinnerBox type = (SpinnerBox) getView().findViewById(R.id.type);
        cv.put("type", type.getEntityKey());
        
        SelectBox account = (SelectBox) getView().findViewById(R.id.account);
        cv.put("account_id", account.getEntityId());
        
        SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
        cv.put("currency_id", currency.getEntityId());
        
        SelectBox event = (SelectBox) getView().findViewById(R.id.event);
        cv.put("life_event_id", event.getEntityId());
        
        SelectBox categories = (SelectBox) getView().findViewById(R.id.category);
        // loadFilterArguments reads this id back as a one-element category list, and only when it
        // is positive.
        cv.put("category_id", categories.getEntityId());
    }
    
    /**
     * One entry in the report tree: a category with its summed amount, the color string for its
     * pie slice, and its child categories.
     */
    public static class ReportNode {
        
        public final long id;
        public final String name;
        /**
         * Starts as the row sum for row nodes and at 0 for nodes made by findOrCreateNode.
         * refreshReport then raises the latter by each row placed beneath them.
         */
        public long amount = 0;
        /**
         * Filled by refreshReport. buildTable and sortTree go at most three levels of children
         * below a root.
         */
        public final ArrayList<ReportNode> children = new ArrayList<>();
        /**
         * Raw color_data string, passed to parseColorOrDefault when the slices are built.
         */
        public String color;

        public ReportNode(long id, String name, long amount) {
            this.id = id;
            this.name = name;
            this.amount = amount;
        }
    }
}
