/*
 * Builds a money-dynamics report: money_motion rows are summed per period and category into a
 * category tree and per-period totals, then drawn as a line chart and as a table with a frozen
 * category column and header row. The filter lives in the fragment's argument bundle:
 * loadFilterArguments seeds it, saveFilterState writes it back, and refreshReport reads it.
 * refreshReport also rebuilds periods, periodBounds, summaries, goods and summaryByPeriod on every
 * run. For the budget type, period balances are recomputed at each period end and active payment
 * templates add planned amounts. Both pager pages must hand their view to setView before initChart
 * runs the first refresh.
 */
package com.beldetec.budget.report;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.TitledScreen;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.browse.TableCellBuilder;
import com.beldetec.budget.browse.ViewCellBuilder;
import com.beldetec.budget.catalog.CategoryEditFragment;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.document.Repetition;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.journal.JournalFragment;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.ColorPickerBox;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.ReportPagerAdapter;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SpinnerBox;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * This screen shows balance cash flow.
 */
public class FilterScreen extends BaseReportFragment implements View.OnClickListener, OnChartValueSelectedListener {

    /**
     * Period keys in display order, one per chart point and table column. Index i here matches
     * index i in every GoodsNode.periodAmounts list and pair i in periodBounds, so all three must
     * be rebuilt together.
     */
    private final ArrayList<Long> periods = new ArrayList<Long>();
    /**
     * Zeroed template holding one PeriodAmount per period, built in refreshReport before any row
     * is read. findOrCreateGoods copies it, so each new node starts with period slots aligned to
     * periods.
     */
    private final ArrayList<PeriodAmount> summaries = new ArrayList<PeriodAmount>();
    /**
     * Top level of the category tree. With the hierarchy option on, nodes nest up to four deep
     * through children; otherwise every category sits directly here.
     */
    private final ArrayList<GoodsNode> goods = new ArrayList<GoodsNode>();
    /** Pairs of [start, end] bounds per period, parallel to periods list. */
    private final ArrayList<Long> periodBounds = new ArrayList<Long>();

    /**
     * Per-period totals keyed by period key, filled by accumulateSummary. Periods without rows
     * have no entry, which the chart treats as zero and the table as a blank cell.
     */
    private final HashMap<Long, PeriodAmount> summaryByPeriod = new HashMap<Long, PeriodAmount>();

    /**
     * The data and header scroll views copy each other's horizontal offset through listeners added
     * in initChart, so period titles stay above their value columns.
     */
    private HorizontalScrollView dataScroll;
    private HorizontalScrollView headerScroll;
    /**
     * tableHeader holds the scrolling period titles, fixedHeader the corner title, fixedColumn the
     * category names and dataTable the values. fixedColumn and dataTable always receive rows in
     * pairs, so row i of one lines up with row i of the other.
     */
    private TableLayout tableHeader;
    private TableLayout fixedHeader;
    private TableLayout fixedColumn;
    private TableLayout dataTable;
    /**
     * Base currency read from the CONFIGURATION_VALUES preferences in onCreateView; amounts are
     * reported in it when no currency filter is set.
     */
    private String currencyName;
    private Long currencyId;
    /**
     * Currency named in labels and used as the conversion target; reset to the base currency on
     * each refresh and switched to the filter currency when one is chosen.
     */
    private String displayCurrencyName;
    private Long displayCurrencyId;
    private boolean darkTheme = false;
    private SimpleDateFormat dateFormat;

    /**
     * Theme text colour, resolved once in onCreateView and applied to axes, legend and value
     * labels.
     */
    private int textColor;
    /**
     * Views handed over by the chart and table pages through setView; initChart does nothing until
     * both are non-null.
     */
    private View chartView;
    private View tableView;
    /**
     * Read from preferences in onCreateView before loadFilterArguments uses it; weeks start on
     * Monday unless the preference is set.
     */
    private Boolean sundayIsStartOfWeek;
    /**
     * When false, the motion query takes only plain income and expense directions; when true or
     * unset, borrow and lend directions count too.
     */
    private Boolean includeLoanInTurnover;
    private LineChart chart;
    /**
     * "LLL" gives the standalone abbreviated month name in the device locale, used as the label of
     * monthly periods.
     */
    private SimpleDateFormat monthFormat;

    /**
     * Pages in fixed order, chart at index 0 and table at index 1; onHiddenChanged relies on this
     * order.
     */
    private final ArrayList<TitledScreen> pages = new ArrayList<TitledScreen>();
    private DynamicsChartFragment chartPage;
    private DynamicsTableFragment tablePage;
    private ViewPager viewPager;
    /**
     * Dot indicators under the pager, one per page, updated when the selected page changes.
     */
    private ArrayList<ImageView> pageIndicators;

    /**
     * Creates instance of the class that shows balance cash flow data.
     */
    public FilterScreen() {
        super();
        // An empty bundle is set up front so loadFilterArguments and the filter code can put
        // values into getArguments without a null check.
        setArguments(new Bundle());
    }

    /**
     * Inflates the screen, reads display and week preferences, seeds the filter arguments and
     * fills the two spinners. Chart and table setup waits until the pager pages deliver their
     * views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_money_dynamics_main, container, false);

        darkTheme = BaseActivity.isDarkTheme();

        this.monthFormat = new SimpleDateFormat("LLL", getResources().getConfiguration().locale);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
        // The stored date pattern is stripped of its year and weekday parts so column labels stay
        // short: "dd/MM/yyyy" becomes "dd/MM", and "EEE-dd/MM/yy" also becomes "dd/MM".
        String datePattern = preferences.getString("DEFAULT_DATE_FORMAT", "dd/MM/yyyy")
                .replace("/yyyy", "").replace("/yy", "").replace("EEE-", "");
        this.dateFormat = new SimpleDateFormat(datePattern);
        // Both flags must be read before loadFilterArguments, which uses the week start to compute
        // the default from date.
        this.sundayIsStartOfWeek = preferences.getBoolean("SUNDAY_IS_START_OF_WEEK", false);
        this.includeLoanInTurnover = preferences.getBoolean("INCLUDE_LOAN_INTO_TURNOVER", false);

        loadFilterArguments();

        // Resolved before setupViews and before any chart styling, which both use textColor.
        textColor = resolveThemeColor(this.getActivity().getTheme(), android.R.attr.textColor);

        setupViews(view, true);

        // Base currency comes from a separate private preferences file, not from the default
        // preferences read above.
        final SharedPreferences preferences1 = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        this.currencyName = preferences1.getString("currency_name", "");
        // Stays zero when no base currency has been stored.
        this.currencyId = preferences1.getLong("currency_id", 0);

        ((SpinnerBox) view.findViewById(R.id.periodicity)).populate(periodicityOptions(), "W");
        ((SpinnerBox) view.findViewById(R.id.type)).populate(typeOptions(), null);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        // On low, medium and high density screens the type and periodicity spinners are stacked
        // vertically and sized to their content so both fit the narrower width.
        if (DisplayMetrics.DENSITY_LOW == metrics.densityDpi ||
                DisplayMetrics.DENSITY_MEDIUM == metrics.densityDpi ||
                DisplayMetrics.DENSITY_HIGH == metrics.densityDpi) {

            ((LinearLayout) view.findViewById(R.id.type_box)).setOrientation(LinearLayout.VERTICAL);

            view.findViewById(R.id.periodicity).getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.findViewById(R.id.type).getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        return view;
    }

    /**
     * Seeds the default filter and then, when a saved settings id is present, overwrites it with
     * the stored row. The default runs from the start of the week holding the first day of the
     * current month to the end of next month, by week. For example, if the month starts on a
     * Thursday and weeks start on Monday, the from date is the Monday three days earlier, so the
     * first column is a whole week.
     */
    @Override
    protected void loadFilterArguments() {
        final Bundle args = getArguments();
        args.putLong("REPORT_FILTER_FROM_DATE", DateUtils.startOfWeek(currentMonthStart(), sundayIsStartOfWeek));
        args.putLong("REPORT_FILTER_TO_DATE", DateUtils.endOfNextMonth(System.currentTimeMillis()));
        args.putString("REPORT_FILTER_PERIODICITY", "W");

        // Zero or a missing key means no saved settings, so the defaults above stay in place.
        long settingsId = args.getLong("BUNDLE_ARGUMENT_SETTINGS_ID", 0);
        if (settingsId > 0) {
            final Cursor cursor = querySettings(settingsId);
            if (null != cursor) {
                // Only the first row is read; date_type tells DatePeriod how to turn the stored
                // dates into range bounds.
                cursor.moveToFirst();
                args.putLong("REPORT_FILTER_FROM_DATE", DatePeriod.resolveStart(cursor.getString(cursor.getColumnIndex("date_type")), cursor.getLong(cursor.getColumnIndex("start_period_date"))));
                args.putLong("REPORT_FILTER_TO_DATE", DatePeriod.resolveEndOfPeriod(cursor.getString(cursor.getColumnIndex("date_type")), cursor.getLong(cursor.getColumnIndex("end_period_date"))));
                args.putString("REPORT_FILTER_TYPE", cursor.getString(cursor.getColumnIndex("type")));
                args.putString("REPORT_FILTER_PERIODICITY", cursor.getString(cursor.getColumnIndex("periodicity")));

                // An id of zero in this or any of the following columns means that filter was not
                // saved, and the matching argument keys stay unset.
                long id = cursor.getLong(cursor.getColumnIndex("category_id"));
                if (id > 0) {
                    // Saved settings carry a single category, stored as a one-element list to
                    // match the multi-category keys used everywhere else.
                    args.putLongArray("REPORT_FILTER_CATEGORY_ID_LIST", new long[]{id});
                    args.putStringArray("REPORT_FILTER_CATEGORY_NAME_LIST", new String[]{cursor.getString(cursor.getColumnIndex("category_name"))});
                }

                id = cursor.getLong(cursor.getColumnIndex("life_event_id"));
                if (id > 0) {
                    args.putLong("REPORT_FILTER_EVENT_ID", id);
                    args.putString("REPORT_FILTER_EVENT_NAME", cursor.getString(cursor.getColumnIndex("life_event_name")));
                }

                id = cursor.getLong(cursor.getColumnIndex("currency_id"));
                if (id > 0) {
                    args.putLong("REPORT_FILTER_CURRENCY_ID", id);
                    args.putString("REPORT_FILTER_CURRENCY_NAME", cursor.getString(cursor.getColumnIndex("currency_name")));
                }

                id = cursor.getLong(cursor.getColumnIndex("account_id"));
                if (id > 0) {
                    args.putLong("REPORT_FILTER_ACCOUNT_ID", id);
                    args.putString("REPORT_FILTER_ACCOUNT_NAME", cursor.getString(cursor.getColumnIndex("account_name")));
                }

                cursor.close();
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * When the base toggle returns true, the filter widgets are filled from the arguments and the
     * chart is dimmed to 0.3 alpha; otherwise full opacity is restored. The method always returns
     * true.
     */
    @Override
    protected boolean toggleFilter() {
        if (super.toggleFilter()) {
            chart.setAlpha(0.3f);

            final Bundle args = getArguments();

            // Zero or missing values leave the widget untouched, so only stored choices are pushed
            // back into it.
            long id = args.getLong("REPORT_FILTER_FROM_DATE", 0);
            if (id > 0) ((DateTimeBox) filterView.findViewById(R.id.from_date)).setTimeAndRefresh(id);

            id = args.getLong("REPORT_FILTER_TO_DATE", 0);
            if (id > 0) ((DateTimeBox) filterView.findViewById(R.id.to_date)).setTimeAndRefresh(id);

            id = args.getLong("REPORT_FILTER_EVENT_ID", 0);
            if (id > 0) ((SelectBox) getView().findViewById(R.id.event)).setEntity(id, args.getString("REPORT_FILTER_EVENT_NAME", "ERROR"));

            id = args.getLong("REPORT_FILTER_CURRENCY_ID", 0);
            if (id > 0) ((SelectBox) getView().findViewById(R.id.currency)).setEntity(id, args.getString("REPORT_FILTER_CURRENCY_NAME", "ERROR"));

            id = args.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
            if (id > 0) ((SelectBox) getView().findViewById(R.id.account)).setEntity(id, args.getString("REPORT_FILTER_ACCOUNT_NAME", "ERROR"));

            // Minimum and maximum are kept in cents and always written, so a missing value shows
            // as zero.
            id = args.getLong("REPORT_FILTER_MINIMUM", 0);
            ((CalculatorBox) getView().findViewById(R.id.minimum)).setText(String.valueOf(centsToAmount(id)));

            id = args.getLong("REPORT_FILTER_MAXIMUM", 0);
            ((CalculatorBox) getView().findViewById(R.id.maximum)).setText(String.valueOf(centsToAmount(id)));

            // Weekly is the default periodicity when none is stored, matching loadFilterArguments.
            final String periodicity = args.getString("REPORT_FILTER_PERIODICITY", "W");
            ((SpinnerBox) getView().findViewById(R.id.periodicity)).setEntityKeyAndSelection(periodicity);

            final long[] categoryIds = args.getLongArray("REPORT_FILTER_CATEGORY_ID_LIST");
            if (null != categoryIds && categoryIds.length > 0) {
                ((SelectBox) getView().findViewById(R.id.category)).setEntities(categoryIds, args.getStringArray("REPORT_FILTER_CATEGORY_NAME_LIST"));
            }

            // Budget is the default type when none is stored.
            final String type = args.getString("REPORT_FILTER_TYPE", ReportType.BUDGET.getCode());
            ((SpinnerBox) getView().findViewById(R.id.type)).setEntityKeyAndSelection(type);
        } else {
            chart.setAlpha(1.0f);
        }

        return true;
    }

    /**
     * Copies every filter widget into the argument bundle. A select box without a matched entry
     * removes both its id and name keys, so refreshReport reads zero for it and applies no filter
     * there.
     */
    @Override
    protected void saveFilterState() {
        final Bundle args = getArguments();
        args.putLong("REPORT_FILTER_FROM_DATE", ((DateTimeBox) filterView.findViewById(R.id.from_date)).getTime());
        args.putLong("REPORT_FILTER_TO_DATE", ((DateTimeBox) filterView.findViewById(R.id.to_date)).getTime());

        // getCoins yields the amount in cents, the unit toggleFilter converts back with
        // centsToAmount.
        args.putLong("REPORT_FILTER_MINIMUM", ((CalculatorBox) getView().findViewById(R.id.minimum)).getCoins());
        args.putLong("REPORT_FILTER_MAXIMUM", ((CalculatorBox) getView().findViewById(R.id.maximum)).getCoins());

        args.putString("REPORT_FILTER_PERIODICITY", ((SpinnerBox) getView().findViewById(R.id.periodicity)).getEntityKey());

        final SelectBox eventView = ((SelectBox) getView().findViewById(R.id.event));
        if (eventView.hasMatchedText()) {
            args.putLong("REPORT_FILTER_EVENT_ID", eventView.getEntityId());
            args.putString("REPORT_FILTER_EVENT_NAME", eventView.getEntityName());
        } else {
            args.remove("REPORT_FILTER_EVENT_ID");
            args.remove("REPORT_FILTER_EVENT_NAME");
        }

        final SelectBox categoryView = ((SelectBox) getView().findViewById(R.id.category));
        if (categoryView.hasMatchedText()) {
            args.putLongArray("REPORT_FILTER_CATEGORY_ID_LIST", categoryView.getEntityIdsArray());
            args.putStringArray("REPORT_FILTER_CATEGORY_NAME_LIST", categoryView.getEntityNamesArray());
        } else {
            args.remove("REPORT_FILTER_CATEGORY_ID_LIST");
            args.remove("REPORT_FILTER_CATEGORY_NAME_LIST");
        }

        final SelectBox currencyView = ((SelectBox) getView().findViewById(R.id.currency));
        if (currencyView.hasMatchedText()) {
            args.putLong("REPORT_FILTER_CURRENCY_ID", currencyView.getEntityId());
            args.putString("REPORT_FILTER_CURRENCY_NAME", currencyView.getEntityName());
        } else {
            args.remove("REPORT_FILTER_CURRENCY_ID");
            args.remove("REPORT_FILTER_CURRENCY_NAME");
        }

        final SelectBox accountView = ((SelectBox) getView().findViewById(R.id.account));
        if (accountView.hasMatchedText()) {
            args.putLong("REPORT_FILTER_ACCOUNT_ID", accountView.getEntityId());
            args.putString("REPORT_FILTER_ACCOUNT_NAME", accountView.getEntityName());
        } else {
            args.remove("REPORT_FILTER_ACCOUNT_ID");
            args.remove("REPORT_FILTER_ACCOUNT_NAME");
        }

        args.putString("REPORT_FILTER_TYPE", ((SpinnerBox) getView().findViewById(R.id.type)).getEntityKey());

        // The chart dimming from toggleFilter is undone before the base class handles the rest of
        // the save.
        resetChart();
        super.saveFilterState();
    }

    @Override
    protected void resetChart() {
        chart.setAlpha(1.0f);
    }

    /**
     * Returns a copy of the list with a copy of every item.
     */
    public static ArrayList<PeriodAmount> copySummaries(ArrayList<PeriodAmount> source) {
        // Sized to the source so the list grows no further while copying.
        final ArrayList<PeriodAmount> result = new ArrayList<PeriodAmount>(source.size());
        for (final PeriodAmount item : source) {
            // Each node needs its own objects, because addToGoods adds into them in place; sharing
            // items between nodes would merge their amounts.
            result.add(new PeriodAmount(item));
        }
        return result;
    }

    /**
     * Normalizes period start to day boundary (removes time component).
     */
    private long periodStart(long timestamp) {
        return DateUtils.startOfDay(timestamp);
    }

    /**
     * Computes the balance at a given date: the last stored money_balance before the start of
     * the month containing the date plus the money_motion after that up to the date,
     * converted into the display currency.
     *
     * @param toDate      the date (inclusive) the balance is computed for
     * @param accountId   optional account filter (0 = all)
     * @param currencyId  optional currency filter (0 = all)
     * @return balance in cents at the given date
     */
    private long computeBalanceAt(long toDate, long accountId, long currencyId) {
        // The balance query starts at the first day of toDate's month: the stored snapshot before
        // that day plus the motions from that day through toDate.
        final Long fromDate = DateUtils.startOfMonth(toDate);

        final SQLiteDatabase database = HandyApplication.getDatabase().getReadableDatabase();
        final Cursor cursor = database.rawQuery(buildBalanceQuery(fromDate, toDate, accountId, currencyId), new String[0]);
        long balance = 0L;
        // The query returns one row per currency with a non-zero total, and each row is converted
        // separately.
        if (cursor != null) {
            if(cursor.getCount()>0) {
                while (cursor.moveToNext()) {
                    final long bal = cursor.getLong(cursor.getColumnIndex("amount"));
                    final long cId = cursor.getLong(cursor.getColumnIndex("currency_id"));
                    // displayCurrencyId is unboxed here, so refreshReport must have set it before
                    // calling. Rows already in the display currency are added as is; others are
                    // converted at toDate's rates, with BigDecimal.ONE as the last argument only
                    // when the display currency is the base currency.
                    if(displayCurrencyId == cId) {
                        balance += bal;
                    } else {
                        balance += toCents(convertAmountWithRates(toDate, centsToAmount(bal), cId, displayCurrencyId, null, displayCurrencyId == this.currencyId ? BigDecimal.ONE : null));
                    }
                }
            }
            cursor.close();
        }
        return balance;
    }

    /**
     * Rebuilds all report data from the filter arguments. If the chart has not been created yet,
     * it calls initChart instead, which calls back here once both page views exist and the chart
     * is set up.
     */
    @Override
    public void refreshReport() {
        if (chart == null) {
            initChart();
        } else {
            // The display currency is reset on every run so a cleared currency filter falls back
            // to the base currency.
            displayCurrencyName = currencyName;
            displayCurrencyId = currencyId;
            final Bundle args = getArguments();
            // Defaults apply when the arguments lack a value; fromDate is advanced period by
            // period below.
            long fromDate = args.getLong("REPORT_FILTER_FROM_DATE", currentMonthStart());
            final long toDate = args.getLong("REPORT_FILTER_TO_DATE", DateUtils.endOfNextMonth(System.currentTimeMillis()));

            final long accountId = args.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
            final long eventId = args.getLong("REPORT_FILTER_EVENT_ID", 0);
            final long[] categoryIds = args.getLongArray("REPORT_FILTER_CATEGORY_ID_LIST");
            final long minimum = args.getLong("REPORT_FILTER_MINIMUM", 0);
            final long maximum = args.getLong("REPORT_FILTER_MAXIMUM", 0);
            final String periodicity = args.getString("REPORT_FILTER_PERIODICITY", "W");
            final String type = args.getString("REPORT_FILTER_TYPE", ReportType.BUDGET.getCode());

            final long currencyId = args.getLong("REPORT_FILTER_CURRENCY_ID", 0);
            // A currency filter switches the labels to that currency and makes the row loop below
            // use the amount column instead of base_amount.
            if(currencyId>0){
                displayCurrencyName = args.getString("REPORT_FILTER_CURRENCY_NAME", "ERR");
                displayCurrencyId = currencyId;
            }

            final SQLiteDatabase database = HandyApplication.getDatabase().getReadableDatabase();
            // The query is issued first, but its rows are read only after the period template is
            // rebuilt, since findOrCreateGoods copies summaries for every new node.
            final Cursor cursor = database.rawQuery(buildMotionsQuery(fromDate, toDate, accountId, eventId, periodicity, categoryIds, type, currencyId), new String[0]);
            // All derived lists are cleared so a refresh never mixes periods or nodes from a
            // previous filter.
            periods.clear();
            summaries.clear();
            goods.clear();
            periodBounds.clear();
            summaryByPeriod.clear();
            // Walks from the from date to the to date one period at a time, recording bounds and a
            // zeroed template per period. Weekly example with a Monday start: a Wednesday from
            // date gives start Monday, end Sunday at end of day, and the next from date the
            // following Monday; the loop stops once that next date passes toDate.
            while (fromDate <= toDate) {
                final long startDate, endDate;
                // Monthly periods span a calendar month and daily periods a single day, both at
                // day granularity.
                if ("M".equals(periodicity)) {
                    startDate = DateUtils.startOfMonth(fromDate);
                    endDate = DateUtils.endOfMonth(startDate);
                } else if ("W".equals(periodicity)) {
                    startDate = DateUtils.startOfWeek(fromDate, sundayIsStartOfWeek);
                    endDate = DateUtils.endOfDay(DateUtils.addDays(startDate, 6));
                } else {
                    startDate = DateUtils.startOfDay(fromDate);
                    endDate = DateUtils.endOfDay(startDate);
                }

                periodBounds.add(startDate);    // [2k] = start bound
                periodBounds.add(endDate);      // [2k+1] = end bound

                // Periods are keyed by the start of day of their start date
                final long periodKey = periodStart(startDate);

                // Budget templates carry the income, expenditure and planned fields; other types
                // carry a single amount.
                if(ReportType.BUDGET.getCode().equals(type)) {
                    summaries.add(new PeriodAmount(periodKey, 0L, 0L, 0L, 0L));
                } else {
                    summaries.add(new PeriodAmount(periodKey, 0L));
                }

                periods.add(periodKey);
                final long nextFromDate;

                // The next step is taken from the period start rather than from fromDate, so each
                // period begins exactly one unit after the previous start.
                if ("M".equals(periodicity)) {
                    nextFromDate = DateUtils.addMonths(startDate, 1);
                } else if ("W".equals(periodicity)) {
                    nextFromDate = DateUtils.addDays(startDate, 7);
                } else {
                    nextFromDate = DateUtils.addDays(startDate, 1);
                }

                fromDate = nextFromDate;
            }
            long total = 0;
            // Each row is one grouped sum per category, period and, for the budget type,
            // direction.
            if(cursor!=null&&cursor.getCount()>0) {
                while (cursor.moveToNext()) {
                    // start_period_date is computed in SQL and must equal a period key built
                    // above, or addToGoods finds no slot for the row.
                    final long startPeriodDate = cursor.getLong(cursor.getColumnIndex("start_period_date"));
                    final String categoryName = cursor.getString(cursor.getColumnIndex("category_name"));
                    final long baseAmount = cursor.getLong(cursor.getColumnIndex("base_amount"));
                    long amount = cursor.getLong(cursor.getColumnIndex("amount"));
                    final long categoryId = cursor.getLong(cursor.getColumnIndex("category_id"));

                    String direction = null;
                    // The direction column is grouped and read only for the budget type; other
                    // types leave direction null.
                    if (ReportType.BUDGET.getCode().equals(type)) {
                        direction = cursor.getString(cursor.getColumnIndex("direction"));
                    }

                    // Without a currency filter the summed base_amount is used and labels show the
                    // base currency; with a filter, the summed amount in that currency.
                    if(currencyId <= 0){
                        amount = baseAmount;
                    }
                    // A motion without a category gets no name from the left join and is labelled
                    // with the unknown-category string.
                    final String categoryName2 = (null == categoryName) ? getString(R.string.unknown_report_category) : categoryName;
                    final long startPeriod = periodStart(startPeriodDate);

                    // With the hierarchy option the ancestor ids and names go to
                    // accumulateCategoryRow, which adds the amount at every level; without it each
                    // category becomes one flat node.
                    if(isCategoryHierarchyInLists()) {
                        final String category4Name = cursor.getString(cursor.getColumnIndex("category_4_name"));
                        final long category4Id = cursor.getLong(cursor.getColumnIndex("category_4_id"));
                        final String category3Name = cursor.getString(cursor.getColumnIndex("category_3_name"));
                        final long category3Id = cursor.getLong(cursor.getColumnIndex("category_3_id"));
                        final String category2Name = cursor.getString(cursor.getColumnIndex("category_2_name"));
                        final long category2Id = cursor.getLong(cursor.getColumnIndex("category_2_id"));

                        accumulateCategoryRow(type, cursor, categoryName2, categoryId, direction, amount, startPeriod, category4Name, category4Id, category3Name, category3Id, category2Name, category2Id);
                    } else {
                        final String colorData = cursor.getString(cursor.getColumnIndex("color_data"));
                        final GoodsNode category = findOrCreateGoods(categoryId, categoryName2, colorData, goods);
                        addToGoods(category, startPeriod, amount, type, direction);
                    }

                    // Accumulate period totals
                    accumulateSummary(type, direction, amount, startPeriod);
                    // This running total labels only the non-budget types; the budget label shows
                    // the last computed balance instead.
                    total += amount;
                }
            }

            cursor.close();

            if (ReportType.BUDGET.getCode().equals(type)) {
                // For each period, the balance at its end replaces the summed balance
                long balance = 0;
                // periodIndex moves in step with periods, so periodIndex*2+1 always points at the
                // end bound of the same period.
                int periodIndex = 0;
                for (Long periodStartBound: periods) {
                    // Each call runs its own database query at the period's end bound; the last
                    // value stays in balance for the total label.
                    balance = computeBalanceAt(periodBounds.get(periodIndex*2+1), accountId, currencyId);
                    periodIndex++;
                    final PeriodAmount entry = summaryByPeriod.get(periodStartBound);
                    // Periods without motions still get an entry so the balance line has a value
                    // there. The planned balance starts equal to the actual balance and is moved
                    // later by planned templates.
                    if(entry!=null) {
                        entry.balance = balance;
                        entry.plannedBalance = balance;
                    } else {
                        final PeriodAmount added = new PeriodAmount(0L, null);
                        summaryByPeriod.put(periodStartBound, added);
                        added.income = 0L;
                        added.expenditure = 0L;
                        added.balance = balance;
                        added.plannedIncome = 0L;
                        added.plannedExpenditure = 0L;
                        added.plannedBalance = balance;
                    }
                }
                // Show the balance at the end of the last period
                ((TextView) getView().findViewById(R.id.total)).setText(getString(R.string.total_lbl) + " " + formatAmount(centsToAmount(balance)) + " " + displayCurrencyName);

            } else {
                ((TextView) getView().findViewById(R.id.total)).setText(getString(R.string.total_lbl) + " " + formatAmount(centsToAmount(total)) + " " + displayCurrencyName);
            }

            // Load planned (scheduled) operations from payment_template
            if (ReportType.BUDGET.getCode().equals(type)) {
                // Planned templates are loaded after the balances are set, so each period's
                // plannedBalance starts from its computed balance and then moves by that period's
                // planned amounts.
                loadPlannedTemplates(toDate, periodicity, currencyId, eventId, accountId, categoryIds);
            }

            final ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

            // The budget type draws three fixed lines, income, expenditure and balance, from
            // summaryByPeriod, using zero where a period has no entry; other types draw one line
            // per category node.
            if(ReportType.BUDGET.getCode().equals(type)){
                final ArrayList<Entry> incomeYVals = new ArrayList<Entry>();
                final ArrayList<Entry> expenditureYVals = new ArrayList<Entry>();
                final ArrayList<Entry> balanceYVals = new ArrayList<Entry>();

                // The x index i in each Entry ties the point to label i in xValues, which follows
                // the same order.
                for (int i = 0; i < periods.size(); i++) {
                    if(summaryByPeriod.containsKey(periods.get(i))) {
                        incomeYVals.add(new Entry(centsToAmount(summaryByPeriod.get(periods.get(i)).income).floatValue(), i));
                        expenditureYVals.add(new Entry(centsToAmount(summaryByPeriod.get(periods.get(i)).expenditure).floatValue(), i));
                        balanceYVals.add(new Entry(centsToAmount(summaryByPeriod.get(periods.get(i)).balance).floatValue(), i));
                    } else {
                        incomeYVals.add(new Entry(0f, i));
                        expenditureYVals.add(new Entry(0f, i));
                        balanceYVals.add(new Entry(0f, i));
                    }
                }

                // create a dataset and give it a type
                final int incomeColor = BaseBudgetFragment.getColor(R.color.income);
                // The three budget data sets share styling and differ only in values, label and
                // colour.
                final LineDataSet set1 = new LineDataSet(incomeYVals, getString(R.string.income));
                set1.setAxisDependency(YAxis.AxisDependency.LEFT);
                set1.setColor(incomeColor);
                set1.setCircleColor(incomeColor);
                set1.setLineWidth(2f);
                set1.setCircleSize(3f);
                set1.setFillAlpha(65);
                set1.setFillColor(incomeColor);
                set1.setDrawCircleHole(false);
                set1.setHighLightColor(Color.rgb(244, 117, 117));
                set1.setValueFormatter(new AmountFormatter3());
                dataSets.add(set1); // add the datasets

                // create a dataset and give it a type
                final int expenditureColor = BaseBudgetFragment.getColor(R.color.expenditure);
                final LineDataSet set2 = new LineDataSet(expenditureYVals, getString(R.string.expenditure));
                set2.setAxisDependency(YAxis.AxisDependency.LEFT);
                set2.setColor(expenditureColor);
                set2.setCircleColor(expenditureColor);
                set2.setLineWidth(2f);
                set2.setCircleSize(3f);
                set2.setFillAlpha(65);
                set2.setFillColor(expenditureColor);
                set2.setDrawCircleHole(false);
                set2.setHighLightColor(Color.rgb(244, 117, 117));
                set2.setValueFormatter(new AmountFormatter3());
                dataSets.add(set2); // add the datasets

                // create a dataset and give it a type
                final int balanceColor = BaseBudgetFragment.getColor(R.color.balance);
                final LineDataSet set3 = new LineDataSet(balanceYVals, getString(R.string.balance));
                set3.setAxisDependency(YAxis.AxisDependency.LEFT);
                set3.setColor(balanceColor);
                set3.setCircleColor(balanceColor);
                set3.setLineWidth(2f);
                set3.setCircleSize(3f);
                set3.setFillAlpha(65);
                set3.setFillColor(balanceColor);
                set3.setDrawCircleHole(false);
                set3.setHighLightColor(Color.rgb(244, 117, 117));
                set3.setValueFormatter(new AmountFormatter3());
                dataSets.add(set3); // add the datasets

            } else {
                // a single top category with children is shown by its children
                ArrayList<GoodsNode> all = goods;
                // A single top node with children, such as everything under one parent category,
                // is replaced by its children so the chart shows the breakdown rather than one
                // line.
                if(all.size()==1&&all.get(0).children.size()>0){
                    all = all.get(0).children;
                }

                for (final GoodsNode goodsNode : all) {
                    final ArrayList<Entry> yVals = new ArrayList<Entry>();

                    // One entry per period slot; slots with a null amount are drawn at zero so
                    // every line spans all periods.
                    for (int i = 0; i < goodsNode.periodAmounts.size(); i++) {
                        if (goodsNode.periodAmounts.get(i).amount!=null) {
                            yVals.add(new Entry(centsToAmount(goodsNode.periodAmounts.get(i).amount).floatValue(), i));
                        } else {
                            yVals.add(new Entry(0f, i));
                        }
                    }
                    // The node's stored colour data is parsed, with a default colour when it
                    // cannot be.
                    final int color = parseColorOrDefault(goodsNode.colorData);
                    // create a dataset and give it a type
                    final LineDataSet set = new LineDataSet(yVals, goodsNode.name);
                    set.setAxisDependency(YAxis.AxisDependency.LEFT);
                    set.setColor(color);
                    set.setCircleColor(color);
                    set.setLineWidth(2f);
                    set.setCircleSize(3f);
                    set.setFillAlpha(65);
                    set.setFillColor(color);
                    set.setDrawCircleHole(false);
                    set.setHighLightColor(Color.rgb(244, 117, 117));
                    set.setValueFormatter(new AmountFormatter3());
                    dataSets.add(set); // add the datasets
                }
            }

            // create a data object with the datasets
            final ArrayList<String> xValues = new ArrayList<String>();
            // Labels are built from periods in order, matching the x indexes used in every data
            // set.
            for (final Long period: periods) {
                final String xValue = formatPeriod(periodicity, period);
                xValues.add(xValue);
            }
            final LineData data = new LineData(xValues, dataSets);
            data.setValueTextSize(resolveThemeValue(getMainActivity().getTheme(), R.attr.handyReportTextSize));

            // With more than three periods, value labels are turned off so the points are not
            // crowded with text.
            if(periods.size()>3) {
                data.setValueTextColor(R.color.transparent);
                data.setDrawValues(false);
            } else {
                data.setValueTextColor(textColor);
                data.setDrawValues(true);
            }
            chart.setData(data);

            chart.zoom(0, 0, 0, 0);
            chart.invalidate();

            // The table is built last, from the same lists and totals the chart used.
            buildTables(type, periodicity);
        }
    }

    /**
     * Monthly keys show as the month name; daily and weekly keys show the short day pattern, so a
     * week is labelled by its first day.
     */
    private String formatPeriod(String periodicity, long period) {
        final String xValue;
        if("M".equals(periodicity)) xValue = monthFormat.format(new Date(period));
        else xValue = dateFormat.format(new Date(period));
        return xValue;
    }

    /** Accumulates amounts into the flat summary for a given period. */
    private void accumulateSummary(String type, String direction, long amount, long summaryPeriod) {
        // Adds one amount to a period's totals. The budget type updates the actual fields, PLANNED
        // updates the planned fields, and income directions raise the balance while any other
        // direction lowers it. Example: budget income 500 then expense 200 in one period gives
        // income 500, expenditure 200 and balance 300, which refreshReport later replaces with the
        // computed balance.
        PeriodAmount added = summaryByPeriod.get(summaryPeriod);
        if(ReportType.BUDGET.getCode().equals(type)) {
            if(added == null) {
                added = new PeriodAmount(0L, null);
                summaryByPeriod.put(summaryPeriod, added);
                added.income = 0L;
                added.expenditure = 0L;
                added.balance = 0L;
                added.plannedBalance = 0L;
                added.plannedExpenditure = 0L;
                added.plannedIncome = 0L;
            }
            if(DocumentType.isIncomingCode(direction)){
                added.income = added.income + amount;
                added.balance = added.balance + amount;
            }else{
                added.expenditure = added.expenditure + amount;
                added.balance = added.balance - amount;
            }
        } else if(ReportType.PLANNED.getCode().equals(type)) {
            if(added == null) {
                added = new PeriodAmount(0L, null);
                summaryByPeriod.put(summaryPeriod, added);
                added.income = 0L;
                added.expenditure = 0L;
                added.balance = 0L;
                added.plannedBalance = 0L;
                added.plannedExpenditure = 0L;
                added.plannedIncome = 0L;
            }
            if(DocumentType.isIncomingCode(direction)){
                added.plannedIncome = added.plannedIncome + amount;
                added.plannedBalance = added.plannedBalance + amount;
            }else{
                added.plannedExpenditure = added.plannedExpenditure + amount;
                added.plannedBalance = added.plannedBalance - amount;
            }
        } else if(added != null) {
            added.amount = added.amount + amount;
        }else{
            summaryByPeriod.put(summaryPeriod, new PeriodAmount(0L, amount));
        }
    }

    /**
     * Adds a row into the category tree: category_4 -> category_3 -> category_2 -> category (leaf).
     * A category without parents is added to the top level of the tree.
     */
    private void accumulateCategoryRow(String type, Cursor cursor, String categoryName, long categoryId, String direction, long amount, long startPeriod, String category4Name, long category4Id, String category3Name, long category3Id, String category2Name, long category2Id) {

        // The branch is chosen by which ancestor ids are non-zero: parent only, parent and
        // grandparent, or all three, with the topmost ancestor at the tree's top level; any other
        // combination puts the leaf at the top. The amount goes to every node on the path, so a
        // parent's row shows its subtree sum. Example: a leaf under parent 7 under 3 adds 100 to
        // nodes 3, 7 and the leaf.
        if(category4Id == 0 && category3Id == 0 && category2Id > 0) {
            final GoodsNode category2 = findOrCreateGoods(category2Id, category2Name, cursor.getString(cursor.getColumnIndex("category_2_color")), this.goods);
            addToGoods(category2, startPeriod, amount, type, direction);
            final GoodsNode category = findOrCreateGoods(categoryId, categoryName, cursor.getString(cursor.getColumnIndex("color_data")), category2.children);
            addToGoods(category, startPeriod, amount, type, direction);
        } else if(category4Id == 0 && category3Id > 0 && category2Id > 0) {
            final GoodsNode category3 = findOrCreateGoods(category3Id, category3Name, cursor.getString(cursor.getColumnIndex("category_3_color")), this.goods);
            final GoodsNode category2 = findOrCreateGoods(category2Id, category2Name, cursor.getString(cursor.getColumnIndex("category_2_color")), category3.children);
            addToGoods(category3, startPeriod, amount, type, direction);
            addToGoods(category2, startPeriod, amount, type, direction);
            final GoodsNode category = findOrCreateGoods(categoryId, categoryName, cursor.getString(cursor.getColumnIndex("color_data")), category2.children);
            addToGoods(category, startPeriod, amount, type, direction);
        } else if(category4Id > 0 && category3Id > 0 && category2Id > 0) {
            final GoodsNode category4 = findOrCreateGoods(category4Id, category4Name, cursor.getString(cursor.getColumnIndex("category_4_color")), this.goods);
            final GoodsNode category3 = findOrCreateGoods(category3Id, category3Name, cursor.getString(cursor.getColumnIndex("category_3_color")), category4.children);
            final GoodsNode category2 = findOrCreateGoods(category2Id, category2Name, cursor.getString(cursor.getColumnIndex("category_2_color")), category3.children);
            addToGoods(category4, startPeriod, amount, type, direction);
            addToGoods(category3, startPeriod, amount, type, direction);
            addToGoods(category2, startPeriod, amount, type, direction);
            final GoodsNode category = findOrCreateGoods(categoryId, categoryName, cursor.getString(cursor.getColumnIndex("color_data")), category2.children);
            addToGoods(category, startPeriod, amount, type, direction);
        } else {
            final GoodsNode category = findOrCreateGoods(categoryId, categoryName, cursor.getString(cursor.getColumnIndex("color_data")), this.goods);
            addToGoods(category, startPeriod, amount, type, direction);
        }
    }

    /**
     * Loads scheduled (planned) operations from payment_template and adds them to the budget data
     * as planned income/expense amounts.
     * Uses the same filter parameters as the actual data query.
     */
    private void loadPlannedTemplates(long toDate, String periodicity, long currencyId, long eventId, long accountId, long[] categoryIds) {
        // Selects payment templates with the same category columns, hierarchy joins and category
        // filters as buildMotionsQuery.
        final StringBuilder sql = new StringBuilder("SELECT a.*, ");
        // currency name
        sql.append("v.name AS currency_name");
        // category (leaf)
        sql.append(",w.name AS category_name");

        sql.append(",w.color_data AS color_data");

        if(isCategoryHierarchyInLists()) {
            // category level 2
            sql.append(",k.name AS category_2_name");
            // category level 3
            sql.append(",l.name AS category_3_name");
            // category level 4
            sql.append(",m.name AS category_4_name");

            sql.append(",k.color_data AS category_2_color");
            sql.append(",l.color_data AS category_3_color");
            sql.append(",m.color_data AS category_4_color");

            sql.append(",k.id AS category_2_id");
            sql.append(",l.id AS category_3_id");
            sql.append(",m.id AS category_4_id");
        }

        sql.append(" FROM payment_template a");

        sql.append(" LEFT JOIN currency v ON a.currency_id = v.id");
        sql.append(" LEFT JOIN category w ON a.category_id = w.id");

        if(isCategoryHierarchyInLists()) {
            sql.append(" LEFT JOIN category k ON w.parent_id = k.id");

            sql.append(" LEFT JOIN category l ON k.parent_id = l.id");

            sql.append(" LEFT JOIN category m ON l.parent_id = m.id");
        }

        // Active, posted templates other than on-demand ones whose next date is before toDate.
        // There is no lower bound, so occurrences earlier than the first period find no slot in
        // addToGoods, and their summaryByPeriod keys match no period the chart or table reads.
        sql.append(" WHERE a.active = '1' ");
        sql.append(" AND a.next_date < '").append(toDate).append("' ");
        sql.append(" AND posted = '1' ");
        sql.append(" AND repetition != '").append(Repetition.ON_DEMAND.getCode()).append("' ");

        // Currency, account and event filters mirror the motion query so planned and actual
        // figures cover the same subset.
        if (currencyId > 0) {
            sql.append(" AND a.currency_id = '").append(currencyId).append("' ");
        }

        if (accountId > 0) {
            sql.append(" AND a.account_id = '").append(accountId).append("' ");
        }

        if (eventId > 0) {
            sql.append(" AND a.life_event_id = '").append(eventId).append("' ");
        }

        // With the hierarchy option, a chosen category matches a template whose leaf or any
        // ancestor has that id.
        if (null != categoryIds && categoryIds.length > 0) {
            if(isCategoryHierarchyInLists()) {
                sql.append(" AND ((w.id IN (").append(joinIds(categoryIds)).append(")) ");
                sql.append(" OR (k.id IN (").append(joinIds(categoryIds)).append(")) ");
                sql.append(" OR (l.id IN (").append(joinIds(categoryIds)).append(")) ");
                sql.append(" OR (m.id IN (").append(joinIds(categoryIds)).append(")) ");
                sql.append(") ");
            } else {
                sql.append(" AND a.category_id IN (").append(joinIds(categoryIds)).append(") ");
            }
        } else {
            // With no category chosen, categories marked hidden in reports are left out at every
            // level of the path.
            sql.append(" AND (w.hide_in_reports IS NULL OR w.hide_in_reports != '1' ) ");
            if(isCategoryHierarchyInLists()) {
                sql.append(" AND (k.hide_in_reports IS NULL OR k.hide_in_reports != '1' ) ");
                sql.append(" AND (l.hide_in_reports IS NULL OR l.hide_in_reports != '1' ) ");
                sql.append(" AND (m.hide_in_reports IS NULL OR m.hide_in_reports != '1' ) ");
            }
        }

        sql.append(" ORDER BY a.next_date");

        final SQLiteDatabase database = HandyApplication.getDatabase().getReadableDatabase();
        final Cursor cursor = database.rawQuery(sql.toString(), new String[0]);
        try {

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    final String repetition = cursor.getString(cursor.getColumnIndex("repetition"));
                    // The amount is stored as text and becomes cents by parsing and multiplying by
                    // HUNDRED, so "12.50" in the target currency gives 1250.
                    final String amountAsString = cursor.getString(cursor.getColumnIndex("amount"));
                    long nextDate = cursor.getLong(cursor.getColumnIndex("next_date"));
                    final String direction = cursor.getString(cursor.getColumnIndex("direction"));
                    final String categoryName = cursor.getString(cursor.getColumnIndex("category_name"));
                    final long categoryId = cursor.getLong(cursor.getColumnIndex("category_id"));

                    long amount;
                    // Without a currency filter, a template in another currency is converted to
                    // the base currency at its first next date, and that one converted amount is
                    // reused for every later occurrence.
                    if(currencyId == 0) {
                        final long cId = cursor.getLong(cursor.getColumnIndex("currency_id"));
                        if(cId != this.currencyId.longValue()) {
                            final BigDecimal amountValue = parseAmountOrZero(amountAsString);
                            amount = toCents(convertAmountWithRates(nextDate, amountValue, cId, this.currencyId, null, BigDecimal.ONE)).longValue();
                        }else{
                            amount = parseAmountOrZero(amountAsString).multiply(HUNDRED).longValue();
                        }
                    }else{
                        final BigDecimal amountValue = parseAmountOrZero(amountAsString);
                        amount = amountValue.multiply(HUNDRED).longValue();
                    }

                    // Walk the repetition schedule and add each occurrence before toDate
                    while (nextDate < toDate) {
                        // The period key uses the same DateUtils calls as the period loop in
                        // refreshReport, so an occurrence lands in the matching slot.
                        final long periodStart;
                        if ("M".equals(periodicity)) {
                            periodStart = periodStart(DateUtils.startOfMonth(nextDate));
                        } else if ("W".equals(periodicity)) {
                            periodStart = periodStart(DateUtils.startOfWeek(nextDate, sundayIsStartOfWeek));
                        } else {
                            periodStart = periodStart(DateUtils.startOfDay(nextDate));
                        }

                        if(isCategoryHierarchyInLists()) {
                            final String category4Name = cursor.getString(cursor.getColumnIndex("category_4_name"));
                            final long category4Id = cursor.getLong(cursor.getColumnIndex("category_4_id"));
                            final String category3Name = cursor.getString(cursor.getColumnIndex("category_3_name"));
                            final long category3Id = cursor.getLong(cursor.getColumnIndex("category_3_id"));
                            final String category2Name = cursor.getString(cursor.getColumnIndex("category_2_name"));
                            final long category2Id = cursor.getLong(cursor.getColumnIndex("category_2_id"));

                            // The PLANNED type makes addToGoods and accumulateSummary write the
                            // planned fields rather than the actual ones.
                            accumulateCategoryRow(ReportType.PLANNED.getCode(), cursor, categoryName, categoryId, direction, amount, periodStart, category4Name, category4Id, category3Name, category3Id, category2Name, category2Id);

                        } else {
                            final GoodsNode category = findOrCreateGoods(categoryId, categoryName, cursor.getString(cursor.getColumnIndex("color_data")), this.goods);
                            // Add to goods node's period data
                            addToGoods(category, periodStart, amount, ReportType.PLANNED.getCode(), direction);
                        }

                        accumulateSummary(ReportType.PLANNED.getCode(), direction, amount, periodStart);

                        final long newNextDate = nextRecurringDate(repetition, nextDate);
                        // Stops when the schedule does not move forward, which would otherwise
                        // repeat the same occurrence endlessly.
                        if(newNextDate <= nextDate) break;
                        nextDate = newNextDate;
                    }
                }
            }
        } finally {
            // The cursor is closed in finally so it is released even if processing a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finds the slot whose periodKey equals startPeriod and adds the amount to the field chosen by
     * type and direction, starting from the amount itself when the field is null. Only the first
     * matching slot is changed, and an amount with no matching slot is dropped.
     */
    private void addToGoods(GoodsNode goods, long startPeriod, long amount, String type, String direction) {

        for (final PeriodAmount item: goods.periodAmounts) {
            if(startPeriod == item.periodKey){
                if(ReportType.BUDGET.getCode().equals(type)){
                    if(DocumentType.isIncomingCode(direction)){
                        if(item.income==null) {
                            item.income = amount;
                        } else {
                            item.income = item.income + amount;
                        }
                    }else{
                        if(item.expenditure==null) {
                            item.expenditure = amount;
                        } else {
                            item.expenditure = item.expenditure + amount;
                        }
                    }
                } else if(ReportType.PLANNED.getCode().equals(type)) {
                    if(DocumentType.isIncomingCode(direction)) {
                        if (item.plannedIncome == null) {
                            item.plannedIncome = amount;
                        } else {
                            item.plannedIncome = item.plannedIncome + amount;
                        }
                    } else {
                        if (item.plannedExpenditure == null) {
                            item.plannedExpenditure = amount;
                        } else {
                            item.plannedExpenditure = item.plannedExpenditure + amount;
                        }
                    }
                } else if (item.amount == null) {
                    item.amount = amount;
                } else {
                    item.amount = item.amount + amount;
                }
                break;
            }
        }
    }

    /**
     * Linear search by id within one level; a missing node is created with a copy of the period
     * template and appended, so nodes keep first-seen order until sortGoods.
     */
    private GoodsNode findOrCreateGoods(long goodId, String goodName, String colorData, ArrayList<GoodsNode> goodsList) {
        GoodsNode added = null;
        for (final GoodsNode item: goodsList) {
            if(goodId == item.id){
                added = item;
                break;
            }
        }
        if(added==null) {
            added = new GoodsNode(goodId, goodName, colorData, copySummaries(summaries));
            goodsList.add(added);
        }
        return added;
    }

    /**
     * Sorts each level of the four-level tree, deepest children first, and the top level last, all
     * with the same comparator.
     */
    private void sortGoods(Comparator sort) {
        for (final GoodsNode category4: goods) {
            for (final GoodsNode category3: category4.children) {
                for (final GoodsNode category2: category3.children) {
                    Collections.sort(category2.children, sort);
                }
                Collections.sort(category3.children, sort);
            }
            Collections.sort(category4.children, sort);
        }
        Collections.sort(goods, sort);
    }

    /**
     * Clears the four tables and rebuilds them: a header title row and separator, one row pair per
     * node, then a grand total row pair. Two posted runnables equalise widths after layout.
     */
    private void buildTables(String type, String periodicity) {
        this.dataTable.removeAllViews();
        this.tableHeader.removeAllViews();
        this.fixedColumn.removeAllViews();
        this.fixedHeader.removeAllViews();

        // Sort goods list by name
        sortGoods(new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareGoods((GoodsNode) lhs, (GoodsNode) rhs);
            }
            public int compareGoods(GoodsNode o1, GoodsNode o2) {
                // Nodes with a null name compare equal, and since Collections.sort is stable they
                // keep their relative order.
                if(o1.name!=null&&o2.name!=null) return o1.name.compareTo(o2.name);
                return 0;
            }
        });

        final TableCellBuilder builder = new TableCellBuilder(getMainActivity(), getMainActivity().getTheme());
        TableRow row;

        // Static title column
        row = new TableRow(getMainActivity());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        // Corner title above the frozen category column.
        row.addView(builder.create().applyLayoutParams().centerGravity().setText(getString(R.string.category)).bold().setPadding(4, 8, 4, 8).applyTextSize().getView());

        this.fixedHeader.addView(row);

        // Static title columns
        row = new TableRow(getMainActivity());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        // Scrolling title columns
        for (final Long startPeriod : periods) {
            // One title per period, then a total column, so each data row has periods.size()+1
            // cells.
            row.addView(builder.create().applyLayoutParams().centerGravity().setText(formatPeriod(periodicity, startPeriod)).bold().applyTextSize().setPadding(20, 8, 4, 8).getView());
        }

        row.addView(builder.create().applyLayoutParams().centerGravity().setText(getString(R.string.total_txt)).bold().applyTextSize().setPadding(20, 8, 4, 8).getView());

        this.tableHeader.addView(row);

        row = new TableRow(getMainActivity());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        // Separator under the corner title, spanning its single column.
        View cell = new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 2, 1).setBackgroundColor(Color.rgb(51, 51, 51)).setPadding(0, 0, 0, 10).build();

        row.addView(cell);

        this.fixedHeader.addView(row);

        row = new TableRow(getMainActivity());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        // Separator under the period titles, spanning every period column plus the total column.
        cell = new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 2, periods.size()+1).setBackgroundColor(Color.rgb(51, 51, 51)).setPadding(0, 0, 0, 10).build();
        row.addView(cell);

        this.tableHeader.addView(row);

        // Static first category columns
        for (final GoodsNode category4: goods) {
            // Depth is shown by prefix: none for the top level, then "- ", "  -- " and "    --- "
            // for deeper levels.
            addGoodsRow("", builder, category4, type);
            for (final GoodsNode category3: category4.children) {
                addGoodsRow("- ", builder, category3, type);
                for (final GoodsNode category2: category3.children) {
                    addGoodsRow("  -- ", builder, category2, type);
                    for (final GoodsNode category: category2.children) {
                        addGoodsRow("    --- ", builder, category, type);
                    }
                }
            }
        }

        // Static last column
        row = new TableRow(getMainActivity());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        ((TableRow.LayoutParams) row.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

        // The total label row goes into the frozen column after all category rows, pairing with
        // the total values row below.
        row.addView(builder.create().applyLayoutParams().setText(getString(R.string.total_txt)).setPadding(4, 8, 4, 8).applyTextSize().getView());

        this.fixedColumn.addView(row);

        // Scrolling last row
        row = new TableRow(getMainActivity());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        // calculate totals
        long lastPlannedBalance=0;
        // total sums income plus planned income over all periods, totalExpenditure does the same
        // for expenditure, and lastPlannedBalance keeps the planned balance of the last period
        // that has an entry.
        long totalExpenditure=0;
        long total=0;

        for (final Long period : periods) {
            if(ReportType.BUDGET.getCode().equals(type)){
                final PeriodAmount summary = summaryByPeriod.get(period);
                if(summary!=null) {
                    // Budget period cells always show three lines: income, expenditure and planned
                    // balance.
                    row.addView(builder.create().applyLayoutParams().alignRight().setSpannedText(Html.fromHtml(buildTotalHtml(summary.income, summary.expenditure, summary.balance, summary.plannedIncome, summary.plannedExpenditure, summary.plannedBalance))).applyTextSize().setPadding(20, 8, 4, 8).getView());
                    total = summary.income + total + summary.plannedIncome;
                    totalExpenditure = summary.expenditure + totalExpenditure + summary.plannedExpenditure;
                    lastPlannedBalance = summary.plannedBalance;
                } else {
                    row.addView(builder.create().applyLayoutParams().alignRight().setText("").applyTextSize().setPadding(20, 8, 4, 8).getView());
                }
            } else {
                final long totalAmount;
                if(summaryByPeriod.containsKey(period)){
                    totalAmount = summaryByPeriod.get(period).amount;
                } else {
                    totalAmount = 0;
                }
                total += totalAmount;
                // A zero total shows as a blank cell instead of a formatted zero.
                row.addView(builder.create().applyLayoutParams().alignRight().setText(totalAmount != 0 ? formatAmount(centsToAmount(totalAmount)) : "").applyTextSize().setPadding(20, 8, 4, 8).getView());
            }
        }

        if(ReportType.BUDGET.getCode().equals(type)){
            // The grand total passes zero actual values, so every non-zero total is drawn in
            // planned colours. Example: income 90000, expenditure 40000 and last planned balance
            // 150000 cents show as 900, 400 and 1500, the balance in the planned-balance colour
            // since it differs from zero.
            row.addView(builder.create().applyLayoutParams().alignRight().setSpannedText(Html.fromHtml(buildTotalHtml(0L, 0L, 0L, total, totalExpenditure, lastPlannedBalance))).applyTextSize().setPadding(20, 8, 4, 8).getView());
        } else {
            row.addView(builder.create().applyLayoutParams().alignRight().setText(total != 0 ? formatAmount(centsToAmount(total)) : "").applyTextSize().setPadding(20, 8, 4, 8).getView());
        }

        this.dataTable.addView(row);

        // Footer separator rows
        row = new TableRow(getMainActivity());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        row.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1, 1).setBackgroundColor(Color.rgb(51, 51, 51)).build());
        this.fixedColumn.addView(row);

        row = new TableRow(getMainActivity());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        row.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1, periods.size()+1).setBackgroundColor(Color.rgb(51, 51, 51)).build());
        this.dataTable.addView(row);

        // Runs after layout so measured sizes are known. The widest of the corner title and all
        // frozen cells becomes the width of each of them, and each frozen cell also takes the
        // height of the data row at the same index, which relies on both tables receiving rows in
        // pairs.
        this.fixedColumn.post(new Runnable() {
            @Override
            public void run() {
                // sync first column width
                final TableRow rowHeader = (TableRow) fixedHeader.getChildAt(0);

                int width = rowHeader.getMeasuredWidth();
                for (int i = 0; i < fixedColumn.getChildCount(); i++) {
                    if(width < fixedColumn.getChildAt(i).getMeasuredWidth()) {
                        width = fixedColumn.getChildAt(i).getMeasuredWidth();
                    }
                }

                rowHeader.getChildAt(0).setLayoutParams(new TableRow.LayoutParams(width, rowHeader.getMeasuredHeight()));

                for (int i = 0; i < fixedColumn.getChildCount(); i++) {
                    ((TableRow) fixedColumn.getChildAt(i)).getChildAt(0).setLayoutParams(new TableRow.LayoutParams(width, dataTable.getChildAt(i).getMeasuredHeight()));
                }
            }
        });

        // post laying out tables
        this.dataTable.post(new Runnable() {
            // Compares each column's header cell with the first data row. A wider data cell widens
            // the header; otherwise the header width is applied to that column in every even row
            // of dataTable, skipping the separator rows at odd indexes.
            @Override
            public void run() {
                // sync columns width
                if(dataTable.getChildCount()>0){
                    final TableRow rowHeader = (TableRow) tableHeader.getChildAt(0);
                    final TableRow rowData = (TableRow) dataTable.getChildAt(0);

                    for(int i=0; i< rowData.getChildCount(); i++){
                        if(rowHeader.getChildAt(i).getMeasuredWidth() < rowData.getChildAt(i).getMeasuredWidth()){
                            rowHeader.getChildAt(i).setLayoutParams(new TableRow.LayoutParams(rowData.getChildAt(i).getMeasuredWidth(), rowHeader.getChildAt(i).getMeasuredHeight()));
                        } else {
                            for(int dataRow=0; dataRow< dataTable.getChildCount(); dataRow+=2){
                                final View dataCell = ((TableRow) dataTable.getChildAt(dataRow)).getChildAt(i);
                                dataCell.setLayoutParams(new TableRow.LayoutParams(rowHeader.getChildAt(i).getMeasuredWidth(), dataCell.getMeasuredHeight()));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds up to four coloured lines joined by breaks, leaving out zero values, and returns an
     * empty string when all four are zero. Example: income 1000, expenditure 0, planned income 0
     * and planned expenditure 250 give two lines, income then planned expenditure.
     */
    private String buildCellHtml(long income, long expenditure, long incomePlanned, long expenditurePlanned) {
        String text="";
        if (income != 0) {
            text += HomeFragment.colorText(ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.income)), formatAmount(centsToAmount(income)));
        }
        if (expenditure != 0) {
            if(!"".equals(text)) text += "<br/>";
            text += HomeFragment.colorText(ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.expenditure)), formatAmount(centsToAmount(expenditure)));
        }
        if (incomePlanned != 0) {
            if(!"".equals(text)) text += "<br/>";
            text += HomeFragment.colorText(ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.income_planned)), formatAmount(centsToAmount(incomePlanned)));
        }
        if (expenditurePlanned != 0) {
            if(!"".equals(text)) text += "<br/>";
            text += HomeFragment.colorText(ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.expenditure_planned)), formatAmount(centsToAmount(expenditurePlanned)));
        }
        return text;
    }

    /**
     * Always yields three lines, with a space standing in for empty income or expense, so cells
     * line up. A non-zero planned part is added to the actual value and switches that line to the
     * planned colour. The balance line shows balancePlanned, in the plain balance colour only when
     * it equals balance: balance 1000 with planned 1200 shows 1200 in the planned-balance colour.
     */
    private String buildTotalHtml(long income, long expenditure, long balance, long incomePlanned, long expenditurePlanned, long balancePlanned) {
        String text="";

        if (income != 0||incomePlanned!=0) {
            final int incColor = incomePlanned == 0 ? R.color.income : R.color.income_planned;
            if(incomePlanned != 0) income += incomePlanned;
            text += HomeFragment.colorText(ColorPickerBox.colorToString(BaseBudgetFragment.getColor(incColor)), formatAmount(centsToAmount(income)));
        } else {
            text += " ";
        }
        text += "<br/>";
        if (expenditure != 0||expenditurePlanned!=0) {
            final int expColor = expenditurePlanned == 0 ? R.color.expenditure : R.color.expenditure_planned;
            if(expenditurePlanned != 0) expenditure += expenditurePlanned;
            text += HomeFragment.colorText(ColorPickerBox.colorToString(BaseBudgetFragment.getColor(expColor)), formatAmount(centsToAmount(expenditure)));
        } else {
            text += " ";
        }
        text += "<br/>";
        if (balance != 0||balancePlanned!=0) {
            final int balColor = balancePlanned == balance ? R.color.balance : R.color.balance_planned;
            text += HomeFragment.colorText(ColorPickerBox.colorToString(BaseBudgetFragment.getColor(balColor)), formatAmount(centsToAmount(balancePlanned)));
        }

        return text;
    }

    /**
     * Adds the name cell to fixedColumn and the value cells to dataTable, then a separator row to
     * each, keeping their indexes aligned. A long press on the name opens the category editor; on
     * a non-empty value cell it opens the journal for that period.
     */
    private void addGoodsRow(final String indent, TableCellBuilder builder, final GoodsNode goodsNode, String type) {
        TableRow row = new TableRow(getMainActivity());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        ((TableRow.LayoutParams) row.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

        // Static first column
        row.addView(builder.create().applyLayoutParams().setText(indent +goodsNode.name).setPadding(4, 8, 4, 8).applyTextSize().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                openCategoryEditor(goodsNode.id);
                return true;
            }
        }).getView());

        this.fixedColumn.addView(row);

        // Scrolling columns
        row = new TableRow(getMainActivity());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        long incomePlannedTotal=0;

        long commonTotal = 0;
        long expenditureTotal = 0;
        long expenditurePlannedTotal = 0;

        final ArrayList<PeriodAmount> array = goodsNode.periodAmounts;
        for(int i=0; i<array.size(); i++) {
            final PeriodAmount summary = array.get(i);
            if(ReportType.BUDGET.getCode().equals(type)){
                // A budget cell gets text and a long-press action only when at least one of its
                // four values is non-zero.
                if((summary.income!=null&&summary.income!=0L)||(summary.expenditure!=null&&summary.expenditure!=0L)||(summary.plannedIncome!=null&&summary.plannedIncome!=0L)||(summary.plannedExpenditure!=null&&summary.plannedExpenditure!=0L)) {

                    commonTotal+=summary.income;
                    incomePlannedTotal+=summary.plannedIncome;
                    expenditureTotal+=summary.expenditure;
                    expenditurePlannedTotal+=summary.plannedExpenditure;

                    // The loop index is captured so the listener later reads this column's bounds
                    // from periodBounds.
                    final int finalI = i;
                    row.addView(builder.create().applyLayoutParams().alignRight().setSpannedText(Html.fromHtml(buildCellHtml(summary.income, summary.expenditure, summary.plannedIncome, summary.plannedExpenditure))).applyTextSize().setPadding(20, 8, 4, 8).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            openJournalForPeriod(goodsNode.id,goodsNode.name, periodBounds.get(finalI*2), periodBounds.get(finalI*2+1));
                            return true;
                        }
                    }).getView());
                } else {
                    row.addView(builder.create().applyLayoutParams().alignRight().setText("").applyTextSize().setPadding(20, 8, 4, 8).getView());
                }
            } else {
                // Non-budget cells sum the single amount; null slots add nothing and show blank.
                if(summary.amount!=null)
                    commonTotal+=summary.amount;
                final TableCellBuilder cellBuilder = builder.create().applyLayoutParams().alignRight().setText((summary.amount != null && summary.amount != 0) ? formatAmount(centsToAmount(summary.amount)) : "").applyTextSize().setPadding(20, 8, 4, 8);
                View.OnLongClickListener listener = null;
                if(summary.amount != null && summary.amount != 0) {
                    final int finalI = i;
                    listener = new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            openJournalForPeriod(goodsNode.id,goodsNode.name, periodBounds.get(finalI*2), periodBounds.get(finalI*2+1));
                            return true;
                        }
                    };
                }
                row.addView(cellBuilder.setOnLongClickListener(listener).getView());
            }
        }

        // Where a category has planned amounts, the actual-only total is blanked and the combined
        // total shown in the planned colour instead. Example: actual income 500 and planned income
        // 200 give incomeTotal 0 and incomeWithPlannedTotal 700, one line in the planned-income
        // colour.
        if(ReportType.BUDGET.getCode().equals(type)){
            final long incomeTotal = incomePlannedTotal > 0 ? 0 : commonTotal;
            final long expenditureActualTotal = expenditurePlannedTotal > 0 ? 0 : expenditureTotal;
            final long incomeWithPlannedTotal = incomePlannedTotal > 0 ? incomePlannedTotal + commonTotal : 0;
            final long expenditureWithPlannedTotal = expenditurePlannedTotal > 0 ? expenditurePlannedTotal + expenditureTotal : 0;
            row.addView(builder.create().applyLayoutParams().alignRight().setSpannedText(Html.fromHtml(buildCellHtml(incomeTotal, expenditureActualTotal, incomeWithPlannedTotal, expenditureWithPlannedTotal))).applyTextSize().setPadding(20, 8, 4, 8).getView());
        } else {
            row.addView(builder.create().applyLayoutParams().alignRight().setText(commonTotal != 0 ? formatAmount(centsToAmount(commonTotal)) : "").applyTextSize().setPadding(20, 8, 4, 8).getView());
        }

        this.dataTable.addView(row);

        // Separator rows
        row = new TableRow(getMainActivity());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        // The separator in the frozen column spans one column; the one in dataTable spans all
        // period and total columns.
        row.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1, 1).setBackgroundColor(Color.rgb(51, 51, 51)).build());
        this.fixedColumn.addView(row);

        row = new TableRow(getMainActivity());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        row.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1, periods.size()+1).setBackgroundColor(Color.rgb(51, 51, 51)).build());
        this.dataTable.addView(row);
    }

    /**
     * Opens the category editor on the record whose id is passed in the SyncRecord.
     */
    private void openCategoryEditor(long id) {
        final SyncRecord bundle = new SyncRecord();
        bundle.recordId = id;
        getMainActivity().openScreenWithParams(CategoryEditFragment.class, true, bundle);
    }

    private void openJournalForPeriod(long categoryId, String categoryName, long dateFrom, long dateTo) {
        // Extract filter args
        final Bundle args = getArguments();
        // The other active filters pass through unchanged, so the journal lists the same subset as
        // the clicked cell; dateFrom and dateTo are that column's bounds.
        final long eventId     = args.getLong("REPORT_FILTER_EVENT_ID", 0);
        final long accountId   = args.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
        final long currencyId  = args.getLong("REPORT_FILTER_CURRENCY_ID", 0);

        // The journal reads its filter from these SyncRecord fields: the period in amount and
        // accountId, the event in parentId and color, the account in startDate and endDate, the
        // currency in version and description, and the category in sortOrder and icon.
        final SyncRecord bundle = new SyncRecord();
        bundle.amount = dateFrom;
        bundle.accountId = dateTo;

        if (eventId > 0) {
            bundle.parentId = eventId;
            bundle.color = args.getString("REPORT_FILTER_EVENT_NAME");
        }
        if (accountId > 0) {
            bundle.startDate = accountId;
            bundle.endDate = args.getString("REPORT_FILTER_ACCOUNT_NAME");
        }
        if (currencyId > 0) {
            bundle.version = currencyId;
            bundle.description = args.getString("REPORT_FILTER_CURRENCY_NAME");
        }
        // Rows without a category have id zero, so no category filter is passed for them.
        if(categoryId>0) {
            bundle.sortOrder = categoryId;
            bundle.icon = categoryName;
        }
        getMainActivity().openScreenWithParams(JournalFragment.class, true, bundle);
    }

    /**
     * Midnight at the start of the current month, used as a fallback from date.
     */
    private long currentMonthStart() {
        return DateUtils.startOfMonth(System.currentTimeMillis());
    }

    /**
     * The flag is forwarded to the current page, index 1 being the table. When it is false, which
     * Android passes when the fragment becomes shown again, the report is rebuilt from the current
     * arguments.
     */
    @Override
    public void onHiddenChanged(boolean visible) {
        super.onHiddenChanged(visible);
        if(viewPager.getCurrentItem()==1) tablePage.onPageVisibilityChanged(visible);
        else chartPage.onPageVisibilityChanged(visible);

        if(!visible){
            refreshReport();
        }
    }

    /**
     * After the view exists the pager and its dots are built and the chart page is selected first.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViewPager(view);
        this.pageIndicators = createPagerDots(view, darkTheme);

        viewPager.setCurrentItem(0);
        selectPagerDot(this.pageIndicators, 0);
    }

    /**
     * Creates fresh chart and table pages each time; clearing pages first keeps the adapter list
     * at exactly two entries.
     */
    private void setupViewPager(final View view){

        this.chartPage = new DynamicsChartFragment();
        this.chartPage.setParent(this);

        this.tablePage = new DynamicsTableFragment();
        this.tablePage.setParent(this);

        pages.clear();
        pages.add(this.chartPage);
        pages.add(this.tablePage);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new ReportPagerAdapter(this, getChildFragmentManager(), pages));
        // registers the page change listener
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
            // Only page selection matters here; the selected dot follows the pager position.
            @Override public void onPageSelected(int position){
                selectPagerDot(pageIndicators, position);
            }
            @Override public void onPageScrollStateChanged(int state){}
        });
    }

    /**
     * Fills the details line with the data set label, the period label at the entry's x index, the
     * value and the display currency; the value comes from the entry's float as text.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        final String buName = chart.getLineData().getDataSetByIndex(dataSetIndex).getLabel();
        final String date = chart.getXValue(e.getXIndex());

        final TextView details = (TextView) getView().findViewById(R.id.details);
        details.setText(buName + " - " + date + " - " + formatAmountString(String.valueOf(e.getVal())) + " " + displayCurrencyName);
    }

    @Override
    public void onNothingSelected() {
        ((TextView) getView().findViewById(R.id.details)).setText("");
    }

    /**
     * Each page calls this once its view exists; initChart returns early until both views are
     * known, so the two pages may arrive in either order.
     */
    public void setView(boolean chart, View view) {
        if(chart) {
            this.chartView = view;
        } else {
            this.tableView = view;
        }
        initChart();
    }

    /**
     * Looks the table and chart widgets up in the fragment's view, links the two scroll views,
     * styles the chart and runs the first refresh. It waits for both page views because those
     * widgets live inside them.
     */
    public void initChart() {
        if(null!=chartView && null!=tableView) {

            this.dataTable = (TableLayout) getView().findViewById(R.id.table_data);
            this.tableHeader = (TableLayout) getView().findViewById(R.id.table_header);
            this.fixedColumn = (TableLayout) getView().findViewById(R.id.fixed_column);
            this.fixedHeader = (TableLayout) getView().findViewById(R.id.fixed_header);

            this.dataScroll = (HorizontalScrollView) getView().findViewById(R.id.table_data_scroll);
            this.headerScroll = (HorizontalScrollView) getView().findViewById(R.id.table_header_scroll);
            headerScroll.setHorizontalScrollBarEnabled(false);
            headerScroll.setVerticalScrollBarEnabled(false);

            // Each scroll view copies the other's offset, so period titles stay above their value
            // columns.
            dataScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    final int scrollX = dataScroll.getScrollX();
                    final int scrollY = dataScroll.getScrollY();
                    headerScroll.scrollTo(scrollX, scrollY);
                }
            });

            headerScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    final int scrollX = headerScroll.getScrollX();
                    final int scrollY = headerScroll.getScrollY();
                    dataScroll.scrollTo(scrollX, scrollY);
                }
            });

            this.chart = (LineChart) getView().findViewById(R.id.chart);
            this.chart.setOnChartValueSelectedListener(this);
            this.chart.setDescription("");
            this.chart.setNoDataTextDescription("Empty data");

            // enable touch gestures
            this.chart.setHighlightPerTapEnabled(true);
            this.chart.setTouchEnabled(true);
            this.chart.setDragEnabled(true);
            this.chart.setScaleEnabled(true);
            this.chart.setDrawGridBackground(false);
            this.chart.setPinchZoom(true);

            // animationDuration is inherited from the base report fragment.
            this.chart.animateX(animationDuration);

            final XAxis xAxis = this.chart.getXAxis();
            xAxis.setTextSize(10f);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setSpaceBetweenLabels(1);
            xAxis.setTextColor(textColor);

            final YAxis leftAxis = this.chart.getAxisLeft();
            leftAxis.setDrawGridLines(true);
            // The left axis is not forced to start at zero, so negative balances and narrow value
            // ranges use the chart height.
            leftAxis.setStartAtZero(false);
            leftAxis.setTextColor(textColor);

            // The right axis is hidden entirely since every data set is attached to the left axis.
            final YAxis rightAxis = this.chart.getAxisRight();
            rightAxis.setDrawAxisLine(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawLabels(false);

            final Legend l = this.chart.getLegend();
            l.setTextColor(textColor);
            l.setTextSize(resolveThemeValue(getMainActivity().getTheme(), R.attr.handyReportTextSize));

            refreshReport();
        }
    }

    /**
     * The keys D, W and M are the periodicity codes compared throughout this class.
     */
    private ArrayList<SpinnerBox.Data> periodicityOptions() {
        final ArrayList<SpinnerBox.Data> options = new ArrayList<SpinnerBox.Data>();

        options.add(new SpinnerBox.Data("D", getString(R.string.day)));
        options.add(new SpinnerBox.Data("W", getString(R.string.week)));
        options.add(new SpinnerBox.Data("M", getString(R.string.month)));

        return options;
    }

    /**
     * Builds the grouped money_motion query for the filter, with one row per category path, period
     * and, for the budget type, direction.
     */
    private String buildMotionsQuery(long dateFrom, long dateTo, long accountId, long eventId, String periodicity, long[] categoryIds, String type, long currencyId) {
        // SQLite date modifiers that truncate a date to the start of its period
        final String periodFormat;
        // Monthly rows are truncated with 'start of month' and daily ones with 'start of day'.
        if ("M".equals(periodicity)) {
            periodFormat = "'start of month'";
        } else if ("W".equals(periodicity)) {
            // With a Monday start, a Monday moves to Tuesday, forward to the next Monday, then
            // back seven days to itself; a Sunday moves to Monday, stays, then back to the
            // previous Monday, so Sunday closes its Monday week. "weekday 0" does the same for
            // Sunday starts.
            periodFormat = "'start of day','+1 days','weekday " + (sundayIsStartOfWeek ? "0" : "1") + "','-7 days'";
        } else {
            periodFormat = "'start of day'";
        }

        final StringBuilder sql = new StringBuilder("SELECT a.* ");

        // category (leaf)
        sql.append(",b.name AS category_name");
        // date_period is in milliseconds. It is turned into seconds, taken to local time,
        // truncated by the period modifiers and turned back into milliseconds. The result must
        // equal the period keys built in refreshReport, or its rows match no column.
        sql.append(", strftime('%s', date(a.date_period/1000, 'unixepoch', 'localtime',").append(periodFormat)
                .append("), 'utc') * 1000 AS start_period_date");

        sql.append(",b.color_data AS color_data");

        // Both the base_amount and amount sums are returned; refreshReport picks one depending on
        // whether a currency filter is set.
        sql.append(",SUM(base_amount) AS  base_amount");
        sql.append(",SUM(amount) AS  amount");

        if(isCategoryHierarchyInLists()) {
            // category level 2
            sql.append(",k.name AS category_2_name");
            // category level 3
            sql.append(",l.name AS category_3_name");
            // category level 4
            sql.append(",m.name AS category_4_name");

            sql.append(",k.color_data AS category_2_color");
            sql.append(",l.color_data AS category_3_color");
            sql.append(",m.color_data AS category_4_color");

            sql.append(",k.id AS category_2_id");
            sql.append(",l.id AS category_3_id");
            sql.append(",m.id AS category_4_id");
        }

        sql.append(" FROM money_motion a ");
        sql.append(" LEFT JOIN category b ON a.category_id = b.id");

        if(isCategoryHierarchyInLists()) {
            sql.append(" LEFT JOIN category k ON b.parent_id = k.id");

            sql.append(" LEFT JOIN category l ON k.parent_id = l.id");

            sql.append(" LEFT JOIN category m ON l.parent_id = m.id");
        }

        // Both date bounds are inclusive.
        sql.append(" WHERE a.date_period >= '").append(dateFrom).append("' AND a.date_period <= '").append(dateTo).append("' ");

        if (currencyId > 0) {
            sql.append(" AND a.currency_id = '").append(currencyId).append("' ");
        }

        if (accountId > 0) {
            sql.append(" AND a.account_id = '").append(accountId).append("' ");
        }

        if (eventId > 0) {
            sql.append(" AND a.life_event_id = '").append(eventId).append("' ");
        }

        if (null != categoryIds && categoryIds.length > 0) {
            if(isCategoryHierarchyInLists()) {
                sql.append(" AND ((b.id IN (").append(joinIds(categoryIds)).append(")) ");
                sql.append(" OR (k.id IN (").append(joinIds(categoryIds)).append(")) ");
                sql.append(" OR (l.id IN (").append(joinIds(categoryIds)).append(")) ");
                sql.append(" OR (m.id IN (").append(joinIds(categoryIds)).append(")) ");
                sql.append(") ");
            } else {
                sql.append(" AND a.category_id IN (").append(joinIds(categoryIds)).append(") ");
            }
        } else {
            sql.append(" AND (b.hide_in_reports IS NULL OR b.hide_in_reports != '1' ) ");
            if(isCategoryHierarchyInLists()) {
                sql.append(" AND (k.hide_in_reports IS NULL OR k.hide_in_reports != '1' ) ");
                sql.append(" AND (l.hide_in_reports IS NULL OR l.hide_in_reports != '1' ) ");
                sql.append(" AND (m.hide_in_reports IS NULL OR m.hide_in_reports != '1' ) ");
            }
        }

        // The direction list follows the type: income or expense directions alone, or both for the
        // budget type, with borrow or lend directions added unless the loan preference is false.
        sql.append(" AND a.direction IN (");

        if(ReportType.INCOME.getCode().equals(type)){
            // An unread preference counts as true, so borrow and lend directions are included.
            if(includeLoanInTurnover!=null&&!includeLoanInTurnover){
                sql.append(DocumentType.getIncomeTypesSql());
            } else {
                sql.append(DocumentType.getIncomeAndBorrowTypesSql());
            }
        }else if(ReportType.EXPENDITURE.getCode().equals(type)){
            if(includeLoanInTurnover!=null&&!includeLoanInTurnover){
                sql.append(DocumentType.getExpenseTypesSql());
            } else {
                sql.append(DocumentType.getExpenseAndLendTypesSql());
            }
        }else{
            if(includeLoanInTurnover!=null&&!includeLoanInTurnover){
                sql.append(DocumentType.getExpenseAndIncomeTypesSql());
            } else {
                sql.append(DocumentType.getAllBalanceTypesSql());
            }
        }
        sql.append(") ");

        sql.append(" GROUP BY ");
        // With the hierarchy option, ancestor columns join the grouping so each row belongs to
        // exactly one category path.
        if(isCategoryHierarchyInLists()) {
            // category level 4
            sql.append("category_4_name, category_4_color, category_4_id, ");
            // category level 3
            sql.append("category_3_name, category_3_color, category_3_id, ");
            // category level 2
            sql.append("category_2_name, category_2_color, category_2_id, ");
        }

        sql.append("category_name, a.category_id,start_period_date, b.color_data");


        // The budget type also groups by direction so income and expense of the same category and
        // period stay separate rows.
        if(ReportType.BUDGET.getCode().equals(type)){
            sql.append(", a.direction");
        }

        // Groups whose base sum is zero or negative are dropped, even when a currency filter is
        // set.
        sql.append(" HAVING SUM(base_amount) > 0 ");

        return sql.toString();
    }

    /**
     * Computes per-currency balances at dateTo: the latest stored snapshot before dateFrom plus
     * signed motions from dateFrom through dateTo, both respecting the optional account and
     * currency filters.
     */
    private String buildBalanceQuery(long dateFrom, long dateTo, long accountId, long currencyId) {
        final StringBuilder sql2 = new StringBuilder("SELECT ");

        sql2.append("currency_id");
        sql2.append(",SUM(amount) AS  amount");
        sql2.append(" FROM (");
        // stored balance before date from
        sql2.append("SELECT x.currency_id");
        sql2.append(", SUM(x.amount) AS amount");
        sql2.append(" FROM money_balance x ");
        // The correlated subquery picks, for each account and currency, the latest snapshot date
        // strictly before dateFrom; matching snapshots are summed per currency across accounts.
        // With snapshots at the end of two earlier months, only the later one counts.
        sql2.append(" WHERE x.date_period = (SELECT MAX(c.date_period) FROM money_balance c WHERE ");
        sql2.append(" c.account_id = x.account_id");
        sql2.append(" AND c.date_period <'").append(dateFrom).append("' ");

        if (currencyId > 0) {
            sql2.append(" AND c.currency_id = '").append(currencyId).append("' ");
        }

        if (accountId > 0) {
            sql2.append(" AND c.account_id = '").append(accountId).append("' ");
        }

        sql2.append(" AND c.currency_id = x.currency_id )");

        if (currencyId > 0) {
            sql2.append(" AND x.currency_id = '").append(currencyId).append("' ");
        }

        if (accountId > 0) {
            sql2.append(" AND x.account_id = '").append(accountId).append("' ");
        }

        sql2.append(" GROUP BY x.currency_id");
        // plus motions after date from up to date to
        sql2.append(" UNION ALL ");
        // Motions whose direction is in the full type list add their amount, others subtract it.
        // Example: snapshot 1000, one such motion of 300 and another motion of 100 give 1000 + 300
        // - 100 = 1200.
        sql2.append("SELECT x.currency_id, SUM(CASE WHEN x.direction IN (").append(DocumentType.getFullTypesSql())
                .append(") THEN x.amount ELSE -x.amount END) AS amount");
        // The lower bound is inclusive, so a motion stamped exactly at dateFrom is counted
        // here.
        sql2.append(" FROM money_motion x WHERE x.date_period >= '").append(dateFrom).append("'");
        sql2.append(" AND x.date_period <= '").append(dateTo).append("' ");

        if (currencyId > 0) {
            sql2.append(" AND x.currency_id = '").append(currencyId).append("' ");
        }

        if (accountId > 0) {
            sql2.append(" AND x.account_id = '").append(accountId).append("' ");
        }

        sql2.append(" GROUP BY x.currency_id");

        // The outer query adds the snapshot and motion parts per currency and drops currencies
        // whose total is zero.
        sql2.append(" ) AS b");
        sql2.append(" GROUP BY  b.currency_id");
        sql2.append(" HAVING sum(b.amount) <> 0 ");

        return sql2.toString();
    }

    @Override
    public String getAppName() {
        // The screen title uses the same string resource as the menu entry.
        return getActivity().getString(R.string.drawer_money_dynamics);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_money_dynamics;
    }

    /**
     * Offers budget, expenditure and income; PLANNED is used only internally for template amounts.
     */
    public ArrayList<SpinnerBox.Data> typeOptions() {
        final ArrayList<SpinnerBox.Data> options = new ArrayList<SpinnerBox.Data>();

        options.add(new SpinnerBox.Data(ReportType.BUDGET.getCode(), getString(ReportType.BUDGET.getLabelResId())));
        options.add(new SpinnerBox.Data(ReportType.EXPENDITURE.getCode(), getString(ReportType.EXPENDITURE.getLabelResId())));
        options.add(new SpinnerBox.Data(ReportType.INCOME.getCode(), getString(ReportType.INCOME.getLabelResId())));

        return options;
    }

    @Override
    public ReportType2 getReportType() {
        // Identifies this screen's saved settings as the money-dynamics report.
        return ReportType2.MONEY_DYNAMICS;
    }

    /**
     * Writes the widget values into a saved settings row; loadFilterArguments reads the same
     * columns back. Only the single id from the category box's getEntityId is stored, and it
     * returns as a one-element list.
     */
    @Override
    protected void saveSettings(ContentValues values) {
        values.put("start_period_date", ((DateTimeBox) filterView.findViewById(R.id.from_date)).getTime());
        values.put("end_period_date", ((DateTimeBox) filterView.findViewById(R.id.to_date)).getTime());
        values.put("type", ((SpinnerBox) getView().findViewById(R.id.type)).getEntityKey());
        values.put("periodicity", ((SpinnerBox) getView().findViewById(R.id.periodicity)).getEntityKey());
        values.put("account_id", ((SelectBox) getView().findViewById(R.id.account)).getEntityId());
        values.put("currency_id", ((SelectBox) getView().findViewById(R.id.currency)).getEntityId());
        values.put("life_event_id", ((SelectBox) getView().findViewById(R.id.event)).getEntityId());
        values.put("category_id", ((SelectBox) getView().findViewById(R.id.category)).getEntityId());
    }
}
