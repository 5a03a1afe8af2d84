package com.beldetec.budget.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Dialog list of discovered endpoints, keyed by display name; two devices with the same name share
 * one map entry and the later endpoint wins.
 */
public class DevicePicker {
    private final Context context;
    private final HashMap<String,String> idsByName;
    private ArrayAdapter<String> deviceList;
    private final AlertDialog dialog;

    public DevicePicker(Context context, AlertDialog.Builder builder, DialogInterface.OnClickListener onClickListener) {
        this.context = context;
        this.idsByName = new HashMap<>();
        this.deviceList = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);
        builder.setAdapter(deviceList, onClickListener);

        this.dialog = builder.create();
    }

    public void addDevice(String deviceName, String endpointId) {
        // A name seen again is added to the list a second time, while the map keeps only its
        // latest endpoint.
        idsByName.put(deviceName, endpointId);
        deviceList.add(deviceName);
    }

    public void removeDevicesById(String endpointId) {
        // This removes all entries with a matching endpoint ID.
        Iterator<Map.Entry<String, String>> iterator = idsByName.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getValue().equals(endpointId)) {
                iterator.remove();
                // ArrayAdapter.remove drops only the first matching name, so duplicate list
                // entries can remain.
                deviceList.remove(entry.getKey());
                deviceList.notifyDataSetChanged();
            }
        }
    }

    public void resetAdapter() {
        // Empties the adapter the dialog shows, so a new search lists only what it finds.
        deviceList.clear();
    }

    /**
     * Returns the name at the specified index.
     */
    public String getDeviceName(int index) {
        return deviceList.getItem(index);
    }

    /**
     * Looks up the EndpointID corresponding to the name at the specified index.
     */
    public String getDeviceId(int index) {
        String name = getDeviceName(index);
        // Returns null when the name has no stored endpoint.
        return idsByName.get(name);
    }

    public void show() {
        this.dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
