/*
 * Drives a folder grid over one database table. A stack of ItemEntry objects holds the path of
 * open folders, with a default entry pushed first for the root. loadItems reads the head folder's
 * rows into items, and refreshGrid then builds a new adapter over them. Taps open folders or pass
 * items to the host's editor, and long presses ask the host for a context menu. Dragging a cell's
 * icon starts a drag: a drop on another cell moves the item into it, a drop on the '...' cell
 * moves it up one level, and a drop on the trash bin flips its deletable flag, each inside one
 * transaction that also rewrites folder counts.
 */
package com.beldetec.budget.browse;

import android.content.ClipData;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.BitmapFactory;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.catalog.CatalogListFragment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * Owns the grid, the trash bin and the folder stack for one CatalogListFragment; all database work
 * goes through HandyApplication's shared database, on the table named at construction.
 */
public class CatalogController {
    private final CatalogListFragment host;
    private final String tableName;
    private final GridView gridView;
    private final ImageView trashBin;

    /**
     * Rows of the head folder as last loaded. loadItems replaces this list with a new object
     * instead of clearing it, so an adapter built earlier keeps showing the old rows until
     * refreshGrid builds a new one.
     */
    private ArrayList<ItemEntry> items = new ArrayList<>();
    /**
     * Open-folder path: push and peek work on the head, which is the folder on screen, and
     * iteration runs from the head down to the root entry pushed in the constructor.
     */
    private final Deque<ItemEntry> folderStack = new ArrayDeque<>();

    private final CatalogController.ItemTouchListener touchListener;
    private final CatalogController.ItemDragListener dragListener;

    private CatalogGridAdapter adapter;
    /**
     * True shows only rows with deletable = '1', and false shows all the others, so the two views
     * split the table between them.
     */
    private boolean deletableFilter = false;
    /**
     * Set once the trash bin has been hidden for the current drag, so restoreDraggedItem acts only
     * once; showTrashBin clears it when the next drag starts.
     */
    boolean trashHidden = false;

    public CatalogController(CatalogListFragment host, String tableName, View root) {
        this.host = host;
        this.tableName = tableName;
        gridView = root.findViewById(R.id.item_list);
        touchListener = new CatalogController.ItemTouchListener();
        dragListener = new CatalogController.ItemDragListener();
        trashBin = root.findViewById(R.id.trash_bin);
        trashBin.setOnDragListener(dragListener);

        // Root entry, so peek() has a folder before anything is opened.
        folderStack.push(new ItemEntry());
        adapter = new CatalogGridAdapter(host, R.layout.catalog_grid_item, items, touchListener, dragListener);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                host.hapticOnLongClick(view);
                // The tag is the ItemViewHolder set by CatalogGridAdapter, and it carries the
                // tapped cell's folder flag and item id.
                ItemViewHolder holder = (ItemViewHolder) view.getTag();

                // Folder cells, including the '...' cell, change the open level; any other cell
                // opens the editor with its own id and the open folder's id.
                if (Boolean.TRUE.equals(holder.folder)) {
                    ItemEntry target = null;
                    // The grid's id argument is the item id, so a real folder is looked up in
                    // items in order to push an entry that carries its badgeCount.
                    if (id != 0) {
                        for (ItemEntry item : items) {
                            if (item.itemId == id) {
                                target = item;
                                break;
                            }
                        }
                    } else {
                        // The '...' cell has id 0: pop the open folder, then pop its parent so the
                        // push below puts the parent back as head. Example: a stack of B, A, root
                        // becomes A, root.
                        folderStack.pop();
                        target = folderStack.pop();
                    }

                    items = new ArrayList<>();
                    // loadItems reads from the head, so the push must come before it.
                    folderStack.push(target);
                    loadItems();
                    refreshGrid(true);
                }
                else {
                    host.openEditor(holder.itemId, folderStack.peek().itemId);
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ItemViewHolder holder = (ItemViewHolder) view.getTag();
                host.showContextMenu(holder.itemId, folderStack.peek().itemId, holder.nameView.getText().toString());
                return true;
            }
        });
    }

    /**
     * Refreshes the badgeCount of each stacked folder from sub_items_qty, then fills a new items
     * list for the head folder. When not at the root, a '...' up-entry comes first, followed by
     * the matching rows, folders first and then by name. Callers follow it with refreshGrid,
     * because the adapter still holds the previous list.
     */
    public void loadItems() {
        Long parentId = folderStack.peek().itemId;
        items = new ArrayList<>();
        // The editor changes sub_items_qty in the table, so the counts kept on the stack are read
        // again before the moves and the trash count from them.
        for (ItemEntry entry : folderStack) {
            // Entries with id 0 have no table row, so they are skipped.
            if (entry.itemId != 0) {
                entry.badgeCount = (int) DatabaseUtils.longForQuery(HandyApplication.getDatabase().getReadableDatabase(),
                        "SELECT sub_items_qty FROM " + tableName + " WHERE id = ?", new String[]{String.valueOf(entry.itemId)});
            }
        }

        String where;
        // Below the root, rows match on parent_id; at the root, a NULL, '0' or empty parent_id all
        // count as top level.
        if (parentId != 0) {
            where = "parent_id = '" + parentId + "'";
            // Up-entry with id 0 and the folder flag set, which the click handler reads as going
            // up; its icon is passed as a decoded bitmap instead of a resource id.
            items.add(new ItemEntry(0L, BitmapFactory.decodeResource(host.getResources(), R.drawable.folder_up), "...", true, false,0, true));
        }
        else
            where = " (parent_id IS NULL OR parent_id = '0' OR parent_id = '' )";

        // deletable may be NULL, and in SQL NULL != '1' is not true, so the non-trash branch must
        // test IS NULL to keep those rows.
        if (deletableFilter)
            where += " AND deletable == '1' ";
        else
            where += " AND (deletable != '1' OR deletable IS NULL )";

        Cursor cursor = null;
        try {
            cursor = HandyApplication.getDatabase().getReadableDatabase()
                    .query(tableName, null, where, null, null, null, "folder DESC,name");
            if (cursor != null) {
                // An empty result leaves items holding only the up-entry, or nothing at all at the
                // root.
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        int folder = cursor.getInt(cursor.getColumnIndex("folder"));
                        int trash = cursor.getInt(cursor.getColumnIndex("deletable"));
                        long itemId = cursor.getLong(cursor.getColumnIndex("id"));
                        String label = cursor.getString(cursor.getColumnIndex("name"));
                        int badge = cursor.getInt(cursor.getColumnIndex("sub_items_qty"));

                        // Icon choice: folder or element, switching to folder_del or element_del
                        // for trashed rows.
                        int iconRes = R.drawable.element;
                        if (folder == 1) {
                            iconRes = trash == 1 ? R.drawable.folder_del : R.drawable.folder;
                        }
                        else if (trash == 1)
                            iconRes = R.drawable.element_del;


                        // formatItemText and isSyncable are given the cursor while it sits on this
                        // row.
                        items.add(new ItemEntry(itemId, iconRes, host.formatItemText(label,cursor), folder==1, trash==1, badge, host.isSyncable(cursor)));
                    }
                }
            }
        } finally {
            // Closing in finally means the cursor is released even when the query or a read
            // throws.
            if (cursor != null)
                cursor.close();
        }

    }

    public Long currentFolderId() {
        return folderStack.peek().itemId;
    }

    /**
     * Builds a new adapter over the current items object, because loadItems swaps that object out,
     * and does nothing when the host is not attached and running. isNotEmpty only decides whether
     * the cells play their entry animation.
     */
    public void refreshGrid(boolean isNotEmpty) {
        if (host != null && host.isAttachedAndRunning()) {
            adapter = new CatalogGridAdapter(host, R.layout.catalog_grid_item, items, touchListener, dragListener);
            adapter.setAnimate(isNotEmpty);

            gridView.setAdapter(adapter);
        }
    }

    public void toggleDeletableFilter() {
        deletableFilter = !deletableFilter;
    }

    public boolean isDeletableFilter() {
        return deletableFilter;
    }

    /**
     * Called when a drag starts; fades the bin in when animations are on and clears trashHidden
     * for this drag.
     */
    private void showTrashBin() {
        if (host.isAnimationEnabled()) {
            Animation animation = AnimationUtils.loadAnimation(host.getMainActivity(), android.R.anim.fade_in);
            trashBin.setAnimation(animation);
        }
        trashBin.setVisibility(View.VISIBLE);
        trashHidden = false;
    }

    /**
     * Reached from both a drop on the bin and the bin's DRAG_ENDED. The flag, checked again under
     * the lock, lets only the first of these calls hide the bin and make the dragged cell visible
     * again.
     */
    private void restoreDraggedItem(View view) {
        if (!trashHidden) {
            synchronized (this) {
                if(!trashHidden) {
                    trashHidden = true;
                    hideTrashBin();
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void hideTrashBin() {
        if (host.isAnimationEnabled()) {
            Animation animation = AnimationUtils.loadAnimation(host.getMainActivity(), android.R.anim.fade_out);
            trashBin.setAnimation(animation);

        }
        trashBin.setVisibility(View.GONE);
    }

    private int getTrashIdleIcon() {
        if (deletableFilter)
            return R.drawable.trash_bin;

        return R.drawable.trash_bin;
    }

    /**
     * With the trash filter on, the grid shows trashed rows and a drop on the bin flips them back,
     * so the hover icon differs from the normal one.
     */
    private int getTrashHoverIcon() {
        if (deletableFilter)
            return R.drawable.trash_back;

        return R.drawable.trash_bin_active;
    }

    /**
     * Moves itemId from the head folder to the folder under it, binding NULL when that folder is
     * the root. It then lowers the head folder's count by the item plus the item's own badgeCount
     * and clears the folder flag when the count reaches zero. Example: a head count of 5 and a
     * moved folder with badge 2 give 5 - 2 - 1 = 2.
     */
    private void moveItemToParent(long itemId) {
        // Popping and then pushing back reads the entry under the head without changing the stack.
        ItemEntry current = folderStack.pop();
        ItemEntry parent = folderStack.peek();
        folderStack.push(current);

        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();

        SQLiteStatement stmt = db.compileStatement("UPDATE " + tableName + " SET parent_id =? WHERE id = ? ");
        if(parent.itemId == 0l)
            stmt.bindNull(1);
        else
            stmt.bindLong(1, parent.itemId);
        stmt.bindLong(2, itemId);
        stmt.execute();

        int folderCount = current.badgeCount;
        for (ItemEntry item : items) {
            if (item.itemId == itemId) {
                folderCount -= item.badgeCount;
                break;
            }
        }
        folderCount = folderCount - 1;

        int isFolder = 1;
        if(folderCount == 0)
            isFolder = 0;

        stmt = db.compileStatement("UPDATE " + tableName + " SET folder =?,sub_items_qty =? WHERE id = ? ");
        stmt.bindLong(1, isFolder);
        stmt.bindLong(2, folderCount);
        stmt.bindLong(3, current.itemId);
        stmt.execute();

        current.badgeCount = folderCount;

        db.setTransactionSuccessful();
        db.endTransaction();

        loadItems();
        refreshGrid(true);
    }

    /**
     * targetViewId is the view id of the cell dropped on, which is the int part of its item id,
     * and 0 means the '...' cell, so the item moves up. Otherwise the item gets the target as
     * parent, and the target becomes a folder whose count is its badge plus the dragged item's
     * badge plus one, so a drop on a plain element turns it into a folder. Example: target badge 3
     * and dragged badge 2 give 2 + 1 + 3 = 6.
     */
    private void moveItemIntoFolder(long draggedViewId, long targetViewId) {
        if (targetViewId == 0) {//parent
            moveItemToParent(draggedViewId);
        }
        else {
            ItemEntry newFolder = null;
            SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
            db.beginTransaction();

            SQLiteStatement stmt = db.compileStatement("UPDATE " + tableName + " SET parent_id =? WHERE id = ? ");
            stmt.bindLong(1, targetViewId);
            stmt.bindLong(2, draggedViewId);
            stmt.execute();

            int parentFolderCount = 0;
            int draggedFolderCount = 0;
            // An id not found in items adds nothing, leaving its badge at 0.
            for (ItemEntry item : items) {
                if (item.itemId == targetViewId) {
                    parentFolderCount += item.badgeCount;
                    newFolder = item;
                }

                if (item.itemId == draggedViewId)
                    draggedFolderCount += item.badgeCount;
            }
            draggedFolderCount = draggedFolderCount + 1 + parentFolderCount;

            stmt = db.compileStatement("UPDATE " + tableName + " SET folder =?,sub_items_qty =? WHERE id = ? ");
            stmt.bindLong(1, 1);
            stmt.bindLong(2, draggedFolderCount);
            stmt.bindLong(3, targetViewId);
            stmt.execute();

            if(newFolder!=null)
                newFolder.badgeCount = draggedFolderCount;

            db.setTransactionSuccessful();
            db.endTransaction();

            loadItems();
            refreshGrid(true);
        }
    }

    /**
     * Flips the deletable flag of the dragged row, stamps modified and sets parent_id to NULL, so
     * the row lands at the top level of whichever view shows it. Every non-root folder on the
     * stack then loses one plus the row's badgeCount. Example: stacked counts 4 and 9 with a row
     * of badge 2 become 1 and 6.
     */
    public void toggleTrashed(long draggedViewId) {
        boolean trashed = false;
        int dbCount = 0;

        for (ItemEntry item : items) {
            // The id passed in comes from a view id, so the item id is compared by its int part.
            if (item.itemId.intValue() == draggedViewId) {
                trashed = item.deleted;
                dbCount = item.badgeCount;
                break;
            }
        }

        long time = BaseBudgetFragment.currentTimeMillis();
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();

        SQLiteStatement stmt = db.compileStatement("UPDATE " + tableName + " SET deletable =?,modified =?,parent_id =? WHERE id = ? ");
        stmt.bindLong(1, trashed ? 0 : 1);
        stmt.bindLong(2, time);
        stmt.bindNull(3);
        stmt.bindLong(4, draggedViewId);
        stmt.execute();

        //Subtract count
        int isFolder;
        for (ItemEntry entry : folderStack) {// peek first value is active folder (or parent)
            if (entry.itemId != 0) {
                int current = entry.badgeCount;
                int folderCount = current - 1 - dbCount;

                isFolder = 1;
                if (folderCount == 0)
                    isFolder = 0;

                stmt = db.compileStatement("UPDATE " + tableName + " SET folder =?,sub_items_qty =? WHERE id = ? ");
                stmt.bindLong(1, isFolder);
                stmt.bindLong(2, folderCount);
                stmt.bindLong(3, entry.itemId);
                stmt.execute();

                entry.badgeCount = folderCount;
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        loadItems();
        refreshGrid(true);
    }

    /**
     * One instance serves the trash bin and every grid cell. The receiving view's id tells them
     * apart: the bin's resource id, 0 for the '...' cell, or otherwise a cell whose id is its item
     * id. Returning true for every event keeps each view receiving the rest of the drag.
     */
    public class ItemDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            switch (dragEvent.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    if (view.getId() == R.id.trash_bin)
                        trashBin.setImageResource(getTrashIdleIcon());
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    if (view.getId() == R.id.trash_bin)
                        trashBin.setImageResource(getTrashHoverIcon());
                    else if (view.getId() == 0)
                        ((ImageView) view.findViewById(R.id.item_image)).setImageResource(R.drawable.folder);
                    else //folder
                        ((ImageView) view.findViewById(R.id.item_image)).setImageResource(R.drawable.folder_up);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    if (view.getId() == R.id.trash_bin)
                        trashBin.setImageResource(getTrashIdleIcon());
                    else if (view.getId() == 0)
                        ((ImageView) view.findViewById(R.id.item_image)).setImageResource(R.drawable.folder_up);
                    else if (((ItemViewHolder) view.getTag()).folder)
                        ((ImageView) view.findViewById(R.id.item_image)).setImageResource(R.drawable.folder);
                    else
                        ((ImageView) view.findViewById(R.id.item_image)).setImageResource(R.drawable.element);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Every listening view gets DRAG_ENDED, so cells reset their icons and the bin
                    // restores the dragged cell whether or not a drop happened.
                    if (view.getId() == R.id.trash_bin)
                        restoreDraggedItem((View) dragEvent.getLocalState());
                    else if (view.getId() == 0)
                        ((ImageView) view.findViewById(R.id.item_image)).setImageResource(R.drawable.folder_up);
                    else if (((ItemViewHolder) view.getTag()).folder)
                        ((ImageView) view.findViewById(R.id.item_image)).setImageResource(R.drawable.folder);
                    else
                        ((ImageView) view.findViewById(R.id.item_image)).setImageResource(R.drawable.element);
                    break;
                case DragEvent.ACTION_DROP:
                    // The local state is the cell view passed to startDrag, and its id is the
                    // dragged item id set by the adapter.
                    View draggedView = ((View) dragEvent.getLocalState());
                    if (view.getId() == R.id.trash_bin) {
                        toggleTrashed(draggedView.getId());
                        // toggleTrashed reloads the grid; the bin is hidden and the dragged view
                        // shown again afterwards.
                        restoreDraggedItem((View) dragEvent.getLocalState());
                    }
                    else
                        moveItemIntoFolder(draggedView.getId(), view.getId());
                    break;
                // Auto-scroll: when the view under the drag lies within 70 pixels of the bottom or
                // top of the grid's visible span, the grid scrolls 40 pixels down or up over 40
                // ms.
                case DragEvent.ACTION_DRAG_LOCATION:
                    int top = view.getTop();
                    int bottom = view.getBottom();
                    int y = gridView.getScrollY();
                    int gridHeight = gridView.getMeasuredHeight();
                    if (bottom > gridHeight + y - 70) // scroll down the grid
                        gridView.smoothScrollBy(40, 40);
                    if (top < y + 70)// scroll up the grid
                        gridView.smoothScrollBy(-40, 40);
            }
            return true;
        }
    }

    /**
     * Set on each cell's icon: the first move event starts a drag of the whole cell, hides the
     * cell and shows the trash bin.
     */
    public final class ItemTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The clip data is empty; drop handlers read the dragged cell from the local
                    // state instead.
                    ClipData data = ClipData.newPlainText("", "");

                    // The cell root is taken as two parents above the icon, so the cell layout has
                    // to keep that nesting.
                    View draggedView = (View) view.getParent().getParent();

                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(draggedView);
                    draggedView.startDrag(data, shadowBuilder, draggedView, 0);
                    draggedView.setVisibility(View.INVISIBLE);
                    showTrashBin();
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
