/*
 * Edits one life_event row through the shared catalog editor. onCreateDefaults gives a new item a
 * random colour, and onBindCursor copies color_data, comment and skip_sync from a row into the
 * view. fillValues writes those same three columns back, and the save button triggers save.
 */
package com.beldetec.budget.catalog;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.beldetec.budget.R;
import com.beldetec.budget.widget.ColorPickerBox;

public class LifeEventFragment extends CatalogItemEditor implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // create fragment UI
        View root = inflater.inflate(R.layout.fragment_catalog_item_event, container, false);

        // The table name is set each time the view is created.
        setTableName("life_event");

        // button call back's
        saveButton = initSaveButton(root, this, false);

        return root;
    }

    @Override
    protected void onCreateDefaults(View root) {

        ColorPickerBox colorId = (ColorPickerBox) getView().findViewById(R.id.colorId);
        // A random colour hex is set so that a new event starts out with a colour.
        colorId.setValueAndRefresh(randomColorHex());

    }

    @Override
    protected void onBindCursor(View root, Cursor cursor) {
        int skipSync = cursor.getInt(cursor.getColumnIndex("skip_sync"));
        CheckBox skipCheckBox = (CheckBox) root.findViewById(R.id.skip_on_sync);
        // Only a stored 1 checks the box; any other value leaves it unchecked.
        skipCheckBox.setChecked(skipSync == 1);

        ColorPickerBox colorId = (ColorPickerBox) getView().findViewById(R.id.colorId);
        colorId.setValueAndRefresh(cursor.getString(cursor.getColumnIndex("color_data")));

        EditText comment = ((EditText) root.findViewById(R.id.comment));
        comment.setText(cursor.getString(cursor.getColumnIndex("comment")));
        // Links in the comment are made clickable after its text is set.
        Linkify.addLinks(comment, Linkify.ALL);
    }

    @Override
    protected void fillValues(ContentValues values) {
        values.put("color_data", ((ColorPickerBox) getView().findViewById(R.id.colorId)).getTextValue());
        values.put("comment", ((EditText) getView().findViewById(R.id.comment)).getText().toString());

        CheckBox skip_on_sync = (CheckBox) getView().findViewById(R.id.skip_on_sync);
        // The checkbox is stored as 1 or 0, the same values onBindCursor and isSyncable test.
        values.put("skip_sync", (skip_on_sync.isChecked() ? 1 : 0));

    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.event);
    }

    @Override
    public void onClick(View view) {
        hapticOnLongClick(view);
        // Haptic feedback fires for any click, but only the save button saves.
        if (view.equals(saveButton)) {
            save(true);
        }
    }

}
