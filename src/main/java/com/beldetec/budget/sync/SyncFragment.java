/*
 * Builds the device sync screen and drives it. onCreateView first reads this device and the master
 * device from the database, then the version and the send limit, and only then composes the
 * connection-request string from those values, so the order of those steps matters. It wires the
 * three buttons to activation, discovery and a full sync, and starts a NearbyConnection client.
 * The callbacks write errors into the status views only while a view exists, and show logs only in
 * developer trace mode. onDestroyView disconnects the client and closes the device picker before
 * the view goes.
 */
package com.beldetec.budget.sync;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.google.android.gms.common.ConnectionResult;

/**
 * Device sync screen: this device can be made visible to others (advertising), look for other
 * devices and connect to one, and send its changes to the connected device. The same class runs
 * without a screen for DeviceSyncTask, which only sets the ids and calls dispatchTable and
 * buildChangeSet.
 */
public class SyncFragment extends SyncWorker implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync, container, false);

        setContext(getActivity());
        setMainActivity(getMainActivity());
        // Fills syncId, deviceName, masterId and masterName, which the request string below is
        // built from, so this call must stay before it.
        loadDevices();
        localVersion = HandyApplication.getAppVersion();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        try {
            // The preference is stored as text. "50" gives 50, while "abc" leaves the current
            // value, which is also the default used when the key is absent.
            maxEntitiesToSend = Integer.parseInt(prefs.getString("MAX_ENTITY_NUMBER_TO_SEND",
                    String.valueOf(maxEntitiesToSend)));
        } catch (NumberFormatException e) {
            // the default stays
        }

        // What a device sends with its connection request: its id, name, version and master, in
        // the order onPayloadBytes reads them.
        secret = syncId + ";,;" + deviceName + ";,;" + localVersion + ";,;" + masterId + ";,;" + masterName;

        ((TextView) view.findViewById(R.id.device_name)).setText(deviceName);
        view.findViewById(R.id.activate).setOnClickListener(this);
        view.findViewById(R.id.search).setOnClickListener(this);
        view.findViewById(R.id.sync).setOnClickListener(this);

        // A fresh connection is made each time the view is created; disconnectClient in
        // onDestroyView ends the client started here.
        syncManager = new NearbyConnection();
        syncManager.initialize(getActivity(), this);
        syncManager.connectClient();

        updateNetworkStatus(view);
        return view;
    }

    /**
     * Reads this device's id and name and the master device from sync_devices.
     */
    private void loadDevices() {
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        // Rows come in id order and each matching row overwrites the fields. When several rows
        // carry a flag, the last one wins; when none does, the fields keep their earlier values.
        Cursor c = db.query("sync_devices", null, null, null, null, null, "id");
        if (c != null) {
            while (c.moveToNext()) {
                String rowDeviceId = c.getString(c.getColumnIndex("device_id"));
                String rowName = c.getString(c.getColumnIndex("name"));
                // The two checks are independent, so a single row that is both current and master
                // fills all four fields.
                if (c.getInt(c.getColumnIndex("is_current_device")) == 1) {
                    syncId = rowDeviceId;
                    deviceName = rowName;
                }
                if (c.getInt(c.getColumnIndex("is_master")) == 1) {
                    masterId = rowDeviceId;
                    masterName = rowName;
                }
            }
            c.close();
        }
    }

    @Override
    public void onDestroyView() {
        // Guards against the fields being unset, for example when no view was ever created.
        if (syncManager != null) {
            syncManager.disconnectClient();
        }
        // Dismissing the picker here keeps its dialog from outliving the screen.
        if (devicePicker != null) {
            devicePicker.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        hapticOnClick(v);
        if (v.getId() == R.id.activate) {
            refreshActivation();
        } else if (v.getId() == R.id.search) {
            startDiscovery();
        } else if (v.getId() == R.id.sync) {
            runFullSync(false);
        }
    }

    @Override
    public String getAppName() {
        return getString(R.string.sync_title);
    }

    @Override
    public void onLog(String log) {
        // Outside developer trace mode, log lines are dropped.
        if (BaseActivity.isDeveloperTrace()) {
            addLogRow(log);
            scrollLogsToBottom();
        }
    }

    @Override
    public void onError(String message) {
        // Without a view (destroyed, or never created), the message is dropped.
        if (getView() != null) {
            TextView statusTextView = (TextView) getView().findViewById(R.id.connect_status);
            statusTextView.setText(message);
            statusTextView.setTextColor(dangerColor);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (getView() != null) {
            // Shows a generic error text rather than any detail taken from the result.
            TextView statusTextView = (TextView) getView().findViewById(R.id.activation_status);
            statusTextView.setText(getString(R.string.error_occurred));
            statusTextView.setTextColor(dangerColor);
        }
    }
}
