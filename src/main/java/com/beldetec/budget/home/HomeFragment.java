/*
 * Builds the dashboard's finance sections from SQLite queries into InfoGroup objects, caches them
 * per section id, and shows the non-empty ones in an animated expandable list. reloadRows runs the
 * loader of every section that is marked stale by a static flag or missing from this page's map,
 * then rebuildList swaps in a new InfoAdapter while restoring open sections by id and the scroll
 * position. The adapter calls back into the on...Clicked methods with group and child positions,
 * which index into the current groups list. The floating menu buttons open new document editors.
 */
package com.beldetec.budget.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.github.clans.fab.FloatingActionMenu;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.catalog.AccountPicture;
import com.beldetec.budget.catalog.PartyFragment;
import com.beldetec.budget.database.ReportQueries;
import com.beldetec.budget.document.DocumentKind;
import com.beldetec.budget.document.DocumentListFragment2;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.document.ExchangeDocumentFragment;
import com.beldetec.budget.document.PaymentTemplateFragment;
import com.beldetec.budget.document.PurchaseFragment;
import com.beldetec.budget.document.TransactionFragment;
import com.beldetec.budget.document.TransferFragment;
import com.beldetec.budget.journal.JournalFragment;
import com.beldetec.budget.roster.NotificationType;
import com.beldetec.budget.widget.AnimatedExpandableListView;
import com.beldetec.budget.widget.ColorPickerBox;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The finance page of the dashboard: an expandable list of sections built from the database -
 * account balances, the month's income and expenses, running budgets, payment templates that fall
 * due, debts, currency rates and notifications - and a menu button for new documents.
 * <p>
 * The sections are cached. Code that changes their data marks them stale through the static
 * invalidate... methods (documents and their balances through invalidateSections, templates,
 * loan balances, currency rates and notifications each through their own); the next reload reads
 * only the stale sections again. The flags are static so that a change made while no home page
 * exists is still seen by the next one.
 */
public class HomeFragment extends BaseBudgetFragment implements View.OnClickListener {

    // Section ids; they are the group ids and the ids of the group row views.
    private static final int BALANCE = 1;
    private static final int MONTH = 2;
    private static final int BUDGET = 3;
    private static final int TEMPLATES = 4;
    private static final int DEBTS = 5;
    private static final int RATES = 6;
    private static final int NOTIFICATIONS = 7;

    /**
     * Payment templates due up to the end of this many days from today are listed.
     */
    private static final int TEMPLATE_DAYS = 7;

    /**
     * All flags start true. A section missing from this page's own map is loaded anyway, so a new
     * page reads everything even when an earlier page has already cleared the flags.
     */
    private static boolean sectionsStale = true;
    private static boolean templatesStale = true;
    private static boolean loanBalancesStale = true;
    private static boolean currencyRatesStale = true;
    private static boolean notificationsStale = true;

    /**
     * Built lazily by getDateFormat from the DEFAULT_DATE_FORMAT preference and shared by all
     * pages until resetPreferenceCache clears it.
     */
    private static SimpleDateFormat dateFormat;

    /**
     * The sections by id, in display order (the order reloadRows first reads them in); an empty
     * section is not shown.
     */
    private final LinkedHashMap<Integer, InfoGroup> sections = new LinkedHashMap<>();
    /**
     * The non-empty sections in display order, replaced on each rebuild. Positions received from
     * the adapter are valid only for the list that was current when the adapter was set.
     */
    private ArrayList<InfoGroup> groups = new ArrayList<>();
    /**
     * Stays null until onCreateView runs; reloadRows does nothing while it is null.
     */
    private AnimatedExpandableListView listView;
    private InfoAdapter adapter;
    private View emptyView;
    private FloatingActionMenu fabMenu;
    /**
     * Row ids, unique over all rows built by this page.
     */
    private long nextRowId = 1;

    /**
     * Account balances, the month's turnover and the budgets are read again on the next reload.
     */
    public static void invalidateSections() {
        // Balances, month and budgets share this one flag because reloadRows loads the three
        // together.
        sectionsStale = true;
    }

    public static void invalidateNotifications() {
        // Read by reloadRows, which loads the notifications again and clears the flag.
        notificationsStale = true;
    }

    public static void invalidateTemplates() {
        // loadTemplates clears this flag itself when it runs.
        templatesStale = true;
    }

    public static void invalidateLoanBalances() {
        // The debts section is read again on the next reload.
        loanBalancesStale = true;
    }

    /**
     * The rates section, and the totals converted with the rates, are read again on the next
     * reload.
     */
    public static void invalidateCurrencyRates() {
        currencyRatesStale = true;
        // The balance total and foreign-currency budget plans are converted with
        // convertAmountWithRates, so those sections must be read again too.
        sectionsStale = true;
    }

    /**
     * Forgets the preferences read once (the date format), after the settings change.
     */
    public static void resetPreferenceCache() {
        // The next getDateFormat call rebuilds the format from the preference. Dates already shown
        // keep the old format until their section is loaded again.
        dateFormat = null;
    }

    /**
     * Wraps text in a font tag of the given colour ("#RRGGBB"); the result is shown as HTML.
     */
    public static String colorText(String color, String text) {
        // For example, colorText("#FF0000", "5") gives <font color='#FF0000'>5</font>.
        return "<font color='" + color + "'>" + text + "</font>";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        emptyView = view.findViewById(R.id.home_empty);
        listView = (AnimatedExpandableListView) view.findViewById(R.id.home_rows);
        // Without animation the animated expand and collapse calls below still open and close
        // groups.
        if (!getMainActivity().isListAnimationEnabled()) {
            listView.disableAnimation();
        }
        // Returning true consumes the click, so the list's own expand and collapse does not run
        // and the animated version is used instead.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View clickedView, int groupPosition, long id) {
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroupWithAnimation(groupPosition);
                } else {
                    listView.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }
        });

        fabMenu = (FloatingActionMenu) view.findViewById(R.id.home_fab_menu);
        // A touch outside the open menu closes it.
        fabMenu.setClosedOnTouchOutside(true);
        // All five menu buttons share onClick, which picks the editor by view id.
        view.findViewById(R.id.fab_transaction).setOnClickListener(this);
        view.findViewById(R.id.fab_transfer).setOnClickListener(this);
        view.findViewById(R.id.fab_exchange).setOnClickListener(this);
        view.findViewById(R.id.fab_loan).setOnClickListener(this);
        view.findViewById(R.id.fab_purchase).setOnClickListener(this);

        // A new view starts from the database: the sections of an earlier view are dropped.
        sections.clear();
        groups = new ArrayList<>();
        // A null adapter tells rebuildList there is no earlier expansion state to read from the
        // list.
        adapter = null;
        // Since the map was just cleared, every section counts as missing, so every section is
        // loaded whatever the flags say.
        reloadRows(false);
        // The first section is opened so that the balances are in view.
        if (groups.size() > 0) {
            // Opens the first non-empty section without animation; this is the balance section
            // only when it has rows.
            listView.expandGroup(0);
        }
        return view;
    }

    @Override
    public boolean isSwipeable() {
        return true;
    }

    /**
     * Closes the menu of new documents when it is open.
     *
     * @return true if the menu was open
     */
    public boolean collapseFabMenu() {
        if (fabMenu != null && fabMenu.isOpened()) {
            // Closes the menu with its animation.
            fabMenu.close(true);
            return true;
        }
        return false;
    }

    /**
     * Reloads the stale sections when the page is shown (hidden false); a hidden page waits.
     */
    public void reloadIfShown(boolean hidden) {
        // A hidden page keeps its stale flags, so the reload happens when it is shown again.
        if (!hidden) {
            reloadRows(false);
        }
    }

    /**
     * Called after new rates were fetched.
     */
    public void onRatesUpdated() {
        // The flags are marked before the reload so that the rates, the balances and the budgets
        // are all read again.
        invalidateCurrencyRates();
        reloadRows(false);
    }

    /**
     * Reads the templates section again at once; reloadRows shows it.
     */
    public void refreshTemplateSection() {
        templatesStale = true;
        // Without a view the flag stays set, and the next reloadRows reads the section. With a
        // view the map gets the new group, but the list still shows the old one until the next
        // rebuild.
        if (getView() != null) {
            loadTemplates();
        }
    }

    /**
     * Reads the stale sections (all of them with reloadAll) and rebuilds the list, keeping the
     * open sections open and the scroll position.
     */
    public void reloadRows(boolean reloadAll) {
        if (reloadAll) {
            sectionsStale = true;
            templatesStale = true;
            loanBalancesStale = true;
            currencyRatesStale = true;
            notificationsStale = true;
        }
        // getActivity is needed for strings, preferences and theme colours. Returning early keeps
        // every flag set, including those set by reloadAll.
        if (listView == null || getActivity() == null) {
            return;
        }
        // Month and budget are tested only through the balance entry, because the three are always
        // loaded together.
        if (sectionsStale || sections.get(BALANCE) == null) {
            // Cleared first: a change made while reading marks the sections stale again.
            sectionsStale = false;
            loadBalances();
            loadMonth();
            loadBudgets();
        }
        // The flag is not cleared here, because loadTemplates clears it itself (it is also called
        // directly by refreshTemplateSection).
        if (templatesStale || sections.get(TEMPLATES) == null) {
            loadTemplates();
        }
        if (loanBalancesStale || sections.get(DEBTS) == null) {
            // As with the sections flag, the flag is cleared before loading so that a change made
            // during the read is not lost.
            loanBalancesStale = false;
            loadDebts();
        }
        if (currencyRatesStale || sections.get(RATES) == null) {
            currencyRatesStale = false;
            loadRates();
        }
        if (notificationsStale || sections.get(NOTIFICATIONS) == null) {
            notificationsStale = false;
            loadNotifications();
        }
        // The list is rebuilt even when nothing was reloaded, which also applies a templates group
        // loaded earlier by refreshTemplateSection.
        rebuildList();
    }

    /**
     * Opens the last section (the notifications, when there are any).
     */
    public void expandLastGroup() {
        if (listView != null && groups.size() > 0) {
            int last = groups.size() - 1;
            if (!listView.isGroupExpanded(last)) {
                listView.expandGroupWithAnimation(last);
            }
            // Scrolls the list so that the last section is at the top.
            listView.setSelectedGroup(last);
        }
    }

    private void rebuildList() {
        HashSet<Integer> expanded = new HashSet<>();
        // A flat list position, restored after the new adapter is set.
        int firstVisible = listView.getFirstVisiblePosition();
        // Open sections are remembered by section id, not by position. For example, with BALANCE
        // and RATES open and DEBTS now empty, DEBTS drops out, the positions shift, and ids 1 and
        // 6 are still reopened at their new positions.
        if (adapter != null) {
            for (int i = 0; i < groups.size(); i++) {
                if (listView.isGroupExpanded(i)) {
                    expanded.add(groups.get(i).id);
                }
            }
        }
        groups = new ArrayList<>();
        for (InfoGroup group : sections.values()) {
            // Empty and null sections are left out, so group positions count only the sections
            // that have rows.
            if (group != null && group.getChildren().size() > 0) {
                groups.add(group);
            }
        }
        adapter = new InfoAdapter(this, groups);
        listView.setAdapter(adapter);
        for (int i = 0; i < groups.size(); i++) {
            if (expanded.contains(groups.get(i).id)) {
                // Reopened without animation so the rebuilt list appears in its final state.
                listView.expandGroup(i);
            }
        }
        listView.setSelection(firstVisible);
        // The empty view shows only when no section has rows.
        emptyView.setVisibility(groups.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private SQLiteDatabase getDb() {
        // A readable database from the application-wide helper; every query on this page goes
        // through it.
        return HandyApplication.getDatabase().getReadableDatabase();
    }

    private SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
            // Falls back to dd/MM/yyyy when the preference is not set.
            dateFormat = new SimpleDateFormat(prefs.getString("DEFAULT_DATE_FORMAT", "dd/MM/yyyy"));
        }
        return dateFormat;
    }

    private Long getBaseCurrencyId() {
        SharedPreferences prefs = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        long id = prefs.getLong("currency_id", 0L);
        // A stored id of 0, or no stored id, yields null, meaning no base currency. Conversions
        // and the balance total are then skipped.
        return id > 0 ? id : null;
    }

    private String getBaseCurrencyName() {
        SharedPreferences prefs = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        // An empty name when none is stored, so amounts then show without a currency.
        return prefs.getString("currency_name", "");
    }

    /**
     * An amount with its currency, red when below zero.
     */
    private String amountText(BigDecimal amount, String currency) {
        // A null currency leaves only the trailing space after the amount.
        String text = formatBigDecimal(amount) + " " + (currency == null ? "" : currency);
        // The whole text, currency included, is wrapped in dangerColor when the amount is
        // negative.
        return amount.signum() < 0 ? colorText(ColorPickerBox.colorToString(dangerColor), text) : text;
    }

    // ---------------------------------------------------------------- balances

    /**
     * An account of the balance section with its balance per currency (folders add up their
     * accounts).
     */
    private static class AccountNode {
        /**
         * Account id; it is also the key in the nodes map of loadBalances.
         */
        long id;
        /**
         * Null for a top-level account; a parent id of 0 is also stored as null.
         */
        Long parentId;
        String name;
        boolean folder;
        boolean includeIntoBalance;
        String iconCode;
        /**
         * Keyed by currency id. Insertion order becomes the line order of the row, and folders
         * receive their children's sums through sumFolder.
         */
        final LinkedHashMap<Long, BigDecimal> balances = new LinkedHashMap<>();
        /**
         * Filled in loadBalances from the parent ids of the listed accounts.
         */
        final ArrayList<AccountNode> children = new ArrayList<>();
    }

    private void loadBalances() {
        InfoGroup group = new InfoGroup(BALANCE, getString(R.string.main_info_balance));
        SQLiteDatabase db = getDb();
        LinkedHashMap<Long, AccountNode> nodes = new LinkedHashMap<>();
        // Only non-deletable accounts that are shown on the dashboard, where a null flag counts as
        // shown. Ordering by name makes both roots and child lists come out in name order.
        Cursor c = db.rawQuery("SELECT id, name, parent_id, folder, icon_id, inc_into_balance FROM account"
                + " WHERE (deletable != '1' OR deletable IS NULL) AND (vis_on_dash = ? OR vis_on_dash IS NULL)"
                + " ORDER BY name", new String[]{"1"});
        try {
            while (c != null && c.moveToNext()) {
                AccountNode node = new AccountNode();
                node.id = c.getLong(0);
                node.name = c.getString(1);
                node.parentId = c.isNull(2) || c.getLong(2) == 0 ? null : c.getLong(2);
                node.folder = c.getInt(3) == 1;
                node.iconCode = c.getString(4);
                // A null inc_into_balance counts as included.
                node.includeIntoBalance = c.isNull(5) || c.getInt(5) == 1;
                // A LinkedHashMap keeps the name order of the query for the loops below.
                nodes.put(node.id, node);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        HashMap<Long, String> currencyNames = readCurrencyNames();
        long now = System.currentTimeMillis();
        long monthStart = DateUtils.startOfMonth(now);
        long todayEnd = DateUtils.endOfDay(now);
        for (AccountNode node : nodes.values()) {
            // Folders get no balance of their own here; sumFolder adds up their accounts later.
            if (!node.folder) {
                for (Long currencyId : readAccountCurrencies(node.id)) {
                    // The balance at the end of today in this currency; zero balances are dropped,
                    // so that currency gets no line on the row.
                    BigDecimal balance = readBalance(monthStart, todayEnd, currencyId, node.id);
                    if (balance.signum() != 0) {
                        node.balances.put(currencyId, balance);
                    }
                }
            }
        }

        // Accounts whose parent is listed go under it; the others are top level.
        ArrayList<AccountNode> roots = new ArrayList<>();
        for (AccountNode node : nodes.values()) {
            AccountNode parent = node.parentId == null ? null : nodes.get(node.parentId);
            // An account whose parent is hidden or deleted becomes a root. The self-parent check
            // keeps a node from becoming its own child, which would make sumFolder recurse without
            // end.
            if (parent != null && parent != node) {
                parent.children.add(node);
            } else {
                roots.add(node);
            }
        }
        BigDecimal total = BigDecimal.ZERO;
        Long baseCurrencyId = getBaseCurrencyId();
        boolean hasTotal = false;
        for (AccountNode root : roots) {
            // Must run before buildAccountItem, because folder rows show the sums this produces.
            sumFolder(root);
            // Null for a folder without accounts, which is then left out.
            InfoItem item = buildAccountItem(root, 1, currencyNames);
            if (item != null) {
                group.getChildren().add(item);
            }
        }
        // Walks the accounts themselves, not the roots, so folder sums are not counted twice.
        // Accounts with includeIntoBalance off still show their rows but are not added to the
        // total.
        if (baseCurrencyId != null) {
            for (AccountNode node : nodes.values()) {
                if (!node.folder && node.includeIntoBalance) {
                    for (Map.Entry<Long, BigDecimal> entry : node.balances.entrySet()) {
                        // Set for any balance entry, so the total row appears even when the
                        // converted sum comes to zero.
                        hasTotal = true;
                        // Each currency's balance is converted to the base currency at today's
                        // rates before it is added.
                        total = total.add(convertAmountWithRates(now, entry.getValue(), entry.getKey(),
                                baseCurrencyId, null, null));
                    }
                }
            }
        }
        if (hasTotal) {
            InfoItem totalItem = new InfoItem(nextRowId++, "<b>" + getString(R.string.main_info_total) + "</b>",
                    "<b>" + amountText(total, getBaseCurrencyName()) + "</b>");
            group.getChildren().add(totalItem);
        }
        sections.put(BALANCE, group);
    }

    /**
     * Adds the balances of a folder's accounts to the folder, depth first.
     */
    private void sumFolder(AccountNode node) {
        // Depth first: a child's own sum is complete before it is added. For example, a folder
        // with A (USD 10) and B (USD 5, EUR 3) ends with USD 15 and EUR 3. This is called on every
        // root, so an account with listed children also adds their balances to its own.
        for (AccountNode child : node.children) {
            sumFolder(child);
            for (Map.Entry<Long, BigDecimal> entry : child.balances.entrySet()) {
                BigDecimal sum = node.balances.get(entry.getKey());
                node.balances.put(entry.getKey(), sum == null ? entry.getValue() : sum.add(entry.getValue()));
            }
        }
    }

    /**
     * The row of an account; a folder gets its accounts as sub-items, opened by a tap. A folder
     * without accounts is left out.
     */
    private InfoItem buildAccountItem(AccountNode node, int level, HashMap<Long, String> currencyNames) {
        // Only a folder with no children is dropped; a folder whose children all return null is
        // still shown.
        if (node.folder && node.children.isEmpty()) {
            return null;
        }
        StringBuilder sum = new StringBuilder();
        for (Map.Entry<Long, BigDecimal> entry : node.balances.entrySet()) {
            // One line per currency, joined with line breaks; an unknown currency id gets a null
            // name, which amountText accepts.
            if (sum.length() > 0) {
                sum.append("<br/>");
            }
            sum.append(amountText(entry.getValue(), currencyNames.get(entry.getKey())));
        }
        int iconRes = 0;
        boolean tinted = false;
        // An unknown icon code leaves the row with icon resource 0 and no tint.
        AccountPicture picture = AccountPicture.findByCode(node.iconCode);
        if (picture != null) {
            iconRes = picture.getPictureRes();
            tinted = picture.isMonochrome();
        }
        // Folder titles are bold, and only accounts carry their id; folders pass null.
        InfoItem item = new InfoItem(nextRowId++, node.folder ? "<b>" + node.name + "</b>" : node.name,
                sum.toString(), iconRes, tinted, node.folder ? null : node.id, node.name);
        // Roots are at level 1; each step down adds one.
        item.prefixIndent = level;
        if (node.folder) {
            // Sub-items are built now but kept off the section's rows; onSubItemsClicked inserts
            // them when the folder is opened.
            item.subItems = new ArrayList<>();
            for (AccountNode child : node.children) {
                InfoItem childItem = buildAccountItem(child, level + 1, currencyNames);
                if (childItem != null) {
                    item.subItems.add(childItem);
                }
            }
            // A folder starts closed with a plus sign; nested accounts get a bullet, and top-level
            // accounts get no prefix.
            item.prefix = "+";
        } else if (level > 1) {
            item.prefix = "\u2022";
        }
        return item;
    }

    private HashMap<Long, String> readCurrencyNames() {
        HashMap<Long, String> names = new HashMap<>();
        // All currencies are read, deleted ones included, so any id found on a balance gets a
        // name.
        Cursor c = getDb().rawQuery("SELECT id, name FROM currency", new String[]{});
        try {
            while (c != null && c.moveToNext()) {
                names.put(c.getLong(0), c.getString(1));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return names;
    }

    private ArrayList<Long> readAccountCurrencies(long accountId) {
        ArrayList<Long> ids = new ArrayList<>();
        String id = String.valueOf(accountId);
        // UNION removes duplicates, so each currency appears once even when it is both stored as a
        // balance and used in motions.
        Cursor c = getDb().rawQuery("SELECT currency_id FROM money_balance WHERE account_id = ?"
                + " UNION SELECT currency_id FROM money_motion WHERE account_id = ?", new String[]{id, id});
        try {
            while (c != null && c.moveToNext()) {
                // Null currency ids are skipped.
                if (!c.isNull(0)) {
                    ids.add(c.getLong(0));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ids;
    }

    /**
     * The balance of one account in one currency at the end of today: the balance kept for the
     * months before this one plus this month's motions.
     */
    private BigDecimal readBalance(long monthStart, long todayEnd, Long currencyId, Long accountId) {
        BigDecimal result = BigDecimal.ZERO;
        Cursor c = getDb().rawQuery(ReportQueries.moneyBalanceQuery(monthStart, todayEnd, currencyId, accountId),
                new String[]{});
        try {
            // With no row, or a null sum, the balance stays zero.
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                result = centsToAmount(c.getLong(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- month

    private void loadMonth() {
        InfoGroup group = new InfoGroup(MONTH, getString(R.string.main_info_this_month));
        long now = System.currentTimeMillis();
        // Millisecond bounds are passed as strings to the query's bound parameters: from the start
        // of this month to the end of today.
        String from = String.valueOf(DateUtils.startOfMonth(now));
        String to = String.valueOf(DateUtils.endOfDay(now));
        BigDecimal income = readTurnover(from, to, DocumentType.getIncomeTypesSql());
        BigDecimal expenses = readTurnover(from, to, DocumentType.getExpenseTypesSql());
        // When both sums are zero the section has no rows and rebuildList hides it.
        if (income.signum() != 0 || expenses.signum() != 0) {
            // base_amount sums are already in the base currency, so only its name is needed.
            String currency = getBaseCurrencyName();
            group.getChildren().add(new InfoItem(nextRowId++, getString(R.string.main_info_income),
                    colorText(ColorPickerBox.colorToString(positiveColor), formatBigDecimal(income) + " " + currency)));
            group.getChildren().add(new InfoItem(nextRowId++, getString(R.string.main_info_expenses),
                    colorText(ColorPickerBox.colorToString(dangerColor), formatBigDecimal(expenses) + " " + currency)));
            // For example, income 1200 and expenses 1500 give a total of -300, which amountText
            // shows in dangerColor.
            group.getChildren().add(new InfoItem(nextRowId++, "<b>" + getString(R.string.main_info_total) + "</b>",
                    "<b>" + amountText(income.subtract(expenses), currency) + "</b>"));
        }
        sections.put(MONTH, group);
    }

    /**
     * Sum of the base-currency amounts of the motions of the given types in the period.
     */
    private BigDecimal readTurnover(String from, String to, String typesSql) {
        BigDecimal result = BigDecimal.ZERO;
        // typesSql is spliced into the IN list, while the period bounds are bound.
        Cursor c = getDb().rawQuery("SELECT SUM(base_amount) FROM money_motion"
                + " WHERE date_period >= ? AND date_period <= ? AND direction IN (" + typesSql + ")",
                new String[]{from, to});
        try {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                result = centsToAmount(c.getLong(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // The sign is dropped, so expenses stored as negative amounts show as positive numbers.
        return result.abs();
    }

    // ---------------------------------------------------------------- budgets

    private void loadBudgets() {
        InfoGroup group = new InfoGroup(BUDGET, getString(R.string.main_info_budget));
        long now = System.currentTimeMillis();
        Long baseCurrencyId = getBaseCurrencyId();
        BigDecimal plannedTotal = BigDecimal.ZERO;
        BigDecimal spentTotal = BigDecimal.ZERO;
        SQLiteDatabase db = getDb();
        // Budgets whose period includes now.
        Cursor budgets = db.rawQuery(ReportQueries.budgetQuery(now, now), new String[]{});
        try {
            while (budgets != null && budgets.moveToNext()) {
                long budgetId = budgets.getLong(budgets.getColumnIndex("id"));
                long from = budgets.getLong(budgets.getColumnIndex("doc_date"));
                long to = budgets.getLong(budgets.getColumnIndex("to_date"));
                // getLong on a null life event gives 0.
                long lifeEventId = budgets.getLong(budgets.getColumnIndex("life_event_id"));
                long currencyId = budgets.getLong(budgets.getColumnIndex("currency_id"));
                String lifeEvent = budgets.getString(budgets.getColumnIndex("life_event_name"));

                // Spent per category, each amount also counted for the category's parents.
                HashMap<Long, BigDecimal> spent = new HashMap<>();
                Cursor motions = db.rawQuery(ReportQueries.motionReportQuery(from, to, lifeEventId, true), new String[]{});
                try {
                    while (motions != null && motions.moveToNext()) {
                        BigDecimal amount = centsToAmount(motions.getLong(motions.getColumnIndex("amount"))).abs();
                        // A motion's amount is added under every category column that is present
                        // and not null. For example, a motion of 40 with category_id 7 and
                        // category_2_id 3 gives spent {7: 40, 3: 40}.
                        for (String column : new String[]{"category_id", "category_2_id", "category_3_id", "category_4_id"}) {
                            // A column absent from the query result gives index -1 and is skipped.
                            int index = motions.getColumnIndex(column);
                            if (index >= 0 && !motions.isNull(index)) {
                                long categoryId = motions.getLong(index);
                                BigDecimal sum = spent.get(categoryId);
                                spent.put(categoryId, sum == null ? amount : sum.add(amount));
                            }
                        }
                    }
                } finally {
                    if (motions != null) {
                        motions.close();
                    }
                }

                // The rows of this budget, bound by its id.
                Cursor rows = db.rawQuery(ReportQueries.budgetRowsQuery(false), new String[]{String.valueOf(budgetId)});
                try {
                    while (rows != null && rows.moveToNext()) {
                        BigDecimal planned = parseAmountOrZero(rows.getString(rows.getColumnIndex("amount")));
                        // The plan is converted only when a base currency is set, the budget has a
                        // currency, and that currency differs from the base.
                        if (baseCurrencyId != null && currencyId > 0 && currencyId != baseCurrencyId) {
                            planned = convertAmountWithRates(now, planned, currencyId, baseCurrencyId, null, null);
                        }
                        // Rows with no positive plan are skipped and left out of the totals, which
                        // also keeps percent from dividing by zero.
                        if (planned.signum() <= 0) {
                            continue;
                        }
                        long categoryId = rows.getLong(rows.getColumnIndex("category_id"));
                        BigDecimal used = spent.get(categoryId);
                        if (used == null) {
                            used = BigDecimal.ZERO;
                        }
                        plannedTotal = plannedTotal.add(planned);
                        spentTotal = spentTotal.add(used);
                        String name = rows.getString(rows.getColumnIndex("category_name"));
                        String usedText = formatBigDecimal(used);
                        // Spending above the plan is coloured with dangerColor.
                        if (used.compareTo(planned) > 0) {
                            usedText = colorText(ColorPickerBox.colorToString(dangerColor), usedText);
                        }
                        InfoItem item = new InfoItem(nextRowId++, name, usedText + " / " + formatBigDecimal(planned));
                        item.details = lifeEvent;
                        // Drives the row's progress bar.
                        item.progressValue = percent(used, planned);
                        group.getChildren().add(item);
                    }
                } finally {
                    if (rows != null) {
                        rows.close();
                    }
                }
            }
        } finally {
            if (budgets != null) {
                budgets.close();
            }
        }
        // The overall share for the section header, or 0 when nothing is planned, which avoids a
        // division by zero.
        group.progress = plannedTotal.signum() > 0 ? percent(spentTotal, plannedTotal) : 0;
        sections.put(BUDGET, group);
    }

    /**
     * part of whole in percent, 0 to 100.
     */
    private static int percent(BigDecimal part, BigDecimal whole) {
        // Rounded half up, then clamped to 0..100; whole must not be zero. For example, 45 of 60
        // gives 75, 2 of 3 gives 66.67 and so 67, and 90 of 60 gives 150, clamped to 100.
        int result = part.multiply(hundred).divide(whole, 0, RoundingMode.HALF_UP).intValue();
        return Math.max(0, Math.min(100, result));
    }

    // ---------------------------------------------------------------- templates

    private void loadTemplates() {
        // Cleared here rather than in reloadRows, because refreshTemplateSection also calls this
        // method directly.
        templatesStale = false;
        InfoGroup group = new InfoGroup(TEMPLATES, getString(R.string.main_info_templates));
        long now = System.currentTimeMillis();
        long todayStart = DateUtils.startOfDay(now);
        long todayEnd = DateUtils.endOfDay(now);
        // The end of tomorrow, used to label templates due tomorrow.
        long tomorrowEnd = DateUtils.endOfDay(DateUtils.addDays(now, 1));
        Cursor c = getDb().rawQuery("SELECT a.*, b.name AS currency_name FROM payment_template a"
                + " LEFT JOIN currency b ON a.currency_id = b.id"
                + " WHERE a.active = ? AND (a.deletable != '1' OR a.deletable IS NULL)"
                + " AND a.next_date IS NOT NULL AND a.next_date <= ?"
                + " ORDER BY a.next_date", new String[]{"1", String.valueOf(DateUtils.endOfDay(DateUtils.addDays(now, TEMPLATE_DAYS - 1)))});
        try {
            // The colours are resolved once, before the loop.
            String todayColor = ColorPickerBox.colorToString(resolveThemeColor(getActivity().getTheme(), R.attr.handyTodayColor));
            String tomorrowColor = ColorPickerBox.colorToString(resolveThemeColor(getActivity().getTheme(), R.attr.handyTomorrowColor));
            String overdueColor = ColorPickerBox.colorToString(getColor(R.color.overdue));
            while (c != null && c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex("id"));
                String title = c.getString(c.getColumnIndex("title"));
                String comment = c.getString(c.getColumnIndex("comment"));
                String amount = c.getString(c.getColumnIndex("amount"));
                String currency = c.getString(c.getColumnIndex("currency_name"));
                long nextDate = c.getLong(c.getColumnIndex("next_date"));
                DocumentKind kind = DocumentKind.fromCode(c.getString(c.getColumnIndex("doc_type")));

                // With a blank title the comment becomes the row's text, and null is passed where
                // the comment would otherwise go, so it is not shown twice.
                String info = title == null || "".equals(title.trim()) ? comment : title;
                InfoItem item = new InfoItem(nextRowId++, info, formatAmountString(amount) + " " + (currency == null ? "" : currency),
                        title == null || "".equals(title.trim()) ? null : comment, id, 0L, kind, 0L, null);
                // Marks the row as a template for onChildLongClicked.
                item.repeatId = id;
                // The reminder type and next date are handed to the date picker that a long press
                // opens.
                item.tag = c.getString(c.getColumnIndex("reminder_type"));
                item.timeStamp = nextDate;
                String date = getDateFormat().format(new Date(nextDate));
                // Labels: a date before the start of today is overdue and shown in the overdue
                // colour; a date within today shows "today"; a date up to the end of tomorrow
                // shows "tomorrow"; anything later shows the plain date.
                if (nextDate < todayStart) {
                    item.time1 = colorText(overdueColor, date);
                } else if (nextDate <= todayEnd) {
                    item.time1 = colorText(todayColor, getString(R.string.today));
                } else if (nextDate <= tomorrowEnd) {
                    item.time1 = colorText(tomorrowColor, getString(R.string.tomorrow));
                } else {
                    item.time1 = date;
                }
                group.getChildren().add(item);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        sections.put(TEMPLATES, group);
    }

    // ---------------------------------------------------------------- debts

    private void loadDebts() {
        InfoGroup group = new InfoGroup(DEBTS, getString(R.string.main_info_debts));
        // Balances whose amount, cast to an integer, is zero are left out. Rows are sorted by
        // party and then by currency name.
        Cursor c = getDb().rawQuery("SELECT a.borrower_id, a.currency_id, a.amount,"
                + " b.name AS party_name, v.name AS currency_name FROM loan_balance a"
                + " LEFT JOIN party b ON a.borrower_id = b.id"
                + " LEFT JOIN currency v ON a.currency_id = v.id"
                + " WHERE CAST(a.amount AS INTEGER) <> ?"
                + " ORDER BY party_name, currency_name", new String[]{"0"});
        try {
            while (c != null && c.moveToNext()) {
                BigDecimal balance = centsToAmount(c.getLong(2));
                String party = c.getString(3);
                String currency = c.getString(4);
                // Borrowing and returns to me raise the balance, lending and my returns lower it:
                // above zero I owe the party, below zero the party owes me.
                boolean iOwe = balance.signum() > 0;
                // The sign is carried by the colour and the label, so the amount is shown without
                // it.
                String text = formatBigDecimal(balance.abs()) + " " + (currency == null ? "" : currency);
                InfoItem item = new InfoItem(nextRowId++, party,
                        colorText(ColorPickerBox.colorToString(iOwe ? dangerColor : positiveColor), text),
                        getString(iOwe ? R.string.main_info_i_owe : R.string.main_info_owes_me));
                item.canReturn = iOwe;
                // The borrower id; a long press uses it to open the party, and the return action
                // passes it on.
                item.ownerId = c.isNull(0) ? null : c.getLong(0);
                // Currency id, passed on by onReturnClicked.
                item.sourceId = c.isNull(1) ? null : c.getLong(1);
                item.currency = currency;
                // The unsigned amount as plain text, for the return document.
                item.note = balance.abs().toPlainString();
                item.kind = DocumentKind.LOAN;
                group.getChildren().add(item);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        sections.put(DEBTS, group);
    }

    // ---------------------------------------------------------------- rates

    /**
     * The latest rate of each currency held on an account, other than the base currency, with an
     * arrow when it differs from the rate before.
     */
    private void loadRates() {
        InfoGroup group = new InfoGroup(RATES, getString(R.string.main_info_currency_rates));
        Long baseCurrencyId = getBaseCurrencyId();
        SQLiteDatabase db = getDb();
        // The base currency is excluded; when none is set, 0 is bound instead. Only currencies
        // used in balances or motions are listed.
        Cursor c = db.rawQuery("SELECT id, name, literal_code FROM currency"
                + " WHERE (deletable != '1' OR deletable IS NULL) AND id <> ?"
                + " AND id IN (SELECT currency_id FROM money_balance UNION SELECT currency_id FROM money_motion)"
                + " ORDER BY name", new String[]{String.valueOf(baseCurrencyId == null ? 0L : baseCurrencyId)});
        try {
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                String name = c.getString(1);
                String code = c.getString(2);
                // The latest two rates, newest first.
                Cursor rates = db.rawQuery("SELECT rate, modified FROM currency_rate_history WHERE currency_id = ?"
                        + " ORDER BY modified DESC LIMIT 2", new String[]{String.valueOf(id)});
                try {
                    // A currency with no rate history gets no row.
                    if (rates != null && rates.moveToFirst()) {
                        BigDecimal rate = parseAmountOrZero(rates.getString(0));
                        long modified = rates.getLong(1);
                        String text = formatAmountPrecise(rate);
                        // The second row is the previous rate: an up arrow when the latest is
                        // higher, a down arrow when it is lower, and none when they are equal or
                        // there is only one rate.
                        if (rates.moveToNext()) {
                            int change = rate.compareTo(parseAmountOrZero(rates.getString(0)));
                            if (change > 0) {
                                text += " " + colorText(ColorPickerBox.colorToString(positiveColor), "&uarr;");
                            } else if (change < 0) {
                                text += " " + colorText(ColorPickerBox.colorToString(dangerColor), "&darr;");
                            }
                        }
                        // The currency's code is shown when it has one; otherwise its name.
                        InfoItem item = new InfoItem(nextRowId++, code == null || "".equals(code) ? name : code, text);
                        // The date of the latest rate.
                        item.time1 = getDateFormat().format(new Date(modified));
                        group.getChildren().add(item);
                    }
                } finally {
                    if (rates != null) {
                        rates.close();
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        sections.put(RATES, group);
    }

    // ---------------------------------------------------------------- notifications

    private void loadNotifications() {
        InfoGroup group = new InfoGroup(NOTIFICATIONS, getString(R.string.main_info_notifications));
        // Active notifications only, newest first.
        Cursor c = getDb().rawQuery("SELECT id, name, doc_id, doc_type, type, modified FROM notification"
                + " WHERE active = ? ORDER BY modified DESC", new String[]{"1"});
        try {
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                InfoItem item = new InfoItem(nextRowId++, c.getString(1), DocumentKind.fromCode(c.getString(3)),
                        c.isNull(2) ? 0L : c.getLong(2), c.getString(4), null);
                // The notification id, used by onRemoveClicked to delete it.
                item.removeId = id;
                item.time1 = getDateFormat().format(new Date(c.getLong(5)));
                group.getChildren().add(item);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        sections.put(NOTIFICATIONS, group);
    }

    // ---------------------------------------------------------------- actions

    private InfoItem itemAt(int groupPosition, int childPosition) {
        // Indexes the groups of the current adapter; the children list includes any open folder
        // sub-items.
        return groups.get(groupPosition).getChildren().get(childPosition);
    }

    /**
     * Feedback of a tap on one of the row actions.
     */
    public void onActionClicked(View view) {
        hapticOnClick(view);
    }

    /**
     * The add action of a payment template: a new document made from the template.
     */
    public void onAddClicked(int groupPosition, int childPosition) {
        InfoItem item = itemAt(groupPosition, childPosition);
        // Does nothing unless the row carries a positive addId.
        if (item.addId > 0) {
            getMainActivity().openTransactionScreen(item.addId, item.kind);
        }
    }

    /**
     * The return action of a debt: a loan document returning the balance.
     */
    public void onReturnClicked(int groupPosition, int childPosition) {
        InfoItem item = itemAt(groupPosition, childPosition);
        // The return parameters travel in SyncRecord fields: party id in categoryId, row text in
        // tag, currency id in version, currency name in description, amount in note and the return
        // flag in active.
        SyncRecord parameters = new SyncRecord();
        parameters.categoryId = item.ownerId;
        parameters.tag = item.info;
        parameters.version = item.sourceId;
        parameters.description = item.currency;
        parameters.note = item.note;
        parameters.active = item.canReturn;
        getMainActivity().openScreenWithParams(DocumentListFragment2.class, true, parameters);
    }

    /**
     * The process action of the permission notification asks for the missing permissions.
     */
    public void onProcessClicked(int groupPosition, int childPosition) {
        InfoItem item = itemAt(groupPosition, childPosition);
        // Only the permission notification type has an action here.
        if (NotificationType.PERMISSION.getCode().equals(item.actionType)) {
            getMainActivity().requestMissingPermissions();
        }
    }

    /**
     * The remove action deletes the notification.
     */
    public void onRemoveClicked(View view, int groupPosition, int childPosition) {
        InfoItem item = itemAt(groupPosition, childPosition);
        getMainActivity().deleteNotification(item.removeId);
        // The list is rebuilt after the delete.
        reloadRows(false);
    }

    /**
     * A long press opens what the row stands for: the document of a notification, the party of a
     * debt; on a payment template it asks for a new next date.
     *
     * @return true if the press was used
     */
    public boolean onChildLongClicked(int groupPosition, int childPosition, View view) {
        InfoItem item = itemAt(groupPosition, childPosition);
        // The section id decides the action, since positions alone do not say which section a row
        // belongs to.
        int section = groups.get(groupPosition).id;
        if (section == TEMPLATES && item.repeatId > 0) {
            hapticOnLongClick(view);
            // The picker starts at the template's current next date and reports back to this page.
            PaymentTemplateFragment.showDatePicker(getMainActivity(), item.repeatId, new Date(item.timeStamp), item.tag, this);
            return true;
        } else if (section == NOTIFICATIONS && item.refId != null && item.refId > 0 && item.kind != null) {
            // A kind with no editor falls through, and the press is not used.
            Class<? extends BaseBudgetFragment> editor = editorOf(item.kind);
            if (editor != null) {
                hapticOnLongClick(view);
                SyncRecord parameters = new SyncRecord();
                parameters.recordId = item.refId;
                getMainActivity().openScreenWithParams(editor, true, parameters);
                return true;
            }
        } else if (section == DEBTS && item.ownerId != null) {
            hapticOnLongClick(view);
            SyncRecord parameters = new SyncRecord();
            parameters.recordId = item.ownerId;
            getMainActivity().openScreenWithParams(PartyFragment.class, true, parameters);
            return true;
        }
        return false;
    }

    private static Class<? extends BaseBudgetFragment> editorOf(DocumentKind kind) {
        switch (kind) {
            case TRANSACTION:
                return TransactionFragment.class;
            case TRANSFER:
                return TransferFragment.class;
            case EXCHANGE:
                return ExchangeDocumentFragment.class;
            case PURCHASE:
                return PurchaseFragment.class;
            case LOAN:
                // Loans open in the same screen as the loan button of the new-document menu.
                return DocumentListFragment2.class;
            default:
                return null;
        }
    }

    /**
     * A tap on a folder row shows its accounts below it, a second tap hides them again.
     */
    public void onSubItemsClicked(View view, int groupPosition, int childPosition) {
        hapticOnClick(view);
        ArrayList<InfoItem> rows = groups.get(groupPosition).getChildren();
        InfoItem item = rows.get(childPosition);
        // marked records whether the folder's accounts are currently inserted into the rows.
        if (item.marked) {
            // Closing also removes the rows of any open nested folders and resets their marks, so
            // reopening shows them closed.
            removeSubItems(rows, item);
            item.marked = false;
            item.prefix = "+";
        } else {
            // The accounts go directly after the folder row; for a folder at index 2 with three
            // accounts they take indexes 3 to 5. The section's own list is changed, so this lasts
            // until the balances are loaded again.
            rows.addAll(childPosition + 1, item.subItems);
            item.marked = true;
            item.prefix = "\u2212";
        }
        // The adapter still holds the same groups, so a notify is enough to show the change.
        adapter.notifyDataSetChanged();
    }

    private void removeSubItems(ArrayList<InfoItem> rows, InfoItem item) {
        for (InfoItem sub : item.subItems) {
            if (sub.marked) {
                // Nested folders are emptied first, so none of their rows are left behind.
                removeSubItems(rows, sub);
                sub.marked = false;
                sub.prefix = "+";
            }
            rows.remove(sub);
        }
    }

    /**
     * A tap on an account (when the ACCOUNT_OPEN_OPERATION setting is on) opens the journal of
     * the account.
     */
    public void onLinkClicked(int groupPosition, int childPosition, View view) {
        hapticOnClick(view);
        InfoItem item = itemAt(groupPosition, childPosition);
        SyncRecord filter = new SyncRecord();
        // The SyncRecord date fields carry the row's link id and name to the journal.
        filter.startDate = item.linkId;
        filter.endDate = item.linkName;
        getMainActivity().openScreenWithParams(JournalFragment.class, true, filter);
    }

    /**
     * The refresh icon of an open section reads the section again.
     */
    public void onRefreshClicked(int groupPosition, View view) {
        int section = groups.get(groupPosition).id;
        switch (section) {
            case BALANCE:
            // Month and budget share the balances flag, because the three load together.
            case MONTH:
            case BUDGET:
                invalidateSections();
                break;
            case TEMPLATES:
                invalidateTemplates();
                break;
            case DEBTS:
                invalidateLoanBalances();
                break;
            case RATES:
                // This also marks the balance and budget sections stale, since their totals use
                // the rates.
                invalidateCurrencyRates();
                break;
            case NOTIFICATIONS:
                invalidateNotifications();
                break;
            default:
                break;
        }
        reloadRows(false);
    }

    /**
     * A long press on a refresh icon reads every section again and opens the section when it was
     * closed.
     */
    public boolean onRefreshLongClicked(int groupPosition, View view, boolean expanded) {
        hapticOnLongClick(view);
        // The section id is read before the reload, because the rebuild can shift group positions.
        int section = groups.get(groupPosition).id;
        reloadRows(true);
        // rebuildList keeps open sections open, so only a section that was closed needs to be
        // opened, found again by its id.
        if (!expanded) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).id == section) {
                    listView.expandGroupWithAnimation(i);
                    break;
                }
            }
        }
        return true;
    }

    /**
     * The buttons of the new-document menu.
     */
    @Override
    public void onClick(View view) {
        hapticOnClick(view);
        Class<? extends BaseBudgetFragment> editor = null;
        int id = view.getId();
        if (id == R.id.fab_transaction) {
            editor = TransactionFragment.class;
        } else if (id == R.id.fab_transfer) {
            editor = TransferFragment.class;
        } else if (id == R.id.fab_exchange) {
            editor = ExchangeDocumentFragment.class;
        } else if (id == R.id.fab_loan) {
            editor = DocumentListFragment2.class;
        } else if (id == R.id.fab_purchase) {
            editor = PurchaseFragment.class;
        }
        // The menu is closed for every button, even one that matches no editor.
        collapseFabMenu();
        if (editor != null) {
            // The editor opens with no parameters, as a new document.
            getMainActivity().openScreenWithParams(editor, true, null);
        }
    }
}
