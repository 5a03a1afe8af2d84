/*
 * Provides the edit form for one sync_devices row, where the only editable value is the active
 * flag. BaseFormFragment drives it: queryRow loads the row, fillForm shows it, and fillValues
 * builds the values to store when the save button leads to save(true).
 */
package com.beldetec.budget.roster;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;

public class DeviceItemFragment extends BaseFormFragment implements View.OnClickListener {

    public DeviceItemFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_roster_item_device, container, false);
        // queryRow builds its SQL from the table name stored here, read back through getTableName.
        setTableName("sync_devices");

        // Clicks on the save button are routed to onClick, which compares the clicked view with
        // saveButton.
        saveButton = initSaveButton(view, this, false);
        return view;
    }

    @Override
    protected Cursor queryRow(long masterId) {
        String tableName = getTableName();

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a.* ");
        sb.append(" FROM ").append(tableName).append(" a ");
        sb.append(" WHERE a.").append("id").append(" = ? ");
        // The master id is passed as a bound argument, not inlined into the SQL text.
        return db.rawQuery(sb.toString(), new String[]{String.valueOf(masterId)});
    }

    @Override
    protected void initForm(View view) {

    }

    @Override
    protected void fillForm(final View view, Cursor cursor) {
        // Only the stored value 1 counts as active; any other value leaves the box unchecked.
        int isActive = cursor.getInt(cursor.getColumnIndex("active"));
        CheckBox activeFlag = (CheckBox) view.findViewById(R.id.active);
        activeFlag.setChecked(isActive == 1);

        long id = cursor.getLong(cursor.getColumnIndex("id"));
        if (id == 1) {
            activeFlag.setEnabled(false); // the row with id 1 cannot be deactivated
        }
    }

    @Override
    protected boolean isInputValid() {
        return true;
    }

    protected boolean isCancelable() {
        return true;
    }

    @Override
    protected void fillValues(ContentValues values, boolean isInsert) {
        CheckBox activeFlag = (CheckBox) getView().findViewById(R.id.active);
        // Stores 1 or 0, the same values that fillForm and the device list subtitle test for.
        values.put("active", activeFlag.isChecked() ? Integer.valueOf(1) : Integer.valueOf(0));
    }

    @Override
    public String getAppName() {
        Context context = getContext();
        return context.getString(R.string.device);
    }

    @Override
    public void onClick(View v) {
        // Haptic feedback runs for every click, including clicks on views other than the save
        // button.
        hapticOnClick(v);

        if (v.equals(saveButton)) {
            save(true);
        }
    }

}
