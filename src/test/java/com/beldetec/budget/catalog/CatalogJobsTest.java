package com.beldetec.budget.catalog;

import static com.beldetec.budget.StartedApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.ItemEntry;
import com.beldetec.budget.roster.NotificationType;
import com.beldetec.budget.ui.NavigationButton;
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
import java.util.TimeZone;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {

    private MainActivity activity;
    private HttpServer server;

    /** The helper is kept in a static that outlives the test before: each test opens its own new database. */
    @Before
    public void freshDatabase() {
        HandyApplication.resetDatabase();
    }

    @After
    public void stopServer() {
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
        CurrencyListFragment currencies = runCatalog(5, CurrencyListFragment.class, "currency", v ->
                ((EditText) v.findViewById(R.id.literal_code)).setText("GAM"));
        assertEquals("GAM", one("SELECT literal_code FROM currency WHERE name = 'Gamma item'"));
        assertEquals("2", one("SELECT count(*) FROM currency_rate_history h JOIN currency c ON h.currency_id = c.id WHERE c.name = 'Gamma item'"));

        CurrencyRateListFragment rates = openRateHistory(currencies, "Gamma item");
        toolbarButton(R.id.new_item).performClick();
        ((CalculatorBox) rates.getView().findViewById(R.id.rate)).setText("1.25");
        rates.getView().findViewById(R.id.okButton).performClick();
        idle();
        assertEquals("1", one("SELECT count(*) FROM currency_rate_history h JOIN currency c ON h.currency_id = c.id WHERE c.name = 'Gamma item' AND h.rate = '1.25'"));
        ListView list = rates.getView().findViewById(R.id.items);
        assertEquals(3, list.getAdapter().getCount());

        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2", one("SELECT count(*) FROM currency_rate_history h JOIN currency c ON h.currency_id = c.id WHERE c.name = 'Gamma item'"));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void accountsWithCurrencyPictureAndOpeningBalance() {
        runCatalog(6, AccountListFragment.class, "account", v -> {
            pick((SelectBox) v.findViewById(R.id.currency), "EUR");
            v.findViewById(R.id.icon_id).performClick();
            GridView pictures = ShadowDialog.getLatestDialog().findViewById(R.id.item_list);
            pictures.performItemClick(pictures.getAdapter().getView(4, null, pictures), 4, 4);
            ((CalculatorBox) v.findViewById(R.id.balance)).setText("100");
        });
        String id = one("SELECT id FROM account WHERE name = 'Gamma item'");
        assertEquals(one("SELECT id FROM currency WHERE name = 'EUR'"), one("SELECT currency_id FROM account WHERE id = " + id));
        assertEquals(AccountPicture.VISA.getCode(), one("SELECT icon_id FROM account WHERE id = " + id));
        assertEquals("100.00 posted 1", one("SELECT amount || ' posted ' || posted FROM cash_transaction WHERE account_id = " + id));
    }

    @Test
    public void goods() {
        String food = RuntimeEnvironment.getApplication().getString(R.string.category_food);
        runCatalog(8, GoodsListFragment.class, "goods", v -> pick((SelectBox) v.findViewById(R.id.category), food));
        assertEquals(one("SELECT id FROM category WHERE name = ?", food), one("SELECT category_id FROM goods WHERE name = 'Gamma item'"));
    }

    @Test
    public void partiesWithContactsAndSettlements() {
        PartyListFragment list = runCatalog(9, PartyListFragment.class, "party", v -> {
            ((EditText) v.findViewById(R.id.mobile)).setText("+100200300");
            ((EditText) v.findViewById(R.id.email)).setText("gamma@example.org");
        });
        String id = one("SELECT id FROM party WHERE name = 'Gamma item'");
        assertEquals("+100200300 gamma@example.org", one("SELECT mobile || ' ' || email FROM party WHERE id = " + id));

        db().execSQL("INSERT INTO party_motion (party_id, currency_id, date_period, doc_id, doc_type, direction, amount)"
                + " VALUES (?, 1, ?, 0, 'T', 'G', '5000')", new Object[]{id, System.currentTimeMillis() - 1000});
        click(list, "Gamma item", false);
        ListView settlements = ((PartyFragment) activity.getNavigator()).getView().findViewById(R.id.items);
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
        String count = one("SELECT count(*) FROM category");
        toolbarButton(R.id.new_item).performClick();
        idle();
        CatalogItemEditor editor = (CatalogItemEditor) activity.getNavigator();
        save(editor);
        assertSame(editor, activity.getNavigator());
        assertEquals(count, one("SELECT count(*) FROM category"));
        EditText name = editor.getView().findViewById(R.id.name);
        assertEquals(R.drawable.qb_edit_text_holo_light, shadowOf(name.getBackground()).getCreatedFromResId());
    }

    @Test
    public void trashShowsTrashedItemsTakesNoNewOnesAndRestores() {
        activity = startSetUp();
        CategoryListFragment list = open(activity, 7, CategoryListFragment.class);
        String food = activity.getString(R.string.category_food);
        click(list, food, true);
        contextMenu().getView().findViewById(R.id.element_delete_btn).performClick();
        idle();
        toolbarButton(R.id.trash).performClick();
        idle();
        assertEquals(Arrays.asList(food), labels(list));
        toolbarButton(R.id.new_item).performClick();
        idle();
        assertSame(list, activity.getNavigator());
        click(list, food, true);
        contextMenu().getView().findViewById(R.id.element_delete_btn).performClick();
        idle();
        assertTrue(labels(list).isEmpty());
        toolbarButton(R.id.trash).performClick();
        idle();
        assertTrue(labels(list).contains(food));
        assertEquals("0", one("SELECT deletable FROM category WHERE name = ?", food));
    }

    @Test
    public void folderCountsFollowDropsAddsAndDeletes() {
        activity = startSetUp();
        CategoryListFragment list = open(activity, 7, CategoryListFragment.class);
        String drinks = activity.getString(R.string.category_drinks);
        String food = activity.getString(R.string.category_food);
        drag(list, drinks, food);
        assertFalse(labels(list).contains(drinks));
        assertEquals("1 1", one("SELECT folder || ' ' || sub_items_qty FROM category WHERE name = ?", food));
        click(list, food, false);
        assertEquals(Arrays.asList("...", drinks), labels(list));

        add("Juice", null);
        assertEquals("2 " + one("SELECT id FROM category WHERE name = ?", food),
                one("SELECT (SELECT sub_items_qty FROM category WHERE name = ?) || ' ' || parent_id FROM category WHERE name = 'Juice'", food));
        click(list, "Juice", true);
        contextMenu().getView().findViewById(R.id.element_delete_btn).performClick();
        idle();
        assertEquals(Arrays.asList("...", drinks), labels(list));
        assertEquals("1 1", one("SELECT folder || ' ' || sub_items_qty FROM category WHERE name = ?", food));

        drag(list, drinks, "...");
        assertEquals(Arrays.asList("..."), labels(list));
        assertEquals("0 0", one("SELECT folder || ' ' || sub_items_qty FROM category WHERE name = ?", food));
        assertNull(one("SELECT parent_id FROM category WHERE name = ?", drinks));
    }

    @Test
    public void rateDownloadStoresTheRatesOfTheFeedItsSettingNames() throws Exception {
        serveEcbFeed();
        activity = startSetUp();
        CurrencyListFragment currencies = open(activity, 5, CurrencyListFragment.class);
        toolbarButton(R.id.download).performClick();
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertUsdRateFromFeed();
        CurrencyRateListFragment rates = openRateHistory(currencies, "USD");
        assertEquals(2, ((ListView) rates.getView().findViewById(R.id.items)).getAdapter().getCount());
    }

    @Test
    public void rateAutoUpdateOnStartStoresTheFeedAndNotifies() throws Exception {
        serveEcbFeed();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("AUTOUPDATE_CURRENCY_RATES_TIME", "2")
                .putBoolean("SKIP_RATES_UPDATE_ON_WEEKENDS", false).commit();
        // "2" updates from 6:00 on: the run takes the zone where it is noon now, so it is due at any hour.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(
                String.format("GMT%+03d:00", 12 - System.currentTimeMillis() / 3600000L % 24)));
        String done = RuntimeEnvironment.getApplication().getString(R.string.autoupdate_rates_is_done);
        try {
            activity = startSetUp();
            for (int i = 0; i < 100 && one("SELECT id FROM notification WHERE name = '" + done + "'") == null; i++) {
                Thread.sleep(100);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
        assertUsdRateFromFeed();
        assertEquals(NotificationType.AUTOUPDATE_RATES.getCode(), one("SELECT type FROM notification WHERE name = '" + done + "'"));
    }

    @Test
    public void rateSourceForAnotherBaseCurrencyIsRefusedWithItsMessage() throws Exception {
        serveEcbFeed();
        RuntimeEnvironment.getApplication().getSharedPreferences("CONFIGURATION_VALUES", 0).edit()
                .putLong("currency_id", Long.parseLong(one("SELECT id FROM currency WHERE literal_code = 'USD'"))).commit();
        activity = startSetUp();
        open(activity, 5, CurrencyListFragment.class);
        toolbarButton(R.id.download).performClick();
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(100);
            idle();
        }
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(activity.getString(R.string.wrong_currancy_rate_provider) + " EUR", message.getText().toString());
        assertEquals("1", one("SELECT count(*) FROM currency_rate_history h JOIN currency c ON h.currency_id = c.id WHERE c.literal_code = 'EUR'"));
    }

    /** Serves a small ECB feed on 127.0.0.1 and points the ECB provider at it, with EUR the default currency. */
    private void serveEcbFeed() throws Exception {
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
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("RATES_PROVIDER_SETTINGS", "3")
                .putString("ECB_RATES_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/eurofxref.xml")
                .commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("CONFIGURATION_VALUES", 0).edit()
                .putLong("currency_id", Long.parseLong(one("SELECT id FROM currency WHERE literal_code = 'EUR'")))
                .putString("currency_name", "EUR").commit();
    }

    private static void assertUsdRateFromFeed() {
        assertEquals(1.085, Double.parseDouble(one("SELECT rate FROM currency WHERE literal_code = 'USD'")), 1e-9);
        assertEquals(1.085, Double.parseDouble(one("SELECT h.rate FROM currency_rate_history h JOIN currency c ON h.currency_id = c.id"
                + " WHERE c.literal_code = 'USD' ORDER BY h.modified DESC")), 1e-9);
        assertEquals("1.0", one("SELECT rate FROM currency WHERE literal_code = 'RUB'"));
    }

    /** Adds two items, edits the first from the list, trashes the second from its context menu. */
    private <T extends CatalogListFragment> T runCatalog(int position, Class<T> screen, String table, Consumer<View> fill) {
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
        save(editor);

        click(list, "Beta item", true);
        contextMenu().getView().findViewById(R.id.element_delete_btn).performClick();
        idle();

        assertTrue(labels(list).contains("Gamma item"));
        assertFalse(labels(list).contains("Beta item") || labels(list).contains("Alpha item"));
        assertEquals("0", one("SELECT deletable FROM " + table + " WHERE name = 'Gamma item'"));
        assertEquals("1", one("SELECT deletable FROM " + table + " WHERE name = 'Beta item'"));
        return list;
    }

    private CurrencyRateListFragment openRateHistory(CurrencyListFragment list, String currency) {
        click(list, currency, true);
        contextMenu().getView().findViewById(R.id.rates_history_list_btn).performClick();
        idle();
        return (CurrencyRateListFragment) activity.getNavigator();
    }

    private DialogFragment contextMenu() {
        return (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ContextMenuDialogFragment.class.getName());
    }

    private View toolbarButton(int id) {
        Toolbar toolbar = activity.findViewById(R.id.actionBar);
        return toolbar.getMenu().findItem(id).getActionView();
    }

    private void add(String name, Consumer<View> fill) {
        toolbarButton(R.id.new_item).performClick();
        idle();
        CatalogItemEditor editor = (CatalogItemEditor) activity.getNavigator();
        ((EditText) editor.getView().findViewById(R.id.name)).setText(name);
        if (fill != null) {
            fill.accept(editor.getView());
        }
        save(editor);
    }

    private static void save(CatalogItemEditor editor) {
        ViewGroup root = (ViewGroup) editor.getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof NavigationButton) {
                root.getChildAt(i).performClick();
            }
        }
        idle();
    }

    private static List<String> labels(CatalogListFragment list) {
        Adapter adapter = ((GridView) list.getView().findViewById(R.id.item_list)).getAdapter();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            result.add(((ItemEntry) adapter.getItem(i)).label);
        }
        return result;
    }

    private static void click(CatalogListFragment list, String label, boolean longClick) {
        GridView grid = list.getView().findViewById(R.id.item_list);
        int i = labels(list).indexOf(label);
        View cell = grid.getAdapter().getView(i, null, grid);
        if (longClick) {
            grid.getOnItemLongClickListener().onItemLongClick(grid, cell, i, grid.getAdapter().getItemId(i));
        } else {
            grid.performItemClick(cell, i, grid.getAdapter().getItemId(i));
        }
        idle();
    }

    /** Drops the cell with the label on the cell with the other label, as the grid delivers a drag. */
    private static void drag(CatalogListFragment list, String label, String onto) {
        GridView grid = list.getView().findViewById(R.id.item_list);
        View dragged = grid.getChildAt(labels(list).indexOf(label));
        View target = grid.getChildAt(labels(list).indexOf(onto));
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(dragged).build());
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(target.getLeft() + 5).setY(target.getTop() + 5).setLocalState(dragged).build());
        idle();
    }

    /** Taps the select icon of the box and picks the entry with the label from the dialog. */
    private static void pick(SelectBox box, String label) {
        int x = box.getWidth() - 2;
        box.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 5, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 5, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.item_list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ItemEntry entry = (ItemEntry) grid.getAdapter().getItem(i);
            if (label.equals(entry.label)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, grid.getAdapter().getItemId(i));
                return;
            }
        }
        fail("no " + label);
    }

    private static String one(String sql, String... args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
