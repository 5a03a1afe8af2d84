/*
 * Lists rows of the category table and opens CategoryEditFragment for them. isSyncable decides
 * from each row's hide_in_reports value.
 */
package com.beldetec.budget.catalog;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.beldetec.budget.R;

public class CategoryListFragment extends CatalogListFragment implements OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setTableName("category");

        View result = inflater.inflate(R.layout.fragment_catalog_list,container,false);

        attachEditor(result, CategoryEditFragment.class);

        return result;
    }

    @Override
    public boolean isSyncable(Cursor values) {
        // The column is read as a long and compared with 1L. A category marked hidden returns
        // false, and 0 or any other value returns true.
        long hiddenValueId = values.getLong(values.getColumnIndex("hide_in_reports"));

        return hiddenValueId != 1l;
    }

    @Override
    public String getAppName() {
        return getString(R.string.drawer_categories);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_categories;
    }

    @Override
    public void onClick(View view) {

    }
}
