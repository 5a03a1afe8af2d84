/*
 * Robolectric tests that run backup and restore, the automatic backup, CSV import, the CSV example
 * and the maintenance jobs from MainActivity's menu, each starting from StartedApp.startSetUp. The
 * static helpers are package-visible and AppJobsTest uses them too: menu opens a screen and casts
 * the navigator, confirm presses an alert's positive button, messageOf and messages read toast
 * texts, and waitUntil polls for background work. Results are checked in the database through
 * Steps.value, in shared preferences, in files under the app's folders, and in the intents and
 * dialogs captured by Robolectric's shadows.
 */
package com.beldetec.budget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.wizard.WizardGreetingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static com.beldetec.budget.document.Steps.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Backup and restore, the automatic backup, CSV import and maintenance, run from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {

    /**
     * A toast built on a custom view keeps its text in R.id.text; for a toast with no view, the
     * shadow's latest toast text is returned instead.
     */
    static String messageOf(Toast toast) {
        return toast.getView() == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Collects the text of every toast the application has shown, in order, so a test can find a
     * message that a later toast covered, as the CSV import test does with its error line.
     */
    static List<String> messages() {
        List<String> result = new ArrayList<>();
        for (Toast toast : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            result.add(messageOf(toast));
        }
        return result;
    }

    /**
     * Tests the condition up to seconds × 10 times, sleeping 100 ms and idling the main looper
     * each round so background work can post its results; with seconds 4 it gives up after about 4
     * s. A timeout returns quietly and leaves the failure to the caller's own assertions.
     */
    static void waitUntil(java.util.concurrent.Callable<Boolean> done, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10 && !done.call(); i++) {
            Thread.sleep(100);
            StartedApp.idle();
        }
    }

    /**
     * Selects the menu item, idles so the fragment change completes, and casts the navigator; if
     * another screen is showing, the cast fails with ClassCastException.
     */
    static <T> T menu(MainActivity activity, int item, Class<T> screen) {
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        StartedApp.idle();
        return screen.cast(activity.getNavigator());
    }

    /**
     * Presses the positive button of the latest alert dialog and idles, so the confirmed job has
     * run before the caller checks it.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartedApp.idle();
    }

    @Test
    public void backupToAFileThenRestoreBringsBackDataAndConfiguration() {
        MainActivity activity = StartedApp.startSetUp();
        // The returned id is used after the restore to find the same row again.
        long account = HandyApplication.getDatabase().insertItem("account", "Saved account");
        SharedPreferences configuration = activity.getSharedPreferences("CONFIGURATION_VALUES", 0);
        configuration.edit().putString("currency_name", "Saved").commit();
        BackupFragment screen = menu(activity, R.id.backup, BackupFragment.class);
        File folder = new File(activity.getFilesDir(), "backups");
        // The folder is made here because a backup into a missing folder is refused, as
        // backupIntoAMissingFolderIsRefused shows.
        folder.mkdirs();
        ((EditText) screen.getView().findViewById(R.id.file_name)).setText("mine");
        ((EditText) screen.getView().findViewById(R.id.directory)).setText(folder.getPath() + File.separator);
        // The directory text ends with a separator and the app adds ".bkp" to the name, so the
        // file lands as mine.bkp in the folder.
        screen.getView().findViewById(R.id.buttonBackup).performClick();
        StartedApp.idle();
        assertEquals(activity.getString(R.string.done_successfully), messageOf(ShadowToast.getLatestToast()));
        assertTrue(new File(folder, "mine.bkp").length() > 0);

        // Both the account and the preference change after the backup, so the restore has to bring
        // back the database and the configuration values.
        StartedApp.db().execSQL("DELETE FROM account WHERE id = ?", new Object[]{account});
        configuration.edit().putString("currency_name", "Changed").commit();
        ((EditText) screen.getView().findViewById(R.id.file_dump)).setText(new File(folder, "mine.bkp").getPath());
        screen.getView().findViewById(R.id.buttonRestore).performClick();
        StartedApp.idle();
        assertEquals("1", value("SELECT count(*) FROM account WHERE id = ? AND name = 'Saved account'", account));
        assertEquals("Saved", configuration.getString("currency_name", null));
        // The backup was made on this device: the restore ends with a restart of the app.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restoringABackupOfAnotherDeviceAsksToRelinkTheContacts() {
        MainActivity activity = StartedApp.startSetUp();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString("NOTIFICATION_RINGTONE", "content://media/old").commit();
        BackupFragment screen = menu(activity, R.id.backup, BackupFragment.class);
        ((EditText) screen.getView().findViewById(R.id.file_name)).setText("other");
        ((EditText) screen.getView().findViewById(R.id.directory)).setText(activity.getFilesDir().getPath() + File.separator);
        screen.getView().findViewById(R.id.buttonBackup).performClick();
        // The device name is read before Build's manufacturer and model change, so the restore
        // sees a backup from another device and its dialog message ends with the old name.
        String madeOn = HandyApplication.getDeviceName();
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 2");
        ((EditText) screen.getView().findViewById(R.id.file_dump)).setText(new File(activity.getFilesDir(), "other.bkp").getPath());
        screen.getView().findViewById(R.id.buttonRestore).performClick();
        StartedApp.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Shadows.shadowOf(ask).getMessage().toString().endsWith(" " + madeOn));
        // Until the dialog is confirmed the activity keeps running; only after the positive button
        // does it finish.
        assertFalse(activity.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartedApp.idle();
        // The old device's ringtone is replaced by this device's default.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), prefs.getString("NOTIFICATION_RINGTONE", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backupIntoAMissingFolderIsRefused() {
        MainActivity activity = StartedApp.startSetUp();
        BackupFragment screen = menu(activity, R.id.backup, BackupFragment.class);
        ((EditText) screen.getView().findViewById(R.id.file_name)).setText("mine");
        ((EditText) screen.getView().findViewById(R.id.directory)).setText(new File(activity.getFilesDir(), "missing").getPath() + File.separator);
        screen.getView().findViewById(R.id.buttonBackup).performClick();
        StartedApp.idle();
        // The missing folder gives an access_denied toast, and the backup does not create it.
        assertEquals(activity.getString(R.string.access_denied), messageOf(ShadowToast.getLatestToast()));
        assertFalse(new File(activity.getFilesDir(), "missing").exists());
    }

    /**
     * Code "2" backs up on the first start after 06:00, once a day. Before 06:00 nothing may run.
     */
    @Test
    public void automaticBackupGoesToTheDriveOnceADayFromItsHour() throws Exception {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Besides the time code an account name is stored; the backup is then looked for in a
        // folder of that name under files/drive.
        prefs.edit().putString("AUTOBACKUP_TIME", "2").putString("DEFAULT_GOOGLE_ACCOUNT", "user@example.org").commit();
        long now = System.currentTimeMillis();
        // Hours since the start of the day pick the outcome: at 07:30, 27,000,000 ms / 3,600,000
        // gives 7, which is at least 6, so the backup is due and the wait lasts up to 30 s; before
        // 06:00 only 4 s are waited, to show that nothing runs.
        boolean due = (now - DateUtils.startOfDay(now)) / 3600000L >= 6;
        MainActivity activity = StartedApp.startSetUp();
        String backupName = BackupFragment.getBackupFileName(activity);
        waitUntil(() -> prefs.getLong("AUTOBACKUP_LAST_RUN", 0) != 0, due ? 30 : 4);
        File drive = new File(activity.getFilesDir(), "drive/user@example.org");
        if (!due) {
            assertEquals(0, prefs.getLong("AUTOBACKUP_LAST_RUN", 0));
            assertFalse(drive.exists());
            return;
        }
        // The last run is stored as the start of the current day, not as the moment of the run.
        assertEquals(DateUtils.startOfDay(now), prefs.getLong("AUTOBACKUP_LAST_RUN", 0));
        boolean found = false;
        // Each file in the drive folder is read as a zip; the one whose first entry has the backup
        // file's name must begin with the 15-byte SQLite header "SQLite format 3".
        for (File blob : drive.listFiles()) {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(blob))) {
                ZipEntry entry = zip.getNextEntry();
                if (entry != null && backupName.equals(entry.getName())) {
                    byte[] head = new byte[15];
                    assertEquals(15, zip.read(head));
                    assertEquals("SQLite format 3", new String(head, "US-ASCII"));
                    found = true;
                }
            }
        }
        assertTrue(found);
        // The run also leaves exactly one notification row of type 'Y'.
        assertEquals("1", value("SELECT count(*) FROM notification WHERE type = 'Y'"));

        // A second start on the same day backs up nothing more.
        for (File blob : drive.listFiles()) {
            blob.delete();
        }
        drive.delete();
        StartedApp.start();
        Thread.sleep(1000);
        StartedApp.idle();
        Thread.sleep(1000);
        assertFalse(drive.exists());
    }

    @Test
    public void csvImportMakesDocumentsAndCatalogItemsAndReportsAMalformedLine() throws Exception {
        MainActivity activity = StartedApp.startSetUp();
        MaintenanceFragment maintenance = menu(activity, R.id.maintenance, MaintenanceFragment.class);
        maintenance.getView().findViewById(R.id.importData).performClick();
        StartedApp.idle();
        CsvImportFragment screen = (CsvImportFragment) activity.getNavigator();
        File csv = new File(activity.getFilesDir(), "import.csv");
        try (FileWriter out = new FileWriter(csv)) {
            // The header names 12 columns, but a data line may stop early, and dates are written
            // like 25.12.2018. Worked: "Wallet;25.12.2018;-15.50;USD;Baker;Food;;Bread" has 8
            // fields, so it becomes an expense stored as 15.50 with direction 'B'.
            out.write("account;date;amount;currency;party;category;event;comment;account_to;amount_to;currency_to;loan\n"
                    + "Wallet;25.12.2018;-15.50;USD;Baker;Food;;Bread\n"
                    + "Bank account;02.12.2018;200;USD;;;;Cash;Wallet\n"
                    + "Bank account;03.12.2018;100;USD;;Food;;Change;Wallet;88.50;EUR\n"
                    + "Wallet;04.12.2018;-50;USD;John;Food;;Lent;;;;loan\n"
                    + "Wallet;yesterday;-5;USD;Baker;Food;;Bad date\n");
        }
        ((EditText) screen.getView().findViewById(R.id.file_dump)).setText(csv.getPath());
        screen.getView().findViewById(R.id.buttonRestore).performClick();
        StartedApp.idle();

        // The column count picks the document: 8 an expense, 9 a transfer, 11 an exchange, 12 a loan.
        assertEquals("1", value("SELECT count(*) FROM cash_transaction t JOIN account a ON a.id = t.account_id"
                + " JOIN party p ON p.id = t.party_id WHERE a.name = 'Wallet' AND p.name = 'Baker'"
                + " AND t.amount = '15.50' AND t.direction = 'B' AND t.posted = 1"));
        // The 9-field line from Bank account to Wallet becomes a posted transfer of 200.00.
        assertEquals("1", value("SELECT count(*) FROM cash_transfer t JOIN account a ON a.id = t.account_to_id"
                + " WHERE a.name = 'Wallet' AND t.amount = '200.00' AND t.posted = 1"));
        // The 11-field line becomes an exchange with EUR as the target currency and 88.50 as
        // amount_to.
        assertEquals("1", value("SELECT count(*) FROM cash_exchange t JOIN currency c ON c.id = t.currency_to_id"
                + " WHERE c.literal_code = 'EUR' AND t.amount_to = '88.50' AND t.posted = 1"));
        // The 12-field line ending in "loan" becomes a loan to John of 50.00 with direction 'G'.
        assertEquals("1", value("SELECT count(*) FROM loan t JOIN party p ON p.id = t.borrower_id"
                + " WHERE p.name = 'John' AND t.amount = '50.00' AND t.direction = 'G' AND t.posted = 1"));
        // Only one expense is stored: the line dated "yesterday" fails to parse and is skipped.
        assertEquals("1", value("SELECT count(*) FROM cash_transaction"));
        // Wallet appears in four lines but is created as an account only once.
        assertEquals("1", value("SELECT count(*) FROM account WHERE name = 'Wallet'"));
        List<String> messages = messages();
        // The bad line's error is shown as a toast and the import goes on, so done_successfully is
        // still the last toast.
        assertTrue(messages.contains("SAVE ERROR: ParseException: Unparseable date: \"yesterday\""));
        assertEquals(activity.getString(R.string.done_successfully), messages.get(messages.size() - 1));
    }

    /** The example opens in a viewer through a link that the viewer may read. */
    @Test
    public void csvExampleOpensThroughAReadableLink() throws Exception {
        MainActivity activity = StartedApp.startSetUp();
        Shadows.shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        menu(activity, R.id.maintenance, MaintenanceFragment.class).getView().findViewById(R.id.importData).performClick();
        StartedApp.idle();
        CsvImportFragment screen = (CsvImportFragment) activity.getNavigator();
        screen.getView().findViewById(R.id.buttonDownload).performClick();
        // The download starts a viewer intent whose data is a content URI and which grants read
        // access to it.
        Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Left open: closing a provider's stream needs java.io opened to Robolectric.
        InputStream in = activity.getContentResolver().openInputStream(view.getData());
        // Reading the URI through the content resolver returns the example, whose first line
        // starts with the "account;" header.
        assertTrue(new java.util.Scanner(in).nextLine().startsWith("account;"));
    }

    @Test
    public void clearAllDataLoadsTheTestDataAndReturnsToTheSetup() {
        MainActivity activity = StartedApp.startSetUp();
        // A posted expense is inserted directly and an own account added, so the wipe has both
        // documents and user data to remove.
        StartedApp.db().execSQL("INSERT INTO cash_transaction (doc_date, amount, direction, account_id, currency_id, posted, modified)"
                + " VALUES (1545696000000, '15.50', 'B', 3, 1, 1, 1)");
        HandyApplication.getDatabase().insertItem("account", "Mine");
        MaintenanceFragment screen = menu(activity, R.id.maintenance, MaintenanceFragment.class);
        screen.getView().findViewById(R.id.cleanAll).performClick();
        // After confirming, the documents and the added account are gone, accounts and categories
        // are loaded again as test data, the configuration preferences are empty and the setup
        // wizard's greeting shows.
        confirm();
        assertEquals("0", value("SELECT count(*) FROM cash_transaction"));
        assertEquals("0", value("SELECT count(*) FROM account WHERE name = 'Mine'"));
        assertNotEquals("0", value("SELECT count(*) FROM account"));
        assertNotEquals("0", value("SELECT count(*) FROM category"));
        assertTrue(activity.getSharedPreferences("CONFIGURATION_VALUES", 0).getAll().isEmpty());
        assertTrue(activity.isInitialSetupNeeded());
        assertTrue(activity.getNavigator() instanceof WizardGreetingFragment);
    }

    @Test
    public void recountRebuildsTheBalancesFromTheDocuments() throws Exception {
        MainActivity activity = StartedApp.startSetUp();
        // A posted expense whose balance rows are lost.
        StartedApp.db().execSQL("INSERT INTO cash_transaction (doc_date, amount, direction, account_id, currency_id, posted, modified)"
                + " VALUES (1545696000000, '15.50', 'B', 3, 1, 1, 1)");
        // A row inserted by SQL bypasses posting, so no balance exists before the recount.
        assertEquals("0", value("SELECT count(*) FROM money_balance"));
        MaintenanceFragment screen = menu(activity, R.id.maintenance, MaintenanceFragment.class);
        screen.getView().findViewById(R.id.recalculateAll).performClick();
        confirm();
        // The recount runs in the background; the wait ends once the document is posted again and
        // at least one balance row exists, or after 20 s.
        waitUntil(() -> "1".equals(value("SELECT count(*) FROM cash_transaction WHERE posted = 1"))
                && !"0".equals(value("SELECT count(*) FROM money_balance")), 20);
        // Worked: the 15.50 expense is rebuilt as -1550 cents for account 3 in currency 1.
        assertEquals("1", value("SELECT count(*) FROM money_balance WHERE account_id = 3 AND currency_id = 1 AND amount = -1550"));
    }
}
