/*
 * Lists the task_type table and opens TaskTypeEditor for its rows.
 */
package com.beldetec.budget.catalog;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.R;

public class TaskTypeList extends CatalogListFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before attachEditor, which builds the list controller with this table name.
        setTableName("task_type");
        View view = inflater.inflate(R.layout.fragment_catalog_list, container, false);
        return attachEditor(view, TaskTypeEditor.class);
    }

    @Override
    public String getAppName() {
        return getString(R.string.drawer_task_types);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_task_types;
    }

    @Override
    public boolean isSyncable(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("skip_sync")) != 1;
    }

    @Override
    public void onClick(View view) {
    }
}
