/*
 * Lists rows of the account table and opens AccountEditFragment to edit them. isSyncable keeps any
 * account whose skip_sync is 1 out of sync.
 */
package com.beldetec.budget.catalog;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.beldetec.budget.R;

public class AccountListFragment extends CatalogListFragment implements OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The table name is set before the layout is inflated and the editor class is attached.
        setTableName("account");

        View result = inflater.inflate(R.layout.fragment_catalog_list, container, false);

        attachEditor(result, AccountEditFragment.class);

        return result;
    }

    @Override
    public boolean isSyncable(Cursor values) {
        // Reads the cursor's current row. A skip_sync of 1 makes the row non-syncable, and 0 or
        // any other value keeps it syncable.
        int skipSyncId = values.getInt(values.getColumnIndex("skip_sync"));

        return skipSyncId != 1;
    }

    @Override
    public String getAppName() {
        return getString(R.string.drawer_accounts);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_accounts;
    }

    @Override
    public void onClick(View view) {

    }
}
