/*
 * Lets the user browse a folder tree stored in a table and pick an entry from a grid inside a
 * dialog. folderStack holds the path of folder ids, with 0 as the root at the bottom. loadItems
 * queries the children of the top id, and refreshAdapter puts them on the grid. Clicking a folder
 * pushes its id, and clicking the "..." entry (id 0) steps back up. Clicking any other entry, or
 * long-clicking any entry, reports it through SelectionCallback. After construction the caller has
 * to run loadItems and then refreshAdapter, because the first adapter wraps an empty list.
 */
package com.beldetec.budget.browse;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.database.DatabaseHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

public class FolderSelector {
    private ArrayList<ItemEntry> items = new ArrayList<>();
    /**
     * Top of the stack is the folder being shown; the root 0 pushed in the constructor stays at
     * the bottom.
     */
    private final Deque<Long> folderStack = new ArrayDeque<>();
    private SelectionItemAdapter adapter;
    private final Activity activity;
    private final GridView gridView;
    private Dialog dialog;
    private final String tableName;
    private final DatabaseHelper database;
    private final SelectionCallback callback;
    /**
     * Read only by loadItems, so a change made through setExcludeDeleted shows on the next load.
     */
    private boolean excludeDeleted = true;

    public FolderSelector(Activity context, SelectionCallback callback, String tableName, GridView gridView,
                          Dialog dialog) {
        this.activity = context;
        this.tableName = tableName;
        this.callback = callback;
        this.gridView = gridView;
        this.dialog = dialog;
        database = DatabaseHelper.getInstance(activity.getApplicationContext());
        folderStack.push(0L);
        adapter = new SelectionItemAdapter(activity, R.layout.selection_dialog_item, items);
        this.gridView.setAdapter(adapter);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (FolderSelector.this.activity instanceof MainActivity) {
                    ((MainActivity) activity).hapticFeedback(view);
                }
                final ItemViewHolder tag = (ItemViewHolder) view.getTag();
                // The id argument is the entry's database id, supplied by
                // SelectionItemAdapter.getItemId.
                if (Boolean.TRUE.equals(tag.folder)) {
                    items = new ArrayList<>();
                    // Id 0 is the "..." entry. For example, with the stack at [5, 0], the first
                    // pop removes 5 and the second takes 0; pushing 0 back leaves [0], the root.
                    if (id == 0) {
                        folderStack.pop();
                        id = folderStack.pop();
                    }
                    folderStack.push(id);
                    loadItems();
                    refreshAdapter();
                    return;
                }
                // Clicking a non-folder entry reports its id and label; the dialog is passed along
                // for the callback to act on.
                FolderSelector.this.callback.onFolderItemPicked(FolderSelector.this.dialog, tag.itemId, tag.text);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final ItemViewHolder tag = (ItemViewHolder) view.getTag();
                // A long click reports any entry, including a folder, without navigating into it.
                FolderSelector.this.callback.onFolderItemPicked(FolderSelector.this.dialog, tag.itemId, tag.text);
                return true;
            }
        });

    }

    public void loadItems() {
        long id = folderStack.peek();
        String parentSelection;
        items = new ArrayList<>();
        // Below the root, the list starts with a "..." entry whose id 0 is what the click handler
        // treats as going up one level.
        if (id != 0) {
            parentSelection = "parent_id = '" + id + "'";
            items.add(new ItemEntry(0L, BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.folder_up), "...", true, false, 0, true));
        } else {
            // At the root, a NULL, '0' or empty parent_id all count as top level.
            parentSelection = " (parent_id IS NULL OR parent_id = '0' OR parent_id = '' )";
        }
        if (excludeDeleted) {
            parentSelection += " AND (deletable != '1' OR deletable IS NULL )";
        }
        // Folders sort before elements (folder desc), and each group is sorted by name.
        final Cursor c = database.getReadableDatabase().query(tableName, null, parentSelection, null, null, null, "folder desc,name");
        try {
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    final int folder = c.getInt(c.getColumnIndex("folder"));
                    final int deletable = c.getInt(c.getColumnIndex("deletable"));
                    int itemId = c.getInt(c.getColumnIndex("id"));
                    String itemName = c.getString(c.getColumnIndex("name"));
                    final int subItemsQty = c.getInt(c.getColumnIndex("sub_items_qty"));
                    String secondaryLabel = null;

                    // In the currency table, a name shorter than three characters is shown with
                    // its literal_code appended.
                    if ("currency".equals(tableName) && itemName.length() < 3) {
                        secondaryLabel = itemName + " (" + c.getString(c.getColumnIndex("literal_code")) + ")";
                    }
                    int iconRes = R.drawable.element;
                    if (folder == 1) {
                        // Deleted rows get the _del variant of the folder or element icon.
                        iconRes = deletable == 1 ? R.drawable.folder_del : R.drawable.folder;
                    } else {
                        iconRes = deletable == 1 ? R.drawable.element_del : iconRes;
                    }

                    items.add(new ItemEntry(itemId, iconRes, itemName, folder == 1, deletable == 1, subItemsQty, true, secondaryLabel));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }

        }

    }

    public interface SelectionCallback {
        void onFolderItemPicked(Dialog dialog, Long itemId, String text);
    }

    /**
     * loadItems replaces the items list, so a new adapter is needed for the grid to show the new
     * list.
     */
    public void refreshAdapter() {
        adapter = new SelectionItemAdapter(activity, R.layout.selection_dialog_item, items);
        gridView.setAdapter(adapter);
    }

    public void setExcludeDeleted(boolean excludeDeleted) {
        this.excludeDeleted = excludeDeleted;
    }
}
