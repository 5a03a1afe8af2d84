package com.beldetec.budget.sync;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.beldetec.budget.BackupFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.roster.NotificationType;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Backs the database up to the Drive sync folder: the database file goes up zipped, under the name
 * a local backup gets, and replaces an earlier copy of that name.
 */
public class DriveBackupTask extends DriveSyncTask2 {

    /**
     * A quiet backup (the automatic one) shows no progress and no messages, and leaves a dashboard
     * notification when it is done.
     */
    public void start(MainActivity activity /* activity must not be null*/, boolean quiet) {
        // Only a backup that is not quiet keeps the activity. In a quiet run it stays null and
        // every message below is skipped.
        if (!quiet) {
            this.activity = activity;
        }
        init(activity.getApplicationContext(), quiet, false, true, activity);
    }

    @Override
    protected void startSync() {
        // Drive calls and the database export block, so they run off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                findOrCreateFolder(sp.getString("SYNC_FOLDER_NAME", "HandyBudgetSync"), null, null);
            }
        }).start();
    }

    @Override
    protected void onFolderReady() {
        if (activity != null) {
            showMessage(activity.getString(R.string.uploading));
        }
        try {
            String fileName = BackupFragment.getBackupFileName(mainActivity);
            FileInputStream in = BackupFragment.exportDatabase(mainActivity);
            // compressData works on zipBuffer, so the whole database file is copied into memory
            // first.
            zipBuffer = new ByteArrayOutputStream();
            try {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    zipBuffer.write(chunk, 0, read);
                }
            } finally {
                // Closed in finally, so a failed read still releases the file.
                in.close();
            }

            compressData(fileName);
            uploadFile(fileName + ".zip", true);
        } catch (IOException e) {
            // Only IOExceptions end here. This final message is shown even for a quiet backup.
            showFinalMessage("BACKUP ERROR: " + e.getClass().getSimpleName() + " - " + e.getMessage());
        }
    }

    @Override
    protected void onFileUploaded() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as the start of today, so the last run is kept by day rather than by the exact
        // time.
        prefs.edit().putLong("AUTOBACKUP_LAST_RUN", DateUtils.startOfDay(System.currentTimeMillis())).apply();

        if (quiet) {
            // Notifications are on unless the preference was turned off.
            if (prefs.getBoolean("AUTOPROCESSING_NOTIFICATION", true)) {
                addNotification(context.getString(R.string.autobackup_is_done));
            }
        } else if (activity != null) {
            showFinalMessage(activity.getString(R.string.done_successfully));
        }
    }

    private void addNotification(String name) {
        SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("modified", System.currentTimeMillis());
            values.put("active", 1);
            values.put("name", name);
            values.put("type", NotificationType.AUTOBACKUP.getCode());
            database.insert("notification", null, values);

            // Runs before the commit. If the insert throws, the transaction is rolled back.
            HomeFragment.invalidateNotifications();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
