/*
 * Lists life_event rows through the shared catalog list and opens LifeEventFragment as the editor
 * for them.
 */
package com.beldetec.budget.catalog;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.R;

public class LifeEventListFragment extends CatalogListFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTableName("life_event");
        // create fragment UI
        View root = inflater.inflate(R.layout.fragment_catalog_list, container, false);
        attachEditor(root, LifeEventFragment.class);
        return root;
    }

    @Override
    public String getAppName() {
        return getString(R.string.drawer_events);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_events;
    }

    @Override
    public void onClick(View v) {
        // Empty; clicks on this fragment are not used.
        return;
    }

    /**
     * Rows flagged with skip_sync are left out of sync.
     */
    @Override
    public boolean isSyncable(Cursor item) {
        // Any value other than 1, including 0, counts as syncable.
        return (item.getInt(item.getColumnIndex("skip_sync")) != 1);
    }

}
