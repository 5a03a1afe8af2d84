/*
 * Robolectric tests that store a currency preference, start the app, post cash transactions and
 * purchases through the editors' own posting call, then open each report screen. Each test reads
 * the report back as strings: its table rows, its chart data sets, and its total and details
 * texts. These are compared with expected values worked out from the posted amounts. Dates are
 * taken relative to the moment the test instance is built, so results hold on any day. The filter
 * steps follow one order: tap the filter menu, set the boxes, then press OK through apply and let
 * the main looper run.
 */
package com.beldetec.budget.report;

import android.content.ContentValues;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.StartedApp;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.document.PurchaseFragment;
import com.beldetec.budget.document.Steps;
import com.beldetec.budget.document.TransactionFragment;
import com.beldetec.budget.journal.JournalFragment;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SpinnerBox;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The report jobs: each report opens from the drawer of the started app and shows figures
 * computed from documents posted the way the journal posts them; its filter panel changes them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    /**
     * Ids of accounts (BANK, PURSE) and of categories (OTHERS, FOOD, TRANSPORT, GAS). They live in
     * separate tables, so equal values such as BANK and OTHERS do not clash.
     */
    private static final long BANK = 1, PURSE = 3, OTHERS = 1, FOOD = 3, TRANSPORT = 4, GAS = 10;
    /**
     * Party ids; the assertions show FRIENDS as "Friends" and SHOP as "Shop around the corner",
     * and SHOP is also the store of every purchase.
     */
    private static final long FRIENDS = 1, SHOP = 4;

    /**
     * Read once per test instance, so today and earlier are derived from the same instant.
     */
    private final long now = System.currentTimeMillis();
    /** Early today, so within today, this week and this month. */
    private final long today = DateUtils.startOfDay(now) + 60000;
    /** In the previous month and before the week that holds this month's first day. */
    private final long earlier = DateUtils.addDays(DateUtils.startOfMonth(now), -8);
    /**
     * Set by start before each test and used as the context for the editors, menu taps and
     * navigation checks.
     */
    private MainActivity activity;

    /**
     * Runs before every test, so each test gets a freshly started app with the currency already
     * stored.
     */
    @Before
    public void start() {
        // What the setup wizard's currency step stores.
        RuntimeEnvironment.getApplication().getSharedPreferences("CONFIGURATION_VALUES", 0).edit()
                .putLong("currency_id", 1L).putString("currency_name", "USD").commit();
        // The preferences are committed before this call, so the started app already finds the
        // currency and the reports label amounts with "USD".
        activity = StartedApp.startSetUp();
    }

    @Test
    public void motionAtTheMonthStartCountsInTheBalance() {
        // A document dated exactly at the month's first instant must still count: 500 income minus
        // 40 expenditure gives 460.
        post(earlier, DocumentType.INCOME, "500", BANK, OTHERS, null);
        post(DateUtils.startOfMonth(now), DocumentType.EXPENDITURE, "40", BANK, FOOD, null);
        MoneyBalanceFragment report = StartedApp.open(activity, 22, MoneyBalanceFragment.class);

        assertEquals("[Account|USD, Bank account|460.00]", sorted(rows(report, R.id.table_data)));
    }

    @Test
    public void moneyBalanceShowsEachAccountAtTheChosenDate() {
        // Bank gets +500. Purse gets -40 earlier and -120.50 today, so -160.50. The total is 500 -
        // 160.50 = 339.50.
        post(earlier, DocumentType.INCOME, "500", BANK, OTHERS, null);
        post(earlier, DocumentType.EXPENDITURE, "40", PURSE, TRANSPORT, null);
        post(today, DocumentType.EXPENDITURE, "120.50", PURSE, FOOD, null);
        MoneyBalanceFragment report = StartedApp.open(activity, 22, MoneyBalanceFragment.class);

        assertEquals("[Account|USD, Bank account|500.00, Purse|-160.50]", sorted(rows(report, R.id.table_data)));
        assertEquals("[Bank account:[500.0], Purse:[-160.5]]", chart(report));
        assertEquals("Total: 339.50 USD", text(report, R.id.total));
        // The legend takes the text colour of the theme (Metal, a light one).
        assertEquals(0x8A000000, ((Chart<?>) report.getView().findViewById(R.id.chart)).getLegend().getTextColor());

        // Moving the date to the end of the previous month drops today's 120.50, so the Purse
        // falls back to -40.
        Steps.tapMenu(activity, R.id.filter);
        ((DateTimeBox) report.getView().findViewById(R.id.filter_date)).setTimeAndRefresh(DateUtils.endOfPreviousMonth(now));
        apply(report);
        assertEquals("[Account|USD, Bank account|500.00, Purse|-40.00]", sorted(rows(report, R.id.table_data)));
    }

    @Test
    public void categoryReportShowsExpensesByCategoryAndIncomeOnRequest() {
        // Only today's expenses count by default: Food 120.50 and Gas 30. This gives 120.50 /
        // 150.50 = 80.07 % and 30 / 150.50 = 19.93 %. Gas also rolls up into its parents House and
        // Utilities. The earlier Transport 40 and the income are left out.
        post(today, DocumentType.EXPENDITURE, "120.50", PURSE, FOOD, null);
        post(today, DocumentType.EXPENDITURE, "30", PURSE, GAS, null);
        post(today, DocumentType.INCOME, "500", BANK, OTHERS, null);
        post(earlier, DocumentType.EXPENDITURE, "40", PURSE, TRANSPORT, null);
        ReportFragment report = StartedApp.open(activity, 100, ReportFragment.class);

        assertEquals("[Category|Amount|%, Food|120.50 USD|80.07 %, House|30.00 USD|19.93 %, - Utilities|30.00 USD|19.93 %,"
                + "   -- Gas|30.00 USD|19.93 %, Total|150.50 USD|100 %]", rows(report, R.id.table_data));
        assertEquals("[:[30.0, 120.5]]", chart(report));

        // Set 0, entry 1 is the 120.5 slice, which the details text names as Food.
        select(report, 0, 1);
        assertEquals("Food - 120.50 USD", text(report, R.id.details));
        // The sum button labels the slices with amounts instead of percents.
        report.getView().findViewById(R.id.sum_btn).performClick();
        // With amounts shown, the slice formatter turns the value 120.5 into "120.50".
        assertFalse(report.pieChart.isUsePercentValuesEnabled());
        Entry food = report.pieChart.getData().getDataSetByIndex(0).getEntryForIndex(1);
        assertEquals("120.50", report.pieChart.getData().getDataSetByIndex(0).getValueFormatter()
                .getFormattedValue(food.getVal(), food, 0, null));

        Steps.tapMenu(activity, R.id.filter);
        ((SpinnerBox) report.getView().findViewById(R.id.type)).setEntityKeyAndSelection(ReportType.INCOME.getCode());
        apply(report);
        assertEquals("[Category|Amount|%, Others|500.00 USD|100.00 %, Total|500.00 USD|100 %]", rows(report, R.id.table_data));
    }

    @Test
    public void categoryReportOpenedAgainShowsLaterDocuments() {
        // Opening the report, leaving it and opening it again must recompute: 120.50 + 10 =
        // 130.50.
        post(today, DocumentType.EXPENDITURE, "120.50", PURSE, FOOD, null);
        StartedApp.open(activity, 100, ReportFragment.class);
        StartedApp.open(activity, 0, Object.class);
        post(today, DocumentType.EXPENDITURE, "10", PURSE, FOOD, null);
        ReportFragment report = StartedApp.open(activity, 100, ReportFragment.class);

        assertEquals("Total: 130.50 USD", text(report, R.id.total));
    }

    @Test
    public void flowReportShowsIncomeExpenditureAndBalanceByMonth() {
        // The filter starts at the month of earlier and runs by month, so three columns follow:
        // previous, current and next month. The balance runs on: 500, then 500 - 120.5 = 379.5,
        // then 379.5 - 50 = 329.5.
        post(earlier, DocumentType.INCOME, "500", BANK, OTHERS, null);
        post(today, DocumentType.EXPENDITURE, "120.50", PURSE, FOOD, null);
        post(DateUtils.addMonths(today, 1), DocumentType.EXPENDITURE, "50", PURSE, FOOD, null);
        FilterScreen report = StartedApp.open(activity, 200, FilterScreen.class);

        Steps.tapMenu(activity, R.id.filter);
        ((SpinnerBox) report.getView().findViewById(R.id.periodicity)).setEntityKeyAndSelection("M");
        ((DateTimeBox) report.getView().findViewById(R.id.from_date)).setTimeAndRefresh(DateUtils.startOfMonth(earlier));
        apply(report);
        // Each month's balance is the one at that month's end.
        assertEquals("[Balance:[500.0, 379.5, 329.5], Expenditure:[0.0, 120.5, 50.0], Income:[500.0, 0.0, 0.0]]", chart(report));
        // Each Total cell holds income, expenditure and balance on separate lines, read back
        // joined by '/'. For example "500.00//500.00" is 500 income, no expenditure and a 500
        // balance.
        assertEquals("[Food, Others, Total]", rows(report, R.id.fixed_column));
        assertEquals("[|120.50|50.00|170.50, 500.00|||500.00, 500.00//500.00|/120.50/379.50|/50.00/329.50|500.00/170.50/329.50]",
                rows(report, R.id.table_data));
        // The total shown is the closing balance of the last column.
        assertEquals("Total: 329.50 USD", text(report, R.id.total));

        // In the chart's own order, set 2 is the balance and entry 1 is the current month. The
        // month name is formatted with the report's locale so the text matches on any locale.
        select(report, 2, 1);
        String month = new SimpleDateFormat("LLL", report.getResources().getConfiguration().locale).format(new Date(today));
        assertEquals("Balance - " + month + " - 379.50 USD", text(report, R.id.details));
    }

    @Test
    public void purchaseReportShowsGoodsBoughtByPeriod() {
        // Today's purchases hold Milk 3.20 + 2.00 = 5.20 and Bread 1.80. The earlier Milk 7.00
        // falls outside the default range, so the grand total is 1.80 + 5.20 = 7.00.
        long milk = HandyApplication.getDatabase().insertItem("goods", "Milk");
        long bread = HandyApplication.getDatabase().insertItem("goods", "Bread");
        purchase(today, "5.00", new long[]{milk, bread}, new String[]{"3.20", "1.80"});
        purchase(today, "2.00", new long[]{milk}, new String[]{"2.00"});
        purchase(earlier, "7.00", new long[]{milk}, new String[]{"7.00"});
        PurchaseReportFragment report = StartedApp.open(activity, 300, PurchaseReportFragment.class);

        // Weekly columns up to today; today's week is the last one.
        assertEquals("[Bread, Milk, Total]", rows(report, R.id.fixed_column));
        // The number of empty weekly cells before today's week depends on the date, so only the
        // last value and the row total are matched exactly.
        assertTrue(rows(report, R.id.table_data).matches("\\[\\|*1\\.80\\|1\\.80, \\|*5\\.20\\|5\\.20, \\|*7\\.00\\|7\\.00\\]"));
        assertEquals("Total: 7.00 USD", text(report, R.id.total));

        // Monthly from this month's start, filtered to Milk: one column holding 5.20.
        Steps.tapMenu(activity, R.id.filter);
        ((SpinnerBox) report.getView().findViewById(R.id.periodicity)).setEntityKeyAndSelection("M");
        ((DateTimeBox) report.getView().findViewById(R.id.from_date)).setTimeAndRefresh(DateUtils.startOfMonth(now));
        ((SelectBox) report.getView().findViewById(R.id.goods)).setEntity(milk, "Milk");
        apply(report);
        assertEquals("[Milk, Total]", rows(report, R.id.fixed_column));
        assertEquals("[5.20|5.20, 5.20|5.20]", rows(report, R.id.table_data));
        assertEquals("[Milk:[5.2]]", chart(report));

        // The middle of the details text names the period and changes with the date, so only its
        // start and end are checked.
        select(report, 0, 0);
        String day = text(report, R.id.details);
        assertTrue(day, day.startsWith("Milk - ") && day.endsWith(" - 5.20 USD"));
    }

    @Test
    public void debtsReportAddsUpThePartiesOfEachType() {
        // Each spend-for-someone posts a negative debt for its party: -30, -20 and -15, totalling
        // -65. The chart groups by party type, so Other is -20 - 15 = -35.
        long ann = HandyApplication.getDatabase().insertItem("party", "Ann");
        post(today, DocumentType.SPEND_FOR_SOMEONE, "30", PURSE, FOOD, FRIENDS);
        post(today, DocumentType.SPEND_FOR_SOMEONE, "20", PURSE, FOOD, SHOP);
        post(today, DocumentType.SPEND_FOR_SOMEONE, "15", PURSE, FOOD, ann);
        DebtsReportFragment report = StartedApp.open(activity, 400, DebtsReportFragment.class);

        assertEquals("[Party|USD, Ann|-15.00, Friends|-30.00, Shop around the corner|-20.00]", rows(report, R.id.table_data));
        // One bar a party type: Ann and the shop are both of the type "other".
        assertEquals("[Friend:[-30.0], Other:[-35.0]]", chart(report));
        assertEquals("Total: -65.00 USD", text(report, R.id.total));

        // The type filter "F" keeps only the party of type Friend.
        Steps.tapMenu(activity, R.id.filter);
        ((SpinnerBox) report.getView().findViewById(R.id.type)).setEntityKeyAndSelection("F");
        apply(report);
        assertEquals("[Party|USD, Friends|-30.00]", rows(report, R.id.table_data));
        assertEquals("[Friend:[-30.0]]", chart(report));
    }

    @Test
    public void debtsDynamicsRunsOnFromTheOpeningBalance() {
        // The earlier -30 lies before this month, so it forms the opening column. Today's -20
        // falls in one of the weekly columns, and the closing balance is -50.
        post(earlier, DocumentType.SPEND_FOR_SOMEONE, "30", PURSE, FOOD, FRIENDS);
        post(today, DocumentType.SPEND_FOR_SOMEONE, "20", PURSE, FOOD, FRIENDS);
        DebtsDynamicsFragment report = StartedApp.open(activity, 500, DebtsDynamicsFragment.class);

        // Weekly columns of this month after the opening one, then the closing balance.
        assertEquals("[Friends, Total]", rows(report, R.id.fixed_column));
        // "\\|+" allows any number of empty weeks before today's column.
        assertTrue(rows(report, R.id.table_data).matches("\\[-30\\.00\\|+-20\\.00\\|-50\\.00, -30\\.00\\|+-20\\.00\\|-50\\.00\\]"));
        // The total shows the -20 moved within the range, not the -50 closing balance.
        assertEquals("Total: -20.00 USD", text(report, R.id.total));

        // Monthly from earlier's month gives an empty opening column, -30 for the previous month,
        // -20 for this month and -50 at the close. The chart runs on as 0, -30, -50.
        Steps.tapMenu(activity, R.id.filter);
        ((SpinnerBox) report.getView().findViewById(R.id.periodicity)).setEntityKeyAndSelection("M");
        ((DateTimeBox) report.getView().findViewById(R.id.from_date)).setTimeAndRefresh(DateUtils.startOfMonth(earlier));
        apply(report);
        assertEquals("[|-30.00|-20.00|-50.00, |-30.00|-20.00|-50.00]", rows(report, R.id.table_data));
        assertEquals("[Friends:[0.0, -30.0, -50.0]]", chart(report));

        // Entry 2 of set 0 is this month's running balance, -50.
        select(report, 0, 2);
        String month = new SimpleDateFormat("LLL", report.getResources().getConfiguration().locale).format(new Date(today));
        assertEquals("Friends - " + month + " - -50.00 USD", text(report, R.id.details));

        // A long press on this month's cell opens the journal over that month.
        TableLayout table = report.getView().findViewById(R.id.table_data);
        ((ViewGroup) table.getChildAt(0)).getChildAt(2).performLongClick();
        // Runs the pending navigation so the journal is the current screen before it is checked.
        StartedApp.idle();
        Fragment journal = (Fragment) activity.getNavigator();
        assertEquals(JournalFragment.class, journal.getClass());
        // The long-pressed cell is child 2 of the first row, which is this month's column, so the
        // journal's range is exactly this month.
        assertEquals(DateUtils.startOfMonth(now), journal.getArguments().getLong("REPORT_FILTER_FROM_DATE"));
        assertEquals(DateUtils.endOfMonth(now), journal.getArguments().getLong("REPORT_FILTER_TO_DATE"));
    }

    @Test
    public void debtsDynamicsFilteredByAnAccountOpensWithThatAccountsDebtsOnly() {
        // With the account filter on Bank, the Purse's 30 is left out. Only the opening -5 shows,
        // carried unchanged to the close.
        post(earlier, DocumentType.SPEND_FOR_SOMEONE, "30", PURSE, FOOD, FRIENDS);
        post(earlier, DocumentType.SPEND_FOR_SOMEONE, "5", BANK, FOOD, FRIENDS);
        DebtsDynamicsFragment report = StartedApp.open(activity, 500, DebtsDynamicsFragment.class);

        Steps.tapMenu(activity, R.id.filter);
        ((SpinnerBox) report.getView().findViewById(R.id.periodicity)).setEntityKeyAndSelection("M");
        ((SelectBox) report.getView().findViewById(R.id.account)).setEntity(BANK, "Bank account");
        apply(report);
        assertEquals("[-5.00|||-5.00, -5.00|||-5.00]", rows(report, R.id.table_data));
    }

    @Test
    public void savedCurrentMonthReportCoversThisMonthOnly() {
        // Of the three incomes only today's 500 lies in the current month; the 40 before it and
        // the 80 after it are excluded.
        post(earlier, DocumentType.INCOME, "40", BANK, OTHERS, null);
        post(today, DocumentType.INCOME, "500", BANK, OTHERS, null);
        post(DateUtils.addMonths(today, 1), DocumentType.INCOME, "80", BANK, OTHERS, null);
        // The category report was seen before, so its screen is shown again with the saved settings.
        StartedApp.open(activity, 100, ReportFragment.class);
        StartedApp.open(activity, 0, Object.class);
        // The built-in saved report under the category report: income, current month.
        activity.getDrawer().selectItem(100, 1L);
        StartedApp.idle();
        // The saved report is expected to show on the same ReportFragment type.
        ReportFragment report = (ReportFragment) activity.getNavigator();

        assertEquals("[Category|Amount|%, Others|500.00 USD|100.00 %, Total|500.00 USD|100 %]", rows(report, R.id.table_data));
    }

    // ---- helpers ----

    /** A purchase with its rows saved unposted and then posted, as the journal's post item does it. */
    private void purchase(long date, String amount, long[] goods, String[] sums) {
        // The row is stored with posted 0, so the posting happens only through postDocument below.
        ContentValues values = new ContentValues();
        values.put("doc_date", date);
        values.put("modified", date);
        values.put("posted", 0);
        values.put("amount", amount);
        values.put("currency_id", 1L);
        values.put("account_id", PURSE);
        values.put("store_id", SHOP);
        long id = StartedApp.db().insert("purchase", null, values);
        // Each goods row has a quantity of 1, with price and row sum both equal to the given sum.
        for (int i = 0; i < goods.length; i++) {
            ContentValues row = new ContentValues();
            row.put("ancestor_id", id);
            row.put("goods_id", goods[i]);
            row.put("qty", "1");
            row.put("price", sums[i]);
            row.put("doc_sum", sums[i]);
            StartedApp.db().insert("purchase_rows", null, row);
        }
        // A bare editor, given the table name and activity, is enough to post the stored document.
        PurchaseFragment editor = new PurchaseFragment();
        editor.setTableName("purchase");
        editor.setActivity(activity);
        editor.postDocument(id, false);
    }

    /** A cash transaction saved unposted and then posted, as the journal's post item does it. */
    private void post(long date, DocumentType direction, String amount, long accountId, long categoryId, Long partyId) {
        // The same unposted-then-posted path as purchase, for one cash transaction.
        ContentValues values = new ContentValues();
        values.put("doc_date", date);
        values.put("modified", date);
        values.put("posted", 0);
        values.put("direction", direction.getCode());
        values.put("amount", amount);
        values.put("currency_id", 1L);
        values.put("account_id", accountId);
        values.put("category_id", categoryId);
        // A null partyId stores an empty party.
        values.put("party_id", partyId);
        long id = StartedApp.db().insert("cash_transaction", null, values);
        TransactionFragment editor = new TransactionFragment();
        editor.setTableName("cash_transaction");
        editor.setActivity(activity);
        editor.postDocument(id, false);
    }

    /** Does what a tap on a chart value does: the chart hands the entry to the report. */
    private static void select(Fragment report, int set, int index) {
        // The indexes follow the chart's own data set order, not the sorted order used by chart.
        Chart<?> chart = report.getView().findViewById(R.id.chart);
        Entry entry = chart.getData().getDataSetByIndex(set).getEntryForIndex(index);
        ((OnChartValueSelectedListener) report).onValueSelected(entry, set, new Highlight(entry.getXIndex(), set));
    }

    /**
     * Pressing OK applies the filter. idle then lets the queued work run so the refreshed views
     * can be read.
     */
    private void apply(Fragment report) {
        report.getView().findViewById(R.id.okButton).performClick();
        StartedApp.idle();
    }

    private static String text(Fragment report, int id) {
        return ((TextView) report.getView().findViewById(id)).getText().toString();
    }

    /** The rows of a table, the texts of a row's cells joined by "|"; rules left out. */
    private static String rows(Fragment report, int tableId) {
        // Only TextView cells are read. The "|" goes before every child after the first, so a
        // leading non-TextView child still leaves a leading "|".
        TableLayout table = report.getView().findViewById(tableId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            StringBuilder cells = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                View cell = row.getChildAt(j);
                if (cell instanceof TextView) {
                    // Line breaks inside a cell become '/', so a three-line cell reads "a/b/c".
                    cells.append(j > 0 ? "|" : "").append(((TextView) cell).getText().toString().replace('\n', '/'));
                }
            }
            // Rows with no text, such as rule lines, are dropped.
            if (cells.length() > 0) {
                rows.add(cells.toString());
            }
        }
        return rows.toString();
    }

    /** Rows whose order the report leaves open (it keeps them in a hash map), in sorted order. */
    private static String sorted(String rows) {
        // The outer brackets are stripped and the text is split on ", ". This works only while no
        // row text itself contains ", ".
        List<String> list = new ArrayList<>(java.util.Arrays.asList(rows.substring(1, rows.length() - 1).split(", ")));
        java.util.Collections.sort(list);
        return list.toString();
    }

    /** The chart's data sets as label:[values]. */
    private static String chart(Fragment report) {
        // getVal returns floats, so values read as 500.0 and -160.5.
        ChartData<?> data = ((Chart<?>) report.getView().findViewById(R.id.chart)).getData();
        List<String> sets = new ArrayList<>();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IDataSet<?> set = data.getDataSetByIndex(i);
            List<Float> values = new ArrayList<>();
            for (int j = 0; j < set.getEntryCount(); j++) {
                values.add(set.getEntryForIndex(j).getVal());
            }
            sets.add(set.getLabel() + ":" + values);
        }
        // The sets are sorted by label so the result does not depend on the order the report adds
        // them; values inside a set keep entry order.
        java.util.Collections.sort(sets);
        return sets.toString();
    }
}
