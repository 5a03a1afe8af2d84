/*
 * Tests create app widgets through Robolectric's ShadowAppWidgetManager, configure them on their
 * config activities, then read the views shown and the intents the widget buttons start. Before a
 * widget is created, onlyProvider unregisters the other widget provider so updates reach one
 * provider only. save taps the last child of the config form. startedAfterTaps clicks a button and
 * polls for the started activity, and the resulting intent goes to startSetUp to check which
 * screen opens.
 */
package com.beldetec.budget.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.DashboardFragment;
import com.beldetec.budget.MainWidgetConfigActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.StartedApp;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.document.MoneyOperationFragment;
import com.beldetec.budget.document.Steps;
import com.beldetec.budget.document.TaskFragment;
import com.beldetec.budget.widget.ColorPickerBox;
import com.beldetec.budget.widget.SelectBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    @Before
    public void freshDatabase() {
        StartedApp.newDatabase();
    }

    /**
     * Robolectric hands an explicit broadcast also to every manifest receiver whose filter matches
     * its action; a device hands it to the named receiver only. The other widget provider is taken
     * out so that an update meant for one widget does not reach the other.
     */
    private static void onlyProvider(Application app, Class<?> provider) {
        // Unregisters each registered receiver that is an AppWidgetProvider but not an instance of
        // provider; every other receiver stays.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof android.appwidget.AppWidgetProvider && !provider.isInstance(wrapper.getBroadcastReceiver())) {
                wrapper.getContext().unregisterReceiver(wrapper.getBroadcastReceiver());
            }
        }
    }

    /** The user taps the save button at the foot of a widget's config screen. */
    private static void save(Activity config) {
        // Walks from content to its first child, then to that child's first child, to reach the
        // form. The save button must be the last child there, so changing the nesting of the
        // config layout breaks this.
        ViewGroup form = (ViewGroup) ((ViewGroup) ((ViewGroup) config.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        form.getChildAt(form.getChildCount() - 1).performClick();
        StartedApp.idle();
    }

    /** The activity a widget button starts once its 700 ms double-tap window is over. */
    private static Intent startedAfterTaps(Application app, View button, int taps) throws InterruptedException {
        // Taps are made back to back with one idle each, so two taps fall inside the 700 ms
        // window.
        for (int i = 0; i < taps; i++) {
            button.performClick();
            StartedApp.idle();
        }
        Intent started = null;
        // Polls up to 50 times, 100 ms apart, because the start waits until the window is over.
        // Returns null if nothing was started.
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            StartedApp.idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void mainWidgetShowsConfiguredBalanceItsTaskButtonOpensTheTaskEditorAndTwoQuickTapsTheOrganizer() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        StartedApp.db().execSQL("INSERT INTO currency (modified, name) VALUES (1, 'EUR')");
        StartedApp.db().execSQL("INSERT INTO account (modified, name) VALUES (1, 'Wallet')");
        long account = Long.parseLong(Steps.value("SELECT MAX(id) FROM account"));
        String balance = "INSERT INTO money_balance (account_id, currency_id, date_period, amount) VALUES (?, (SELECT MAX(id) FROM currency), ?, ?)";
        // Balances are stored two months back (99900) and one month back (10000). The widget shows
        // 140000 = 10000 + 150000 − 20000: the later balance, plus the A motion, minus the B
        // motion.
        StartedApp.db().execSQL(balance, new Object[]{account, DateUtils.addMonths(System.currentTimeMillis(), -2), "99900"});
        StartedApp.db().execSQL(balance, new Object[]{account, DateUtils.addMonths(System.currentTimeMillis(), -1), "10000"});
        String motion = "INSERT INTO money_motion (account_id, currency_id, date_period, doc_id, doc_type, direction, amount) VALUES (?, (SELECT MAX(id) FROM currency), ?, 1, 'T', ?, ?)";
        StartedApp.db().execSQL(motion, new Object[]{account, System.currentTimeMillis(), "A", "150000"});
        StartedApp.db().execSQL(motion, new Object[]{account, System.currentTimeMillis(), "B", "20000"});

        // Called before createWidget so the update broadcast reaches MainWidget only.
        onlyProvider(app, MainWidget.class);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(MainWidget.class, R.layout.widget_main);
        // The config activity is given the widget id in EXTRA_APPWIDGET_ID, the standard way a
        // widget config screen learns which widget it sets up.
        MainWidgetConfigActivity config = Robolectric.buildActivity(MainWidgetConfigActivity.class,
                new Intent(app, MainWidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        ((SelectBox) config.findViewById(R.id.account1)).setEntity(account, "Wallet");
        save(config);

        ViewGroup balanceBox = widgets.getViewFor(widgetId).findViewById(R.id.balance_box);
        assertEquals("Wallet: ", ((TextView) balanceBox.getChildAt(0)).getText().toString());
        // formatCentsAmount keeps the expected text in the app's own money format.
        assertEquals(BaseBudgetFragment.formatCentsAmount(140000L) + " EUR", ((TextView) balanceBox.getChildAt(1)).getText().toString());

        Intent open = startedAfterTaps(app, widgets.getViewFor(widgetId).findViewById(R.id.task_btn), 1);
        // A single tap carries the widget id and opens the task editor.
        assertEquals(widgetId, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(StartedApp.startSetUp(open).getNavigator() instanceof TaskFragment);

        // Two quick taps open the organizer in the plain app.
        open = startedAfterTaps(app, widgets.getViewFor(widgetId).findViewById(R.id.task_btn), 2);
        // After two taps the id extra is absent and reads as the default 0. The app then opens the
        // dashboard on page 1.
        assertEquals(0, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        DashboardFragment dashboard = (DashboardFragment) StartedApp.startSetUp(open).getNavigator();
        assertEquals(1, ((ViewPager) dashboard.getView().findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void justButtonWidgetTakesItsConfiguredColourAndItsButtonOpensAMoneyOperation() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        onlyProvider(app, JustButtonWidget.class);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(JustButtonWidget.class, R.layout.widget_just_button);
        JustButtonWidgetConfigActivity config = Robolectric.buildActivity(JustButtonWidgetConfigActivity.class,
                new Intent(app, JustButtonWidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        ((ColorPickerBox) config.findViewById(R.id.background_color)).setValueAndRefresh("#336699");
        ((CheckBox) config.findViewById(R.id.transparent_background)).setChecked(false);
        save(config);

        View content = widgets.getViewFor(widgetId).findViewById(R.id.main_content);
        // "#336699" with the transparent box unchecked gives the opaque colour 0xFF336699.
        assertEquals(0xFF336699, ((ColorDrawable) content.getBackground()).getColor());

        Intent open = startedAfterTaps(app, widgets.getViewFor(widgetId).findViewById(R.id.money_operation_btn), 1);
        assertEquals(widgetId, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The button's intent opens a money operation editor.
        assertTrue(StartedApp.startSetUp(open).getNavigator() instanceof MoneyOperationFragment);
    }
}
