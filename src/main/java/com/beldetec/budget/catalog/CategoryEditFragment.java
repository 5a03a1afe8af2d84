/*
 * Edits one row of the category table, with a color and a hide-in-reports flag. The flag is stored
 * as 1 or 0 by fillValues and restored by onBindCursor. When an existing category is saved,
 * onSaved updates the cached category_name in CONFIGURATION_VALUES if that category is the one
 * stored under category_id.
 */
package com.beldetec.budget.catalog;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.beldetec.budget.R;
import com.beldetec.budget.widget.ColorPickerBox;

public class CategoryEditFragment
        extends CatalogItemEditor
        implements OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View result = inflater.inflate(R.layout.fragment_catalog_item_category, container, false);

        // Set before anything reads getTableName(), so this editor works on the category table.
        setTableName("category");

        saveButton = initSaveButton(result, this, false);

        return result;
    }

    @Override
    protected void onCreateDefaults(View fragmentView) {

        ColorPickerBox colorPicker = (ColorPickerBox) getView().findViewById(R.id.colorId);
        // A new category gets a random color and is shown in reports by default.
        colorPicker.setValueAndRefresh(randomColorHex());

        CheckBox hideInReportsCheckbox = (CheckBox) fragmentView.findViewById(R.id.hide_in_reports);
        hideInReportsCheckbox.setChecked(false);
    }

    @Override
    protected void onBindCursor(View fragmentView, Cursor cursor) {

        ColorPickerBox colorPicker = (ColorPickerBox) getView().findViewById(R.id.colorId);
        colorPicker.setValueAndRefresh(cursor.getString(cursor.getColumnIndex("color_data")));

        int hideInReportsFlag = cursor.getInt(cursor.getColumnIndex("hide_in_reports"));
        CheckBox hideInReportsCheckBox = (CheckBox) fragmentView.findViewById(R.id.hide_in_reports);
        // Only a value of 1 checks the box; fillValues writes 1 or 0 to match.
        hideInReportsCheckBox.setChecked(hideInReportsFlag == 1);
    }

    @Override
    protected void fillValues(ContentValues values) {
        ColorPickerBox colorPicker = (ColorPickerBox) getView().findViewById(R.id.colorId);
        values.put("color_data", colorPicker.getTextValue());

        CheckBox hideInReportsCheckbox = (CheckBox) getView().findViewById(R.id.hide_in_reports);
        values.put("hide_in_reports", hideInReportsCheckbox.isChecked() ? 1 : 0);
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.category);
    }

    @Override
    protected void onSaved(boolean added, long recordId, String newElementName) {
        // Only edits are checked. For example, with category_id 7 in the preferences, saving
        // category 7 as "Food" stores "Food" under category_name. apply writes the change
        // asynchronously.
        if (!added) {
            SharedPreferences prefs = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
            Long categoryId = prefs.getLong("category_id", 0L);
            if (categoryId == recordId) {
                prefs.edit()
                        .putString("category_name", newElementName)
                        .apply();
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Feedback is given for any view, but only the save button triggers save.
        hapticOnLongClick(view);

        if (view.equals(saveButton)) {
            save(true);
        }
    }
}
