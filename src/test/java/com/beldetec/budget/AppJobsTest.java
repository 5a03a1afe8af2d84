/*
 * Robolectric tests that start MainActivity through StartedApp.startSetUp and drive it from its
 * options menu, checking configuration, the PIN lock, FAQ, About, feedback, rating and the crash
 * handler. Screens are reached with BackupJobsTest.menu or onOptionsItemSelected, and the screen
 * on show is read back from activity.getNavigator(). Results are checked in shared preferences, in
 * toasts read through BackupJobsTest.messageOf, in intents captured by the activity's shadow and,
 * for the crash, in the tracker's hits and a log file. Preferences committed before startSetUp
 * decide what the start shows, such as the lock.
 */
package com.beldetec.budget;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldetec.budget.widget.SelectBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Configuration, the password lock, FAQ, About, feedback, rating and the crash handler.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Clicks each key in the given order, then idles the main looper once, so any work the last
     * click posts, such as checking a complete PIN, runs before the caller asserts.
     */
    private static void press(View screen, int... keys) {
        for (int key : keys) {
            screen.findViewById(key).performClick();
        }
        StartedApp.idle();
    }

    @Test
    public void configurationStoresAnotherOperationalCurrencyAndCloses() {
        // These values are committed before the activity starts, so it comes up with currency 1
        // named USD as both the base and the operational currency, and with defaults for category,
        // tax category, goods and task type.
        RuntimeEnvironment.getApplication().getSharedPreferences("CONFIGURATION_VALUES", 0).edit()
                .putLong("currency_id", 1L).putString("currency_name", "USD")
                .putLong("operational_currency_id", 1L).putString("operational_currency_name", "USD")
                .putLong("category_id", 3L).putString("category_name", "Food")
                .putLong("tax_category_id", 3L).putString("tax_category_name", "Food")
                .putLong("goods_id", 3L).putString("goods_name", "Bread")
                .putLong("default_task_type_id", 1L).putString("default_task_type_name", "Call").commit();
        MainActivity activity = StartedApp.startSetUp();
        ConfigurationFragment screen = BackupJobsTest.menu(activity, R.id.configuration, ConfigurationFragment.class);
        // After the setup the base currency stays as it is.
        assertFalse(screen.getView().findViewById(R.id.currency).isEnabled());
        // Focus, typed text and an opened drop-down act as a user would; the idle lets the list
        // filtered by "EUR" fill before its first entry is picked with setListSelection(0) and
        // performCompletion.
        SelectBox operational = screen.getView().findViewById(R.id.operationalCurrency);
        operational.requestFocus();
        operational.setText("EUR");
        operational.showDropDown();
        StartedApp.idle();
        operational.setListSelection(0);
        operational.performCompletion();
        screen.saveButton.performClick();
        StartedApp.idle();
        // Saving stores the picked currency's id 2 and name under the operational keys, leaves
        // currency_id at 1 and removes the configuration screen.
        Map<String, ?> stored = activity.getSharedPreferences("CONFIGURATION_VALUES", 0).getAll();
        assertEquals(2L, stored.get("operational_currency_id"));
        assertEquals("EUR", stored.get("operational_currency_name"));
        assertEquals(1L, stored.get("currency_id"));
        assertFalse(screen.isAdded());
    }

    @Test
    public void aPinLocksTheStartRefusesAWrongPinAndTheRightOneUnlocks() {
        // A PIN stored in the default preferences makes the start show PasswordFragment as the
        // navigator.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PASSWORD_PROTECTION", "1234").commit();
        MainActivity activity = StartedApp.startSetUp();
        PasswordFragment lock = (PasswordFragment) activity.getNavigator();
        // While locked the menu opens nothing.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.faq));
        StartedApp.idle();
        assertTrue(activity.getNavigator() instanceof PasswordFragment);

        // Digits 1, 2, 3, 5 make a wrong four-digit PIN: the toast shows password_mismatch and the
        // lock stays the navigator.
        press(lock.getView(), R.id.one, R.id.two, R.id.three, R.id.five);
        assertEquals(activity.getString(R.string.password_mismatch), BackupJobsTest.messageOf(ShadowToast.getLatestToast()));
        assertTrue(activity.getNavigator() instanceof PasswordFragment);

        // The matching PIN removes the lock, after which the same FAQ menu item opens FaqFragment.
        press(lock.getView(), R.id.one, R.id.two, R.id.three, R.id.four);
        assertFalse(lock.isAdded());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.faq));
        StartedApp.idle();
        assertTrue(activity.getNavigator() instanceof FaqFragment);
    }

    /** Two quick backs close the app before the fourth digit's delayed check runs. */
    @Test
    public void leavingTheLockRightAfterTheFourthDigitClosesQuietly() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PASSWORD_PROTECTION", "1234").commit();
        MainActivity activity = StartedApp.startSetUp();
        PasswordFragment lock = (PasswordFragment) activity.getNavigator();
        // The digits are clicked without press, so no idle runs and the check after the fourth
        // digit is still queued when both backs arrive; the test then expects the lock gone and
        // the activity finishing, and checks no toast.
        for (int key : new int[]{R.id.one, R.id.two, R.id.three, R.id.five}) {
            lock.getView().findViewById(key).performClick();
        }
        activity.onBackPressed();
        activity.onBackPressed();
        StartedApp.idle();
        assertFalse(lock.isAdded());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void faqShowsTheAnswerOfATappedQuestion() {
        MainActivity activity = StartedApp.startSetUp();
        FaqFragment screen = BackupJobsTest.menu(activity, R.id.faq, FaqFragment.class);
        // Each child of the items list is a question row whose child 0 is the question and child 1
        // the answer, which stays GONE until the question is tapped.
        ViewGroup item = (ViewGroup) ((ViewGroup) screen.getView().findViewById(R.id.items)).getChildAt(0);
        assertEquals(View.GONE, item.getChildAt(1).getVisibility());
        item.getChildAt(0).performClick();
        StartedApp.idle();
        assertEquals(View.VISIBLE, item.getChildAt(1).getVisibility());
    }

    @Test
    public void aboutShowsTheVersionAndSharesByEmail() {
        MainActivity activity = StartedApp.startSetUp();
        AboutScreen screen = BackupJobsTest.menu(activity, R.id.about, AboutScreen.class);
        // The label is the app_version string, one space and HandyApplication.getAppVersion().
        assertEquals(activity.getString(R.string.app_version) + " " + HandyApplication.getAppVersion(),
                ((TextView) screen.getView().findViewById(R.id.appVersion)).getText().toString());
        screen.getView().findViewById(R.id.email).performClick();
        // The email button starts a chooser, so the mail intent is read from its EXTRA_INTENT; its
        // body must carry the app's package id.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.beldetec.budget"));
    }

    @Test
    public void feedbackWritesAnEmailAndRatingOpensTheStoreListing() {
        MainActivity activity = StartedApp.startSetUp();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.send_feedback));
        // Feedback also goes through a chooser, while rating starts the market URI as a direct
        // ACTION_VIEW intent.
        Intent email = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(Uri.fromParts("mailto", "feedback@mail.example", null), email.getData());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.rate_app));
        Intent store = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.beldetec.budget"), store.getData());
    }

    /**
     * The handler's uncaught-error path ends the process with System.exit, which would end the test
     * JVM; the test calls the step that path runs first to record the error (handleCrash).
     */
    @Test
    public void crashHandlerRecordsAnUncaughtError() throws Exception {
        MainActivity activity = StartedApp.startSetUp();
        // The default uncaught-exception handler is the receiver of the invoke, so the call works
        // only if the start installed a CrashReportHandler there; handleCrash is not public, hence
        // getDeclaredMethod and setAccessible.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Method record = CrashReportHandler.class.getDeclaredMethod("handleCrash", Thread.class, Throwable.class);
        record.setAccessible(true);
        record.invoke(handler, Thread.currentThread(), new IllegalStateException("boom"));

        // The crash toast is crash_toast_text, then " - ", then the exception's message.
        assertEquals(activity.getString(R.string.crash_toast_text) + " - boom", ShadowToast.getTextOfLatestToast());
        // The last tracker hit must be an exception hit with exf "1" and a description that starts
        // with the simple class name and the message.
        Map<String, String> hit = activity.getHandyApplication().getTracker().getHits()
                .get(activity.getHandyApplication().getTracker().getHits().size() - 1);
        assertEquals("exception", hit.get("t"));
        assertEquals("1", hit.get("exf"));
        assertTrue(hit.get("exd").startsWith("IllegalStateException, boom"));
        // The mail carrying the stack trace is started from the application, not the activity, so
        // the application's shadow holds it.
        Intent email = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: boom"));
        // The crash text is also written to handy_budget_crash_log.txt in external storage.
        File log = new File(android.os.Environment.getExternalStorageDirectory(), "handy_budget_crash_log.txt");
        assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8").contains("IllegalStateException: boom"));
    }
}
