package com.beldetec.budget.roster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DocumentListController2;
import com.beldetec.budget.browse.SyncRecord;

/**
 * List screen for the rows of one table, built from a query of the subclass. A row opens in the
 * form given to initList; rows are dragged onto the trash bin to delete them, and the trash menu
 * item switches to the deleted rows, where the same drag restores them.
 */
public abstract class QueryListFragment extends BaseBudgetFragment {

    /**
     * Has to be set before initList, which hands the current value to the controller.
     */
    private String tableName;
    private Class<? extends BaseFormFragment> itemFragmentClass;
    /**
     * Null until initList runs; every use checks for that.
     */
    private DocumentListController2 controller;

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * The query for the rows; condition is a complete SQL condition for the rows' table (alias
     * a), or null for all rows. The result needs the column id.
     */
    public abstract String buildQuery(String condition);

    public abstract String getRowTitle(Cursor cursor);

    public abstract String getRowSubtitle(Cursor cursor);

    /**
     * The drawable resource shown before the row title, or 0 for none.
     */
    public abstract int getRowIcon(Cursor cursor);

    /**
     * Whether the list has a search field. fragment_roster_list holds none, so nothing reads this;
     * it is the hook that DeviceListFragment overrides.
     */
    protected boolean hasSearchBar() {
        return true;
    }

    /**
     * Binds the list of the root view (R.id.items, with the trash bin R.id.trash_bin) to the rows
     * of the table set with setTableName; a row opens in itemFragmentClass.
     */
    protected void initList(View root, Class<? extends BaseFormFragment> itemFragmentClass) {
        this.itemFragmentClass = itemFragmentClass;
        // The controller gets the table name as it is now; a later setTableName does not reach it.
        controller = new DocumentListController2(this, tableName, root);
    }

    private void refreshList(boolean animate) {
        if (controller != null) {
            // Load before show; animate is true only for the user's refresh and trash actions, not
            // on resume or showing.
            controller.loadDocuments();
            controller.showDocuments(animate);
        }
    }

    /**
     * Opens the row in the form.
     */
    public void openDocument(long id) {
        // With itemFragmentClass null, as SmsRulesScreen passes it, rows do not open.
        if (itemFragmentClass != null && getMainActivity() != null) {
            SyncRecord record = new SyncRecord();
            record.recordId = id;
            getMainActivity().openScreenWithParams(itemFragmentClass, true, record);
        }
    }

    private void openNewItem() {
        if (itemFragmentClass != null && getMainActivity() != null) {
            // No recordId is set on the record, so the form starts as a new row.
            getMainActivity().openScreenWithParams(itemFragmentClass, true, new SyncRecord());
        }
    }

    /**
     * The actions of a row after a long press: open it, or move it to the trash (in the trash:
     * restore it).
     */
    public void showDocumentActions(final long id, String title) {
        // The dialog needs the activity, and the actions need the controller.
        if (getActivity() == null || controller == null) {
            return;
        }
        // The second label follows the current mode: delete in the list, restore in the trash.
        String[] actions = {
                getString(R.string.item_open),
                getString(controller.isDeletedMode() ? R.string.item_restore : R.string.item_delete)
        };
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            openDocument(id);
                        } else {
                            // Any choice but the first goes to setItemDeleted, in either mode.
                            controller.setItemDeleted(id);
                        }
                    }
                })
                .show();
    }

    /**
     * Called when the list (not the trash) has no rows.
     */
    public void onListEmpty() {
        showShortToast(getString(R.string.list_is_empty));
    }

    protected int getMenuResource() {
        return R.menu.catalog_list;
    }

    /**
     * Called after the menu is inflated, to add action views and the like.
     */
    protected void setupMenu(Menu menu) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on each resume; it is set again when a new row is opened.
        setDataChanged(false);
        refreshList(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshList(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is not rebuilt while the drawer is open.
        if (getMainActivity() != null && !getMainActivity().isDrawerOpen()) {
            // Cleared first so the items are not added twice when the menu is rebuilt.
            menu.clear();
            inflater.inflate(getMenuResource(), menu);
            setupMenu(menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refreshList(true);
            return true;
        } else if (item.getItemId() == R.id.new_item) {
            // New rows are not added while the trash is shown.
            if (controller != null && !controller.isDeletedMode()) {
                // Marked before opening, so the data counts as changed when the screen comes back.
                setDataChanged(true);
                openNewItem();
            }
            return true;
        } else if (item.getItemId() == R.id.trash) {
            if (controller != null) {
                // The mode flips before the reload, so the refresh shows the other set of rows.
                controller.toggleDeletedMode();
                refreshList(true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
