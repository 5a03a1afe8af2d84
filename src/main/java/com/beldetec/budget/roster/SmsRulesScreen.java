package com.beldetec.budget.roster;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.R;

/**
 * The drawer's databases entry (item 1004): lists the rows of the dbs table, the databases the
 * dashboard's sheet switches between, with their backup and file names. Rows are moved to the
 * trash and back like the other lists; there is no search bar.
 */
public class SmsRulesScreen extends QueryListFragment {

    public SmsRulesScreen() {
        // Arguments have to be set before the fragment is added, so it gets an empty Bundle here.
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before initList, which hands the table name to the controller.
        setTableName("dbs");

        View root = inflater.inflate(R.layout.fragment_roster_list, container, false);
        // No form class, so rows do not open and the new item action does nothing.
        initList(root, null);
        return root;
    }

    @Override
    public String buildQuery(String condition) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a.* ");
        sb.append(" FROM ").append(getTableName()).append(" a ");
        if (condition != null) {
            sb.append(" WHERE ").append(condition);
        }
        // Rows are sorted by id.
        sb.append(" ORDER BY ").append("id");
        return sb.toString();
    }

    @Override
    public String getRowTitle(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("name"));
    }

    /**
     * For example "Active. HandyBudget, handyBudget.db": the active label only for active rows,
     * then the backup name and the file name.
     */
    @Override
    public String getRowSubtitle(Cursor cursor) {
        int active = cursor.getInt(cursor.getColumnIndex("active"));
        String backupName = cursor.getString(cursor.getColumnIndex("bkp_name"));
        String fileName = cursor.getString(cursor.getColumnIndex("db_file_name"));

        StringBuilder sb = new StringBuilder();
        // Only an active value of exactly 1 shows the label.
        if (active == 1) sb.append(getString(R.string.template_active)).append(". ");
        if (backupName != null) sb.append(backupName);
        // The comma only goes between two names: "A, B", "A" or "B"; with neither, the text is
        // just the active label or empty.
        if (fileName != null) sb.append(backupName != null ? ", " : "").append(fileName);
        return sb.toString();
    }

    @Override
    public int getRowIcon(Cursor cursor) {
        return getDatabaseIndicatorIcon(cursor);
    }

    @Override
    public String getAppName() {
        return getString(R.string.drawer_databases);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_databases;
    }
}
