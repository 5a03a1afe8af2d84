/*
 * Builds the debts-dynamics report: per-party debt balances over a date range, split into daily,
 * weekly or monthly periods, shown as a running-balance line chart and a frozen-header table.
 * Filter values live in the fragment's argument bundle. loadFilterArguments seeds it, toggleFilter
 * and saveFilterState move values between the filter widgets and the bundle, and refreshReport
 * reads it. refreshReport runs an opening-balance query and a period motion query, folds each row
 * into a party tree of up to four levels through addPartyRow, then draws the chart and calls
 * rebuildTables. Nothing is drawn until both pager pages have handed their views to
 * setViewAndRefresh and bindTables has found the chart.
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
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.Navigator;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.browse.TableCellBuilder;
import com.beldetec.budget.browse.ViewCellBuilder;
import com.beldetec.budget.catalog.PartyFragment;
import com.beldetec.budget.catalog.PartyType;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.journal.JournalFragment;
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
 * Report fragment whose two pager pages, DetailPage and SummaryPage, share one chart and one set
 * of tables. It listens for chart selections to fill the details line under the chart.
 */
public class DebtsDynamicsFragment extends BaseReportFragment implements View.OnClickListener, OnChartValueSelectedListener {

    public DebtsDynamicsFragment() {
        // Arguments are created here so loadFilterArguments and the filter methods can always write into
        // getArguments() without a null check.
        setArguments(new Bundle());
    }

    /**
     * The four tables form a frozen-pane grid. fixedHeaderTable holds the party header cell,
     * headerTable the period headers, fixedColumnTable the party names and dataTable the amounts.
     * Rows in the last two are added in step, so child i of one lines up with child i of the
     * other.
     */
    private TableLayout dataTable;
    private HorizontalScrollView dataScroll;
    private TableLayout headerTable;
    private TableLayout fixedColumnTable;
    private TableLayout fixedHeaderTable;
    private HorizontalScrollView headerScroll;
    private LineChart chart;
    /**
     * Default currency id from CONFIGURATION_VALUES. Without a currency filter, opening balances
     * in any other currency are converted to it.
     */
    private Long currencyId;
    private String currencyName;
    /**
     * Currency name appended to the total and to the selected-value text. It is the filter's
     * currency name when a currency filter is set, else currencyName.
     */
    private String currencyLabel;
    private int textColor;
    /**
     * Period template. Index 0 is the opening balance with key 0, followed by one entry per period
     * in date order. findOrCreateParty copies it for each new node, so it must be complete before
     * any row is added.
     */
    private final ArrayList<PeriodAmount> periods = new ArrayList<>();
    /**
     * Keys parallel to periods, used for the header labels and for the periodTotals lookups.
     */
    private final ArrayList<Long> periodKeys = new ArrayList<>();
    /**
     * Top level of the party tree. Each node's children hold the next level down, to a depth of
     * four.
     */
    private final ArrayList<GoodsNode> parties = new ArrayList<>();
    /**
     * Scroll views handed in by the two pages. bindTables waits until both are set.
     */
    private View leftView;
    private View rightView;
    private SimpleDateFormat dateFormat, monthLabelFormat;
    private Boolean sundayStart;
    /**
     * Start and end of each column as flat pairs, with entries 2i and 2i+1 belonging to column i.
     * Column 0, the opening balance, gets 0 and 0, which keeps it from getting a journal
     * long-click.
     */
    private final ArrayList<Long> periodBounds = new ArrayList<>();
    /**
     * Sum of every row's amount per period key, counted once per row rather than once per tree
     * level. Key 0 collects the opening balances.
     */
    private final HashMap<Long, Long> periodTotals = new HashMap<>();

    private DetailPage detailPage;
    private SummaryPage summaryPage;
    /**
     * Pages in pager order, filled by setupPager.
     */
    private final ArrayList<Navigator> pages = new ArrayList<>();
    private ViewPager pager;
    private ArrayList<ImageView> pageIndicators;

    private boolean darkTheme = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_debts_dynamics_main, container, false);
        darkTheme = BaseActivity.isDarkTheme();
        // "LLL" is the stand-alone month abbreviation in the device locale, used for monthly
        // column labels.
        monthLabelFormat = new SimpleDateFormat("LLL", getResources().getConfiguration().locale);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
        // The year parts and a leading weekday are stripped so period labels stay short. For the
        // default "dd/MM/yyyy" the result is "dd/MM".
        String dateFormatString =
                prefs.getString("DEFAULT_DATE_FORMAT", "dd/MM/yyyy")
                .replace("/yyyy", "")
                .replace("/yy", "")
                .replace("EEE-", "")
                ;
        dateFormat = new SimpleDateFormat(dateFormatString);
        // sundayStart must be read before loadFilterArguments, which passes it to DateUtils.startOfWeek
        // for the default from-date.
        sundayStart = prefs.getBoolean("SUNDAY_IS_START_OF_WEEK", false);

        // Fills the argument bundle with the default filter, or with a saved settings row, before
        // setupViews builds the panels from it.
        loadFilterArguments();
        // Theme text color, reused for the chart axes, legend and value labels.
        textColor = resolveThemeColor(getActivity().getTheme(), android.R.attr.textColor);
        setupViews(view, true);

        // The default currency is kept in this preferences file. Its id drives the conversion of
        // opening balances in refreshReport.
        SharedPreferences settings = getActivity().getSharedPreferences("CONFIGURATION_VALUES", 0);
        currencyName = settings.getString("currency_name", "");
        currencyId = settings.getLong("currency_id", 0l);

        SpinnerBox periodicity = (SpinnerBox) view.findViewById(R.id.periodicity);
        // Offers D, W and M and preselects W, which matches loadFilterArguments' default
        // periodicity.
        periodicity.populate(periodicityOptions(), "W");
        return view;
    }

    @Override
    protected void loadFilterArguments() {
        Bundle bundle = getArguments();
        bundle.putLong("REPORT_FILTER_FROM_DATE", DateUtils.startOfWeek(currentPeriodStart(), sundayStart));
        bundle.putLong("REPORT_FILTER_TO_DATE", DateUtils.endOfDay(System.currentTimeMillis()));
        bundle.putString("REPORT_FILTER_PERIODICITY", "W");
        long settingsId = bundle.getLong("BUNDLE_ARGUMENT_SETTINGS_ID", 0l);
        if (settingsId > 0) {
            Cursor cr = querySettings(settingsId);
            if (cr != null) {
                cr.moveToFirst();
                // The saved date_type goes to DatePeriod together with each stored date to produce
                // the actual start and end bounds.
                bundle.putLong("REPORT_FILTER_FROM_DATE", DatePeriod.resolveStart(cr.getString(cr.getColumnIndex("date_type")), cr.getLong(cr.getColumnIndex("start_period_date"))));
                bundle.putLong("REPORT_FILTER_TO_DATE", DatePeriod.resolveEndOfPeriod(cr.getString(cr.getColumnIndex("date_type")), cr.getLong(cr.getColumnIndex("end_period_date"))));
                bundle.putString("REPORT_FILTER_PERIODICITY", cr.getString(cr.getColumnIndex("periodicity")));
                // A zero id leaves the filter key absent. Later reads then default to 0, which
                // means no filter.
                long lifeEventId = cr.getLong(cr.getColumnIndex("life_event_id"));
                if (lifeEventId > 0) {
                    bundle.putLong("REPORT_FILTER_EVENT_ID", lifeEventId);
                    bundle.putString("REPORT_FILTER_EVENT_NAME", cr.getString(cr.getColumnIndex("life_event_name")));
                }
                long currencyId = cr.getLong(cr.getColumnIndex("currency_id"));
                if (currencyId > 0) {
                    bundle.putLong("REPORT_FILTER_CURRENCY_ID", currencyId);
                    bundle.putString("REPORT_FILTER_CURRENCY_NAME", cr.getString(cr.getColumnIndex("currency_name")));
                }
                long accountId = cr.getLong(cr.getColumnIndex("account_id"));
                if (accountId > 0) {
                    bundle.putLong("REPORT_FILTER_ACCOUNT_ID", accountId);
                    bundle.putString("REPORT_FILTER_ACCOUNT_NAME", cr.getString(cr.getColumnIndex("account_name")));
                }
                cr.close();
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected boolean toggleFilter() {
        boolean applied = super.toggleFilter();
        if (applied) {
            chart.setAlpha(0.3f);
            Bundle bundle = getArguments();
            long fromDate = bundle.getLong("REPORT_FILTER_FROM_DATE", 0);
            // Zero dates and ids are skipped, so those widgets keep what they already show.
            if (fromDate > 0) {
                DateTimeBox fromDateView = (DateTimeBox) filterView.findViewById(R.id.from_date);
                fromDateView.setTimeAndRefresh(fromDate);
            }
            long toDate = bundle.getLong("REPORT_FILTER_TO_DATE", 0);
            if (toDate > 0) {
                DateTimeBox toDateView = (DateTimeBox) filterView.findViewById(R.id.to_date);
                toDateView.setTimeAndRefresh(toDate);
            }
            long eventId = bundle.getLong("REPORT_FILTER_EVENT_ID", 0);
            if (eventId > 0) {
                ((SelectBox) getView().findViewById(R.id.event)).setEntity(eventId, bundle.getString("REPORT_FILTER_EVENT_NAME", "ERROR"));
            }
            long currencyId = bundle.getLong("REPORT_FILTER_CURRENCY_ID", 0);
            if (currencyId > 0) {
                ((SelectBox) getView().findViewById(R.id.currency)).setEntity(currencyId, bundle.getString("REPORT_FILTER_CURRENCY_NAME", "ERROR"));
            }
            long accountId = bundle.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
            if (accountId > 0) {
                ((SelectBox) getView().findViewById(R.id.account)).setEntity(accountId, bundle.getString("REPORT_FILTER_ACCOUNT_NAME", "ERROR"));
            }
            String periodicity = bundle.getString("REPORT_FILTER_PERIODICITY", "D");
            ((SpinnerBox) getView().findViewById(R.id.periodicity)).setEntityKeyAndSelection(periodicity);
        } else {
            chart.setAlpha(1.0f);
        }
        return true;
    }

    @Override
    protected void saveFilterState() {
        Bundle data = getArguments();
        DateTimeBox fromDateView = (DateTimeBox) filterView.findViewById(R.id.from_date);
        data.putLong("REPORT_FILTER_FROM_DATE", fromDateView.getTime());
        DateTimeBox toDateView = (DateTimeBox) filterView.findViewById(R.id.to_date);
        data.putLong("REPORT_FILTER_TO_DATE", toDateView.getTime());
        SpinnerBox periodicity = (SpinnerBox) getView().findViewById(R.id.periodicity);
        data.putString("REPORT_FILTER_PERIODICITY", periodicity.getEntityKey());

        SelectBox event = (SelectBox) getView().findViewById(R.id.event);
        if (event.hasMatchedText()) {
            data.putLong("REPORT_FILTER_EVENT_ID", event.getEntityId());
            data.putString("REPORT_FILTER_EVENT_NAME", event.getEntityName());
        } else {
            data.remove("REPORT_FILTER_EVENT_ID");
            data.remove("REPORT_FILTER_EVENT_NAME");
        }
        SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
        if (currency.hasMatchedText()) {
            data.putLong("REPORT_FILTER_CURRENCY_ID", currency.getEntityId());
            data.putString("REPORT_FILTER_CURRENCY_NAME", currency.getEntityName());
        } else {
            data.remove("REPORT_FILTER_CURRENCY_ID");
            data.remove("REPORT_FILTER_CURRENCY_NAME");
        }
        SelectBox account = (SelectBox) getView().findViewById(R.id.account);
        if (account.hasMatchedText()) {
            data.putLong("REPORT_FILTER_ACCOUNT_ID", account.getEntityId());
            data.putString("REPORT_FILTER_ACCOUNT_NAME", account.getEntityName());
        } else {
            data.remove("REPORT_FILTER_ACCOUNT_ID");
            data.remove("REPORT_FILTER_ACCOUNT_NAME");
        }
        // Chart opacity is restored before the base class handles the rest of the saved state.
        resetChart();
        super.saveFilterState();
    }

    @Override
    protected void resetChart() {
        chart.setAlpha(1.0f);
    }

    /**
     * Gives each tree node its own list, built from new PeriodAmount objects, so amounts added to
     * one node do not show up in another.
     */
    public static ArrayList<PeriodAmount> copyPeriods(ArrayList<PeriodAmount> periods) {
        ArrayList<PeriodAmount> copy = new ArrayList<>(periods.size());
        for (PeriodAmount period : periods) {
            copy.add(new PeriodAmount(period));
        }
        return copy;
    }

    /**
     * Monthly columns show the month name. Daily and weekly columns show their start date in the
     * trimmed date format.
     */
    private String formatPeriodLabel(String periodicity, long periodDate) {
        if ("M".equals(periodicity)) {
            return monthLabelFormat.format(new Date(periodDate));
        } else {
            return dateFormat.format(new Date(periodDate));
        }
    }

    /**
     * Normalises a period start to the start of its day, so starts computed in SQL and in Java
     * compare equal as keys.
     */
    private long periodKey(long periodDate) {
        return DateUtils.startOfDay(periodDate);
    }

    @Override
    public void refreshReport() {
        if (chart == null) {
            bindTables();
            return;
        }
        currencyLabel = currencyName;
        Bundle bundle = getArguments();
        // Missing keys fall back to this month's start, the end of today, weekly periods, and no
        // account, event or currency filter.
        long fromDate = bundle.getLong("REPORT_FILTER_FROM_DATE", currentPeriodStart());
        long toDate = bundle.getLong("REPORT_FILTER_TO_DATE", DateUtils.endOfDay(System.currentTimeMillis()));
        long filteredAccountId = bundle.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
        long eventId = bundle.getLong("REPORT_FILTER_EVENT_ID", 0);
        String periodicity = bundle.getString("REPORT_FILTER_PERIODICITY", "W");
        long filteredCurrencyId = bundle.getLong("REPORT_FILTER_CURRENCY_ID", 0);
        if (filteredCurrencyId > 0) {
            currencyLabel = bundle.getString("REPORT_FILTER_CURRENCY_NAME", "ERR");
        }
        HashMap<Long, BigDecimal> currencyRateCache = new HashMap<>();

        // The motion cursor is opened now but read only after the opening balances, once the
        // period template exists.
        Cursor cr = HandyApplication.getDatabase().getReadableDatabase().rawQuery(buildMotionQuery(fromDate, toDate, filteredAccountId, eventId, periodicity, filteredCurrencyId), new String[]{});

        periodKeys.clear();
        periods.clear();
        parties.clear();
        periodBounds.clear();
        periodTotals.clear();
        // Column 0 is the opening balance, with zero bounds and key 0.
        periodBounds.add(0l);
        periodBounds.add(0l);
        String initialLabel = getString(R.string.initial);
        periods.add(new PeriodAmount(0l));
        periodKeys.add(0l);
        // The account and event ids are bound as strings. A 0 id becomes "0", which the query
        // treats as no filter.
        Cursor initialCr = HandyApplication.getDatabase().getReadableDatabase().rawQuery(buildPartyBalanceQuery(fromDate, filteredAccountId, eventId, filteredCurrencyId),
                new String[]{String.valueOf(filteredAccountId), String.valueOf(eventId)});
        // Each pass snaps time to the start of its period, records that period, then moves to the
        // next period start. Example, weekly with a Monday start and fromDate on a Wednesday:
        // start is that week's Monday, end is the following Sunday at end of day, and time jumps
        // to the next Monday. The loop stops once time passes toDate, so the last period may end
        // after toDate.
        long time = fromDate;
        while (time <= toDate) {
            long start;
            long end;
            if ("M".equals(periodicity)) {
                start = DateUtils.startOfMonth(time);
                end = DateUtils.endOfMonth(start);
            } else if ("W".equals(periodicity)) {
                start = DateUtils.startOfWeek(time, sundayStart);
                end = DateUtils.endOfDay(DateUtils.addDays(start, 6));
            } else {
                start = DateUtils.startOfDay(time);
                end = DateUtils.endOfDay(start);
            }
            periodBounds.add(start);
            periodBounds.add(end);
            long pKey = periodKey(start);
            periods.add(new PeriodAmount(pKey));
            periodKeys.add(pKey);
            if ("M".equals(periodicity)) {
                time = DateUtils.addMonths(start, 1);
            } else if ("W".equals(periodicity)) {
                time = DateUtils.addDays(start, 7);
            } else {
                time = DateUtils.addDays(start, 1);
            }
        }
        // Party rows need the full period template, so opening balances are read only after the
        // loop above.
        if (initialCr != null) {
            if (initialCr.getCount() > 0) {
                while (initialCr.moveToNext()) {
                    String partyName = initialCr.getString(initialCr.getColumnIndex("party_name"));
                    long lAmount = initialCr.getLong(initialCr.getColumnIndex("amount"));
                    long partyId = initialCr.getLong(initialCr.getColumnIndex("party_id"));
                    String partyName4 = initialCr.getString(initialCr.getColumnIndex("party_4_name"));
                    long partyId4 = initialCr.getLong(initialCr.getColumnIndex("party_4_id"));
                    String partyName3 = initialCr.getString(initialCr.getColumnIndex("party_3_name"));
                    long partyId3 = initialCr.getLong(initialCr.getColumnIndex("party_3_id"));
                    String partyName2 = initialCr.getString(initialCr.getColumnIndex("party_2_name"));
                    long partyId2 = initialCr.getLong(initialCr.getColumnIndex("party_2_id"));
                    String partyCode = initialCr.getString(initialCr.getColumnIndex("party_type"));
                    long ccyId = initialCr.getLong(initialCr.getColumnIndex("currency_id"));
                    // A blank, null or unknown party type falls back to OTHER, so findByCode always
                    // gets a code that has a color.
                    if (PartyType.findByCode(partyCode) == null) {
                        partyCode = PartyType.OTHER.getCode();
                    }
                    String color = ColorPickerBox.colorToString(getColor(PartyType.findByCode(partyCode).getColorRes()));
                    // Without a currency filter, balances not in the default currency are
                    // converted at fromDate. Each currency's rate is fetched once and cached for
                    // this refresh. With a currency filter, amounts are used as stored.
                    if (filteredCurrencyId == 0 && ccyId != currencyId) {
                        BigDecimal rate = currencyRateCache.get(ccyId);
                        if (rate == null) {
                            rate = getExchangeRate(ccyId, fromDate);
                            currencyRateCache.put(ccyId, rate);
                        }
                        BigDecimal amount = convertAmount(fromDate, centsToAmount(lAmount), ccyId, rate);
                        lAmount = toCents(amount);
                    }
                    // Opening balances go to period key 0, which is the first column.
                    addPartyRow(partyName, partyId, color,  lAmount, 0l, partyName4, partyId4, partyName3, partyId3, partyName2, partyId2);
                }
            }
            initialCr.close();
        }
        long total = 0;
        if (cr != null) {
            if (cr.getCount() > 0) {
                while (cr.moveToNext()) {
                    long startPeriodDate = cr.getLong(cr.getColumnIndex("start_period_date"));
                    String partyName = cr.getString(cr.getColumnIndex("party_name"));
                    long bAmount = cr.getLong(cr.getColumnIndex("base_amount"));
                    long lAmount = cr.getLong(cr.getColumnIndex("amount"));
                    long partyId = cr.getLong(cr.getColumnIndex("party_id"));
                    String partyCode = cr.getString(cr.getColumnIndex("party_type"));
                    if (PartyType.findByCode(partyCode) == null) {
                        partyCode = PartyType.OTHER.getCode();
                    }
                    String color = ColorPickerBox.colorToString(getColor(PartyType.findByCode(partyCode).getColorRes()));
                    long partyId2 = cr.getLong(cr.getColumnIndex("party_2_id"));
                    String partyName2 = cr.getString(cr.getColumnIndex("party_2_name"));
                    long partyId3 = cr.getLong(cr.getColumnIndex("party_3_id"));
                    String partyName3 = cr.getString(cr.getColumnIndex("party_3_name"));
                    long partyId4 = cr.getLong(cr.getColumnIndex("party_4_id"));
                    String partyName4 = cr.getString(cr.getColumnIndex("party_4_name"));
                    // With a currency filter the row's own amount is used; otherwise its amount in
                    // the base currency is used.
                    long amount = filteredCurrencyId > 0 ? lAmount : bAmount;
                    if (partyName == null) {
                        partyName = getString(R.string.unknown_report_party);
                    }
                    // The SQL period start is normalised so it matches a key built by the loop
                    // above. A start with no matching key adds nothing to the tree nodes.
                    long periodKey = periodKey(startPeriodDate);
                    addPartyRow(partyName, partyId, color, amount, periodKey,
                            partyName4, partyId4, partyName3, partyId3, partyName2, partyId2
                    );
                    // Only motions inside the range count toward the printed total. Opening
                    // balances are left out of it.
                    total += amount;
                }
            }
            cr.close();
        }

        ((TextView) getView().findViewById(R.id.total)).setText(getString(R.string.total_lbl) + " " + formatAmount(centsToAmount(total)) + " " + currencyLabel);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // When every row falls under one top-level party, the chart shows that party's children
        // instead, giving one line per child.
        ArrayList<GoodsNode> chartNodes = parties;
        if (chartNodes.size() == 1 && chartNodes.get(0).children.size() > 0) {
            chartNodes = chartNodes.get(0).children;
        }
        // Each party becomes a line of running sums, so the chart shows a balance over time
        // starting from the opening balance. Example: opening 100.00, then +20.00, no motion, then
        // -50.00 gives points 100, 120, 120 and 70. Empty periods repeat the previous value, so
        // every line has one point per column.
        for (GoodsNode party : chartNodes) {
            ArrayList<Entry> set = new ArrayList<>();
            float total2 = 0;
            for (int i = 0; i < party.periodAmounts.size(); i++) {
                if (party.periodAmounts.get(i).amount != null) {
                    total2 += centsToAmount(party.periodAmounts.get(i).amount).floatValue();
                    set.add(new Entry(total2, i));
                } else {
                    set.add(new Entry(total2, i));
                }
            }
            // The line color comes from the color string stored on the node, which is the party
            // type's color.
            int color = parseColorOrDefault(party.colorData);
            LineDataSet set1 = new LineDataSet(set, party.name);
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(color);
            set1.setCircleColor(color);
            set1.setLineWidth(2f);
            set1.setCircleSize(3f);
            set1.setFillAlpha(65);
            set1.setFillColor(color);
            set1.setDrawCircleHole(false);
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setValueFormatter(new AmountFormatter3());
            dataSets.add(set1);
        }
        ArrayList<String> labels = new ArrayList<>();
        for (Long pKey : periodKeys) {
            labels.add(formatPeriodLabel(periodicity, pKey));
        }
        // Column 0 always carries the opening-balance label, whatever formatPeriodLabel would
        // produce for key 0.
        labels.set(0, initialLabel);
        LineData data = new LineData(labels, dataSets);
        data.setValueTextSize(resolveThemeValue(getMainActivity().getTheme(), R.attr.handyReportTextSize));
        // With more than three columns, meaning more than two periods, value labels are turned off
        // so the points do not crowd. With fewer columns, labels are drawn in the theme text
        // color.
        if (periodKeys.size() > 3) {
            data.setValueTextColor(R.color.transparent);
            data.setDrawValues(false);
        }
        else {
            data.setValueTextColor(textColor);
            data.setDrawValues(true);
        }
        chart.setData(data);
        chart.zoom(0f, 0f, 0f, 0f);
        chart.invalidate();
        rebuildTables(initialLabel, periodicity);
    }

    /**
     * Places one row in the party tree using its ancestor ids: id2 is the parent, id3 the
     * grandparent and id4 the great-grandparent, as joined by the queries. The amount is added at
     * the party and at each ancestor on its path, so a parent shows the sum of its children for
     * that column. Any id combination not matched by the three branches, including no parent, puts
     * the party at the top level.
     */
    private void addPartyRow(String name, long partyId, String color, long amount, long periodKey,
                             String name4, long id4, String name3, long id3, String name2, long id2
                             ) {
        if (id4 == 0 && id3 == 0 && id2 > 0) { //2 levels
            GoodsNode n2 = findOrCreateParty(id2, name2, color, parties);
            addAmountToPeriod(n2, periodKey, amount);

            GoodsNode n5 = findOrCreateParty(partyId, name, color, n2.children);
            addAmountToPeriod(n5, periodKey, amount);
        } else if (id4 == 0 && id3 > 0 && id2 > 0) { //3 levels
            GoodsNode n3 = findOrCreateParty(id3, name3, color, parties);
            GoodsNode n6 = findOrCreateParty(id2, name2, color, n3.children);
            addAmountToPeriod(n3, periodKey, amount);
            addAmountToPeriod(n6, periodKey, amount);

            GoodsNode n9 = findOrCreateParty(partyId, name, color, n6.children);
            addAmountToPeriod(n9, periodKey, amount);
        } else if (id4 > 0 && id3 > 0 && id2 > 0) { //4 levels
            GoodsNode n4 = findOrCreateParty(id4, name4, color, parties);
            GoodsNode n7 = findOrCreateParty(id3, name3, color, n4.children);
            GoodsNode n10 = findOrCreateParty(id2, name2, color, n7.children);
            addAmountToPeriod(n4, periodKey, amount);
            addAmountToPeriod(n7, periodKey, amount);
            addAmountToPeriod(n10, periodKey, amount);

            GoodsNode n13 = findOrCreateParty(partyId, name, color, n10.children);
            addAmountToPeriod(n13, periodKey, amount);
        }
        else {
            GoodsNode n1 = findOrCreateParty(partyId, name, color, parties); //1 level
            addAmountToPeriod(n1, periodKey, amount);
        }
        // The total per key is added once per row, so tree levels are not counted twice. Key 0
        // gathers the opening balances.
        if (periodTotals.containsKey(periodKey)) {
            periodTotals.put(periodKey, periodTotals.get(periodKey) + amount);
        }
        else {
            periodTotals.put(periodKey, amount);
        }
    }

    /**
     * Adds to the entry whose key matches. A null amount marks a period with no rows yet, which
     * the table prints blank and the chart treats as no change. If no entry matches, the amount is
     * dropped for this node.
     */
    private void addAmountToPeriod(GoodsNode goodsNode, long period, long amount) {
        for (PeriodAmount periodAmount : goodsNode.periodAmounts) {
            if (period != periodAmount.periodKey) {
                continue;
            }
            if (periodAmount.amount == null) {
                periodAmount.amount = amount;
            } else {
                periodAmount.amount += amount;
            }
            break;
        }
    }

    /**
     * Linear search by id within one level. Ids are compared only among siblings, so the same id
     * can appear at different levels. A new node gets a fresh copy of the period template and is
     * appended to the given list.
     */
    private GoodsNode findOrCreateParty(long id, String name, String color, ArrayList<GoodsNode> source) {
        GoodsNode party = null;
        for (GoodsNode sourceParty : source) {
            if (id == sourceParty.id) {
                party = sourceParty;
                break;
            }
        }
        if (party == null) {
            party = new GoodsNode(id, name, color, copyPeriods(periods));
            source.add(party);
        }
        return party;
    }

    /**
     * Sorts every level of the four-level tree with the same comparator, deepest levels first and
     * the top level last.
     */
    private void sortAll(Comparator comparator) {
        for (GoodsNode node : parties) {
            for (GoodsNode node1 : node.children) {
                for (GoodsNode node4 : node1.children) {
                    Collections.sort(node4.children, comparator);
                }
                Collections.sort(node1.children, comparator);
            }
            Collections.sort(node.children, comparator);
        }
        Collections.sort(parties, comparator);
    }

    /**
     * Clears all four tables and rebuilds them from the sorted tree. It adds a header row of
     * column labels plus a Final column, one name row and one data row per node at every depth, a
     * total row, and a separator after each row. After layout, two posted runnables even out
     * column widths between the frozen and scrolling parts.
     */
    private void rebuildTables(String initialLabel, String periodicity) {
        dataTable.removeAllViews();
        headerTable.removeAllViews();
        fixedColumnTable.removeAllViews();
        fixedHeaderTable.removeAllViews();

        sortAll(new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareParties((GoodsNode)lhs, (GoodsNode)rhs);
            }

            // Orders by name. A null name on either side counts as equal, so that pair keeps its
            // order.
            public int compareParties(GoodsNode lhs, GoodsNode rhs) {
                return  lhs.name != null && rhs.name != null ? lhs.name.compareTo(rhs.name) : 0;
            }
        });

        TableCellBuilder cellBuilder = new TableCellBuilder(getMainActivity(), getMainActivity().getTheme());

        TableRow headerRow = new TableRow(getMainActivity());
        headerRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        headerRow.addView(cellBuilder.create().applyLayoutParams().centerGravity().setText(getString(R.string.party)).bold().setPadding(4, 8, 4, 8).applyTextSize().getView());
        fixedHeaderTable.addView(headerRow);

        headerRow = new TableRow(getMainActivity());
        headerRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        for (Long pKey : periodKeys) {
            // Headers follow periodKeys, so header column i matches data cell i in every row.
            headerRow.addView(cellBuilder.create().applyLayoutParams().centerGravity().setText(pKey == 0 ? initialLabel : formatPeriodLabel(periodicity, pKey)).bold().applyTextSize().setPadding(20, 8, 4, 8).getView());
        }
        headerRow.addView(cellBuilder.create().applyLayoutParams().centerGravity().setText(getString(R.string.final_txt)).bold().applyTextSize().setPadding(20, 8, 4, 8).getView());
        headerTable.addView(headerRow);

        TableRow separatorRow = new TableRow(getMainActivity());
        separatorRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        separatorRow.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.FILL_PARENT, 2, 1).setBackgroundColor(Color.rgb(51, 51, 51)).setPadding(0, 0, 0, 10).build());
        fixedHeaderTable.addView(separatorRow);

        separatorRow = new TableRow(getMainActivity());
        separatorRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        // Separators in the scrolling tables span 1 + periodKeys.size() columns: one per period
        // column plus the Final column.
        separatorRow.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.FILL_PARENT, 2, 1 + periodKeys.size()).setBackgroundColor(Color.rgb(51, 51, 51)).setPadding(0, 0, 0, 10).build());
        headerTable.addView(separatorRow);

        // Depth is shown by prefix: none, "- ", "  -- " and "    --- " for levels one to four.
        // Rows are added parent first, so each child appears below its parent.
        for (GoodsNode node : parties) {
            addPartyRows("", cellBuilder, node);
            for (GoodsNode node2 : node.children) {
                addPartyRows("- ", cellBuilder, node2);
                for (GoodsNode node5 : node2.children) {
                    addPartyRows("  -- ", cellBuilder, node5);
                    for (GoodsNode node7 : node5.children) {
                        addPartyRows("    --- ", cellBuilder, node7);
                    }
                }
            }
        }

        TableRow totalRow = new TableRow(getMainActivity());
        totalRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        totalRow.addView(cellBuilder.create().applyLayoutParams().setText(getString(R.string.total_txt)).setPadding(4, 8, 4, 8).applyTextSize().getView());
        fixedColumnTable.addView(totalRow);

        totalRow = new TableRow(getMainActivity());
        totalRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        // The total row sums periodTotals per column, and its last cell adds them all, so it
        // equals the opening total plus every motion. A zero prints as blank.
        long foundTotal = 0;
        for (Long pKey : periodKeys) {
            long pTotal;
            if (periodTotals.containsKey(pKey)) {
                pTotal = periodTotals.get(pKey);
            } else {
                pTotal = 0;
            }
            foundTotal += pTotal;
            totalRow.addView(cellBuilder.create().applyLayoutParams().alignRight().setText(pTotal == 0 ? "" : formatAmount(centsToAmount(pTotal))).applyTextSize().setPadding(20, 8, 4, 8).getView());
        }
        totalRow.addView(cellBuilder.create().applyLayoutParams().alignRight().setText(foundTotal == 0 ? "" : formatAmount(centsToAmount(foundTotal))).applyTextSize().setPadding(20, 8, 4, 8).getView());
        dataTable.addView(totalRow);

        separatorRow = new TableRow(getMainActivity());
        separatorRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        separatorRow.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.FILL_PARENT, 1, 1).setBackgroundColor(Color.rgb(51, 51, 51)).build());
        fixedColumnTable.addView(separatorRow);

        separatorRow = new TableRow(getMainActivity());
        separatorRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        separatorRow.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.FILL_PARENT, 1, 1 + periodKeys.size()).setBackgroundColor(Color.rgb(51, 51, 51)).build());
        dataTable.addView(separatorRow);

        // Posted so it runs after layout, when measured sizes exist. Every first-column cell and
        // the fixed header cell get the widest measured width among them, and each keeps its own
        // height.
        fixedColumnTable.post(
            new Runnable() {
                @Override
                public void run() {
                    TableRow headerRow = (TableRow) fixedHeaderTable.getChildAt(0);
                    int context = headerRow.getMeasuredWidth();
                    for (int j = 0; j < fixedColumnTable.getChildCount(); j++) {
                        if (context < fixedColumnTable.getChildAt(j).getMeasuredWidth())
                            context = fixedColumnTable.getChildAt(j).getMeasuredWidth();
                    }

                    View v = headerRow.getChildAt(0);
                    v.setLayoutParams(new TableRow.LayoutParams(context,
                            headerRow.getMeasuredHeight()));

                    for (int i = 0; i < fixedColumnTable.getChildCount(); i++) {
                        TableRow row = (TableRow) fixedColumnTable.getChildAt(i);
                        v = row.getChildAt(0);
                        v.setLayoutParams(new TableRow.LayoutParams(context,
                                fixedColumnTable.getChildAt(i).getMeasuredHeight()));
                    }

                }
            }
        );
        // Aligns each scrolling column with its header using the first data row. A wider data cell
        // widens the header cell; otherwise every data row's cell is set to the header width.
        // Steps of 2 skip the separator rows between data rows.
        dataTable.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (dataTable.getChildCount() > 0) {
                            TableRow headerRow = (TableRow) headerTable.getChildAt(0);
                            TableRow dataRow = (TableRow) dataTable.getChildAt(0);
                            for (int child = 0; child < dataRow.getChildCount(); child++) {
                                if (headerRow.getChildAt(child).getMeasuredWidth() < dataRow.getChildAt(child).getMeasuredWidth()) {
                                    headerRow.getChildAt(child).setLayoutParams(new TableRow.LayoutParams(dataRow.getChildAt(child).getMeasuredWidth(),
                                            headerRow.getChildAt(child).getMeasuredHeight()));
                                } else {
                                    for (int row = 0; row < dataTable.getChildCount(); row += 2) {
                                        View v2 = ((TableRow) dataTable.getChildAt(row)).getChildAt(child);
                                        v2.setLayoutParams(new TableRow.LayoutParams(headerRow.getChildAt(child).getMeasuredWidth(),
                                                v2.getMeasuredHeight()));
                                    }
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Adds one node as a name row in the fixed column and a data row in the scrolling table, each
     * followed by a separator, keeping both tables in step. Long-pressing the name opens the
     * party; long-pressing a non-empty period cell opens the journal for that period.
     */
    private void addPartyRows(String shift, TableCellBuilder cellBuilder, final GoodsNode node) {

        TableRow sideRow = new TableRow(getMainActivity());
        sideRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        sideRow.addView(cellBuilder.create().applyLayoutParams().setText(shift + node.name).setPadding(4, 8, 4, 8).applyTextSize().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openParty(node.id);
                return true;
            }
        }).getView());
        fixedColumnTable.addView(sideRow);

        TableRow dataRow = new TableRow(getMainActivity());
        dataRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        // Running sum of all cells, opening column included, so the last cell shows the party's
        // final balance.
        long foundTotal = 0;
        ArrayList<PeriodAmount> passeds = node.periodAmounts;
        for (int i = 0; i < passeds.size(); i++) {
            PeriodAmount passed = passeds.get(i);
            if (passed.amount != null) {
                foundTotal += passed.amount;
            }

            final int index = i;
            View.OnLongClickListener clickListener = null;
            // A journal link needs a nonzero amount and a real period. Column 0 has a start bound
            // of 0, so it never gets a link.
            if (passed.amount != null && passed.amount != 0 && periodBounds.get(index * 2) > 0) {
                clickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        openTransactions(node.id, node.name, periodBounds.get(index * 2), periodBounds.get(index * 2 + 1));
                        return true;
                    }
                };
            }
            dataRow.addView(cellBuilder.create().applyLayoutParams().alignRight().setText(passed.amount == null || passed.amount == 0 ? "" : formatAmount(centsToAmount(passed.amount))).applyTextSize().setPadding(20, 8, 4, 8).setOnLongClickListener(clickListener).getView());
        }
        dataRow.addView(cellBuilder.create().applyLayoutParams().alignRight().setText(foundTotal == 0 ? "" : formatAmount(centsToAmount(foundTotal))).applyTextSize().setPadding(20, 8, 4, 8).getView());
        dataTable.addView(dataRow);

        TableRow separator = new TableRow(getMainActivity());
        separator.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        separator.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.FILL_PARENT, 1, 1).setBackgroundColor(Color.rgb(51, 51, 51)).build());
        fixedColumnTable.addView(separator);

        separator = new TableRow(getMainActivity());
        separator.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        separator.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.FILL_PARENT, 1, 1 + periodKeys.size()).setBackgroundColor(Color.rgb(51, 51, 51)).build());
        dataTable.addView(separator);
    }

    /**
     * Opens the party screen with the party id in recordId.
     */
    private void openParty(long partyId) {
        SyncRecord params = new SyncRecord();
        params.recordId = partyId;
        getMainActivity().openScreenWithParams(PartyFragment.class, true, params);
    }

    /**
     * Fills a SyncRecord for the journal screen. The column bounds go into amount and accountId,
     * and each active filter and the party go into other fields as an id and name pair. Filters
     * that are not set leave their fields untouched.
     */
    private void openTransactions(long partyId, String partyName, long from, long to) {
        Bundle filter = getArguments();
        long lifeEventId = filter.getLong("REPORT_FILTER_EVENT_ID", 0);
        long accountId = filter.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
        long currencyId = filter.getLong("REPORT_FILTER_CURRENCY_ID", 0);
        SyncRecord params = new SyncRecord();
        params.amount = from;
        params.accountId = to;
        if (lifeEventId > 0) {
            params.parentId = lifeEventId;
            params.color = filter.getString("REPORT_FILTER_EVENT_NAME");
        }
        if (accountId > 0) {
            params.startDate = accountId;
            params.endDate = filter.getString("REPORT_FILTER_ACCOUNT_NAME");
        }
        if (currencyId > 0) {
            params.version = currencyId;
            params.description = filter.getString("REPORT_FILTER_CURRENCY_NAME");
        }
        if (partyId > 0) {
            params.categoryId = partyId;
            params.tag = partyName;
        }
        getMainActivity().openScreenWithParams(JournalFragment.class, true, params);
    }

    /**
     * Start of the current month. loadFilterArguments moves it back to its week start;
     * refreshReport uses it as is when no from-date is stored.
     */
    private long currentPeriodStart() {
        return DateUtils.startOfMonth(System.currentTimeMillis());
    }

    @Override
    public void onHiddenChanged(boolean visible) {
        super.onHiddenChanged(visible);
        if (pager.getCurrentItem() == 1) {
            summaryPage.onVisibilityChanged(visible);
        }
        else {
            detailPage.onVisibilityChanged(visible);
        }
        if (!visible) {
            refreshReport();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupPager(view);
        pageIndicators = createPagerDots(view, darkTheme);
        pager.setCurrentItem(0);
        selectPagerDot(pageIndicators, 0);
    }

    /**
     * Page 0 is the detail page and page 1 the summary page. onHiddenChanged relies on this
     * order.
     */
    private void setupPager(View view) {
        detailPage = new DetailPage();
        detailPage.setReport(this);
        summaryPage = new SummaryPage();
        summaryPage.setReport(this);
        pages.clear();
        pages.add(detailPage);
        pages.add(summaryPage);
        pager = (ViewPager) view.findViewById(R.id.viewpager);
        pager.setAdapter(new ReportPagerAdapter(this, getChildFragmentManager(), pages));
        // Keeps the indicator dots in step with swipes between pages.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectPagerDot(pageIndicators, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        String name = chart.getLineData().getDataSetByIndex(dataSetIndex).getLabel();
        String date = chart.getXValue(e.getXIndex());
        ((TextView) getView().findViewById(R.id.details)).setText(name + " - " + date + " - " + formatAmountString(String.valueOf(e.getVal())) + " " + currencyLabel);
    }

    @Override
    public void onNothingSelected() {
        ((TextView) getView().findViewById(R.id.details)).setText("");
    }

    /**
     * Each page reports its scroll view here as left or right. bindTables does nothing until both
     * have arrived, so whichever call arrives second does the binding.
     */
    public void setViewAndRefresh(boolean left, View scrollView) {
        if (left) {
            leftView = scrollView;
        } else {
            rightView = scrollView;
        }
        bindTables();
    }

    /**
     * Once both pages are present, looks up the tables, scroll views and chart, links the two
     * horizontal scroll views, sets up the chart, then calls refreshReport. Setting chart here is
     * what lets refreshReport get past its early return.
     */
    public void bindTables() {
        if (leftView != null && rightView != null) {

            dataTable = (TableLayout) getView().findViewById(R.id.table_data);
            headerTable = (TableLayout) getView().findViewById(R.id.table_header);
            fixedColumnTable = (TableLayout) getView().findViewById(R.id.fixed_column);
            fixedHeaderTable = (TableLayout) getView().findViewById(R.id.fixed_header);
            dataScroll = (HorizontalScrollView) getView().findViewById(R.id.table_data_scroll);
            headerScroll = (HorizontalScrollView) getView().findViewById(R.id.table_header_scroll);
            headerScroll.setHorizontalScrollBarEnabled(false);
            headerScroll.setVerticalScrollBarEnabled(false);

            // Each scroll view mirrors the other's position, so headers and data move together
            // whichever one is dragged.
            ViewTreeObserver observer = dataScroll.getViewTreeObserver();
            observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int scrollX = dataScroll.getScrollX();
                    int scrollY = dataScroll.getScrollY();
                    headerScroll.scrollTo(scrollX, scrollY);
                }
            });

            observer = headerScroll.getViewTreeObserver();
            observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int scrollX = headerScroll.getScrollX();
                    int scrollY = headerScroll.getScrollY();
                    dataScroll.scrollTo(scrollX, scrollY);
                }
            });

            chart = (LineChart) getView().findViewById(R.id.chart);
            chart.setOnChartValueSelectedListener(this);

            // no description text
            chart.setDescription("");
            chart.setNoDataTextDescription("Empty data");

            // enable value highlighting
            chart.setHighlightPerTapEnabled(true);

            // enable touch gestures
            chart.setTouchEnabled(true);

            // enable scaling and dragging
            chart.setDragEnabled(true);
            chart.setScaleEnabled(true);
            chart.setDrawGridBackground(false);

            // if disabled, scaling can be done on x- and y-axis separately
            chart.setPinchZoom(true);

            // animationDuration comes from the base report class.
            chart.animateX(animationDuration);

            XAxis xAxis = chart.getXAxis();
            xAxis.setTextSize(10f);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setSpaceBetweenLabels(1);
            xAxis.setTextColor(textColor);

            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setDrawGridLines(true);
            // The left axis is not forced to start at zero, so its range follows the balances,
            // which can be negative.
            leftAxis.setStartAtZero(false);
            leftAxis.setTextColor(textColor);

            // The right axis is hidden, and every line uses the left one.
            YAxis rightAxis = chart.getAxisRight();
            rightAxis.setDrawAxisLine(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawLabels(false);

            chart.getLegend().setTextColor(textColor);
            chart.getLegend().setTextSize(resolveThemeValue(getMainActivity().getTheme(), R.attr.handyReportTextSize));

            refreshReport();
        }
    }

    /**
     * Keys D, W and M are the codes tested throughout this class. refreshReport and
     * buildMotionQuery handle any other key as daily.
     */
    private ArrayList<SpinnerBox.Data> periodicityOptions() {
        ArrayList<SpinnerBox.Data> data = new ArrayList<>();
        data.add(new SpinnerBox.Data("D", getString(R.string.day)));
        data.add(new SpinnerBox.Data("W", getString(R.string.week)));
        data.add(new SpinnerBox.Data("M", getString(R.string.month)));
        return data;
    }

    /**
     * Opening balance per party and currency at periodStart. It is the latest party_balance
     * snapshot dated before the first of periodStart's month, plus party_motion from that month
     * start up to, not including, periodStart, which the motion query counts. Parties with a zero sum are left out.
     * party_balance keeps no account or life event, so with either filter every earlier motion is
     * summed instead; the account and event ids are bound as ?1 and ?2, 0 for none.
     */
    private String buildPartyBalanceQuery(long periodStart, long account, long event, long currency) {
        // key is the month boundary between snapshot and motion: the first of periodStart's month,
        // or 0 when an account or event filter is set.
        Long key = account > 0 || event > 0 ? 0L : DateUtils.startOfMonth(periodStart);
        StringBuilder buf = new StringBuilder();
        buf.append("SELECT ").append("v").append(".").append("name").append(" AS ").append("currency_name")
                .append(",v").append(".").append("id").append(" AS ").append("currency_id")
                .append(",u").append(".").append("name").append(" AS ").append("party_name")
                .append(",u").append(".").append("type").append(" AS ").append("party_type")
                .append(",b").append(".").append("party_id").append(" AS ").append("party_id")
                .append(",k").append(".").append("name").append(" AS ").append("party_2_name")
                .append(",l").append(".").append("name").append(" AS ").append("party_3_name")
                .append(",m").append(".").append("name").append(" AS ").append("party_4_name")
                .append(",k").append(".").append("id").append(" AS ").append("party_2_id")
                .append(",l").append(".").append("id").append(" AS ").append("party_3_id")
                .append(",m").append(".").append("id").append(" AS ").append("party_4_id")
                .append(",SUM(").append("amount").append(") AS  ").append("amount").append(" FROM (")
                .append("SELECT x.").append("party_id").append(", x.")
                .append("currency_id").append(", SUM(x.").append("amount").append(") AS ")
                .append("amount")
                .append(" FROM ").append("party_balance").append(" x ")
                .append(" WHERE x.").append("date_period").append(" = (")
                .append("SELECT MAX(c.").append("date_period").append(") FROM ").append("party_balance").append(" c ")
                .append("WHERE ");
        // The subquery picks, per party and currency, the latest snapshot date before key, and the
        // outer condition keeps only snapshot rows on that date.
        buf
                .append(" c.").append("party_id").append(" = x.").append("party_id")
                .append(" AND c.").append("date_period").append(" <'").append(key).append("' ");
        if (currency > 0) {
            buf.append(" AND c.").append("currency_id").append(" = '").append(currency).append("' ");
        }
        buf.append(" AND c.").append("currency_id").append(" = x.").append("currency_id")
                .append(" )")
        ;
        if (currency > 0) {
            buf.append(" AND x.").append("currency_id").append(" = '").append(currency).append("' ");
        }
        // The second branch adds signed motions from key up to periodStart. Directions in
        // DocumentType's full-type list count as positive and all others as negative.
        buf.append(" GROUP BY x.").append("party_id").append(", x.").append("currency_id")
                .append(" UNION ALL ")
                .append("SELECT x.").append("party_id").append(", x.").append("currency_id")
                .append(", SUM(CASE WHEN x.").append("direction").append(" IN (").append(DocumentType.getFullTypesSql()).append(") THEN x.").append("amount")
                .append(" ELSE -x.").append("amount").append(" END) AS ").append("amount")
                .append(" FROM ").append("party_motion").append(" x WHERE x.").append("date_period").append(" >= '").append(key).append("'")
                .append(" AND x.").append("date_period").append(" < '").append(periodStart).append("' ")
                .append(" AND (?1 = '0' OR x.account_id = ?1) AND (?2 = '0' OR x.life_event_id = ?2)")
        ;
        if (currency > 0) {
            buf.append(" AND x.").append("currency_id").append(" = '").append(currency).append("' ");
        }
        // The party joins walk up to three parents to fill the party_2, party_3 and party_4
        // columns. LEFT JOIN keeps parties with fewer ancestors, whose higher columns come back
        // null. The final HAVING drops parties whose balance sums to zero.
        buf.append(" GROUP BY x.").append("party_id").append(", x.").append("currency_id")
                .append(" ) AS b")
                .append(" LEFT JOIN ").append("currency").append(" v ON b.").append("currency_id").append(" = v.").append("id")
                .append(" LEFT JOIN ").append("party").append(" u ON b.").append("party_id").append(" = u.").append("id")
                .append(" LEFT JOIN ").append("party").append(" k ON u.").append("parent_id").append(" = k.").append("id")
                .append(" LEFT JOIN ").append("party").append(" l ON k.").append("parent_id").append(" = l.").append("id")
                .append(" LEFT JOIN ").append("party").append(" m ON l.").append("parent_id").append(" = m.").append("id")
                .append(" GROUP BY ").append("party_4_name").append(", ").append("party_4_id")
                .append(", ").append("party_3_name").append(", ").append("party_3_id")
                .append(", ").append("party_2_name").append(", ").append("party_2_id")
                .append(", ").append("party_name").append(", ").append("party_type").append(", b").append(".").append("party_id")
                .append(", ").append("currency_id")
                .append(" HAVING SUM(b").append(".").append("amount").append(") <> 0 ")
        ;
        return buf.toString();
    }

    /**
     * Sums signed motions per party and period between start and end, both inclusive, with
     * optional currency, account and event filters written in as literals. The period start is
     * worked out in SQLite from each row's local date, with shift supplying the date modifiers.
     */
    private String buildMotionQuery(long start, long end, long account, long event, String periodicity, long currency) {
        String shift = "'start of day'";
        if ("M".equals(periodicity)) {
            shift = "'start of month'";
        } else if ("W".equals(periodicity)) {
            // For weeks, after start of day, "+1 days" then "weekday N" moves to the next day that
            // is weekday N, and "-7 days" steps back, giving the latest week start on or before
            // the date. Example with a Monday start (N=1): a Monday goes to Tuesday, then the next
            // Monday, then back to itself; a Sunday goes to Monday, stays there, then back to the
            // previous Monday.
            shift = "'start of day','+1 days','weekday " + (sundayStart ? "0" : "1") + "','-7 days'";
        }

        StringBuilder buf = new StringBuilder();
        // The local period date is turned back into UTC epoch seconds and multiplied by 1000 to
        // match the millisecond scale of date_period. amount and base_amount are summed as REAL
        // using the same sign rule as the balance query.
        buf.append("SELECT a.* ")
                .append(",b").append(".").append("name").append(" AS ").append("party_name")
                .append(",b").append(".").append("type").append(" AS ").append("party_type")
                .append(", strftime('%s', date(a.").append("date_period").append("/1000, 'unixepoch', 'localtime',").append(shift).append("), 'utc') * 1000 AS ").append("start_period_date")
                .append(", SUM(CAST(CASE WHEN a.").append("direction").append(" IN (").append(DocumentType.getFullTypesSql()).append(") THEN CAST(a.").append("amount").append(" AS REAL) ")
                .append("ELSE CAST(-a.").append("amount").append(" AS REAL) END AS REAL )) AS ").append("amount")
                .append(", SUM(CAST(CASE WHEN a.").append("direction").append(" IN (").append(DocumentType.getFullTypesSql()).append(") THEN CAST(a.").append("base_amount").append(" AS REAL) ")
                .append("ELSE CAST(-a.").append("base_amount").append(" AS REAL) END AS REAL )) AS ").append("base_amount")
                .append(",k").append(".").append("name").append(" AS ").append("party_2_name")
                .append(",l").append(".").append("name").append(" AS ").append("party_3_name")
                .append(",m").append(".").append("name").append(" AS ").append("party_4_name")
                .append(",k").append(".").append("id").append(" AS ").append("party_2_id")
                .append(",l").append(".").append("id").append(" AS ").append("party_3_id")
                .append(",m").append(".").append("id").append(" AS ").append("party_4_id")
                .append(" FROM ").append("party_motion").append(" a ")
                .append(" LEFT JOIN ").append("party").append(" b ON a.").append("party_id").append(" = b.").append("id")
                .append(" LEFT JOIN ").append("party").append(" k ON b.").append("parent_id").append(" = k.").append("id")
                .append(" LEFT JOIN ").append("party").append(" l ON k.").append("parent_id").append(" = l.").append("id")
                .append(" LEFT JOIN ").append("party").append(" m ON l.").append("parent_id").append(" = m.").append("id")
                .append(" WHERE a.").append("date_period").append(" >= '").append(start).append("' AND ")
                .append("a.").append("date_period").append(" <= '").append(end).append("' ")
        ;
        if (currency > 0) {
            buf.append(" AND a.").append("currency_id").append(" = '").append(currency).append("' ");
        }
        if (account > 0) {
            buf.append(" AND a.").append("account_id").append(" = '").append(account).append("' ");
        }
        if (event > 0) {
            buf.append(" AND a.").append("life_event_id").append(" = '").append(event).append("' ");
        }
        // Grouping by the computed start_period_date gives one row per party and period. HAVING
        // drops pairs whose base-currency sum is zero, even when a currency filter is set.
        buf.append(" GROUP BY ").append("party_4_name").append(", ").append("party_4_id")
                .append(", ").append("party_3_name").append(", ").append("party_3_id")
                .append(", ").append("party_2_name").append(", ").append("party_2_id")
                .append(", ").append("party_name").append(", ").append("party_type").append(", a").append(".").append("party_id").append(",")
                .append("start_period_date")
                .append(" HAVING SUM(").append("base_amount").append(") <> 0 ");
        return buf.toString();
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.drawer_debts_dynamics);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_debts_dynamics;
    }

    @Override
    public ReportType2 getReportType() {
        return ReportType2.DEBTS_DYNAMICS;
    }

    @Override
    protected void saveSettings(ContentValues values) {
        DateTimeBox fromDate = (DateTimeBox) filterView.findViewById(R.id.from_date);
        values.put("start_period_date", fromDate.getTime());
        DateTimeBox toDate = (DateTimeBox) filterView.findViewById(R.id.to_date);
        values.put("end_period_date", toDate.getTime());
        SpinnerBox periodicity = (SpinnerBox) getView().findViewById(R.id.periodicity);
        values.put("periodicity", periodicity.getEntityKey());
        SelectBox account = (SelectBox) getView().findViewById(R.id.account);
        values.put("account_id", account.getEntityId());
        SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
        values.put("currency_id", currency.getEntityId());
        SelectBox lifeEvent = (SelectBox) getView().findViewById(R.id.event);
        values.put("life_event_id", lifeEvent.getEntityId());
    }
}
