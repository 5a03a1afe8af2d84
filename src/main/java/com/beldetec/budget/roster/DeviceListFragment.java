/*
 * Lists the sync_devices rows ordered by id, with no search bar, and opens DeviceItemFragment for
 * an item through initList. Each row shows the device name as its title, an icon from
 * getDeviceIndicatorIcon, and a subtitle built from the active, master and last-sync columns. The
 * date pattern for the last sync time is read from the DEFAULT_DATETIME_FORMAT preference when the
 * view is created.
 */
package com.beldetec.budget.roster;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceListFragment extends QueryListFragment implements View.OnClickListener {

    /**
     * Created in onCreateView, so getRowSubtitle can only format dates after the view has been
     * created.
     */
    private SimpleDateFormat dateFormat;

    public DeviceListFragment() {
        // The fragment gets an empty arguments Bundle as soon as it is constructed.
        Bundle args = new Bundle();
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTableName("sync_devices");

        View root = inflater.inflate(R.layout.fragment_roster_list, container, false);
        String defFormat = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("DEFAULT_DATETIME_FORMAT", "dd/MM/yyyy HH:mm");
        // Uses "dd/MM/yyyy HH:mm" when no pattern is stored; an invalid stored pattern makes the
        // SimpleDateFormat constructor throw here.
        dateFormat = new SimpleDateFormat(defFormat);

        initList(root, DeviceItemFragment.class);
        return root;
    }

    @Override
    protected boolean hasSearchBar() {
        return false;
    }

    @Override
    public String buildQuery(String searchInput) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a.* ");
        sb.append(" FROM ").append(getTableName()).append(" a ");
        // A non-null searchInput is appended as a complete WHERE condition, not as a search term;
        // null lists every row.
        if (searchInput != null) {
            sb.append(" WHERE ").append(searchInput);
        }
        sb.append(" ORDER BY ").append("id");
        return sb.toString();
    }

    @Override
    public String getRowTitle(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("name"));
    }

    @Override
    public int getRowIcon(Cursor cursor) {
        return getDeviceIndicatorIcon(cursor);
    }

    @Override
    public String getRowSubtitle(Cursor cursor) {
        int isActive = cursor.getInt(cursor.getColumnIndex("active"));
        int isMaster = cursor.getInt(cursor.getColumnIndex("is_master"));
        long lastSync = cursor.getLong(cursor.getColumnIndex("last_sync_datetime"));

        StringBuilder sb = new StringBuilder();
        // Example: active 1, master 0 and last sync 0 give only the active text followed by ". ".
        if (isActive == 1) sb.append(getString(R.string.template_active)).append(". ");
        if (isMaster == 1) sb.append(getString(R.string.master_device)).append(". ");
        // The value is passed to new Date as epoch milliseconds; a value of 0 or below adds no
        // last-sync text at all.
        if (lastSync > 0) sb.append(getString(R.string.last_sync_lbl)).append(" ")
                .append(dateFormat.format(new Date(lastSync))).append(". ");
        return sb.toString();
    }

    @Override
    public String getAppName() {
        return getString(R.string.drawer_devices);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_devices;
    }

    @Override
    public void onClick(View v) {
    }
}
