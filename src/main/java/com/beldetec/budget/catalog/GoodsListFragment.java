/*
 * Lists goods rows and opens GoodsItemFragment as the editor for a chosen row; isSyncable decides
 * which rows take part in sync.
 */
package com.beldetec.budget.catalog;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.R;

public class GoodsListFragment extends CatalogListFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setTableName("goods");
        View listView = inflater.inflate(R.layout.fragment_catalog_list, container, false);
        attachEditor(listView, GoodsItemFragment.class);
        return listView;
    }

    @Override
    public String getAppName() {
        return getString(R.string.drawer_goods);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_goods;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean isSyncable(Cursor cursor) {
        // A row syncs only with a nonzero category_id and a skip_sync other than 1. For example,
        // category_id 0 with skip_sync 0 is left out.
        return cursor.getLong(cursor.getColumnIndex("category_id")) != 0
                && cursor.getInt(cursor.getColumnIndex("skip_sync")) != 1;
    }

}
