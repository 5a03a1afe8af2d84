/*
 * Works through each catalog screen as a user would, via the drawer, menu taps, grid clicks,
 * context menu dialogs and drags, and then reads the database with value(). runCatalog is the
 * shared flow. It adds two items, renames the first through its editor and trashes the second,
 * then checks both the grid labels and the deletable column. The other tests cover per-catalog
 * fields, trash view rules, folder counts kept by drags and deletes, and currency rate downloads.
 * The rate downloads use a feed served from a local HttpServer that serveEcbFeed starts and points
 * the settings at. The activity and server live in fields so that the helpers and the @After hook
 * can reach them.
 */
package com.beldetec.budget.catalog;

import static com.beldetec.budget.StartedApp.*;
import static com.beldetec.budget.document.Steps.choose;
import static com.beldetec.budget.document.Steps.save;
import static com.beldetec.budget.document.Steps.tapInDialog;
import static com.beldetec.budget.document.Steps.tapMenu;
import static com.beldetec.budget.document.Steps.value;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.ItemEntry;
import com.beldetec.budget.roster.NotificationType;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.SelectBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {

    private MainActivity activity;
    private HttpServer server;

    /** Some tests read the database before the start. */
    @Before
    public void freshDatabase() {
        // serveEcbFeed and some tests read currency ids before startSetUp runs, so the database is
        // made new here first.
        newDatabase();
    }

    @After
    public void stopServer() {
        // Only the rate tests start a server; for the others the field stays null.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void categories() {
        runCatalog(7, CategoryListFragment.class, "category", null);
    }

    @Test
    public void currenciesWithRateHistory() {
        // The fill step gives each added item a literal code, and the renamed item keeps the one
        // set when it was added.
        CurrencyListFragment currencies = runCatalog(5, CurrencyListFragment.class, "currency", v ->
                ((EditText) v.findViewById(R.id.literal_code)).setText("GAM"));
        assertEquals("GAM", value("SELECT literal_code FROM currency WHERE name = 'Gamma item'"));
        // After runCatalog the renamed currency already has 2 history rows; the manual rate added
        // below makes 3.
        assertEquals("2", value("SELECT count(*) FROM currency_rate_history h JOIN currency c ON h.currency_id = c.id WHERE c.name = 'Gamma item'"));

        CurrencyRateListFragment rates = openRateHistory(currencies, "Gamma item");
        tapMenu(activity, R.id.new_item);
        ((CalculatorBox) rates.getView().findViewById(R.id.rate)).setText("1.25");
        rates.getView().findViewById(R.id.okButton).performClick();
        idle();
        assertEquals("1", value("SELECT count(*) FROM currency_rate_history h JOIN currency c ON h.currency_id = c.id WHERE c.name = 'Gamma item' AND h.rate = '1.25'"));
        ListView list = rates.getView().findViewById(R.id.items);
        // The history list shows every row for the currency, so the count on screen follows the
        // table.
        assertEquals(3, list.getAdapter().getCount());

        // Deleting asks for confirmation, so the positive button of the latest dialog is pressed
        // before idling.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2", value("SELECT count(*) FROM currency_rate_history h JOIN currency c ON h.currency_id = c.id WHERE c.name = 'Gamma item'"));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void accountsWithCurrencyPictureAndOpeningBalance() {
        runCatalog(6, AccountListFragment.class, "account", v -> {
            choose((SelectBox) v.findViewById(R.id.currency), "EUR");
            v.findViewById(R.id.icon_id).performClick();
            GridView pictures = ShadowDialog.getLatestDialog().findViewById(R.id.item_list);
            // The fifth picture, at index 4, is expected to be stored as the code of the matching
            // AccountPicture value.
            pictures.performItemClick(pictures.getAdapter().getView(4, null, pictures), 4, 4);
            ((CalculatorBox) v.findViewById(R.id.balance)).setText("100");
        });
        String id = value("SELECT id FROM account WHERE name = 'Gamma item'");
        assertEquals(value("SELECT id FROM currency WHERE name = 'EUR'"), value("SELECT currency_id FROM account WHERE id = " + id));
        assertEquals(AccountPicture.VISA.getCode(), value("SELECT icon_id FROM account WHERE id = " + id));
        // An opening balance is stored as a posted cash transaction whose amount text has two
        // decimals.
        assertEquals("100.00 posted 1", value("SELECT amount || ' posted ' || posted FROM cash_transaction WHERE account_id = " + id));
    }

    @Test
    public void goods() {
        String food = RuntimeEnvironment.getApplication().getString(R.string.category_food);
        runCatalog(8, GoodsListFragment.class, "goods", v -> choose((SelectBox) v.findViewById(R.id.category), food));
        assertEquals(value("SELECT id FROM category WHERE name = ?", food), value("SELECT category_id FROM goods WHERE name = 'Gamma item'"));
    }

    @Test
    public void partiesWithContactsAndSettlements() {
        PartyListFragment list = runCatalog(9, PartyListFragment.class, "party", v -> {
            ((EditText) v.findViewById(R.id.mobile)).setText("+100200300");
            ((EditText) v.findViewById(R.id.email)).setText("gamma@example.org");
        });
        String id = value("SELECT id FROM party WHERE name = 'Gamma item'");
        assertEquals("+100200300 gamma@example.org", value("SELECT mobile || ' ' || email FROM party WHERE id = " + id));

        // The amount 5000 is in hundredths, so the settlement rows show 50.00 USD. Its date is one
        // second back, so the motion is already in the past.
        db().execSQL("INSERT INTO party_motion (party_id, currency_id, date_period, doc_id, doc_type, direction, amount)"
                + " VALUES (?, 1, ?, 0, 'T', 'G', '5000')", new Object[]{id, System.currentTimeMillis() - 1000});
        click(list, "Gamma item", false);
        ListView settlements = ((PartyFragment) activity.getNavigator()).getView().findViewById(R.id.items);
        // Both settlement rows must show the motion's amount.
        assertEquals(2, settlements.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            assertTrue(((SettlementRow) settlements.getAdapter().getItem(i)).amount.contains("50.00 USD"));
        }
    }

    @Test
    public void lifeEvents() {
        runCatalog(10, LifeEventListFragment.class, "life_event", null);
    }

    @Test
    public void taskTypes() {
        runCatalog(11, TaskTypeList.class, "task_type", null);
    }

    @Test
    public void emptyNameIsRefusedAndStoresNothing() {
        activity = startSetUp();
        open(activity, 7, CategoryListFragment.class);
        String count = value("SELECT count(*) FROM category");
        tapMenu(activity, R.id.new_item);
        CatalogItemEditor editor = (CatalogItemEditor) activity.getNavigator();
        // Saving with an empty name must keep the editor open, add no row, and switch the name
        // field to the qb_edit_text_holo_light background.
        save(editor.getView());
        assertSame(editor, activity.getNavigator());
        assertEquals(count, value("SELECT count(*) FROM category"));
        EditText name = editor.getView().findViewById(R.id.name);
        assertEquals(R.drawable.qb_edit_text_holo_light, shadowOf(name.getBackground()).getCreatedFromResId());
    }

    @Test
    public void trashShowsTrashedItemsTakesNoNewOnesAndRestores() {
        activity = startSetUp();
        CategoryListFragment list = open(activity, 7, CategoryListFragment.class);
        String food = activity.getString(R.string.category_food);
        click(list, food, true);
        tapInDialog(activity, ContextMenuDialogFragment.class, R.id.element_delete_btn);
        // The trash menu item turns the list into the trash view, which must show only the item
        // just trashed.
        tapMenu(activity, R.id.trash);
        assertEquals(Arrays.asList(food), labels(list));
        // In the trash view, new_item opens no editor and the list stays the navigator's screen.
        tapMenu(activity, R.id.new_item);
        assertSame(list, activity.getNavigator());
        click(list, food, true);
        // Deleting from the trash view restores the item. It leaves the trash list and, once the
        // trash is toggled off again, shows in the list with deletable back to 0.
        tapInDialog(activity, ContextMenuDialogFragment.class, R.id.element_delete_btn);
        assertTrue(labels(list).isEmpty());
        tapMenu(activity, R.id.trash);
        assertTrue(labels(list).contains(food));
        assertEquals("0", value("SELECT deletable FROM category WHERE name = ?", food));
    }

    @Test
    public void folderCountsFollowDropsAddsAndDeletes() {
        activity = startSetUp();
        CategoryListFragment list = open(activity, 7, CategoryListFragment.class);
        String drinks = activity.getString(R.string.category_drinks);
        String food = activity.getString(R.string.category_food);
        // Dropping drinks onto food moves drinks into food. Food becomes a folder with one
        // sub-item, and drinks leaves the top level.
        drag(list, drinks, food);
        assertFalse(labels(list).contains(drinks));
        assertEquals("1 1", value("SELECT folder || ' ' || sub_items_qty FROM category WHERE name = ?", food));
        click(list, food, false);
        // Opening the folder lists a ... entry first, followed by its contents.
        assertEquals(Arrays.asList("...", drinks), labels(list));

        // An item added while the folder is open gets food as its parent, and food's sub_items_qty
        // goes from 1 to 2.
        add("Juice", null);
        assertEquals("2 " + value("SELECT id FROM category WHERE name = ?", food),
                value("SELECT (SELECT sub_items_qty FROM category WHERE name = ?) || ' ' || parent_id FROM category WHERE name = 'Juice'", food));
        click(list, "Juice", true);
        tapInDialog(activity, ContextMenuDialogFragment.class, R.id.element_delete_btn);
        assertEquals(Arrays.asList("...", drinks), labels(list));
        // Deleting the added item brings sub_items_qty back to 1, and food stays a folder.
        assertEquals("1 1", value("SELECT folder || ' ' || sub_items_qty FROM category WHERE name = ?", food));

        // Dropping drinks onto ... moves it up a level. Food is left with 0 for folder and for its
        // count, and drinks' parent_id becomes NULL.
        drag(list, drinks, "...");
        assertEquals(Arrays.asList("..."), labels(list));
        assertEquals("0 0", value("SELECT folder || ' ' || sub_items_qty FROM category WHERE name = ?", food));
        assertNull(value("SELECT parent_id FROM category WHERE name = ?", drinks));
    }

    @Test
    public void rateDownloadStoresTheRatesOfTheFeedItsSettingNames() throws Exception {
        serveEcbFeed();
        activity = startSetUp();
        CurrencyListFragment currencies = open(activity, 5, CurrencyListFragment.class);
        tapMenu(activity, R.id.download);
        // The download shows a progress dialog while it runs. The loop waits up to 100 rounds of
        // 100 ms, about 10 seconds, for the dialog to close.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertUsdRateFromFeed();
        CurrencyRateListFragment rates = openRateHistory(currencies, "USD");
        // The downloaded rate adds a second history row to the one the fresh database gives USD.
        assertEquals(2, ((ListView) rates.getView().findViewById(R.id.items)).getAdapter().getCount());
    }

    /** Code "2" updates on the first start after 06:00, once a day. Before 06:00 nothing may run. */
    @Test
    public void rateAutoUpdateOnStartStoresTheFeedAndNotifies() throws Exception {
        serveEcbFeed();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("AUTOUPDATE_CURRENCY_RATES_TIME", "2")
                .putBoolean("SKIP_RATES_UPDATE_ON_WEEKENDS", false).commit();
        long now = System.currentTimeMillis();
        // Counts the whole hours since the start of the day. For example, 07:30 is 27000000 ms,
        // and dividing by 3600000 gives 7, so the update is due.
        boolean due = (now - DateUtils.startOfDay(now)) / 3600000L >= 6;
        String done = RuntimeEnvironment.getApplication().getString(R.string.autoupdate_rates_is_done);
        activity = startSetUp();
        // This only sleeps without idling, so the wait is for the update to finish off the main
        // thread. It allows up to 10 seconds when the update is due and 2 seconds when it is not.
        for (int i = 0; i < (due ? 100 : 20) && value("SELECT id FROM notification WHERE name = ?", done) == null; i++) {
            Thread.sleep(100);
        }
        if (!due) {
            assertNull(value("SELECT id FROM notification WHERE name = ?", done));
            // Before 06:00 the USD history keeps only its one seeded row.
            assertEquals("1", value("SELECT count(*) FROM currency_rate_history h JOIN currency c ON h.currency_id = c.id WHERE c.literal_code = 'USD'"));
            return;
        }
        assertUsdRateFromFeed();
        assertEquals(NotificationType.AUTOUPDATE_RATES.getCode(), value("SELECT type FROM notification WHERE name = ?", done));
    }

    @Test
    public void rateSourceForAnotherBaseCurrencyIsRefusedWithItsMessage() throws Exception {
        serveEcbFeed();
        // Overrides the default currency that serveEcbFeed set to EUR with USD, so the feed's base
        // no longer matches.
        RuntimeEnvironment.getApplication().getSharedPreferences("CONFIGURATION_VALUES", 0).edit()
                .putLong("currency_id", Long.parseLong(value("SELECT id FROM currency WHERE literal_code = 'USD'"))).commit();
        activity = startSetUp();
        open(activity, 5, CurrencyListFragment.class);
        tapMenu(activity, R.id.download);
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(100);
            idle();
        }
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        // The toast text is the refusal message followed by the currency code of the feed's base.
        assertEquals(activity.getString(R.string.wrong_currancy_rate_provider) + " EUR", message.getText().toString());
        // The refusal writes nothing, so EUR keeps its single history row.
        assertEquals("1", value("SELECT count(*) FROM currency_rate_history h JOIN currency c ON h.currency_id = c.id WHERE c.literal_code = 'EUR'"));
    }

    /** Serves a small ECB feed on 127.0.0.1 and points the ECB provider at it, with EUR the default currency. */
    private void serveEcbFeed() throws Exception {
        // The feed quotes two currencies. Only USD is checked, and a currency missing from the
        // feed keeps its stored rate.
        byte[] feed = ("<Envelope><Cube><Cube time=\"2024-05-02\">"
                + "<Cube currency=\"USD\" rate=\"1.0850\"/><Cube currency=\"JPY\" rate=\"165.2\"/>"
                + "</Cube></Cube></Envelope>").getBytes("UTF-8");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/eurofxref.xml", exchange -> {
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        // The provider setting and the feed URL must both be set before the start, because the
        // download and the start-up update read them then.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("RATES_PROVIDER_SETTINGS", "3")
                .putString("ECB_RATES_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/eurofxref.xml")
                .commit();
        // The default currency is made EUR, the base of the feed, both by id and by name.
        RuntimeEnvironment.getApplication().getSharedPreferences("CONFIGURATION_VALUES", 0).edit()
                .putLong("currency_id", Long.parseLong(value("SELECT id FROM currency WHERE literal_code = 'EUR'")))
                .putString("currency_name", "EUR").commit();
    }

    private static void assertUsdRateFromFeed() {
        assertEquals(1.085, Double.parseDouble(value("SELECT rate FROM currency WHERE literal_code = 'USD'")), 1e-9);
        // value() takes the first row, so ORDER BY modified DESC makes it the newest history rate.
        assertEquals(1.085, Double.parseDouble(value("SELECT h.rate FROM currency_rate_history h JOIN currency c ON h.currency_id = c.id"
                + " WHERE c.literal_code = 'USD' ORDER BY h.modified DESC")), 1e-9);
        // RUB is not in the feed, so its stored rate must stay 1.0.
        assertEquals("1.0", value("SELECT rate FROM currency WHERE literal_code = 'RUB'"));
    }

    /** Adds two items, edits the first from the list, trashes the second from its context menu. */
    private <T extends CatalogListFragment> T runCatalog(int position, Class<T> screen, String table, Consumer<View> fill) {
        // Each call is a fresh start with a new database, and the activity is kept in the field
        // for the other helpers.
        activity = startSetUp();
        T list = open(activity, position, screen);
        add("Alpha item", fill);
        add("Beta item", fill);
        assertTrue(labels(list).contains("Alpha item") && labels(list).contains("Beta item"));

        click(list, "Alpha item", false);
        CatalogItemEditor editor = (CatalogItemEditor) activity.getNavigator();
        EditText name = editor.getView().findViewById(R.id.name);
        assertEquals("Alpha item", name.getText().toString());
        name.setText("Gamma item");
        save(editor.getView());

        click(list, "Beta item", true);
        tapInDialog(activity, ContextMenuDialogFragment.class, R.id.element_delete_btn);

        assertTrue(labels(list).contains("Gamma item"));
        assertFalse(labels(list).contains("Beta item") || labels(list).contains("Alpha item"));
        // deletable 0 marks an item in use and 1 an item in the trash. The renamed item must stay
        // in use and the trashed one must carry 1.
        assertEquals("0", value("SELECT deletable FROM " + table + " WHERE name = 'Gamma item'"));
        assertEquals("1", value("SELECT deletable FROM " + table + " WHERE name = 'Beta item'"));
        return list;
    }

    private CurrencyRateListFragment openRateHistory(CurrencyListFragment list, String currency) {
        click(list, currency, true);
        tapInDialog(activity, ContextMenuDialogFragment.class, R.id.rates_history_list_btn);
        return (CurrencyRateListFragment) activity.getNavigator();
    }

    private void add(String name, Consumer<View> fill) {
        tapMenu(activity, R.id.new_item);
        CatalogItemEditor editor = (CatalogItemEditor) activity.getNavigator();
        ((EditText) editor.getView().findViewById(R.id.name)).setText(name);
        if (fill != null) {
            // The fill runs after the name is typed and before saving, so per-catalog fields are
            // stored in the same save.
            fill.accept(editor.getView());
        }
        save(editor.getView());
    }

    private static List<String> labels(CatalogListFragment list) {
        // The labels are read from the grid adapter's ItemEntry objects, not from views, so they
        // include cells that are not laid out.
        Adapter adapter = ((GridView) list.getView().findViewById(R.id.item_list)).getAdapter();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            result.add(((ItemEntry) adapter.getItem(i)).label);
        }
        return result;
    }

    private static void click(CatalogListFragment list, String label, boolean longClick) {
        GridView grid = list.getView().findViewById(R.id.item_list);
        // indexOf gives -1 for a label that is not shown, and getView then fails, so callers must
        // pass a label that is present.
        int i = labels(list).indexOf(label);
        View cell = grid.getAdapter().getView(i, null, grid);
        if (longClick) {
            // A long press goes straight to the grid's listener, which opens the context menu
            // dialog the callers then tap.
            grid.getOnItemLongClickListener().onItemLongClick(grid, cell, i, grid.getAdapter().getItemId(i));
        } else {
            grid.performItemClick(cell, i, grid.getAdapter().getItemId(i));
        }
        idle();
    }

    /** Drops the cell with the label on the cell with the other label, as the grid delivers a drag. */
    private static void drag(CatalogListFragment list, String label, String onto) {
        GridView grid = list.getView().findViewById(R.id.item_list);
        // getChildAt takes the label's adapter index, so this works only while every cell is laid
        // out from position 0.
        View dragged = grid.getChildAt(labels(list).indexOf(label));
        View target = grid.getChildAt(labels(list).indexOf(onto));
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(dragged).build());
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(target.getLeft() + 5).setY(target.getTop() + 5).setLocalState(dragged).build());
        idle();
    }
}
