/*
 * Edits one row of the task_type table: its name, a type chosen from the TaskType values, a colour
 * and a skip-on-sync flag. The base editor drives loading and saving. These overrides supply
 * defaults for new rows, bind and collect the three extra columns, and keep the stored default
 * task type name in step.
 */
package com.beldetec.budget.catalog;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.widget.ColorPickerBox;
import com.beldetec.budget.widget.SpinnerBox;

import java.util.ArrayList;

public class TaskTypeEditor extends CatalogItemEditor implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_catalog_item_task_type, container, false);
        // The table is set before the view is returned, since the base editor's query and save
        // both read it.
        setTableName("task_type");
        saveButton = initSaveButton(view, this, false);
        return view;
    }

    @Override
    protected Cursor queryById(long entityId) {
        // Selects the row by a bound id parameter; the name column that the base editor reads
        // comes from a.*.
        String table = getTableName();
        return HandyApplication.getDatabase().getReadableDatabase().rawQuery(
                "SELECT a.* FROM " + table +
                        " a WHERE a.id = ? ", new String[]{String.valueOf(entityId)});
    }

    @Override
    protected void onCreateDefaults(View view) {
        SharedPreferences preferences = getActivity().getSharedPreferences(
                "CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        SpinnerBox entityPick = (SpinnerBox) view.findViewById(R.id.type);
        entityPick.populate(buildTypeItems(), null);
        ColorPickerBox colorPick = (ColorPickerBox) getView().findViewById(R.id.colorId);
        colorPick.setValueAndRefresh(randomColorHex());
    }

    @Override
    protected void onBindCursor(View view, Cursor cursor) {
        // A stored 1 checks the box; any other value leaves it clear.
        int flag = cursor.getInt(cursor.getColumnIndex("skip_sync"));
        CheckBox skipOnSync = (CheckBox) view.findViewById(R.id.skip_on_sync);
        skipOnSync.setChecked(flag == 1);

        String taskType = cursor.getString(cursor.getColumnIndex("type"));
        SpinnerBox spnTaskTypes = (SpinnerBox) view.findViewById(R.id.type);
        // The spinner is rebuilt with the stored type code as its selection.
        spnTaskTypes.populate(buildTypeItems(), taskType);

        ColorPickerBox colorPick = (ColorPickerBox) getView().findViewById(R.id.colorId);
        colorPick.setValueAndRefresh(cursor.getString(cursor.getColumnIndex("color_data")));
    }

    @Override
    protected boolean isInputValid() {
        return true;
    }

    @Override
    protected void fillValues(ContentValues values) {
        SpinnerBox spnTaskTypes = (SpinnerBox) getView().findViewById(R.id.type);
        values.put("type", spnTaskTypes.getEntityKey());
        ColorPickerBox colorPick = (ColorPickerBox) getView().findViewById(R.id.colorId);
        values.put("color_data", colorPick.getTextValue());
        CheckBox skipOnSync = (CheckBox) getView().findViewById(R.id.skip_on_sync);
        // Stored as 1 or 0 to match what onBindCursor and TaskTypeList.isSyncable test for.
        values.put("skip_sync", skipOnSync.isChecked() ? 1 : 0);
    }

    @Override
    protected void onSaved(boolean newItem, long entityId, String name) {
        if (!newItem) {
            SharedPreferences preferences = getActivity().getSharedPreferences(
                    "CONFIGURATION_VALUES", Context.MODE_PRIVATE);
            long defaultTypeId = preferences.getLong("default_task_type_id", 0L);
            if (defaultTypeId == entityId) {
                preferences.edit().putString("default_task_type_name", name).apply();
            }
        }
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.task_type);
    }

    @Override
    public void onClick(View view) {
        hapticOnLongClick(view);
        if (view.equals(saveButton)) {
            save(true);
        }
    }

    /**
     * One entry per TaskType in declaration order, keyed by its code and labelled with its
     * localized string.
     */
    private ArrayList<SpinnerBox.Data> buildTypeItems() {
        ArrayList<SpinnerBox.Data> taskTypes = new ArrayList<>();
        for (TaskType taskType : TaskType.values()) {
            taskTypes.add(new SpinnerBox.Data(taskType.getCode(), getString(taskType.getLabelRes())));
        }
        return taskTypes;
    }
}
