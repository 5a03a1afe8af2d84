/*
 * Runs a two-way exchange of change sets through a shared Google Drive folder with every other
 * active device listed in the local sync_devices table. startSync reads the table and then finds
 * or creates the folder on a worker thread. The base class then calls onFolderReady, and from
 * there processNext handles one device step at a time; each step calls processNext again, either
 * directly or through uploadFile and onFileUploaded. A download reads the file a peer wrote for
 * this device and applies its tables through SyncFragment, and an upload builds this device's
 * change set for the peer, zips it and stores it. When both queues are empty, it reports
 * completion and stops the alarm service if one is set.
 */
package com.beldetec.budget.sync;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.DashboardFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.Navigator;
import com.beldetec.budget.R;
import com.beldetec.budget.alarm.AlarmService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceSyncTask extends DriveSyncTask2 {

    /**
     * Both stacks receive the same device ids in the same order, so their sizes differ by at most
     * one, and processNext uses that difference to alternate download and upload for each device.
     */
    private final Stack<String> downloadQueue = new Stack<>();
    private final Stack<String> uploadQueue = new Stack<>();

    /**
     * Taken from the row flagged is_current_device = 1, or from the last such row if there are
     * several, and used in every Drive file name built below.
     */
    private String currentDeviceId = null;

    /**
     * Optional; when set, it is told to stop if idle once every queued device has been handled.
     */
    private AlarmService alarmService;

    /**
     * Invoked by the base class's onSuccess after the Drive connection check succeeds.
     */
    @Override
    protected void startSync() {

        Cursor c = HandyApplication.getDatabase().getReadableDatabase().query("sync_devices", null, null, null, null, null, null);

        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {

                    int isCurrent = c.getInt(c.getColumnIndex("is_current_device"));
                    int active = c.getInt(c.getColumnIndex("active"));

                    String deviceId = c.getString(c.getColumnIndex("device_id"));

                    // The current device's own row is never queued, and rows of other devices
                    // whose active flag is not 1 are skipped.
                    if (isCurrent == 1) {
                        currentDeviceId = deviceId;
                    } else {
                        if (active == 1) {
                            downloadQueue.add(deviceId);
                            uploadQueue.add(deviceId);
                        }
                    }
                }
            }

            c.close();
        }

        // Testing the download stack alone is enough here because both stacks were filled together
        // and have equal sizes.
        if (downloadQueue.size() > 0) {
            // Drive calls run on this new thread, and because each step starts the next
            // synchronously, the whole device chain stays on it; any UI work is posted with
            // runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String folderName = getSyncFolderName();
                    findOrCreateFolder(folderName, null, null);
                }
            }).start();
        } else {
            hideProgress();

            if (activity != null) {
                activity.showMessage(activity.getString(R.string.no_devices_to_sync));
            }
        }
    }

    @Override
    protected void onFolderReady() {
        processNext();
    }

    @Override
    protected void onFileUploaded() {
        processNext();
    }

    /**
     * Example with devices A then B queued: both stacks hold [A, B], so the steps are download B
     * (sizes 2,2), upload B (2,1), download A (1,1), upload A (1,0), and then the done branch at
     * sizes 0,0.
     */
    private void processNext() {

        // A larger upload stack means the device just popped for download still needs its upload.
        if (uploadQueue.size() > downloadQueue.size()) {

            String deviceId = uploadQueue.pop();

            if (uploadEnabled) {
                if (activity != null) {
                    showMessage(activity.getString(R.string.uploading));
                }
                uploadDevice(deviceId);
            } else {
                processNext(); // process next device. may be download active.
            }

        } else {

            if (downloadQueue.size() > 0) {

                String deviceId = downloadQueue.pop();

                if (downloadEnabled) {
                    if (activity != null) {
                        showMessage(activity.getString(R.string.downloading));
                    }

                    downloadDevice(deviceId);
                } else {
                    processNext(); // process next device. may be upload active.
                }
            } else { // done

                if (activity != null) {
                    showFinalMessage(activity.getString(R.string.done_successfully));
                }

                if (listener != null) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.notifyPageVisible(false);
                            }
                        });
                    }
                }

                // mainActivity is only set through init, and startDeviceSync passes null, so this
                // branch runs only when init was called directly with an activity.
                if (mainActivity != null) {
                    final Navigator navigator = mainActivity.getNavigator();
                    if (navigator != null && navigator instanceof DashboardFragment) {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((DashboardFragment) navigator).notifyPageVisible(false);
                            }
                        });
                    }
                }

                if (alarmService != null) {
                    alarmService.stopIfIdle();
                }
            }
        }
    }

    /**
     * Reads the file named sender id followed by receiver id: with this device X and peer Y it
     * looks for "YX.zip", the name a peer builds in uploadDevice with the ids swapped.
     */
    private void downloadDevice(String deviceId) {

        String fileName = deviceId + currentDeviceId + ".zip";

        String findDrvId = findFileInFolder(fileName);

        // With no file from this peer, the device is skipped and the chain moves on.
        if (findDrvId != null) {

            String content = null;

            try {
                content = driveService.readFile(findDrvId);
            } catch (Exception e) {
                if (activity != null) {
                    activity.showMessageOnUiThread("DOWNLOADING ERROR: " +
                            e.getClass().getSimpleName() + " - " +
                            e.getMessage());
                    // The rethrown exception leaves this method before processNext, so in
                    // developer-trace mode the remaining devices are not processed.
                    if (BaseActivity.isDeveloperTrace()) {
                        throw new RuntimeException(e);
                    }
                }
            }

            if (content != null) {
                SyncFragment sfr = new SyncFragment();
                sfr.setMainActivity(activity);
                sfr.setContext(context);
                sfr.setSyncId(currentDeviceId);
                sfr.setDeviceId(deviceId);

                try {
                    JSONObject jo = new JSONObject(content);
                    String sfrDeviceId = jo.getString("device");

                    // Tables are applied only when the file's "device" value equals this device's
                    // id; otherwise the content is ignored and the file is left as it was.
                    if (currentDeviceId.equals(sfrDeviceId)) {
                        JSONArray data = jo.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);
                            sfr.dispatchTable(object);
                        }

                        // Reached only when every table dispatch succeeded; an exception from any
                        // dispatch jumps to the catch and skips this call.
                        driveService.updateFile(findDrvId, "ok" + fileName);

                    }
                } catch (Exception e) {
                    if (activity != null) {
                        activity.showMessageOnUiThread("PARSING ERROR: " +
                                e.getMessage());
                        if (BaseActivity.isDeveloperTrace()) {
                            throw new RuntimeException(e);
                        }
                    }
                }

            }

            processNext(); // process next device
        } else {
            processNext(); // process next device
        }
    }

    private void uploadDevice(String deviceId) {

        try {

            // delete previous file. remove garbage
            ArrayList<ContentValues> exDrvFiles = searchFiles("ok" + currentDeviceId + deviceId + ".zip", null, folderId);
            if (exDrvFiles != null) {
                for (ContentValues cv : exDrvFiles) {
                    // delete
                    driveService.deleteFile(cv.getAsString("drive_id"));
                }
            }

            // create file
            SyncFragment sfr = new SyncFragment();
            sfr.setMainActivity(activity);
            sfr.setContext(context);
            sfr.setSyncId(currentDeviceId);
            sfr.setDeviceId(deviceId);

            // A null change set means there is nothing to upload, so the chain moves straight on.
            String data = sfr.buildChangeSet(deviceId);

            if (data != null) {


                byte[] bytes = data.getBytes("UTF-8");

                // Seeds zipBuffer with the UTF-8 bytes; compressData then replaces it with a zip
                // holding one entry named sender id plus receiver id.
                zipBuffer = new ByteArrayOutputStream(bytes.length);
                zipBuffer.write(bytes, 0, bytes.length);

                // compress
                compressData(currentDeviceId + deviceId);


                if (zipBuffer != null) {
                    // uploadFile replaces a same-named file in the folder and then calls
                    // onFileUploaded, which continues the chain.
                    uploadFile(currentDeviceId + deviceId + ".zip", true);
                } else {
                    processNext(); // process next device
                }
            } else {
                processNext(); // process next device
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to "HandyBudgetSync" when the preference has no value.
     */
    private String getSyncFolderName() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("SYNC_FOLDER_NAME", "HandyBudgetSync");
    }

    public void setAlarmService(AlarmService alarmService) {
        this.alarmService = alarmService;
    }
}
