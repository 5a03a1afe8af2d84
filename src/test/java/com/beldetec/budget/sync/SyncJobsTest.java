/*
 * Tests cover three sync paths with the Nearby and Drive services as they run under Robolectric.
 * The first connects a simulated second device, the second exchanges peer files in a Drive folder,
 * and the third uploads a backup to Drive and restores it. The current device's device_id from
 * sync_devices serves as the syncId in messages, uuids and file names. Nearby messages are gzipped
 * JSON objects holding a table name and a data array, which gzip and gunzip build and read.
 * Background work is awaited by loops that poll the database or the Drive listing.
 */
package com.beldetec.budget.sync;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.roster.DeviceItemFragment;
import com.beldetec.budget.roster.DeviceListFragment;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AppIdentifier;
import com.google.android.gms.nearby.connection.AppMetadata;
import com.google.android.gms.nearby.connection.Connections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;

import static com.beldetec.budget.StartedApp.db;
import static com.beldetec.budget.StartedApp.idle;
import static com.beldetec.budget.StartedApp.newDatabase;
import static com.beldetec.budget.StartedApp.open;
import static com.beldetec.budget.StartedApp.start;
import static com.beldetec.budget.StartedApp.startSetUp;
import static com.beldetec.budget.document.Steps.rows;
import static com.beldetec.budget.document.Steps.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sync jobs: pairing with a device found through Nearby and exchanging data with it, device sync
 * through the Drive folder, and a Drive backup that the backup screen restores.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * The Google account name is written to the default preferences and passed to DriveService in
     * the Drive tests.
     */
    private static final String ACCOUNT = "user@example.com";

    @Before
    public void freshDatabase() {
        newDatabase(); // some tests store rows before the start
    }

    @Test
    public void foundDeviceIsPairedGetsOurDataAndSendsChangesBack() throws Exception {
        // Sets every listed configuration id to 1 in CONFIGURATION_VALUES before the activity
        // starts.
        SharedPreferences.Editor setup = RuntimeEnvironment.getApplication().getSharedPreferences("CONFIGURATION_VALUES", 0).edit();
        for (String key : new String[]{"currency_id", "operational_currency_id", "category_id", "tax_category_id", "goods_id", "default_task_type_id"}) {
            setup.putLong(key, 1L);
        }
        setup.commit();
        MainActivity activity = startSetUp();
        // The current device's id, which the app puts first in its connection request and uses as
        // the uuid prefix of its own rows.
        String syncId = DatabaseUtils.stringForQuery(db(), "SELECT device_id FROM sync_devices WHERE is_current_device = 1", null);

        // The other device: advertises itself and takes the messages of the connection.
        final ArrayList<String> requests = new ArrayList<>();
        final ArrayList<JSONObject> received = new ArrayList<>();
        GoogleApiClient tablet = new GoogleApiClient.Builder(activity).addApi(Nearby.CONNECTIONS_API).b();
        tablet.b();
        // The tablet advertises under the app id "com.beldetec.budget", so the app's search finds
        // it. Each request adds its endpoint and then its payload to requests, so index 0 is the
        // endpoint and index 1 the payload.
        Nearby.Connections.startAdvertising(tablet, "Tablet", new AppMetadata(Collections.singletonList(new AppIdentifier("com.beldetec.budget"))), 0,
                new Connections.ConnectionRequestListener() {
                    public void onConnectionRequest(String endpointId, String deviceId, String name, byte[] payload) {
                        requests.add(endpointId);
                        requests.add(new String(payload));
                    }
                });

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sync));
        idle();
        SyncFragment sync = (SyncFragment) activity.getNavigator();
        // The search button lists found devices in a picker, and choosing item 0 sends the
        // connection request.
        sync.getView().findViewById(R.id.search).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Tablet", picker.getListView().getAdapter().getItem(0));
        shadowOf(picker).clickOnItem(0);
        idle();
        // The request payload is its fields joined by ";,;", starting with the sync id and the
        // device name the runtime reports.
        assertEquals(syncId + ";,;Robolectric;,;1.0;,;0;,;0", requests.get(1));

        // The tablet accepts and asks for this device's data.
        Nearby.Connections.acceptConnectionRequest(tablet, requests.get(0), "SEND_ME_INITIAL_DATA;,;555".getBytes(),
                new Connections.MessageListener() {
                    // Each message is gunzipped and parsed. Any failure is rethrown as
                    // AssertionError so a bad payload fails the test.
                    public void onMessageReceived(String endpointId, byte[] payload, boolean reliable) {
                        try {
                            received.add(new JSONObject(gunzip(payload)));
                        } catch (Exception e) {
                            throw new AssertionError(e);
                        }
                    }

                    public void onDisconnected(String endpointId) {
                    }
                });
        idle();
        // Accepting with the payload "SEND_ME_INITIAL_DATA;,;555" stores the tablet as device 555,
        // not the current one.
        assertEquals("555,Tablet,0;", rows("SELECT device_id, name, is_current_device FROM sync_devices WHERE id > 1"));
        StringBuilder tables = new StringBuilder();
        for (JSONObject message : received) tables.append(message.getString("table")).append(' ');
        // One message per table arrives, in this order, ending with SYNC_WAITING_RESPONSE.
        assertEquals("currency currency_rate_history category goods account party task_type configuration_data sync "
                + "SYNC_WAITING_RESPONSE ", tables.toString());
        assertEquals("USD", received.get(0).getJSONArray("data").getJSONObject(0).getString("name"));

        // What the tablet sends is applied: a change of our account is; a new row stops at the
        // expiry check.
        Nearby.Connections.a(tablet, requests.get(0), gzip("{\"table\":\"account\",\"data\":[{\"id\":2,\"uuid\":\"" + syncId
                + ":2\",\"name\":\"Joint card\"},{\"id\":7,\"uuid\":\"555:7\",\"name\":\"Tablet purse\"}]}"));
        idle();
        // Four accounts remain, with id 2, whose uuid carries our syncId, renamed.
        assertEquals("Bank account;Joint card;Purse;Other account;", rows("SELECT name FROM account ORDER BY id"));

        // The paired device is listed, and can be switched off there.
        DeviceListFragment devices = open(activity, 1005, DeviceListFragment.class);
        ListView list = devices.getView().findViewById(R.id.items);
        // Two devices are listed: this one and the tablet at position 1.
        assertEquals(2, list.getCount());
        // The row view for position 1 is built from the adapter and passed to performItemClick,
        // which opens that device's item screen.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        idle();
        View item = ((DeviceItemFragment) activity.getNavigator()).getView();
        ((CheckBox) item.findViewById(R.id.active)).setChecked(false);
        save(item);
        // Saving with the box unchecked stores active = 0 for device 555.
        assertEquals("0;", rows("SELECT active FROM sync_devices WHERE device_id = 555"));
        tablet.c(); // the Nearby service outlives the test
    }

    @Test
    public void deviceSyncThroughTheDriveFolderTakesThePeersFileAndLeavesOurs() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_GOOGLE_ACCOUNT", ACCOUNT).commit();
        // Registers the peer 555 before the start so the sync has a device to exchange with.
        db().execSQL("INSERT INTO sync_devices (device_id, name) VALUES (555, 'Tablet')");
        String syncId = DatabaseUtils.stringForQuery(db(), "SELECT device_id FROM sync_devices WHERE is_current_device = 1", null);
        DriveService drive = new DriveService();
        drive.initDrive(RuntimeEnvironment.getApplication(), null, ACCOUNT);
        String folder = drive.createFolder(null, "HandyBudgetSync");
        // The peer's file name is the peer id followed by our id. It holds a device field with our
        // syncId and one account change.
        drive.createFile(folder, "555" + syncId + ".zip", null, ("{\"device\":\"" + syncId + "\",\"data\":[{\"table\":\"account\","
                + "\"data\":[{\"id\":2,\"uuid\":\"" + syncId + ":2\",\"name\":\"Joint card\"}]}]}").getBytes("UTF-8"));

        MainActivity activity = startSetUp();
        // The upload menu item opens the screen whose sync_image starts the Drive sync.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.upload));
        idle();
        activity.findViewById(R.id.sync_image).performClick();
        ArrayList<ContentValues> files = drive.listFiles(folder, null, null);
        // Polls up to 100 times until the folder holds two files: the peer's file and ours.
        for (int i = 0; i < 100 && files.size() < 2; i++, files = drive.listFiles(folder, null, null)) {
            pause();
        }

        assertEquals("Joint card", DatabaseUtils.stringForQuery(db(), "SELECT name FROM account WHERE id = 2", null));
        // The peer's file is renamed with an "ok" prefix. Ours is named our id followed by 555,
        // and its device field names the peer.
        assertEquals("ok555" + syncId + ".zip", files.get(0).getAsString("title"));
        assertEquals(syncId + "555.zip", files.get(1).getAsString("title"));
        JSONObject ours = new JSONObject(drive.readFile(files.get(1).getAsString("drive_id")));
        assertEquals("555", ours.getString("device"));
        // Our file's data starts with the currency table.
        assertEquals("currency", ours.getJSONArray("data").getJSONObject(0).getString("table"));
    }

    @Test
    public void driveBackupUploadsTheDatabaseThatTheBackupScreenRestores() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_GOOGLE_ACCOUNT", ACCOUNT).commit();
        MainActivity activity = startSetUp();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.upload));
        idle();
        activity.findViewById(R.id.backup_image).performClick();
        DriveService drive = new DriveService();
        drive.initDrive(activity, null, ACCOUNT);
        ArrayList<ContentValues> files = drive.listFiles(null, "HandyBudgetSync", null);
        // Waits until the HandyBudgetSync folder exists and holds at least one file.
        for (int i = 0; i < 100 && (files.isEmpty() || drive.listFiles(files.get(0).getAsString("drive_id"), null, null).isEmpty()); i++) {
            pause();
            files = drive.listFiles(null, "HandyBudgetSync", null);
        }
        ContentValues backup = drive.listFiles(files.get(0).getAsString("drive_id"), null, null).get(0);
        // The title is HandyBudget_, six digits, an underscore, four digits, then .bkp.zip.
        assertTrue(backup.getAsString("title").matches("HandyBudget_\\d{6}_\\d{4}\\.bkp\\.zip"));

        // The user takes the file from the drive and restores it on the backup screen.
        File bkp = new File(activity.getCacheDir(), "drive.bkp");
        // Reads the uploaded file from filesDir/drive/<account>/<drive_id>, where the Drive
        // service keeps it under Robolectric.
        try (InputStream in = new FileInputStream(new File(activity.getFilesDir(), "drive/" + ACCOUNT + "/" + backup.getAsString("drive_id")));
             ZipInputStream zip = new ZipInputStream(in)) {
            // The zip's first entry is named as the title without ".zip", and that entry is copied
            // out as the .bkp file.
            assertEquals(backup.getAsString("title"), zip.getNextEntry().getName() + ".zip");
            Files.copy(zip, bkp.toPath());
        }
        // Changes account 2 after the backup, so the restore can be seen to bring back the earlier
        // name.
        db().execSQL("UPDATE account SET name = 'Changed after the backup' WHERE id = 2");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.backup));
        idle();
        View screen = ((Fragment) activity.getNavigator()).getView();
        ((EditText) screen.findViewById(R.id.file_dump)).setText(bkp.getPath());
        screen.findViewById(R.id.buttonRestore).performClick();
        idle();
        // Restoring finishes the activity; start() opens the app again on the restored database.
        assertTrue(activity.isFinishing());
        start();
        assertEquals("Credit card", DatabaseUtils.stringForQuery(db(), "SELECT name FROM account WHERE id = 2", null));
    }

    /** Lets the work started on its own thread go on for a moment. */
    private static void pause() throws InterruptedException {
        // Idles the main looper so posted callbacks run, then sleeps to give background threads
        // time.
        idle();
        Thread.sleep(50);
    }

    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIPOutputStream through try-with-resources writes the gzip trailer before
        // toByteArray reads the bytes.
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes("UTF-8"));
        }
        return out.toByteArray();
    }

    private static String gunzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] chunk = new byte[4096];
            // Copies in chunks of 4096 bytes until read returns no more bytes, then decodes the
            // whole result as UTF-8.
            for (int read; (read = in.read(chunk)) > 0; ) out.write(chunk, 0, read);
        }
        return out.toString("UTF-8");
    }
}
