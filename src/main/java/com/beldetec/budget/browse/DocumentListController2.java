/*
 * Shows a fragment's document rows in a list and lets the user drag a row onto a trash bin to flip
 * that row's deleted flag. loadDocuments reads rows through the query the QueryListFragment
 * builds. showDocuments binds them with a fresh adapter. toggleDeletedMode switches between live
 * and deleted rows. The touch listener starts a drag and reveals the bin, the drag listener swaps
 * bin icons, and a drop writes the flag through setItemDeleted, which reloads and redisplays the
 * list. Callers must run loadDocuments before showDocuments, because the document list is null
 * until the first load.
 */
package com.beldetec.budget.browse;

import android.content.ClipData;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.roster.QueryListFragment;

import java.util.ArrayList;

public class DocumentListController2 {

    /**
     * Concatenated straight into the UPDATE text in setItemDeleted, so it must be a plain table
     * name; reads go through the callback's query instead.
     */
    private final String tableName;
    private final QueryListFragment callback;
    private final ListView listView;
    /**
     * Both listeners are handed to every adapter built in showDocuments; the drag listener is also
     * attached to the trash bin.
     */
    private final DragStartTouchListener touchListener;
    private final TrashDragListener dragListener;
    private final ImageView trashBin;
    private JournalAdapter documentAdapter;
    private ArrayList<ListItemData> documents;
    /**
     * False lists live rows and a drop marks the row deleted; true lists deleted rows and a drop
     * restores the row.
     */
    private boolean deletedMode = false;
    /**
     * Set by whichever of DROP or DRAG_ENDED reaches restoreDraggedView first, and cleared by
     * showTrash at the next drag start, so the bin is hidden only once per drag.
     */
    boolean dropInProgress = false;


    public DocumentListController2(QueryListFragment callback0, String tableName, View v) {
        this.callback = callback0;
        this.tableName = tableName;
        this.listView = v.findViewById(R.id.items);
        touchListener = new DragStartTouchListener();
        dragListener = new TrashDragListener();
        trashBin = v.findViewById(R.id.trash_bin);
        trashBin.setOnDragListener(dragListener);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Gives haptic feedback, then opens the row whose database id was stored in the
                // view's ItemViewHolder2 tag.
                DocumentListController2.this.callback.hapticOnLongClick(view);
                final ItemViewHolder2 tag1 = (ItemViewHolder2) view.getTag();
                DocumentListController2.this.callback.openDocument(tag1.itemId);
            }
        });
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Offers actions for the row's id and title; returning true consumes the event, so
                // the plain click handler does not also fire.
                final ItemViewHolder2 tag1 = (ItemViewHolder2) view.getTag();
                DocumentListController2.this.callback.showDocumentActions(tag1.itemId, tag1.titleView.getText().toString());
                return true;
            }
        });

    }

    public void loadDocuments() {
        documents = new ArrayList<>();
        // Deleted mode keeps only rows flagged '1'. Otherwise it keeps every other row, and the IS
        // NULL test is needed because NULL != '1' is not true in SQL, so rows with no flag would
        // be dropped.
        final String whereClause = deletedMode ? "a.deletable == '1' " : " (a.deletable != '1' OR a.deletable IS NULL ) ";
        final String query = callback.buildQuery(whereClause);
        // The built query has no placeholders, hence the empty argument array.
        Cursor c = HandyApplication.getDatabase().getReadableDatabase().rawQuery(query, new String[]{});

        try {
            // On an empty result, onListEmpty fires only in normal mode. documents stays an empty
            // list, so showDocuments still binds an empty adapter.
            if (c == null || c.getCount() <= 0) {
                if (!deletedMode)
                    callback.onListEmpty();
            } else {
                while (c.moveToNext()) {
                    // The callback's query must return an "id" column; the title, subtitle and
                    // icon are read from the cursor by the callback itself.
                    long id1 = c.getLong(c.getColumnIndex("id"));

                    // The icon comes from the callback, so the layout of the cursor columns is up
                    // to the query that callback builds.
                    int iconRes = callback.getRowIcon(c);

                    documents.add(new ListItemData(id1, callback.getRowTitle(c), callback.getRowSubtitle(c), iconRes));
                }
            }
        } finally {
            // Closing in finally also releases the cursor if one of the callback row readers
            // throws.
            if (c != null) {
                c.close();
            }
        }

    }

    public void showDocuments(boolean animate) {
        // Skips binding while the fragment is detached or stopped, and leaves the current adapter
        // in place.
        if (callback == null || !callback.isAttachedAndRunning()) {
            return;
        }
        // A new adapter is built on every call instead of notifying the old one, so the animate
        // flag applies to the whole refreshed list.
        documentAdapter = new JournalAdapter(callback, R.layout.document_list_item, documents, touchListener, dragListener);
        documentAdapter.setAnimateRows(animate);
        listView.setAdapter(documentAdapter);
    }

    private void showTrash() {
        if (callback.isAnimationEnabled()) {
            final Animation disappear = AnimationUtils.loadAnimation(callback.getActivity(), android.R.anim.fade_in);
            trashBin.setAnimation(disappear);
        }
        trashBin.setVisibility(View.VISIBLE);
        // Clears the guard so that the end of this new drag can hide the bin again.
        dropInProgress = false;
    }

    private void restoreDraggedView(View v) {
        // The outer test avoids locking once the row is already restored. The inner test makes
        // sure only one of the DROP and DRAG_ENDED events hides the bin and shows the row again.
        if (!dropInProgress) {
            synchronized (this) {
                if (!dropInProgress) {
                    dropInProgress = true;
                    hideTrash();
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void hideTrash() {
        if (callback.isAnimationEnabled()) {
            final Animation disappear = AnimationUtils.loadAnimation(callback.getActivity(), android.R.anim.fade_out);
            trashBin.setAnimation(disappear);
        }
        trashBin.setVisibility(View.GONE);
    }

    /**
     * The idle bin icon, which is the same in both modes.
     */
    private int getTrashBinIcon() {
        if (deletedMode) {
        }
        return R.drawable.trash_bin;
    }

    private int getTrashActiveIcon() {
        // While restoring, hovering shows the back icon instead of the active bin.
        return deletedMode ? R.drawable.trash_back : R.drawable.trash_bin_active;
    }

    public void toggleDeletedMode() {
        // Only flips the flag; the caller has to run loadDocuments and showDocuments to see the
        // other set of rows.
        deletedMode = !deletedMode;
    }

    public boolean isDeletedMode() {
        return deletedMode;
    }

    public class TrashDragListener implements View.OnDragListener {


        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Every branch tests for the bin's id, because this listener is also passed to the row
            // adapter and events reaching other views must not change the bin.
            final int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    if (v.getId() == R.id.trash_bin) {
                        trashBin.setImageResource(getTrashBinIcon());
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    if (v.getId() == R.id.trash_bin) {
                        trashBin.setImageResource(getTrashActiveIcon());
                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    if (v.getId() == R.id.trash_bin) {
                        trashBin.setImageResource(getTrashBinIcon());
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    // Dropped on the trash bin: toggle the item's deleted flag
                    View view = (View) event.getLocalState();
                    if (v.getId() == R.id.trash_bin) {
                        // The dragged row's view id is used as the database id. The update reloads
                        // the list before the dragged view is made visible again.
                        setItemDeleted(view.getId());
                        restoreDraggedView((View) event.getLocalState());
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    if (v.getId() == R.id.trash_bin) {
                        restoreDraggedView((View) event.getLocalState());
                    }
                default:
                    break;
            }
            // Returning true keeps this view receiving the rest of the drag's events, including
            // the drop.
            return true;
        }

    }

    public final class DragStartTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_MOVE:

                    // The clip is empty because the drop reads the row from the local state, not
                    // from the clip data.
                    ClipData data = ClipData.newPlainText("", "");
                    // The touched view sits two levels below the row view, and the whole row is
                    // what gets dragged and hidden.
                    View draggedView = (View) v.getParent().getParent();
                    draggedView.startDrag(data, new View.DragShadowBuilder(draggedView), //  Create a drag shadow
                            draggedView, 0);
                    // The row is hidden while its shadow moves; restoreDraggedView shows it again
                    // when the drop or drag end arrives.
                    draggedView.setVisibility(View.INVISIBLE);
                    DocumentListController2.this.showTrash();
                    break;
            }
            // Consumes every touch on the handle, not only the moves that start a drag.
            return true;
        }

    }

    public void setItemDeleted(long id) {
        final SQLiteDatabase rw = HandyApplication.getDatabase().getWritableDatabase();
        rw.beginTransaction();

        final SQLiteStatement sqLiteStatement = rw.compileStatement(
                "UPDATE " + tableName + " SET deletable =?, modified =?  WHERE id = ? ");
        // In normal mode this binds 1, which moves the row into the deleted set; in deleted mode
        // it binds 0, which restores the row.
        sqLiteStatement.bindLong(1, deletedMode?0:1);
        sqLiteStatement.bindLong(2, BaseBudgetFragment.currentTimeMillis());
        sqLiteStatement.bindLong(3, id);
        sqLiteStatement.execute();

        rw.setTransactionSuccessful();
        rw.endTransaction();
        // Reloading with the current mode removes the moved row from the shown list, and the
        // redisplay is animated.
        loadDocuments();
        DocumentListController2.this.showDocuments(true);
    }
}
