/*
 * Drives MainActivity through its first and later starts under Robolectric, tapping views as a
 * user would, and checks what ends up in the preferences and the database. The wizard test serves
 * a rate feed from a local HTTP server and points a preference at it. It then walks the wizard
 * page by page with next() and reads back the stored choices, rate and opening balance. The other
 * two tests start an app that is already set up and work its drawer. Every reachable entry must
 * open a visible screen with the right action bar title, and tapping a group header must fold its
 * group. Each start goes through StartedApp, which makes a new database while the preferences
 * stay.
 */
package com.beldetec.budget;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.beldetec.budget.document.Steps;
import com.beldetec.budget.drawer.DrawerAdapter;
import com.beldetec.budget.drawer.DrawerItem;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.wizard.WizardGreetingFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Returns the root view of whatever screen the navigator shows now. Callers fetch it again
     * after every step because each next() swaps the screen.
     */
    private static ViewGroup page(MainActivity activity) {
        return (ViewGroup) ((Fragment) activity.getNavigator()).getView();
    }

    /** Clicks the wizard page's next button (the NavigationButton added last). */
    private static void next(MainActivity activity) {
        // The button is found by position, not by id. A page that adds any view after its
        // NavigationButton would make this click that view instead.
        ViewGroup page = page(activity);
        page.getChildAt(page.getChildCount() - 1).performClick();
        StartedApp.idle();
    }

    @Test
    public void firstStartWizardStoresChoicesAndEndsOnDashboard() throws Exception {
        // A minimal rate document holding one pair. Only its 0.92 rate is checked later, against
        // the USD row of the currency table.
        final byte[] feed = "<query><results><rate><Name>USD/EUR</Name><Rate>0.92</Rate></rate></results></query>".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() when the preference URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so the /yql path named in the preference URL reaches
        // this handler too.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        // The server is stopped in finally, so a failing assertion does not leave it bound for the
        // next test.
        try {
            MainActivity activity = StartedApp.start();
            assertTrue(activity.getNavigator() instanceof WizardGreetingFragment);
            // Before setup, selecting a drawer entry leaves the wizard in place. Object.class lets
            // open() cast whatever screen is shown, so the check is made by instanceof.
            assertTrue("the drawer waits for the setup", StartedApp.open(activity, 5, Object.class) instanceof WizardGreetingFragment);
            // The URL is stored after the start but before the rates page's update button is
            // pressed, which is when the feed is read.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString("YAHOO_RATES_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/yql").commit();

            next(activity); // greeting -> currencies
            Steps.choose((SelectBox) page(activity).findViewById(R.id.currency), "EUR");
            Steps.choose((SelectBox) page(activity).findViewById(R.id.operationalCurrency), "USD");
            next(activity); // -> rates, fetched from the local feed
            page(activity).findViewById(R.id.buttonUpdate).performClick();
            ViewGroup logs = page(activity).findViewById(R.id.logs);
            // The download finishes off the main thread, so the loop sleeps and drains the looper
            // until a log row appears. It gives up after 100 rounds of 50 ms, about 5 seconds, and
            // the test then fails at the rate check.
            for (int i = 0; i < 100 && logs.getChildCount() == 0; i++) {
                Thread.sleep(50);
                StartedApp.idle();
            }
            next(activity); // -> category and goods (kept as preset)
            next(activity); // -> balances
            // The balances page lists one row per entry under R.id.content, and only the first row
            // gets an amount.
            ViewGroup firstRow = (ViewGroup) ((ViewGroup) page(activity).findViewById(R.id.content)).getChildAt(0);
            ((CalculatorBox) firstRow.findViewById(R.id.amount)).setText("150");
            next(activity); // -> final page
            next(activity); // save -> dashboard
            assertTrue(activity.getNavigator() instanceof DashboardFragment);

            SharedPreferences conf = activity.getSharedPreferences("CONFIGURATION_VALUES", 0);
            assertTrue(conf.getBoolean("INITIAL_SETUP", false));
            // EUR, chosen as the currency, is expected under id 2 and USD, the operational
            // currency, under id 1, the ids the fresh database gives them.
            assertEquals(2L, conf.getLong("currency_id", 0));
            assertEquals(1L, conf.getLong("operational_currency_id", 0));
            assertEquals(3L, conf.getLong("category_id", 0));
            assertEquals("0.92", DatabaseUtils.stringForQuery(StartedApp.db(),
                    "SELECT rate FROM currency WHERE literal_code = 'USD'", null));
            assertEquals("150.00", DatabaseUtils.stringForQuery(StartedApp.db(),
                    "SELECT amount FROM cash_transaction WHERE account_id = 1 AND currency_id = 1 AND posted = 1", null));
            // money_balance keeps the amount in hundredths, so the 150 entered becomes 15000,
            // while cash_transaction keeps the text 150.00.
            assertEquals(15000L, DatabaseUtils.longForQuery(StartedApp.db(),
                    "SELECT amount FROM money_balance WHERE account_id = 1 AND currency_id = 1", null));
            // start() makes a new database but keeps the preferences. The INITIAL_SETUP flag the
            // wizard wrote is therefore what sends this start to the dashboard.
            assertTrue("a later start skips the wizard", StartedApp.start().getNavigator() instanceof DashboardFragment);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void laterStartOpensDashboardAndEachDrawerEntryItsScreen() {
        MainActivity activity = StartedApp.startSetUp();
        assertTrue(activity.getNavigator() instanceof DashboardFragment);

        ListView list = activity.findViewById(R.id.drawer_list);
        List<DrawerItem> items = ((DrawerAdapter) list.getAdapter()).getItems();
        // A set collects the screen classes, so entries that open the same screen count once.
        // Exactly 27 distinct classes must be reached.
        Set<Class<?>> screens = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            DrawerItem item = items.get(i);
            // Group headers fold their group; collapsed rows can't be reached.
            if (item.title == null || item.visibility != 2 || (item.hasChildren && item.position == 0)) {
                continue;
            }
            if (item.hasChildren) {
                // A report entry with saved reports under it opens on a long press.
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
            } else {
                list.performItemClick(null, i, i);
            }
            StartedApp.idle();
            // Whether the entry was a plain click or a long press, the screen it opened is
            // whatever the navigator holds after idling.
            Fragment screen = (Fragment) activity.getNavigator();
            assertTrue(item.title, screen.isVisible());
            // Position 0 leaves the app name in the action bar; every other entry must show its
            // own title.
            assertEquals(i == 0 ? activity.getString(R.string.app_name) : item.title,
                    activity.getSupportActionBar().getTitle());
            screens.add(screen.getClass());
        }
        assertEquals(27, screens.size());
    }

    @Test
    public void drawerSectionHeaderFoldsItsGroup() {
        MainActivity activity = StartedApp.startSetUp();
        ListView list = activity.findViewById(R.id.drawer_list);
        List<DrawerItem> items = ((DrawerAdapter) list.getAdapter()).getItems();
        int catalogs = 0;
        // Finds the index of the entry whose id is 4. The loop has no bound, so if there is no
        // such entry it ends in an IndexOutOfBoundsException.
        while (items.get(catalogs).id != 4) {
            catalogs++;
        }
        list.performItemClick(null, catalogs, catalogs);
        StartedApp.idle();
        // The fold is remembered in the preference DRAWER_GROUP_STATE followed by the group id,
        // which turns false. Each child with parentId 4 must then have visibility 0.
        assertFalse(activity.getSharedPreferences("CONFIGURATION_VALUES", 0).getBoolean("DRAWER_GROUP_STATE4", true));
        for (DrawerItem item : items) {
            assertTrue(item.title, item.parentId != 4 || item.visibility == 0);
        }
    }
}
