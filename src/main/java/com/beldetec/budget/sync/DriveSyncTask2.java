/*
 * Drives a Drive sync session for a subclass and holds the state it shares. init and
 * startDeviceSync check connectivity and the saved account, show a progress dialog unless quiet,
 * and connect with this object as the DriveCallback, so onSuccess hands control to the subclass's
 * startSync. The subclass then calls findOrCreateFolder, which stores folderId and calls
 * onFolderReady. It puts bytes in zipBuffer, compresses them with compressData and stores them
 * with uploadFile, which calls onFileUploaded. Methods that touch the dialog need activity
 * whenever quiet is false.
 */
package com.beldetec.budget.sync;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.DashboardFragment;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class DriveSyncTask2 implements DriveService.DriveCallback {

    /**
     * Shared with subclasses, which call it directly for reading, updating and deleting files.
     */
    protected final DriveService driveService = new DriveService();
    protected Context context;
    /**
     * Set only by startDeviceSync, and used for the dialog and for on-screen messages.
     */
    protected MainActivity activity;
    /**
     * Comes from the init argument; startDeviceSync passes null.
     */
    protected MainActivity mainActivity;
    protected DashboardFragment listener;
    protected ProgressDialog progressDialog;

    protected String folderId;
    /**
     * Holds the bytes that uploadFile sends; compressData replaces it with the zipped form.
     */
    protected ByteArrayOutputStream zipBuffer;
    protected String accountName;

    protected boolean quiet = false; // no progress dialog and no progress messages
    protected boolean downloadEnabled = false;
    protected boolean uploadEnabled = false;

    protected abstract void onFolderReady();

    protected abstract void onFileUploaded();

    protected abstract void startSync();

    /**
     * Starts a visible, two-way session: quiet false, both directions enabled and no mainActivity.
     */
    public void startDeviceSync(MainActivity activity /* activity must not be null*/, DashboardFragment fragment /* optional */) {
        this.activity = activity;
        listener = fragment;

        init(activity.getApplicationContext(), false, true, true, null);
    }

    /**
     * Returns without a dialog or a connection when the device is offline or no account is saved;
     * in the account case a message is shown only if activity is set.
     */
    public void init(Context context, boolean quiet,
                     boolean downloadEnabled, boolean uploadEnabled,
                     MainActivity mainActivity) {

        this.context = context;
        this.quiet = quiet;
        this.downloadEnabled = downloadEnabled;
        this.uploadEnabled = uploadEnabled;

        this.mainActivity = mainActivity;

        if (BaseBudgetFragment.isOffline(context)) {
            return;
        }

        // Besides the check, this loads accountName, which connect passes to initDrive, so it must
        // run before connect.
        if (isAccountMissing()) {
            return;
        }

        // The dialog is built with activity. A call that is not quiet therefore needs activity to
        // be set first, which startDeviceSync does.
        showProgress();
        connect();
    }

    /**
     * Stores the new folder's id and then calls onFolderReady synchronously, just as the
     * found-folder path does.
     */
    public void createFolder(String parentId, String folderName) {

        if (activity != null) {
            activity.showMessageOnUiThread("Creating new folder on Google Drive - " + folderName);
        }
        folderId = driveService.createFolder(parentId, folderName);
        onFolderReady();
    }

    /**
     * Returns the id of an existing folder, or null when a new one was created; in both cases the
     * id actually in use is in folderId.
     */
    public String findOrCreateFolder(String name, String mime, String parentId) {

        String exinstsFolderId = findFileId(name, mime, parentId);

        if (exinstsFolderId == null) {
            createFolder(parentId, name);
        } else {
            folderId = exinstsFolderId;
            onFolderReady();
        }
        return exinstsFolderId;
    }

    /**
     * Returns null when listing throws, after a message if activity is set; callers must treat
     * null like no match.
     */
    protected ArrayList<ContentValues> searchFiles(String name, String mime, String parentId) {
        ArrayList<ContentValues> files = null;
        try {
            files = driveService.listFiles(parentId, name, mime);
        } catch (Exception e) {
            if (activity != null) {
                activity.showMessageOnUiThread("SEARCH ERROR: " +
                        e.getMessage());
            }
        }
        return files;
    }

    protected String findFileInFolder(String fileName) {
        return findFileId(fileName, null, folderId);
    }

    /**
     * When several files share the name, only the first listed one's drive_id is returned; null
     * means no match or a failed search.
     */
    private String findFileId(String name, String mime, String parentId) {
        ArrayList<ContentValues> files = searchFiles(name, mime, parentId);
        if (files != null && files.size() > 0) {
            return files.get(0).getAsString("drive_id");
        } else {
            return null;
        }
    }

    /**
     * With overwrite set, only the first same-named file found is deleted before the new one is
     * created in folderId from zipBuffer, which must be non-null. onFileUploaded runs before this
     * method returns.
     */
    public void uploadFile(String name, boolean overwrite) {

        if (overwrite) {
            // find existing file

            String uploadFileId = findFileInFolder(name);
            if (uploadFileId != null) {
                // delete
                driveService.deleteFile(uploadFileId);
            }
        }

        driveService.createFile(folderId, name, null, zipBuffer.toByteArray());
        onFileUploaded();
    }

    /**
     * This object is passed to initDrive as the DriveCallback whose onSuccess and onError
     * overrides continue the flow; an exception here only shows a message.
     */
    protected void connect() {
        try {
            driveService.initDrive(context, this, accountName);
            driveService.checkConnection();

        } catch (Exception e) {
            if (activity != null) {
                activity.showMessageOnUiThread("CONNECTION ERROR: " +
                        e.getClass().getSimpleName() + " - " +
                        e.getMessage());
            }
        }
    }

    /**
     * A missing name, or one that is empty after trimming, counts as missing; otherwise the name
     * stays in accountName.
     */
    public boolean isAccountMissing() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        accountName = sp.getString("DEFAULT_GOOGLE_ACCOUNT", null);

        if (accountName == null || "".equals(accountName.trim())) {
            if (activity != null) {
                activity.showMessage(activity.getString(R.string.select_google_account));
            }
            return true;
        }
        return false;
    }

    protected void showProgress() {
        if (quiet) {
            return;
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.upload));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(1);
        progressDialog.setProgress(0);
        progressDialog.setMessage(activity.getString(R.string.in_progress) + " ...");
        progressDialog.show();
    }

    /**
     * For a recoverable auth error, the dialog is hidden and the exception's intent is started
     * with request code 876, which the activity's result handling receives; without an activity
     * this case does nothing.
     */
    @Override
    public void onError(Exception exception) {

        // exception can be null
        if (exception instanceof UserRecoverableAuthIOException) {
            if (activity != null) {
                hideProgress();

                activity.startActivityForResult(
                        ((UserRecoverableAuthIOException) exception).getIntent(),
                        876
                );
            }
        } else if (exception != null) {
            showFinalMessage("Connection failed. Please ask support team. " + exception.getClass().getSimpleName() + " - " + (exception.getMessage() == null ? "" : exception.getMessage()));
        } else {
            showFinalMessage("Connection failed. Please ask support team.");
        }
    }

    @Override
    public void onSuccess() {

        showMessage(context.getString(R.string.connected));
        startSync();
    }

    /**
     * Dismisses on the UI thread, so it needs the dialog built by showProgress and a non-null
     * activity whenever quiet is false.
     */
    protected void hideProgress() {
        if (quiet) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Puts the closing text in the dialog on the UI thread; it does nothing when quiet.
     */
    protected void showFinalMessage(final String message) {
        if (quiet) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progressDialog.setMessage(message);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //hide dialog

                        long mills = new Date().getTime();
                        if (mills < 1546902900000l /* 2019 */) {
                            progressDialog.dismiss();
                        }
                    }
                }, 800);
            }
        });
    }

    protected void showMessage(final String message) {
        if (quiet) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(message);
            }
        });
    }

    /**
     * Wraps the current zipBuffer bytes as a single zip entry named fileName; if compression
     * throws, zipBuffer keeps the uncompressed bytes and a message is shown.
     */
    protected void compressData(String fileName) {
        try {
            // compress
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(baos);

            ZipEntry entry = new ZipEntry(fileName);
            // The entry's declared size is the uncompressed length held in zipBuffer.
            entry.setSize(zipBuffer.size());
            zos.putNextEntry(entry);
            zos.write(zipBuffer.toByteArray());
            zos.closeEntry();
            zos.close();

            // Swapped in only after zos.close, when the archive in baos is complete.
            zipBuffer = baos;

        } catch (Exception e) {
            if (activity != null) {
                activity.showMessage("Could not compress data!");
            }
        }
    }
}
