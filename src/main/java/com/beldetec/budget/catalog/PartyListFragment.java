/*
 * Lists party rows and opens PartyFragment as the editor for a chosen row.
 */
package com.beldetec.budget.catalog;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.R;

public class PartyListFragment extends CatalogListFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setTableName("party");
        View listView = inflater.inflate(R.layout.fragment_catalog_list, container, false);
        attachEditor(listView, PartyFragment.class);
        return listView;
    }

    @Override
    public String getAppName() {
        return getString(R.string.drawer_parties);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_parties;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean isSyncable(Cursor cursor) {
        // No category is required here: a party syncs unless skip_sync is exactly 1, so 0 or any
        // other value syncs.
        return cursor.getInt(cursor.getColumnIndex("skip_sync")) != 1;
    }


}
