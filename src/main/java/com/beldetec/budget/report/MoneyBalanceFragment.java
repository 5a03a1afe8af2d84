/*
 * Reports account balances per currency at a filter date, as a grouped bar chart and a table shown
 * on two ViewPager pages. Filter values live in the fragment's arguments bundle:
 * loadFilterArguments seeds them from saved settings or the end of today, toggleFilter copies them
 * into the filter widgets, and saveFilterState copies them back. The table page reports its view
 * through setView, and initChart does nothing until both tableView and chartView are set; it then
 * configures the chart and calls refreshReport. refreshReport runs one SQLite query, fills
 * accountAmounts aligned with currencyNames, builds one bar data set per account, sums a total and
 * rebuilds the table.
 */
package com.beldetec.budget.report;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.TitledScreen;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.TableCellBuilder;
import com.beldetec.budget.browse.ViewCellBuilder;
import com.beldetec.budget.catalog.AccountEditFragment;
import com.beldetec.budget.catalog.AccountType;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.ReportPagerAdapter;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SpinnerBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class MoneyBalanceFragment
        extends BaseReportFragment
        implements OnChartValueSelectedListener {

    /**
     * Holds the chart page at index 0 and the table page at index 1; onHiddenChanged relies on
     * index 1 being the table.
     */
    private final ArrayList<TitledScreen> pages = new ArrayList<>();
    private ViewPager viewPager;
    private MoneyBalanceChartPage chartTab;
    private BalanceTableFragment tableTab;
    private ArrayList<ImageView> pageIndicators;

    /**
     * tableView and chartView only act as readiness markers for initChart; the table and chart
     * widgets themselves are looked up in this fragment's own view.
     */
    private View tableView;
    private TableLayout dataTable;

    private View chartView;
    private BarChart barChart;
    /**
     * Resolved from the theme in initChart and applied to the bar value labels in refreshReport,
     * so initChart must run before any refresh.
     */
    private int textColor;

    /**
     * Default currency read from preferences in onCreateView; the total is summed against this id
     * and labeled with currencyName.
     */
    private Long currencyId;
    private String currencyName;
    /**
     * Distinct currency names in the order they first appear in the query result; a name's index
     * is both its x position in the chart and its table column.
     */
    private ArrayList<String> currencyNames;
    /**
     * Maps each account name to one amount per entry of currencyNames, same order. Being a
     * HashMap, its iteration order, which sets the data set order and the table row order, need
     * not match the query's ORDER BY.
     */
    private HashMap<String, ArrayList<BigDecimal>> accountAmounts;
    private boolean darkTheme = false;

    public MoneyBalanceFragment() {
        super();
        // An empty bundle is set up front so that loadFilterArguments and saveFilterState can always write
        // filter keys into getArguments().
        setArguments(new Bundle());
    }

    @Override
    protected void loadFilterArguments() {
        // Writes into the bundle set in the constructor; the date always starts as the end of
        // today and is replaced only when saved settings are found.
        Bundle arguments = getArguments();
        arguments.putLong("REPORT_FILTER_DATE", DateUtils.endOfDay(System.currentTimeMillis()));
        long balanceSettingsId = arguments.getLong("BUNDLE_ARGUMENT_SETTINGS_ID", 0);
        // A settings id of 0 or a missing key leaves only the date default; currency, account and
        // type keys already in the bundle are not removed here.
        if (balanceSettingsId > 0) {
            Cursor balanceSettings = querySettings(balanceSettingsId);
            if (balanceSettings != null) {
                balanceSettings.moveToFirst();
                // The stored period type and end date are turned into a concrete end time by
                // DatePeriod.resolveEnd, not used as stored.
                String paySettingsDatePeriod = balanceSettings.getString(balanceSettings.getColumnIndex("date_type"));
                long endPeriodDate = balanceSettings.getLong(balanceSettings.getColumnIndex("end_period_date"));
                arguments.putLong("REPORT_FILTER_DATE", DatePeriod.resolveEnd(paySettingsDatePeriod, endPeriodDate));
                arguments.putString("REPORT_FILTER_ACCOUNT_TYPE", balanceSettings.getString(balanceSettings.getColumnIndex("type")));
                long currencyId = balanceSettings.getLong(balanceSettings.getColumnIndex("currency_id"));
                // Zero ids mean no filter, so their keys are not written and refreshReport's
                // default of 0 applies.
                if (currencyId > 0) {
                    arguments.putLong("REPORT_FILTER_CURRENCY_ID", currencyId);
                    arguments.putString("REPORT_FILTER_CURRENCY_NAME", balanceSettings.getString(balanceSettings.getColumnIndex("currency_name")));
                }
                long accountId = balanceSettings.getLong(balanceSettings.getColumnIndex("account_id"));
                if (accountId > 0) {
                    arguments.putLong("REPORT_FILTER_ACCOUNT_ID", accountId);
                    arguments.putString("REPORT_FILTER_ACCOUNT_NAME", balanceSettings.getString(balanceSettings.getColumnIndex("account_name")));
                }
                balanceSettings.close();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.report_money_balance_main, container, false);
        darkTheme = BaseActivity.isDarkTheme();

        ((SpinnerBox) layout.findViewById(R.id.type)).populate(AccountEditFragment.buildTypeItems(getMainActivity(), true), null);

        // Without stored preferences the default currency id is 0 and its name empty.
        SharedPreferences prefs = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        currencyName = prefs.getString("currency_name", "");
        currencyId = prefs.getLong("currency_id", 0);

        // This must run after the preference fields are read and before setupViews, so the
        // filter views start from the resolved arguments.
        loadFilterArguments();

        setupViews(layout, false);
        return layout;
    }

    /**
     * The balance equals the latest stored balance before the period start plus the net movements
     * from that start on, up to and including periodDate. For example, a stored balance of 1000 with
     * +300 in and -200 out gives 1100. Amounts are integer cents.
     */
    private String buildQuery(long fakeStartPeriodDate, long periodDate, long accountId, long currencyId, String accountType) {
        // The outer SELECT regroups the union b by account name and currency and sums its two
        // parts: the stored balance and the net movements.
        StringBuilder query = new StringBuilder("SELECT ");
        query.append("v.").append("name").append(" AS ").append("currency_name");
        query.append(",v.").append("id").append(" AS ").append("currency_id");
        query.append(",u.").append("name").append(" AS ").append("account_name");
        query.append(",u.").append("color_data").append(" AS ").append("color_data");
        query.append(",SUM(").append("amount").append(") AS  ").append("amount");
        query.append(" FROM (");

        // balance on previous period end
        query.append("SELECT x.").append("account_id").append(", x.").append("currency_id").append(", SUM(x.").append("amount").append(") AS ").append("amount").
                append(" FROM ").append("money_balance").append(" x ").
                append(" WHERE x.").append("date_period").append(" = (SELECT MAX(c.").append("date_period").append(") FROM ").append("money_balance").append(" c WHERE ").
                append(" c.").append("account_id").append(" = x.").append("account_id").
                append(" AND c.").append("date_period").append(" <'").append(fakeStartPeriodDate).append("' ");
        // The currency and account filters appear inside the MAX subquery and again on x, so the
        // snapshot date is picked among the filtered rows only.
        if (currencyId > 0) {
            query.append(" AND c.").append("currency_id").append(" = '").append(currencyId).append("' ");
        }
        if (accountId > 0) {
            query.append(" AND c.").append("account_id").append(" = '").append(accountId).append("' ");
        }
        // necessary for correct SUM values!
        query.append(" AND c.").append("currency_id").append(" = x.").append("currency_id");
        query.append(" )");

        if (currencyId > 0) {
            query.append(" AND x.").append("currency_id").append(" = '").append(currencyId).append("' ");
        }
        if (accountId > 0) {
            query.append(" AND x.").append("account_id").append(" = '").append(accountId).append("' ");
        }
        query.append(" GROUP BY x.").append("account_id").append(", x.").append("currency_id");

        // movements in current period
        query.append(" UNION ALL ");
        // The second branch sums movements from the period start through periodDate inclusive;
        // directions listed by DocumentType.getFullTypesSql() count as positive and all others as
        // negative, so +300 in and 200 out nets +100.
        query.append("SELECT x.").append("account_id").append(", x.").append("currency_id").append(", SUM(CASE WHEN x.").append("direction").append(" IN (").append(DocumentType.getFullTypesSql()).append(") THEN x.").
                append("amount").append(" ELSE " + "-x.").append("amount").append(" END) AS ").append("amount").append(" FROM ").append("money_motion").
                append(" x WHERE x.").append("date_period").append(" >= '").append(fakeStartPeriodDate).append("' AND x.").append("date_period").
                append(" <= '").append(periodDate).append("' ");

        if (currencyId > 0) {
            query.append(" AND x.").append("currency_id").append(" = '").append(currencyId).append("' ");
        }
        if (accountId > 0) {
            query.append(" AND x.").append("account_id").append(" = '").append(accountId).append("' ");
        }

        query.append(" GROUP BY x.").append("account_id").append(", x.").append("currency_id");
        query.append(" ) AS b");

        // LEFT JOIN keeps balances whose currency or account row is missing, with null names; a
        // type filter on u.type drops those rows.
        query.append(" LEFT JOIN ").append("currency").append(" v ON b.").append("currency_id").append(" = v.").append("id");
        query.append(" LEFT JOIN ").append("account").append(" u ON b.").append("account_id").append(" = u.").append("id");
        // The ANY code skips the type condition and keeps every account type.
        if (!AccountType.ANY.getCode().equals(accountType)) {
            query.append(" WHERE u.").append("type").append(" = '").append(accountType).append("' ");
        }

        // Grouping uses the account name, so accounts sharing a name are summed together. HAVING
        // drops pairs whose balance nets to zero, e.g. a stored 500 with 500 spent since gives no
        // row.
        query.append(" GROUP BY ").append("account_name").append(", u.").append("color_data").append(", ").append("currency_name").append(", b.").append("currency_id").append(" HAVING sum(b.").append("amount").append(") <> 0 ");
        query.append(" ORDER BY ").append("account_name").append(", ").append("currency_name");
        return query.toString();
    }

    @Override
    public void refreshReport() {
        Bundle arguments = getArguments();
        long filterDate = arguments.getLong("REPORT_FILTER_DATE", System.currentTimeMillis());
        // The period start is the first moment of the filter date's month, so balances come from
        // the last snapshot before that month plus movements from the month start up to the filter
        // date.
        long monthStart = DateUtils.startOfMonth(filterDate);
        long accountId = arguments.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
        long currencyId = arguments.getLong("REPORT_FILTER_CURRENCY_ID", 0);
        String accountType = arguments.getString("REPORT_FILTER_ACCOUNT_TYPE", AccountType.ANY.getCode());

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        String query = buildQuery(monthStart, filterDate, accountId, currencyId, accountType);
        Cursor cursor = db.rawQuery(query, new String[]{});

        // Both collections are rebuilt on every refresh, so buildTable and the chart only ever
        // show the latest query.
        currencyNames = new ArrayList<>();
        accountAmounts = new HashMap<>();

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        HashMap<String, Integer> color = new HashMap<>();

        BigDecimal totalBalance = BigDecimal.ZERO;
        // The first pass collects each account's color, with the last row for an account deciding
        // it, and registers every currency and account name.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String accountName = cursor.getString(cursor.getColumnIndex("account_name"));
                    String colorData = cursor.getString(cursor.getColumnIndex("color_data"));
                    String currency = cursor.getString(cursor.getColumnIndex("currency_name"));
                    color.put(accountName, parseColorOrDefault(colorData));
                    if (!currencyNames.contains(currency)) {
                        currencyNames.add(currency);
                    }
                    if (accountAmounts.get(accountName) == null) {
                        accountAmounts.put(accountName, new ArrayList<BigDecimal>());
                    }
                }

                // fill amounts with zeros allowing "closed gaps" without amount for certain currency
                for (Map.Entry<String, ArrayList<BigDecimal>> entry : accountAmounts.entrySet()) {
                    ArrayList<BigDecimal> currencyAccumulatedAmounts = entry.getValue();
                    for (int i = 0; i < currencyNames.size(); i++) {
                        currencyAccumulatedAmounts.add(BigDecimal.ZERO);
                    }
                }

                // fill amounts gaps with actual values
                cursor.moveToFirst();
                do {
                    String accountName = cursor.getString(cursor.getColumnIndex("account_name"));
                    String currency = cursor.getString(cursor.getColumnIndex("currency_name"));
                    Long currencyIdRow = cursor.getLong(cursor.getColumnIndex("currency_id"));
                    // The query yields integer cents, which centsToAmount turns into a decimal
                    // amount before it is stored.
                    Long amountCents = cursor.getLong(cursor.getColumnIndex("amount"));

                    ArrayList<BigDecimal> currencyAccumulatedAmounts = accountAmounts.get(accountName);
                    int currencyIndex = currencyNames.indexOf(currency);
                    BigDecimal amount = centsToAmount(amountCents);
                    currencyAccumulatedAmounts.set(currencyIndex, amount);
                    // totalBalance adds every row, sending rows whose id is not taken as
                    // this.currencyId through convertAmount at filterDate, so the total label
                    // carries currencyName.
                    totalBalance = totalBalance.add(currencyIdRow != this.currencyId ? convertAmount(filterDate, amount, currencyIdRow, null) : amount);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Each account becomes one data set, and entry i is the amount for currencyNames[i], so
        // bars group by currency along the x axis.
        for (Map.Entry<String, ArrayList<BigDecimal>> entry : accountAmounts.entrySet()) {
            ArrayList<BarEntry> data = new ArrayList<>();
            ArrayList<BigDecimal> amounts = accountAmounts.get(entry.getKey());
            for (int i = 0; i < amounts.size(); i++) {
                data.add(new BarEntry(amounts.get(i).floatValue(), i));
            }
            BarDataSet balance = new BarDataSet(data, entry.getKey());
            dataSets.add(balance);
            balance.setColor(color.get(entry.getKey()));
        }

        // An empty result clears the chart and the total; buildTable still runs and leaves only
        // the header and separator rows.
        if (dataSets.size() == 0) {
            barChart.clear();
            ((TextView) getView().findViewById(R.id.total)).setText("");
        } else {
            // Currency names serve as the x labels, in the same order as the entry indexes.
            BarData data = new BarData(currencyNames, dataSets);
            data.setValueTextSize(resolveThemeValue(getMainActivity().getTheme(), R.attr.handyReportTextSize));
            data.setGroupSpace(80f);
            barChart.setData(data); // set the data and list of lables into chart
            ((BarData) barChart.getData()).setValueFormatter(new AmountFormatter2());
            ((BarData) barChart.getData()).setValueTextColor(textColor);
            barChart.zoom(0, 0, 0, 0);
            barChart.invalidate();
            TextView totalView = (TextView) getView().findViewById(R.id.total);
            totalView.setText(getMainActivity().getString(R.string.total_lbl) + " " + formatAmount(totalBalance)
                    + " " + currencyName);
        }
        // The table is rebuilt after the chart from the same currencyNames and accountAmounts.
        buildTable();
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
    }

    @Override
    public void onNothingSelected() {
    }

    @Override
    public ReportType2 getReportType() {
        return ReportType2.MONEY_BALANCE;
    }

    @Override
    protected void saveSettings(ContentValues values) {
        // The saved values come from the widgets' current state, not from the arguments bundle;
        // the date widget sits in filterView, the others in this fragment's view.
        values.put("end_period_date", ((DateTimeBox) filterView.findViewById(R.id.filter_date)).getTime());
        values.put("type", ((SpinnerBox) getView().findViewById(R.id.type)).getEntityKey());
        values.put("account_id", ((SelectBox) getView().findViewById(R.id.account)).getEntityId());
        values.put("currency_id", ((SelectBox) getView().findViewById(R.id.currency)).getEntityId());
    }

    private void buildTable() {
        // The table is cleared and rebuilt in full on each refresh: a header with the account
        // column and one column per currency, a 2-pixel separator, then per account a row of
        // amounts and a 1-pixel separator.
        dataTable.removeAllViews();
        TableCellBuilder cellBuilder = new TableCellBuilder(getMainActivity(), getMainActivity().getTheme());
        TableRow tableHeader = new TableRow(getMainActivity());
        tableHeader.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tableHeader.addView(cellBuilder.create()
                .applyLayoutParams()
                .centerGravity()
                .setText(getString(R.string.account))
                .bold()
                .applyTextSize()
                .setPadding(4, 8, 4, 8)
                .getView());
        for (String cName : currencyNames) {
            tableHeader.addView(cellBuilder.create()
                    .applyLayoutParams()
                    .centerGravity()
                    .setText(cName)
                    .bold()
                    .applyTextSize()
                    .setPadding(20, 8, 4, 8)
                    .getView());
        }
        dataTable.addView(tableHeader);

        // line
        TableRow line = new TableRow(getMainActivity());
        line.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        View lineView = new ViewCellBuilder(getMainActivity())
                .create()
                .setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 2, currencyNames.size() + 1) // stretch
                .setBackgroundColor(Color.rgb(51, 51, 51))
                .setPadding(0, 0, 0, 10)
                .build();
        line.addView(lineView);
        dataTable.addView(line);

        for (Map.Entry<String, ArrayList<BigDecimal>> balance : accountAmounts.entrySet()) {
            TableRow tableRow = new TableRow(getMainActivity());
            tableRow.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tableRow.addView(cellBuilder.create()
                    .applyLayoutParams()
                    .setText(balance.getKey())
                    .applyTextSize()
                    .setPadding(4, 8, 4, 8)
                    .getView());
            ArrayList<BigDecimal> balances = accountAmounts.get(balance.getKey());
            for (int i = 0; i < balances.size(); i++) {
                BigDecimal val = balances.get(i);
                View cell = cellBuilder.create()
                        .applyLayoutParams()
                        .alignRight()
                        .setText(val.compareTo(BigDecimal.ZERO) != 0 ? formatAmount(val) : "")
                        .applyTextSize()
                        .setPadding(20, 8, 4, 8)
                        .getView();
                tableRow.addView(cell);
            }
            dataTable.addView(tableRow);
            // line
            TableRow tableLine = new TableRow(getMainActivity());
            tableLine.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            View tableLineView = new ViewCellBuilder(getMainActivity())
                    .create()
                    .setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1, currencyNames.size() + 1) // stretch
                    .setBackgroundColor(Color.rgb(51, 51, 51))
                    .build();
            tableLine.addView(tableLineView);
            dataTable.addView(tableLine);
        }
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.drawer_money_balance);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_money_balance;
    }

    /**
     * Each page records its view here and initChart is retried, so whichever page reports second
     * triggers setup; later calls, such as on each resume, redo the chart setup and the refresh.
     */
    public void setView(boolean tableView, View view) {
        if (tableView) {
            this.tableView = view;
        } else {
            chartView = view;
        }
        initChart();
    }

    public void initChart() {
        if (tableView != null && chartView != null) {
            // The widgets are found in this fragment's view, so refreshReport's use of barChart
            // and dataTable depends on this block having run.
            dataTable = (TableLayout) getView().findViewById(R.id.table_data);
            barChart = (BarChart) getView().findViewById(R.id.chart);
            barChart.setOnChartValueSelectedListener(this);

            barChart.setDescription("");
            barChart.setDrawGridBackground(false);
            textColor = resolveThemeColor(getActivity().getTheme(), android.R.attr.textColor);
            barChart.getLegend().setTextColor(textColor);
            barChart.getXAxis().setTextColor(textColor);
            barChart.getAxisLeft().setTextColor(textColor);
            barChart.getLegend().setTextSize(resolveThemeValue(getMainActivity().getTheme(), R.attr.handyReportTextSize));
            barChart.setDrawBorders(false);
            barChart.animateY(animationDuration);
            YAxis axisRight = barChart.getAxisRight();
            axisRight.setDrawAxisLine(false);
            axisRight.setDrawLabels(false);
            axisRight.setDrawGridLines(false);

            // X-axis configuration
            XAxis xAxis = barChart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // Refreshing last means the chart is fully configured and textColor is set before data
            // is applied.
            refreshReport();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pager must exist before the dots are created and page 0 selected.
        setupViewPager(view);
        pageIndicators = createPagerDots(view, darkTheme);
        viewPager.setCurrentItem(0);
        selectPagerDot(pageIndicators, 0);
    }

    @Override
    public void onHiddenChanged(boolean visible) {
        super.onHiddenChanged(visible);
        // Android passes true here when the fragment becomes hidden; the flag is forwarded as is
        // to the table page when page 1 is current and to the chart page otherwise.
        if (viewPager.getCurrentItem() == 1) {
            tableTab.onPageVisibilityChanged(visible);
        } else {
            chartTab.onVisibilityChanged(visible);
        }
        // The report is requeried each time the fragment is shown again, which is when the flag is
        // false.
        if (!visible) {
            refreshReport();
        }
    }

    private void setupViewPager(View fragView) {
        chartTab = new MoneyBalanceChartPage();
        chartTab.setReport(MoneyBalanceFragment.this);
        tableTab = new BalanceTableFragment();
        tableTab.setParent(MoneyBalanceFragment.this);
        // The list is cleared first so a recreated view does not add the pages twice; the add
        // order sets pager positions 0 and 1.
        pages.clear();
        pages.add(chartTab);
        pages.add(tableTab);
        viewPager = (ViewPager) fragView.findViewById(R.id.viewpager);
        viewPager.setAdapter(new ReportPagerAdapter(this, getChildFragmentManager(), pages));
        // Only page selection is handled, to move the indicator dot to the chosen page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            } // not needed

            @Override
            public void onPageSelected(int i) {
                selectPagerDot(pageIndicators, i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            } // not needed
        });
    }

    @Override
    protected boolean toggleFilter() {
        // When super.toggleFilter() returns true the chart is dimmed to 0.3 alpha and the filter
        // widgets are filled from the arguments; otherwise full opacity is restored. This method
        // returns true either way.
        if (super.toggleFilter()) {
            barChart.setAlpha(0.3f);
            Bundle arguments = getArguments();
            long filterDate = arguments.getLong("REPORT_FILTER_DATE", 0);
            // A date of 0 or a missing date leaves the date widget as it is.
            if (filterDate > 0) {
                DateTimeBox filterDateView = (DateTimeBox) filterView.findViewById(R.id.filter_date);
                filterDateView.setTimeAndRefresh(filterDate);
            }
            long currencyId = arguments.getLong("REPORT_FILTER_CURRENCY_ID", 0);
            if (currencyId > 0) {
                SelectBox currencyBox = (SelectBox) getView().findViewById(R.id.currency);
                // The "ERROR" name is used only when an id is stored without its name.
                currencyBox.setEntity(currencyId, arguments.getString("REPORT_FILTER_CURRENCY_NAME", "ERROR"));
            }
            long accountId = arguments.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
            if (accountId > 0) {
                SelectBox accountBox = (SelectBox) getView().findViewById(R.id.account);
                accountBox.setEntity(accountId, arguments.getString("REPORT_FILTER_ACCOUNT_NAME", "ERROR"));
            }
            // The type spinner is always set, falling back to the ANY code when no type is stored.
            String accountType = arguments.getString("REPORT_FILTER_ACCOUNT_TYPE", AccountType.ANY.getCode());
            ((SpinnerBox) getView().findViewById(R.id.type)).setEntityKeyAndSelection(accountType);
        } else {
            barChart.setAlpha(1f);
        }
        return true;
    }

    @Override
    protected void saveFilterState() {
        // Copies the widgets back into the arguments that refreshReport reads; a select box
        // without matched text removes its keys so the filter falls back to 0, meaning none.
        Bundle arguments = getArguments();
        DateTimeBox filterDateView = (DateTimeBox) filterView.findViewById(R.id.filter_date);
        arguments.putLong("REPORT_FILTER_DATE", filterDateView.getTime());
        SelectBox currencyBox = (SelectBox) getView().findViewById(R.id.currency);
        if (currencyBox.hasMatchedText()) {
            arguments.putLong("REPORT_FILTER_CURRENCY_ID", currencyBox.getEntityId());
            arguments.putString("REPORT_FILTER_CURRENCY_NAME", currencyBox.getEntityName());
        } else {
            arguments.remove("REPORT_FILTER_CURRENCY_ID");
            arguments.remove("REPORT_FILTER_CURRENCY_NAME");
        }
        SelectBox accountBox = (SelectBox) getView().findViewById(R.id.account);
        if (accountBox.hasMatchedText()) {
            arguments.putLong("REPORT_FILTER_ACCOUNT_ID", accountBox.getEntityId());
            arguments.putString("REPORT_FILTER_ACCOUNT_NAME", accountBox.getEntityName());
        } else {
            arguments.remove("REPORT_FILTER_ACCOUNT_ID");
            arguments.remove("REPORT_FILTER_ACCOUNT_NAME");
        }
        arguments.putString("REPORT_FILTER_ACCOUNT_TYPE", ((SpinnerBox) getView().findViewById(R.id.type)).getEntityKey());
        // Opacity is restored before the base class runs its own save step.
        resetChart();
        super.saveFilterState();
    }

    @Override
    protected void resetChart() {
        barChart.setAlpha(1f);
    }
}
