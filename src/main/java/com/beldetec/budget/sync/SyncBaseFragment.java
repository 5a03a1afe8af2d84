/*
 * Runs the device-pairing side of sync over a Nearby connection and records the outcome in the
 * sync_devices table. Discovery results fill a DevicePicker, and choosing a device sends a
 * connection request with the local name and secret. An incoming payload is checked against the
 * local version and master ID. The user's Connect choice may wipe local data and rewrite
 * sync_devices before a handshake message is sent. onRequestResult recognises the same three
 * message forms that handler sends, records the peer, and then hands over to the subclass through
 * onSyncSetupComplete. Status text, colours and log rows share the fragment's view and are updated
 * from each callback.
 */
package com.beldetec.budget.sync;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.EventSource;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.MenuAction;
import com.beldetec.budget.R;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Subclasses must implement onSyncSetupComplete, and should call the setters so that syncId is set
 * before a handshake runs, because every connect message and isOwnMessage read it.
 */
public abstract class SyncBaseFragment extends BaseBudgetFragment implements NearbyConnection.NearbyCallback {

    protected NearbyConnection syncManager;
    protected DevicePicker devicePicker;
    protected Context context;
    protected String deviceName;

    /**
     * Uses the codes handled in showNetworkStatus: 0 offline, 1 mobile, 2 Wi-Fi, 3 Ethernet.
     */
    protected int networkType = 0; // offline
    /**
     * Starts as "0", which isBlank treats as no master, so a fresh instance takes the
     * first-time-connect branches in onPayloadBytes.
     */
    protected String masterId = "0";
    /**
     * Overwritten by each incoming payload and handshake, so it holds the ID of the most recent
     * peer and prefixDeviceId uses that value.
     */
    protected String deviceId = "0";
    protected String masterName = "0";
    /**
     * Passed unchanged to requestConnection in connectTo.
     */
    protected String secret = null;
    protected String localVersion;
    protected MainActivity mainActivity;
    protected String syncId;
    protected int maxLogs = 20;
    protected boolean busy = false;
    /**
     * Filled in lazily by addLogRow; setStatus and setStatusError read it without a null check, so
     * a log row must be added before either is called.
     */
    private LinearLayout logsLayout;

    /**
     * Called only after onRequestResult has committed the peer's sync_devices row, so subclasses
     * can rely on that row existing.
     */
    protected abstract void onSyncSetupComplete();

    /**
     * Returns 0 when the key is absent. For example, a map of {"a"=5} gives 5 for "a" and 0 for
     * "b".
     */
    protected long lookupLong(HashMap<String, Long> jobByCalculationId, String stringId) {
        long result = 0;
        if (jobByCalculationId.containsKey(stringId)) {
            result = jobByCalculationId.get(stringId);
        }
        return result;
    }

    /**
     * Writes into the status view of the most recently added log row, so the status always belongs
     * to the last logged step.
     */
    protected void setStatus(String status) {
        if (getActivity() != null) {
            View workView = logsLayout.getChildAt(logsLayout.getChildCount() - 1);
            TextView statusTextView = (TextView) workView.findViewById(R.id.status);
            statusTextView.setText(status);
        }
    }

    /**
     * Same as setStatus, but also colours the text with dangerColor; that colour stays on the row.
     */
    protected void setStatusError(String status) {
        if (getActivity() != null) {
            View workView = logsLayout.getChildAt(logsLayout.getChildCount() - 1);
            TextView statusTextView = (TextView) workView.findViewById(R.id.status);
            statusTextView.setText(status);
            statusTextView.setTextColor(dangerColor);
        }
    }

    protected void logResource(int messageResourceId) {
        if (getActivity() != null) {
            addLogRow(getString(messageResourceId));
        }
    }

    /**
     * Inflates with a null root, so the row has no parent until it is added to logsLayout. Rows
     * are only added while an activity is attached.
     */
    protected void addLogRow(String message) {
        if (getActivity() != null) {
            LayoutInflater inflater = getLayoutInflater((Bundle) null);
            View workView = inflater.inflate(R.layout.sync_log_row, null);
            TextView workTextView = (TextView) workView.findViewById(R.id.work);
            workTextView.setText(message);
            if (logsLayout == null) {
                logsLayout = (LinearLayout) getView().findViewById(R.id.logs);
            }
            logsLayout.addView(workView);
        }
    }

    /**
     * Receives the handshake sent by the peer's Connect button. The parts are separated by ";,;"
     * and part 1 is the peer's syncId.
     */
    @Override
    public void onRequestResult(String requestDeviceId, String deviceName, byte[] message) {
        TextView statusTextView = (TextView) getView().findViewById(R.id.connect_status);
        statusTextView.setText(deviceName);
        statusTextView.setTextColor(positiveColor);

        LinearLayout logsLayout = (LinearLayout) getView().findViewById(R.id.logs);
        // Clears the log rows of the earlier session before the handshake is handled; this also
        // runs when the message is empty.
        logsLayout.removeAllViews();

        if (message != null && message.length > 0) {
            try {
                String messageString = new String(message, "UTF-8");
                String[] messageParts = messageString.split(";,;");
                // Uses contains, not equals, because the marker is followed by ";,;" and the ID.
                // For example, "YOU_ARE_THE_MASTER_MSG;,;abc" sets deviceId to "abc".
                if (messageString.contains("YOU_ARE_THE_MASTER_MSG")) {
                    // Without an ID part nothing is written and onSyncSetupComplete is not called.
                    if (messageParts.length < 2) {
                        return;
                    }
                    this.deviceId = messageParts[1];
                    SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                    db.beginTransaction();
                    try {
                        int isMaster = 1;
                        String isCurrentDevice = "1";
                        // Flags the local device's row as master, then inserts the peer as a plain
                        // device, all in one transaction. If a step throws, neither change is
                        // kept.
                        SQLiteStatement stmt = db.compileStatement("UPDATE " +
                                "sync_devices" + " SET " +
                                "is_master" + " =?" + " WHERE " +
                                "is_current_device" + " = '" +
                                isCurrentDevice + "' ");
                        stmt.bindLong(1, isMaster);
                        stmt.execute();
                        ContentValues values = new ContentValues();
                        values.put("device_id", deviceId);
                        values.put("name", deviceName);
                        db.insert("sync_devices", null, values);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    onSyncSetupComplete();
                } else if (messageString.contains("SEND_ME_INITIAL_DATA")) {
                    if (messageParts.length < 2) {
                        return;
                    }
                    this.deviceId = messageParts[1];
                    SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                    db.beginTransaction();
                    try {
                        ContentValues values = new ContentValues();
                        values.put("device_id", deviceId);
                        values.put("name", deviceName);
                        db.insert("sync_devices", null, values);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    onSyncSetupComplete();
                } else { // should contain only deviceId
                    this.deviceId = messageString;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionResult(String r, String endpointId) {
        TextView statusTextView = (TextView) getView().findViewById(R.id.connect_status);
        statusTextView.setText(getString(R.string.declined) + ", " + endpointId);
        statusTextView.setTextColor(dangerColor);
    }

    /**
     * Sends the local device name first, then the chosen endpoint and that endpoint's display
     * name.
     */
    private void connectTo(String endpointId, String deviceName) {
        syncManager.requestConnection(this.deviceName, endpointId, deviceName, secret);
    }

    @Override
    public void onEndpointLost(String endpointId) {
        // Removes every picker entry whose endpoint ID matches. It does nothing when no picker has
        // been built yet.
        if (devicePicker != null) devicePicker.removeDevicesById(endpointId);
    }

    @Override
    public void onConnectionRequested(String endpointId, String remotePublicKey, String serviceId, String deviceName) {
        // The picker and its dialog are built once and reused, so later requests add to the same
        // list.
        if (devicePicker == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity())
                .setTitle(getString(R.string.devices_found))
                .setCancelable(true)
                .setNegativeButton(
                        getString(R.string.cancel_btn),
                        new DialogInterface.OnClickListener() {
                            // Cancel empties the list and stops advertising, so a new search
                            // starts from an empty picker.
                            public void onClick(DialogInterface dialog, int id) {
                                devicePicker.dismiss();
                                devicePicker.resetAdapter();
                                syncManager.stopAdvertising();
                            }
                        });

            devicePicker = new DevicePicker(getMainActivity(), builder, new DialogInterface.OnClickListener() {
                // The clicked position is turned into a name and then an endpoint ID through the
                // picker's name-to-ID map.
                public void onClick(DialogInterface dialog, int which) {
                    connectTo(devicePicker.getDeviceId(which), devicePicker.getDeviceName(which));
                    devicePicker.dismiss();
                }
            });
        }
        // A second endpoint with the same name replaces the ID in the picker's map but adds
        // another list row, so both rows resolve to the newest ID.
        devicePicker.addDevice(deviceName, endpointId);
        devicePicker.show();
    }

    @Override
    public void onDiscoveryStarted() {
        TextView statusTextView = (TextView) getView().findViewById(R.id.connect_status);
        statusTextView.setText(getString(R.string.searching_devices));
        statusTextView.setTextColor(positiveColor);
    }

    protected boolean isNotExpired() {
        // Turns the current epoch milliseconds into whole hours (divide by 60000 for minutes, then
        // by 60) and returns true only while that count is below the fixed threshold.
        if (System.currentTimeMillis() / 60000 / 60 < 432607) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDiscoveryAlreadyStarted() {
        TextView statusTextView = (TextView) getView().findViewById(R.id.connect_status);
        // Adds the current time of day, down to milliseconds, so each repeated call visibly
        // changes the text.
        statusTextView.setText(getString(R.string.in_progress) + " " +
                new SimpleDateFormat("HH:mm:ss.SSS").
                        format(new Date()));
        statusTextView.setTextColor(warningColor);
    }

    @Override
    public void onDiscoveryFailed() {
        TextView statusTextView = (TextView) getView().findViewById(R.id.connect_status);
        statusTextView.setText(getString(R.string.error_occurred));
        statusTextView.setTextColor(dangerColor);
    }

    protected long getReleaseTime() {
        // The trailing l makes this a long literal, which it must be because the value is larger
        // than the int range.
        return 1556693940000l;
    }

    protected void startDiscovery() {
        if (syncManager.isReady()) {
            // An open picker keeps its entries. A hidden one is emptied so the new search lists
            // only fresh results.
            if (devicePicker != null && !devicePicker.isShowing()) {
                devicePicker.resetAdapter();
            }
            TextView statusTextView = (TextView) getView().findViewById(R.id.connect_status);
            statusTextView.setText(getString(R.string.in_progress));
            statusTextView.setTextColor(warningColor);
            syncManager.startDiscovery();
        } else {
            // Without a ready manager nothing is started, and the user is asked to activate the
            // device first.
            showDialogMessage(getString(R.string.activate_device_first_notification));
        }
    }

    @Override
    public void onConnectionAccepted(String endpointId) {
        TextView statusTextView = (TextView) getView().findViewById(R.id.connect_status);
        statusTextView.setText(endpointId);
        statusTextView.setTextColor(positiveColor);

        MainActivity mainActivity = getMainActivity();
        mainActivity.logStatistic(EventSource.SYNC, MenuAction.SYNC_CONNECT, null);
    }

    @Override
    public void onConnectionRejected(String endpointId) {
        TextView statusTextView = (TextView) getView().findViewById(R.id.connect_status);
        statusTextView.setText(endpointId);
        statusTextView.setTextColor(dangerColor);
    }

    protected boolean isBlank(String text) {
        // Treats null, the placeholder "0" and whitespace-only text as blank. The "0" test runs
        // before trimming, so " 0" is not blank, while "   " is.
        return (text == null || "0".equals(text) || "".equals(text.trim()));
    }

    /**
     * Decides whether the sender may pair, based on versions and master IDs, and builds a dialog
     * to match. Part 0 is the sender's syncId, and parts 2 to 4 are its version, master ID and
     * master name.
     */
    @Override
    public void onPayloadBytes(String endpointId, String remoteServiceId, String deviceName,
                               byte[] messageBuffer) {
        String title;
        String message;
        boolean replaceLocalMaster = false;
        boolean connectAllowed = false;
        boolean remoteBecomesMaster = true;
        String remoteVersion = null;
        String remoteMasterId = null;
        String remoteMasterDeviceName = null;
        TextView statusTextView = (TextView) getView().findViewById(R.id.connect_status);
        statusTextView.setText("");

        try {
            String payloadString = new String(messageBuffer, "UTF-8");
            String[] payloadParts = payloadString.split(";,;");
            deviceId = payloadParts[0];
            // Parts 2 to 4 are read only when there are at least five parts. Otherwise
            // remoteVersion stays null, which fails the version check below and leads to refusal.
            if (payloadParts.length > 4) {
                remoteVersion = payloadParts[2];
                remoteMasterId = payloadParts[3];
                remoteMasterDeviceName = payloadParts[4];
            }
        } catch (UnsupportedEncodingException e) {
            showDialogMessage("ERROR: " + e.getMessage());
        }

        // Both sides must report the same non-blank version before any master rule is applied.
        if (!isBlank(this.localVersion) && this.localVersion.equals(remoteVersion)) {
            // Neither side has a master, so the remote becomes master (remoteBecomesMaster keeps
            // its default of true) and local data is replaced. For example, local "0" and remote
            // "0" take this branch.
            if (isBlank(this.masterId) && isBlank(remoteMasterId)) {
                connectAllowed = true;
                replaceLocalMaster = true;
                title = getString(R.string.connection_request);
                message = String.format(getString(R.string.first_time_connect), deviceName, deviceName);
            } else if (!isBlank(this.masterId) && isBlank(remoteMasterId)) {
                connectAllowed = false;
                replaceLocalMaster = false;
                remoteBecomesMaster = false;
                title = getString(R.string.connection_request);
                message = String.format(getString(R.string.first_time_connect_wrong_direction), deviceName);
            } else if (isBlank(this.masterId)) {
                connectAllowed = true;
                replaceLocalMaster = true;
                remoteBecomesMaster = false;
                title = getString(R.string.connection_request);
                message = String.format(getString(R.string.first_time_connect), deviceName, deviceName);
            } else if (!isBlank(this.masterId) && !this.masterId.equals(remoteMasterId)) {
                connectAllowed = false;
                replaceLocalMaster = false;
                remoteBecomesMaster = false;
                title = getString(R.string.connection_request);
                message = getString(R.string.different_masters_error);
            } else {
                connectAllowed = true;
                replaceLocalMaster = false;
                remoteBecomesMaster = false;
                title = getString(R.string.connection_request);
                message = deviceName + " " + getString(R.string.device_would_like_to_connect);
            }
        } else {
            connectAllowed = false;
            replaceLocalMaster = false;
            remoteBecomesMaster = false;
            title = getString(R.string.connection_request);
            message = String.format(getString(R.string.different_device_versions), this.localVersion, remoteVersion);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false);

        // Refused cases get no Connect button, leaving only Reject.
        if (connectAllowed) {
            // Copied into final locals so the anonymous listener can capture the values decided
            // above.
            final boolean f_replaceLocalMaster = replaceLocalMaster;
            final String f_remoteMasterId = remoteMasterId;
            final String f_remoteMasterDeviceName = remoteMasterDeviceName;
            final boolean f_remoteBecomesMaster = remoteBecomesMaster;
            builder.setPositiveButton(
                    getString(R.string.connect_btn),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (f_replaceLocalMaster) {
                                SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                                db.beginTransaction();
                                try {
                                    // Local data is cleared inside the same transaction that
                                    // rewrites sync_devices.
                                    getMainActivity().clearAllData(false);

                                    {
                                        // The UPDATE has no WHERE, so every row still in
                                        // sync_devices is set to the local syncId and name.
                                        SQLiteStatement stmt = db.compileStatement("UPDATE " +
                                                "sync_devices" + " SET " +
                                                "device_id" + " =? , " +
                                                "name" + " =? ");
                                        stmt.bindString(1, syncId);
                                        // Qualified to read the field, because the parameter
                                        // deviceName, the peer's name, shadows it here.
                                        stmt.bindString(2, SyncBaseFragment.this.deviceName);
                                        stmt.execute();
                                    }

                                    // With no remote master, the peer itself is stored as master.
                                    // Otherwise the peer is stored as a plain device and its
                                    // master as a separate master row, and the in-memory master
                                    // fields follow.
                                    if (isBlank(f_remoteMasterId)) {
                                        ContentValues values = new ContentValues();
                                        values.put("device_id", deviceId);
                                        values.put("is_master", "1");
                                        values.put("name", deviceName);
                                        db.insert("sync_devices", null, values);
                                        masterId = deviceId;
                                        masterName = deviceName;
                                    } else {
                                        ContentValues values = new ContentValues();
                                        values.put("device_id", deviceId);
                                        values.put("name", deviceName);
                                        db.insert("sync_devices", null, values);

                                        ContentValues values0 = new ContentValues();
                                        values0.put("device_id", f_remoteMasterId);
                                        values0.put("is_master", "1");
                                        values0.put("name", f_remoteMasterDeviceName);
                                        db.insert("sync_devices", null, values0);
                                        masterId = f_remoteMasterId;
                                        masterName = f_remoteMasterDeviceName;
                                    }

                                    db.setTransactionSuccessful();
                                } finally {
                                    db.endTransaction();
                                }
                            }

                            // The three allowed cases map to three messages: first-time pairing
                            // sends "YOU_ARE_THE_MASTER_MSG;,;" plus syncId, joining an existing
                            // master sends "SEND_ME_INITIAL_DATA;,;" plus syncId, and a shared
                            // master sends syncId alone.
                            syncManager.connectToEndpoint(endpointId, deviceName,
                                    f_remoteBecomesMaster ? "YOU_ARE_THE_MASTER_MSG" + ";,;" + syncId :
                                            ( f_replaceLocalMaster ? "SEND_ME_INITIAL_DATA" + ";,;" + syncId : syncId )
                                    );
                            LinearLayout logsLayout = (LinearLayout) getView().findViewById(R.id.logs);
                            logsLayout.removeAllViews();

                            MainActivity mainActivity = getMainActivity();
                            mainActivity.logStatistic(EventSource.SYNC, MenuAction.SYNC_CONNECT, null);
                        }
                    });
        }

        builder.setNegativeButton(
                getString(R.string.reject_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reject is offered in every case, including when Connect is shown.
                        syncManager.disconnectEndpoint(endpointId);
                    }
                });

        builder.create().show();
    }

    @Override
    public void onDisconnected(String endpointId) {
        TextView statusTextView = (TextView) getView().findViewById(R.id.connect_status);
        statusTextView.setText(getString(R.string.disconnected));
        statusTextView.setTextColor(dangerColor);
    }

    @Override
    public void onAdvertisingStarted() {
        TextView statusTextView = (TextView) getView().findViewById(R.id.activation_status);
        statusTextView.setText(getString(R.string.activated));
        statusTextView.setTextColor(positiveColor);
    }

    @Override
    public void onAdvertisingError() {
        TextView statusTextView = (TextView) getView().findViewById(R.id.activation_status);
        statusTextView.setText(getString(R.string.in_progress) + " " +
                new SimpleDateFormat("HH:mm:ss.SSS").
                        format(new Date()));
        statusTextView.setTextColor(warningColor);
    }

    @Override
    public void onAdvertisingFailed() {
        TextView statusTextView = (TextView) getView().findViewById(R.id.activation_status);
        statusTextView.setText(getString(R.string.error_occurred));
        statusTextView.setTextColor(dangerColor);
    }

    protected void refreshActivation() {
        updateNetworkStatus(getView());

        // Advertising starts only on codes above 1 (Wi-Fi or Ethernet). Mobile data is shown as
        // offline here.
        if (networkType > 1) {
            TextView statusTextView = (TextView) getView().findViewById(R.id.activation_status);
            statusTextView.setText(getString(R.string.in_progress));
            statusTextView.setTextColor(warningColor);
            syncManager.startAdvertising(deviceName);
        } else {
            TextView statusTextView = (TextView) getView().findViewById(R.id.activation_status);
            statusTextView.setText(getString(R.string.connection_status_offline));
            statusTextView.setTextColor(dangerColor);
        }
    }

    protected void updateNetworkStatus(View currentView) {
        // networkType must be refreshed before showNetworkStatus reads it.
        networkType = getConnectionType();
        showNetworkStatus(currentView);
    }

    protected void showNetworkStatus(View currentView) {
        TextView networkStatus = (TextView) currentView.findViewById(R.id.networkStatus);
        switch (networkType) {
            case 2:
                networkStatus.setText(R.string.connection_status_wifi);
                networkStatus.setTextColor(positiveColor);
                break;
            case 3:
                networkStatus.setText(R.string.connection_status_ethernet);
                networkStatus.setTextColor(positiveColor);
                break;
            case 1:
                networkStatus.setText(R.string.connection_status_mobile);
                networkStatus.setTextColor(warningColor);
                break;
            // Any code other than 1, 2 or 3, including 0, is shown as offline.
            default:
                networkStatus.setText(R.string.connection_status_offline);
                networkStatus.setTextColor(dangerColor);
                break;
        }
    }

    protected boolean isOwnMessage(String message) {
        // Matches by prefix, so a message counts as its own when it starts with the local syncId.
        return message.startsWith(syncId);
    }

    protected String prefixDeviceId(String crdtPayload) {
        // For example, deviceId "abc" and payload "x" give "abc:x".
        return this.deviceId + ":" + crdtPayload;
    }

    protected String stripDeviceId(String message) {
        // Drops everything up to and including the first colon, so "abc:x:y" becomes "x:y". Text
        // with no colon has indexOf of -1 and is returned unchanged.
        return message.substring(message.indexOf(":") + 1);
    }

    /**
     * Returns all columns of the rows whose id matches, with the value bound as a query argument.
     * The caller owns the returned Cursor and must close it.
     */
    protected Cursor queryById(String TABLE_NAME, String id) {
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();

        String[] selectionArgs = new String[]{String.valueOf(id)};
        String selection = "id" + " = ?";

        // how you want the results sorted in the resulting Cursor
        String sortOrder = null;

        return db.query(
                TABLE_NAME,  // The table to query
                null,        // The array of columns to return (pass null to get all)
                selection,
                selectionArgs,
                null,              // don't group the rows
                null,               // don't filter by row groups
                sortOrder               // The sort order
        );
    }

    /**
     * Same as queryById, but matches on the uuid column.
     */
    protected Cursor queryByUuid(String TABLE_NAME, String uuid) {
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();

        String[] selectionArgs = new String[]{String.valueOf(uuid)};
        String selection = "uuid" + " = ?";

        // how you want the results sorted in the resulting Cursor
        String sortOrder = null;

        return db.query(
                TABLE_NAME,  // The table to query
                null,        // The array of columns to return (pass null to get all)
                selection,
                selectionArgs,
                null,              // don't group the rows
                null,               // don't filter by row groups
                sortOrder               // The sort order
        );
    }

    protected void scrollLogsToBottom() {
        if (getActivity() !=null) {
            final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.logs_wrapper);
            // Posting the scroll delays it until after the pending layout pass, so rows added just
            // before are included when the view scrolls to the bottom.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Must be set before any handshake, since connect messages and isOwnMessage use this value.
     */
    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    /**
     * The value can be replaced later by onRequestResult and onPayloadBytes.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
