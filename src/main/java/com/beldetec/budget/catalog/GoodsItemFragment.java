/*
 * Edits one row of the goods table. onCreateView inflates the form and sets the table. The
 * CatalogItemEditor base then either seeds defaults for a new record or binds a row returned by
 * queryById. On save, isInputValid gates the write and fillValues copies category, price, sync
 * flag and color into ContentValues. After an update, onSaved keeps a cached goods name in the
 * CONFIGURATION_VALUES preferences in step with the saved row.
 */
package com.beldetec.budget.catalog;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.ColorPickerBox;
import com.beldetec.budget.widget.SelectBox;

import java.util.HashMap;

public class GoodsItemFragment extends CatalogItemEditor implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_catalog_item_goods, container, false);
        // queryById builds its SQL from getTableName, so the name has to be set here before any
        // query runs.
        setTableName("goods");

        saveButton = initSaveButton(rootView, this, false);
        return rootView;
    }

    @Override
    protected Cursor queryById(long id) {
        final String tableName = getTableName();
        SQLiteDatabase readableDatabase = HandyApplication.getDatabase().getReadableDatabase();
        // The LEFT JOIN keeps a goods row whose category_id matches no category, and category_name
        // is then null. The id is bound through the ? placeholder.
        return readableDatabase.rawQuery("SELECT a.*,b.name AS category_name FROM " +
                tableName + " a LEFT JOIN category b ON a.category_id = b.id WHERE a.id = ? ", new String[]{String.valueOf(id)});
    }

    @Override
    protected void onCreateDefaults(View rootView) {
        // Defaults come from the CONFIGURATION_VALUES preferences: the stored category_id and
        // category_name preselect the category, and a missing key yields null for that value.
        HashMap<String, ?> values = (HashMap<String, ?>) getActivity().getSharedPreferences(
                "CONFIGURATION_VALUES", Context.MODE_PRIVATE).getAll();
        ((SelectBox) rootView.findViewById(R.id.category)).setEntity((Long) values.get("category_id"),
                (String) values.get("category_name"));
        ((CalculatorBox) rootView.findViewById(R.id.price)).setText("1.00");
        ((ColorPickerBox) getView().findViewById(R.id.colorId)).setValueAndRefresh(randomColorHex());
    }

    @Override
    protected void onBindCursor(View rootView, Cursor cursor) {
        // skip_sync is stored as an integer; only 1 checks the box, and any other value leaves it
        // clear.
        final int skipRecord = cursor.getInt(cursor.getColumnIndex("skip_sync"));
        ((CheckBox) rootView.findViewById(R.id.skip_on_sync)).setChecked(skipRecord == 1);

        ((SelectBox) rootView.findViewById(R.id.category)).setEntity(
                cursor.getLong(cursor.getColumnIndex("category_id")),
                cursor.getString(cursor.getColumnIndex("category_name")));

        String test = cursor.getString(cursor.getColumnIndex("price"));
        ((CalculatorBox) rootView.findViewById(R.id.price)).setText(test);

        ((ColorPickerBox) getView().findViewById(R.id.colorId))
                .setValueAndRefresh(cursor.getString(cursor.getColumnIndex("color_data")));
    }

    @Override
    protected boolean isInputValid() {
        // Only the category is validated; price and color are saved as entered.
        return ((SelectBox) getView().findViewById(R.id.category)).validate();
    }

    @Override
    protected void fillValues(ContentValues values) {
        values.put("category_id", ((SelectBox) getView().findViewById(R.id.category)).getEntityId());
        values.put("price", ((CalculatorBox) getView().findViewById(R.id.price)).getDigitalValue());

        // The checkbox is written back as 1 or 0, the same encoding onBindCursor reads.
        values.put("skip_sync", ((CheckBox) getView().findViewById(R.id.skip_on_sync)).isChecked() ? 1:0);
        values.put("color_data", ((ColorPickerBox) getView().findViewById(R.id.colorId)).getTextValue());
    }

    @Override
    protected void onSaved(boolean isInsert, long insertRecordId, String insertName) {
        // Only updates matter here. When the edited record's id equals the id cached as goods_id,
        // the cached goods_name is replaced with the saved name. apply() writes the preference
        // asynchronously.
        if (!isInsert) {
            SharedPreferences prefs = getActivity().getSharedPreferences(
                    "CONFIGURATION_VALUES", Context.MODE_PRIVATE);
            if (prefs.getLong("goods_id", 0) == insertRecordId) {
                prefs.edit().putString("goods_name", insertName).apply();
            }
        }
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.goods_one);
    }

    @Override
    public void onClick(View v) {
        // Haptic feedback fires for any click, but only the save button triggers a save.
        hapticOnLongClick(v);
        if (v.equals(saveButton)) {
            save(true);
        }
    }
}
