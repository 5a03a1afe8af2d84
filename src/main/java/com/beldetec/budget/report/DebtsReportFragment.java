/*
 * Builds a debts report for a chosen end date. A SQL query combines each party's last stored
 * balance before the month's start with the motions since then. refreshReport turns the rows into
 * three outputs: a grouped bar chart with one bar set per party type and one group per currency, a
 * total converted to the default currency, and a tree table of parties under up to three parent
 * levels. Filter values live in the fragment's argument Bundle, which defaults, saved settings or
 * the filter widgets fill, and each refresh reads them from there. The chart and table are wired
 * up only once both pager pages have handed over their views through setView, which then triggers
 * the first refresh.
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
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.TitledScreen;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.TableCellBuilder;
import com.beldetec.budget.browse.ViewCellBuilder;
import com.beldetec.budget.catalog.PartyType;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.ReportPagerAdapter;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SpinnerBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself on the chart through setOnChartValueSelectedListener; both selection callbacks
 * below are empty.
 */
public class DebtsReportFragment extends BaseReportFragment implements OnChartValueSelectedListener {

    private BarChart barChart;
    /**
     * Default currency from preferences: the total is converted to this id and labelled with this
     * name.
     */
    private String currencyName;
    private Long currencyId;
    /**
     * Set by setView from the two pager pages; setupChart does nothing until both this and
     * chartView are non-null.
     */
    private View summaryView;
    private View chartView;
    private TableLayout tableLayout;

    /**
     * One row of the party table, either a party or a parent group. amounts holds one value per
     * entry of currencyNames, in the same order, so a node must be made with newNode only after
     * currencyNames is complete.
     */
    public static class PartyNode {
        public final String name;
        private ArrayList<BigDecimal> amounts = new ArrayList<>();
        public final ArrayList<PartyNode> children = new ArrayList<>();

        public PartyNode(String name) {
            this.name = name;
        }
    }

    /**
     * Column order for both the table and the chart's x labels, rebuilt on each refresh in the
     * order currencies first appear in the query rows.
     */
    private ArrayList<String> currencyNames;
    /**
     * Top level of the party tree, rebuilt on each refresh; buildTable prints this level and up to
     * three levels below it.
     */
    private ArrayList<PartyNode> rootNodes;

    private ViewPager viewPager;
    /**
     * Final list of the two pager pages, cleared in setupPager before they are added.
     */
    private final ArrayList<TitledScreen> pages = new ArrayList<>();
    private DebtsPage firstPage;
    private MotionsPage secondPage;
    private ArrayList<ImageView> tabIcons;
    private boolean useDarkTheme = false;

    /**
     * Starts with an empty Bundle, so loadFilterArguments and the filter methods can write filter
     * keys into getArguments() right away.
     */
    public DebtsReportFragment() {
        // Required empty public constructor
        setArguments(new Bundle());
    }

    /**
     * Theme text color resolved in setupChart and reused for the bar value labels in
     * refreshReport, so it holds its real value only after setupChart has run.
     */
    private int textColor;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.report_debts_main, container, false);

        // Kept for onViewCreated, which passes it when it creates the pager dots.
        useDarkTheme = BaseActivity.isDarkTheme();

        SpinnerBox partyTypes = (SpinnerBox) v.findViewById(R.id.type);
        // Filled with every party type here; toggleFilter later selects the stored code in it.
        partyTypes.populate(buildPartyTypeItems(), null);

        final SharedPreferences sp = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        // With nothing saved, the name defaults to empty and the id to 0.
        currencyName = sp.getString("currency_name", "");
        currencyId = sp.getLong("currency_id", 0L);

        // Filter arguments are loaded before the view is returned, so the first refreshReport
        // finds them in the Bundle.
        loadFilterArguments();
        setupViews(v, false);
        return v;
    }

    @Override
    protected void loadFilterArguments() {
        // Always resets the filter date to the end of today. When the arguments name a saved
        // settings row, it then replaces the date and fills type, currency and party from that
        // row. Currency and party keys are written only when their saved id is above zero, so any
        // keys already in the Bundle stay as they are otherwise.
        Bundle args = getArguments();
        args.putLong("REPORT_FILTER_DATE", DateUtils.endOfDay(System.currentTimeMillis()));
        long settingsId = args.getLong("BUNDLE_ARGUMENT_SETTINGS_ID", 0L);
        // 0 is the default when no settings id was passed, which means plain defaults.
        if (settingsId > 0L) {
            final Cursor c = querySettings(settingsId);
            if (c != null) {
                c.moveToFirst();
                // The saved date type and the stored end date together give the filter date
                // through DatePeriod.resolveEnd.
                args.putLong("REPORT_FILTER_DATE", DatePeriod.resolveEnd(c.getString(c.getColumnIndex("date_type")), c.getLong(c.getColumnIndex("end_period_date"))));
                args.putString("REPORT_FILTER_PARTY_TYPE", c.getString(c.getColumnIndex("type")));
                long currencyId = c.getLong(c.getColumnIndex("currency_id"));
                if (currencyId > 0L) {
                    args.putLong("REPORT_FILTER_CURRENCY_ID", currencyId);
                    args.putString("REPORT_FILTER_CURRENCY_NAME", c.getString(c.getColumnIndex("currency_name")));
                }
                long partyId = c.getLong(c.getColumnIndex("party_id"));
                if (partyId > 0L) {
                    args.putLong("REPORT_FILTER_PARTY_ID", partyId);
                    args.putString("REPORT_FILTER_PARTY_NAME", c.getString(c.getColumnIndex("party_name")));
                }
                c.close();
            }
        }
    }

    /**
     * Sorts every level of the tree with the same comparator, deepest lists first. The loops reach
     * four levels, which matches what buildTable prints.
     */
    private void sortNodes(Comparator comparator) {
        for (PartyNode n : rootNodes) {
            for (PartyNode n2 : n.children) {
                for (PartyNode n3 : n2.children) {
                    Collections.sort(n3.children, comparator);
                }
                Collections.sort(n2.children, comparator);
            }
            Collections.sort(n.children, comparator);
        }
        Collections.sort(rootNodes, comparator);
    }

    private void buildTable() {
        // Rebuilds the table from scratch. It sorts the tree by name, then adds a header row
        // (party, then one column per currency) and a thick separator. After that it adds each
        // node depth-first, with a prefix that shows its level.
        tableLayout.removeAllViews();
        Comparator<PartyNode> cmp = new Comparator<PartyNode>() {
            @Override
            public int compare(PartyNode n, PartyNode n2) {
                // Any pair where one name is null counts as equal, so unnamed nodes get no fixed
                // place. Named nodes sort by String.compareTo, which is case-sensitive.
                return (n.name != null && n2.name != null) ? n.name.compareTo(n2.name) : 0;
            }
        };
        sortNodes(cmp);

        TableCellBuilder cellBuilder = new TableCellBuilder(requireContext(), requireContext().getTheme());

        final TableRow headerRow = new TableRow(requireContext());
        headerRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));

        String party = getString(R.string.party);
        headerRow.addView(cellBuilder.create().applyLayoutParams().centerGravity().setText(party).bold().applyTextSize().setPadding(4, 8, 4, 8).getView());

        // Header columns follow currencyNames order, which is also the index order of every node's
        // amounts list.
        for (String curr : currencyNames) {
            headerRow.addView(cellBuilder.create().applyLayoutParams().centerGravity().setText(curr).bold().applyTextSize().setPadding(20, 8, 4, 8).getView());
        }
        this.tableLayout.addView(headerRow);

        TableRow sepRow = new TableRow(requireContext());
        sepRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
        // The separator cell spans the party column plus one column per currency, so it stretches
        // across the whole table.
        sepRow.addView(new ViewCellBuilder(requireContext()).create().setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 2, currencyNames.size() + 1).setBackgroundColor(Color.rgb(51, 51, 51)).setPadding(0, 0, 0, 10).build());
        this.tableLayout.addView(sepRow);

        // Depth-first walk: each node is followed by its own children before its next sibling.
        // Example: root Clients with child Shop gives the rows "Clients", then "- Shop".
        for (PartyNode n : rootNodes) {
            addRow("", n, cellBuilder);
            for (PartyNode n2 : n.children) {
                addRow("- ", n2, cellBuilder);
                for (PartyNode n3 : n2.children) {
                    addRow("  -- ", n3, cellBuilder);
                    for (PartyNode n4 : n3.children) {
                        addRow("    --- ", n4, cellBuilder);
                    }
                }
            }
        }
    }

    /**
     * Adds one row for a node and a thin separator below it. Cells are taken from amounts by
     * index; they line up with the header because every node holds exactly currencyNames.size()
     * values.
     */
    private void addRow(String prefix, PartyNode n, TableCellBuilder cellBuilder) {
        TableRow tableRow = new TableRow(requireContext());
        tableRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
        tableRow.addView(cellBuilder.create().applyLayoutParams().setText(prefix + n.name).applyTextSize().setPadding(4, 8, 4, 8).getView());
        ArrayList<BigDecimal> amounts = n.amounts;
        // currencyId here is a column index into amounts, not a database id.
        for (int currencyId = 0; currencyId < amounts.size(); currencyId++) {
            BigDecimal amount = amounts.get(currencyId);
            String amountFormated = "";
            // Zero amounts render as blank cells; for example, a group that owes only in the
            // second currency shows an empty first column. compareTo is used so that values such
            // as 0.00 and 0 both count as zero.
            if (amount.compareTo(BigDecimal.ZERO) != 0)
                amountFormated = formatAmount(amount);
            tableRow.addView(cellBuilder.create().applyLayoutParams().alignRight().setText(amountFormated).applyTextSize().setPadding(20, 8, 4, 8).getView());
        }
        this.tableLayout.addView(tableRow);

        TableRow sepRow2 = new TableRow(requireContext());
        sepRow2.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
        sepRow2.addView(new ViewCellBuilder(requireContext()).create().setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1, currencyNames.size() + 1).setBackgroundColor(Color.rgb(51, 51, 51)).build());
        this.tableLayout.addView(sepRow2);
    }

    @Override
    public void refreshReport() {
        // Reads the filters from the arguments and runs the query. It builds three outputs from
        // the same rows: per-type sums for the bar chart, the party tree for the table, and a
        // total in the default currency. It uses barChart and tableLayout, which setupChart
        // assigns.
        Bundle args = getArguments();

        // The opening date is the first day of the filter date's month. Snapshots are taken before
        // it and motions from it on.
        long bar_day_millis = args.getLong("REPORT_FILTER_DATE", System.currentTimeMillis());
        // Example: a filter date in the middle of a month gives the first day of that month. The
        // query then takes the last snapshot before that day and adds motions from that day up to
        // the filter date.
        Long openingDate = DateUtils.startOfMonth(bar_day_millis);

        // 0 here and the ANY code below mean no restriction in buildQuery.
        long partyId = args.getLong("REPORT_FILTER_PARTY_ID", 0L);
        long currDebtCurrencyId = args.getLong("REPORT_FILTER_CURRENCY_ID", 0L);
        String partyType = args.getString("REPORT_FILTER_PARTY_TYPE", PartyType.ANY.getCode());

        String query = buildQuery(openingDate, bar_day_millis, partyId, currDebtCurrencyId, partyType);

        final SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        final Cursor cursor = db.rawQuery(query, new String[]{});

        // Both lists are replaced on every refresh, so the table shows only the latest query.
        currencyNames = new ArrayList<>();
        rootNodes = new ArrayList<>();

        // Keyed by party type code; each list gets one sum per currency column.
        Map<String, ArrayList<BigDecimal>> debtByType = new HashMap<>();
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Caches one exchange rate per currency id for this refresh, so each foreign
                // currency is looked up only once.
                final Map<Long, BigDecimal> ratesPool = new HashMap<>();

                // First pass: collect the currency columns and one amount list per party type
                while (cursor.moveToNext()) {
                    String partyName = cursor.getString(cursor.getColumnIndex("party_name"));
                    String partyType2 = cursor.getString(cursor.getColumnIndex("party_type"));
                    String currencyName = cursor.getString(cursor.getColumnIndex("currency_name"));

                    // Rows with no type are filed under OTHER, and the second pass does the same,
                    // so both passes agree on the key.
                    if (partyType2 == null || "".equals(partyType2.trim()))
                        partyType2 = PartyType.OTHER.getCode();

                    // Currency columns are kept in first-seen row order.
                    if (!currencyNames.contains(currencyName)) {
                        currencyNames.add(currencyName);
                    }

                    ArrayList<BigDecimal> bigDecimals = debtByType.get(partyName);
                    if (bigDecimals == null) {
                        debtByType.put(partyType2, new ArrayList<BigDecimal>());
                    }
                }

                // Pads each type's list with one zero per currency. The second pass needs this
                // because set() only replaces indexes that already exist.
                Set<Map.Entry<String, ArrayList<BigDecimal>>> entries = debtByType.entrySet();
                for (Map.Entry<String, ArrayList<BigDecimal>> e : entries) {
                    ArrayList<BigDecimal> values = e.getValue();
                    for (int i = 0; i < currencyNames.size(); i++) values.add(BigDecimal.ZERO);
                }

                // The first pass left the cursor past the last row, so it is moved back. do-while
                // handles the row that moveToFirst positioned, and getCount() > 0 guarantees that
                // row exists.
                cursor.moveToFirst();
                do {
                    String party = cursor.getString(cursor.getColumnIndex("party_name"));
                    String party4 = cursor.getString(cursor.getColumnIndex("party_4_name"));
                    String party3 = cursor.getString(cursor.getColumnIndex("party_3_name"));
                    String party2 = cursor.getString(cursor.getColumnIndex("party_2_name"));
                    String currencyName = cursor.getString(cursor.getColumnIndex("currency_name"));
                    // This local hides the field; this.currencyId below is the default currency
                    // from preferences.
                    Long currencyId = cursor.getLong(cursor.getColumnIndex("currency_id"));
                    // The amount column is read as a whole number and turned into a BigDecimal by
                    // centsToAmount.
                    Long partyCurrDebtVal = cursor.getLong(cursor.getColumnIndex("amount"));

                    String partyType3 = cursor.getString(cursor.getColumnIndex("party_type"));
                    if (partyType3 == null || "".equals(partyType3.trim()))
                        partyType3 = PartyType.OTHER.getCode();

                    // Always found, since the first pass added every row's currency name.
                    int currencyIndex = currencyNames.indexOf(currencyName);
                    BigDecimal value = centsToAmount(partyCurrDebtVal);
                    // Each party of the type adds its debt to the type's bar for that currency.
                    debtByType.get(partyType3).set(currencyIndex, value.add(debtByType.get(partyType3).get(currencyIndex)));

                    // The four branches place the row by how many parent names the joins found.
                    // Example: a party under Friends, which has no parent of its own, goes under a
                    // root node "Friends". A party under Friends inside Personal goes under root
                    // "Personal" with child "Friends". Each parent on the path gets the row's
                    // amount added in that currency. The party itself is always a new leaf, so a
                    // party with debts in two currencies shows as two leaves.
                    if (party4 == null && party3 == null && party2 != null) {
                        PartyNode group = findOrCreateNode(party2, rootNodes);
                        group.amounts.set(currencyIndex, value.add(group.amounts.get(currencyIndex)));
                        PartyNode p = newNode(party);
                        p.amounts.set(currencyIndex, value);
                        group.children.add(p);
                    } else if (party4 == null && party3 != null && party2 != null) {
                        PartyNode grand = findOrCreateNode(party3, rootNodes);
                        grand.amounts.set(currencyIndex, value.add(grand.amounts.get(currencyIndex)));
                        PartyNode group = findOrCreateNode(party2, grand.children);
                        group.amounts.set(currencyIndex, value.add(group.amounts.get(currencyIndex)));
                        PartyNode p = newNode(party);
                        p.amounts.set(currencyIndex, value);
                        group.children.add(p);
                    } else if (party4 != null && party3 != null && party2 != null) {
                        PartyNode grand = findOrCreateNode(party4, rootNodes);
                        grand.amounts.set(currencyIndex, value.add(grand.amounts.get(currencyIndex)));
                        PartyNode grand2 = findOrCreateNode(party3, grand.children);
                        grand2.amounts.set(currencyIndex, value.add(grand2.amounts.get(currencyIndex)));
                        PartyNode group = findOrCreateNode(party2, grand2.children);
                        group.amounts.set(currencyIndex, value.add(group.amounts.get(currencyIndex)));
                        PartyNode p = newNode(party);
                        p.amounts.set(currencyIndex, value);
                        group.children.add(p);
                    } else {
                        // No parent name at all: the party becomes a root node on its own.
                        PartyNode p = newNode(party);
                        p.amounts.set(currencyIndex, value);
                        rootNodes.add(p);
                    }

                    // The total is shown in the default currency
                    if (!currencyId.equals(this.currencyId)) {
                        BigDecimal exchangeRate = ratesPool.get(currencyId);
                        if (exchangeRate == null) {
                            exchangeRate = getExchangeRate(currencyId, Long.valueOf(bar_day_millis));
                            ratesPool.put(currencyId, exchangeRate);
                        }
                        value = convertAmount(Long.valueOf(bar_day_millis), value, currencyId, exchangeRate);
                    }
                    total = total.add(value);
                } while (cursor.moveToNext());
            }
            // Closed whether or not the cursor had rows.
            cursor.close();
        }

        Set<Map.Entry<String, ArrayList<BigDecimal>>> debtByTypeEntries = debtByType.entrySet();
        // Each party type becomes one bar data set with one entry per currency column, where x
        // index i matches currencyNames. A code that PartyType.findByCode doesn't know keeps the
        // code as its label and the data set's default color.
        for (Map.Entry<String, ArrayList<BigDecimal>> entry : debtByTypeEntries) {
            ArrayList<BarEntry> barEntries = new ArrayList<>();
            ArrayList<BigDecimal> values = debtByType.get(entry.getKey());
            for (int i = 0; i < values.size(); i++) {
                barEntries.add(new BarEntry(values.get(i).floatValue(), i));
            }
            PartyType partyTypeEnum = PartyType.findByCode(entry.getKey());
            String partyTypeName = partyTypeEnum != null ? getString(partyTypeEnum.getLabelRes()) : entry.getKey();
            BarDataSet barDataSet = new BarDataSet(barEntries, partyTypeName);
            dataSets.add(barDataSet);
            if (partyTypeEnum != null)
                barDataSet.setColor(getColor(partyTypeEnum.getColorRes()));
        }

        // With no rows, the chart is cleared and the total label emptied. buildTable still runs
        // and shows only the party header.
        if (dataSets.size() == 0) {
            barChart.clear();
            ((TextView) getView().findViewById(R.id.total)).setText("");
        } else {
            // currencyNames become the x labels, so each group of bars is one currency.
            final BarData data = new BarData(currencyNames, dataSets);
            data.setValueTextSize(resolveThemeValue(requireContext().getTheme(), R.attr.handyReportTextSize));

            final float groupSpace = 80F;
            data.setGroupSpace(groupSpace);
            barChart.setData(data);
            ((BarData) barChart.getData()).setValueFormatter(new AmountFormatter2());
            ((BarData) barChart.getData()).setValueTextColor(textColor);
            barChart.zoom(0F, 0F, 0, 0);
            barChart.invalidate();

            ((TextView) getView().findViewById(R.id.total)).setText(requireContext().getString(R.string.total_lbl) + " " + formatAmount(total) + " " + currencyName);
        }

        // The table is rebuilt after the chart, from the tree filled above.
        buildTable();
    }

    /**
     * Returns the first node in list with this name, and appends a new zero-filled node when none
     * matches. Only this one list is searched, so the same name under two different parents gives
     * two nodes. search must be non-null; callers pass parent names from branches that checked
     * them.
     */
    private PartyNode findOrCreateNode(String search, ArrayList<PartyNode> list) {
        PartyNode group = null;
        for (PartyNode n : list) {
            if (search.equals(n.name)) {
                group = n;
                break;
            }
        }
        if (group == null) {
            group = newNode(search);
            list.add(group);
        }
        return group;
    }

    private PartyNode newNode(String name) {
        // Gives the node one zero per current currency column, which is why nodes are created only
        // after the first pass has collected all currencies.
        PartyNode p = new PartyNode(name);
        for (int i = 0; i < currencyNames.size(); i++) p.amounts.add(BigDecimal.ZERO);
        return p;
    }

    /**
     * Empty, so selecting a bar triggers nothing in the report itself.
     */
    @Override
    public void onValueSelected(Entry entry, int i, Highlight highlight) {

    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Builds the debt query. Each party's balance per currency is the latest party_balance
     * snapshot dated before openingDate, plus the party_motion rows dated from openingDate and up
     * to dateFilter. The inner UNION ALL yields both parts per party and currency, and the outer
     * GROUP BY adds them. The joins walk up to three parent levels, which fill party_2_name,
     * party_3_name and party_4_name. HAVING drops pairs whose sum is exactly zero.
     */
    private String buildQuery(long openingDate, long dateFilter, long party, long currDebtCurrencyId, String partyType) {
        // The id set from collectPartyIds is reused in all three IN clauses, so the snapshot
        // lookup, the snapshot rows and the motions are limited the same way.
        HashSet<Long> partiesId = null;
        if (party > 0L) {
            partiesId = collectPartyIds(party, 3);
        }

        // Balance at the opening date plus the motions up to the filter date, per party and currency
        final StringBuilder query = new StringBuilder()
                .append("SELECT ")
                .append("v.").append("name").append(" AS ").append("currency_name").append(",")
                .append("v.").append("id").append(" AS ").append("currency_id").append(",")
                .append("u.").append("name").append(" AS ").append("party_name").append(",")
                .append("u.").append("type").append(" AS ").append("party_type").append(",")
                .append("k.").append("name").append(" AS ").append("party_2_name").append(",")
                .append("l.").append("name").append(" AS ").append("party_3_name").append(",")
                .append("m.").append("name").append(" AS ").append("party_4_name").append(",")
                .append("SUM(").append("amount").append(") AS  ").append("amount")
                .append(" FROM (");

        // Snapshot half: for each party and currency, the rows whose date_period equals the newest
        // one before openingDate. Example: with snapshots on the first of two earlier months and
        // an opening date after both, the later one is picked. The filters are repeated inside the
        // correlated MAX subquery, so the newest date is chosen among matching rows only.
        query.append("SELECT x.").append("party_id").append(", x.").append("currency_id").append(", SUM(x.").append("amount").append(") AS ").append("amount")
                .append(" FROM ").append("party_balance").append(" x ")
                .append(" WHERE x.").append("date_period")
                .append(" = (SELECT MAX(c.").append("date_period").append(") FROM ").append("party_balance")
                .append(" c WHERE ")
                .append(" c.").append("party_id").append(" = x.").append("party_id")
                .append(" AND c.").append("date_period").append(" <'").append(openingDate).append("' ");
        if (currDebtCurrencyId > 0L) {
            query.append(" AND c.").append("currency_id").append(" = '").append(currDebtCurrencyId).append("' ");
        }
        if (party > 0L) {
            query.append(" AND c.").append("party_id").append(" IN ")
                    .append(toInClause(partiesId));
        }
        // Matching the currency as well as the party takes the newest snapshot date per currency,
        // so a currency with an older last snapshot still gets its own latest balance.
        query.append(" AND c.").append("currency_id").append(" = x.").append("currency_id")
                .append(" )");
        if (currDebtCurrencyId > 0L) {
            query.append(" AND x.").append("currency_id").append(" = '").append(currDebtCurrencyId).append("' ");
        }
        if (party > 0L) {
            query.append(" AND x.").append("party_id").append(" IN ")
                    .append(toInClause(partiesId));
        }
        // Motion half: directions listed by DocumentType.getFullTypesSql() add and every other
        // direction subtracts. Example: 500 in one of those directions and 200 in another gives
        // 300. The date bounds are inclusive at both ends.
        query.append(" GROUP BY x.").append("party_id").append(", x.").append("currency_id")

                .append(" UNION ALL ")

                .append("SELECT x.").append("party_id").append(", x.").append("currency_id").append(", SUM(CASE WHEN x.").append("direction").append(" IN (")
                .append(DocumentType.getFullTypesSql())
                .append(") THEN x.").append("amount").append(" ELSE -x.").append("amount")
                .append(" END) AS ").append("amount")
                .append(" FROM ").append("party_motion").append(" x")
                .append(" WHERE x.").append("date_period").append(" >= '").append(openingDate).append("'")
                .append(" AND x.").append("date_period").append(" <= '").append(dateFilter).append("' ");
        if (currDebtCurrencyId > 0L) {
            query.append(" AND x.").append("currency_id").append(" = '").append(currDebtCurrencyId).append("' ");
        }
        if (party > 0L) {
            query.append(" AND x.").append("party_id").append(" IN ")
                    .append(toInClause(partiesId));
        }
        query.append(" GROUP BY x.").append("party_id").append(", x.").append("currency_id");
        // The LEFT JOINs keep rows even when a currency or party row is missing. Missing parents
        // leave those level names null, and refreshReport uses that to choose the tree branch.
        query.append(" ) AS b")
                .append(" LEFT JOIN ").append("currency").append(" ")
                .append("v")
                .append(" ON b.").append("currency_id").append(" = ").append("v").append(".").append("id")

                .append(" LEFT JOIN ").append("party").append(" ").append("u")
                .append(" ON b.").append("party_id").append(" = ").append("u").append(".").append("id")

                .append(" LEFT JOIN ").append("party").append(" ").append("k")
                .append(" ON ").append("u").append(".").append("parent_id").append(" = ").append("k").append(".").append("id")

                .append(" LEFT JOIN ").append("party").append(" ").append("l")
                .append(" ON ").append("k").append(".").append("parent_id").append(" = ").append("l").append(".").append("id")

                .append(" LEFT JOIN ").append("party").append(" ").append("m")
                .append(" ON ").append("l").append(".").append("parent_id").append(" = ").append("m").append(".").append("id");

        // The type filter applies to the party itself, not to its parents.
        if (!PartyType.ANY.getCode().equals(partyType))
            query.append(" WHERE ").append("u").append(".").append("type").append(" = '").append(partyType).append("' ");

        // Grouping on the names and currency merges the snapshot and motion halves into one sum
        // per party and currency. HAVING then drops pairs that net to zero, for example a snapshot
        // of 300 with motions netting -300.
        query.append(" GROUP BY ").append("party_4_name")
                .append(", ").append("party_3_name")
                .append(", ").append("party_2_name")
                .append(", ").append("party_name")
                .append(", ").append("party_type")
                .append(", ").append("currency_name")
                .append(", b.").append("currency_id")
                .append(" HAVING ").append("SUM(b.").append("amount").append(") <> 0 ");

        return query.toString();
    }

    @Override
    public String getAppName() {
        // Same string resource that getMenuResId returns.
        return getActivity().getString(R.string.drawer_debts_report);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_debts_report;
    }

    /**
     * Called by each pager page with its view, and the flag picks which slot it fills. setupChart
     * runs on every call but acts only once both slots are set, so the order of the pages' calls
     * doesn't matter. A later call sets up the chart and refreshes again.
     */
    public void setView(boolean isSummaryViewInit, View v) {
        if (isSummaryViewInit) {
            this.summaryView = v;
        } else {
            this.chartView = v;
        }
        setupChart();
    }

    public void setupChart() {
        // We need one view for "summary" and one for "chart"
        if (summaryView != null && chartView != null) {
            // Looked up from the fragment's root view, so getView() must already be available when
            // the second page calls in.
            tableLayout = (TableLayout) getView().findViewById(R.id.table_data);
            barChart = (BarChart) getView().findViewById(R.id.chart);
            barChart.setOnChartValueSelectedListener(this);
            barChart.setDescription("");
            barChart.setDrawGridBackground(false);

            // The same theme text color is reused for the legend, the axes and, in refreshReport,
            // the bar value labels.
            textColor = resolveThemeColor(getActivity().getTheme(), android.R.attr.textColor);
            final Legend l = barChart.getLegend();
            l.setTextColor(textColor);

            final XAxis xl = barChart.getXAxis();
            xl.setTextColor(textColor);

            final YAxis leftAxis = barChart.getAxisLeft();
            leftAxis.setTextColor(textColor);

            // The same theme size is used for the bar value text in refreshReport.
            final float size = resolveThemeValue(requireContext().getTheme(), R.attr.handyReportTextSize);
            l.setTextSize(size);

            barChart.setDrawBorders(false);
            // animationDuration comes from the base class.
            barChart.animateY(animationDuration);

            // The right axis is hidden entirely; only the left axis shows values.
            final YAxis rightAxis = barChart.getAxisRight();
            rightAxis.setDrawAxisLine(false);
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);

            final XAxis xAxis = this.barChart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

            // The first data load happens here, after every chart setting above has been applied.
            refreshReport();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // setupPager must run first because it creates viewPager. tabIcons is set before
        // selectPagerDot is called and before the page listener can use it.
        super.onViewCreated(view, savedInstanceState);
        setupPager(view);
        tabIcons = createPagerDots(view, useDarkTheme);

        viewPager.setCurrentItem(0);
        selectPagerDot(tabIcons, 0);
    }

    @Override
    public void onHiddenChanged(boolean visible) {
        super.onHiddenChanged(visible);
        // Android passes true here when the fragment becomes hidden. The current page receives the
        // flag, and when it is false, meaning the fragment is shown again, the report is
        // refreshed.
        if (viewPager.getCurrentItem() == 1) {
            secondPage.onVisibilityChanged(visible);
        } else {
            firstPage.onVisibilityChanged(visible);
        }

        if (!visible) {
            refreshReport();
        }
    }

    private void setupPager(View rootView) {
        firstPage = new DebtsPage();
        firstPage.setReport(this);
        secondPage = new MotionsPage();
        secondPage.setReport(this);
        // pages is a final field, so it is cleared first so that it holds exactly the two pages
        // even if the view is created again.
        pages.clear();
        pages.add(firstPage);
        pages.add(secondPage);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        // The child fragment manager is used because the pages live inside this fragment.
        ReportPagerAdapter pagerAdapter = new ReportPagerAdapter(this, getChildFragmentManager(), pages);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the dot indicator in step with swipes.
                DebtsReportFragment.this.selectPagerDot(tabIcons, i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    @Override
    protected boolean toggleFilter() {
        // When the base class reports the filter as applied, this dims the chart to 0.3 and copies
        // the current argument values into the filter widgets. Currency and party boxes are set
        // only when a stored id is above zero, and "ERROR" is used only as the label when the name
        // key is missing. Both branches return true.
        boolean applied = super.toggleFilter();
        if (applied) {
            barChart.setAlpha(0.3f);
            Bundle args = getArguments();
            long date = args.getLong("REPORT_FILTER_DATE", 0L);
            if (date > 0L) {
                DateTimeBox dateBox = (DateTimeBox) filterView.findViewById(R.id.filter_date);
                dateBox.setTimeAndRefresh(date);
            }

            long currencyId = args.getLong("REPORT_FILTER_CURRENCY_ID", 0L);
            if (currencyId > 0L) {
                final SelectBox planCurrencyBox = (SelectBox) getView().findViewById(R.id.currency);
                planCurrencyBox.setEntity(Long.valueOf(currencyId), args.getString("REPORT_FILTER_CURRENCY_NAME", "ERROR"));
            }

            long partyId = args.getLong("REPORT_FILTER_PARTY_ID", 0L);
            if (partyId > 0L) {
                final SelectBox partyBox = (SelectBox) getView().findViewById(R.id.party);
                partyBox.setEntity(Long.valueOf(partyId), args.getString("REPORT_FILTER_PARTY_NAME", "ERROR"));
            }

            // Without a stored type, the ANY code is selected.
            String partyType = args.getString("REPORT_FILTER_PARTY_TYPE", PartyType.ANY.getCode());
            SpinnerBox partyTypes = (SpinnerBox) getView().findViewById(R.id.type);
            partyTypes.setEntityKeyAndSelection(partyType);
        } else {
            barChart.setAlpha(1f);
        }

        return true;
    }

    /**
     * A select box without a matched entity removes its keys, so refreshReport falls back to no
     * restriction for that filter.
     */
    @Override
    protected void saveFilterState() {
        // Copies the widget values back into the arguments that refreshReport reads.
        Bundle args = getArguments();
        DateTimeBox dateBox = (DateTimeBox) filterView.findViewById(R.id.filter_date);
        args.putLong("REPORT_FILTER_DATE", dateBox.getTime());

        final SelectBox currencyBox = ((SelectBox) getView().findViewById(R.id.currency));
        if (currencyBox.hasMatchedText()) {
            args.putLong("REPORT_FILTER_CURRENCY_ID", currencyBox.getEntityId());
            args.putString("REPORT_FILTER_CURRENCY_NAME", currencyBox.getEntityName());
        } else {
            args.remove("REPORT_FILTER_CURRENCY_ID");
            args.remove("REPORT_FILTER_CURRENCY_NAME");
        }

        final SelectBox partyBox = (SelectBox) getView().findViewById(R.id.party);
        if (partyBox.hasMatchedText()) {
            args.putLong("REPORT_FILTER_PARTY_ID", partyBox.getEntityId());
            args.putString("REPORT_FILTER_PARTY_NAME", partyBox.getEntityName());
        } else {
            args.remove("REPORT_FILTER_PARTY_ID");
            args.remove("REPORT_FILTER_PARTY_NAME");
        }

        SpinnerBox partyType = (SpinnerBox) getView().findViewById(R.id.type);
        args.putString("REPORT_FILTER_PARTY_TYPE", partyType.getEntityKey());

        // Restores full opacity before the base class finishes saving.
        resetChart();
        super.saveFilterState();
    }

    @Override
    protected void resetChart() {
        // Only undoes the dimming from toggleFilter; the chart's data is left as it is.
        barChart.setAlpha(1f);
    }

    /**
     * One spinner item per PartyType, keyed by its code. ANY is included, and it is the code
     * refreshReport treats as no filter.
     */
    public ArrayList<SpinnerBox.Data> buildPartyTypeItems() {
        ArrayList<SpinnerBox.Data> types = new ArrayList<>();
        for (PartyType t : PartyType.values()) {
            types.add(new SpinnerBox.Data(t.getCode(), getString(t.getLabelRes())));
        }
        return types;
    }

    @Override
    public ReportType2 getReportType() {
        return ReportType2.DEBTS;
    }

    /**
     * These are the same columns that loadFilterArguments reads back when settings are loaded:
     * end_period_date, type, party_id and currency_id.
     */
    @Override
    protected void saveSettings(ContentValues values) {
        DateTimeBox date = (DateTimeBox) filterView.findViewById(R.id.filter_date);
        values.put("end_period_date", date.getTime());

        final SpinnerBox debtType = (SpinnerBox) this.getView().findViewById(R.id.type);
        // The stored type is the spinner's code key, the same form that refreshReport compares
        // with the ANY code.
        values.put("type", debtType.getEntityKey());

        final SelectBox partyBox = (SelectBox) this.getView().findViewById(R.id.party);
        values.put("party_id", partyBox.getEntityId());

        final SelectBox currencyBox = (SelectBox) this.getView().findViewById(R.id.currency);
        values.put("currency_id", currencyBox.getEntityId());
    }
}
