/*
 * Base for screens that edit one named row of a catalog table chosen by setTableName. The screen's
 * arguments carry the row id, an optional parent id and a copying flag, which setSheetListener
 * writes. populateFields reads them to either bind an existing row or apply defaults, and save
 * inserts or updates the row inside one transaction. Subclasses fill in the table-specific columns
 * through the hooks onCreateDefaults, onBindCursor, isInputValid, fillValues, onAfterSave and
 * onSaved.
 */
package com.beldetec.budget.catalog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.beldetec.budget.BaseFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.widget.ContactBox;
import com.beldetec.budget.widget.TextBox;

public abstract class CatalogItemEditor extends BaseFragment {

    private String tableName;
    /**
     * When true, onResume does not reload the fields, so the edits on screen stay as they are.
     */
    private boolean suppressReload = false;

    public void setSuppressReload(boolean suppressReload) {
        this.suppressReload = suppressReload;
    }

    /**
     * An id of 0 or missing arguments means a new item, so fields are cleared and defaults
     * applied, unless a copy is already on screen; otherwise the row is bound and defaults are skipped.
     */
    public void populateFields(View view) {
        boolean populateDefaults = true;
        Bundle args = getArguments();
        if (args != null) {
            long entityId = args.getLong("BUNDLE_ARGUMENT_ID", 0L);
            if (entityId != 0) {
                Cursor cursor = queryById(entityId);
                cursor.moveToFirst();
                EditText name = (EditText) getView().findViewById(R.id.name);
                if (name instanceof ContactBox) {
                    ((ContactBox) name).setTextSilently(cursor.getString(cursor.getColumnIndex("name")));
                }
                else {
                    name.setText(cursor.getString(cursor.getColumnIndex("name")));
                }
                // The subclass binds its own columns from the same cursor before the cursor is
                // closed on the next line.
                onBindCursor(view, cursor);
                cursor.close();
                boolean copying = args.getBoolean("BUNDLE_ARGUMENT_COPYING", false);
                // For example, opening a copy of row 5 binds row 5's values and then drops the id.
                // A later save then sees id 0 and inserts a new row, while the copying flag stays
                // set for later reloads.
                if (copying) {
                    // a copy is saved as a new item
                    args.remove("BUNDLE_ARGUMENT_ID");
                }
                populateDefaults = false;
            }
            else if (args.getBoolean("BUNDLE_ARGUMENT_COPYING", false)) {
                // the copied values and edits are already on screen
                populateDefaults = false;
            }
        }
        if (populateDefaults) {
            clearFields(view);
            onCreateDefaults(view);
        }
    }

    /**
     * Selects all columns of the row with this id from getTableName(). A subclass may override it,
     * as long as the cursor still has a name column.
     */
    protected Cursor queryById(long entityId) {
        return HandyApplication.getDatabase().getReadableDatabase().query(getTableName(), null,
                "id = '" + entityId + "'", null, null, null, null);
    }

    protected void onCreateDefaults(View view) {}

    protected void onBindCursor(View view, Cursor cursor) {}

    protected boolean isInputValid() {
        return true;
    }

    protected void fillValues(ContentValues values) {}

    /**
     * Maps the record onto the arguments: recordId becomes the row id, serverId the parent id and
     * deleted the copying flag. A null field removes its key, so values from an earlier use of
     * this fragment do not linger. A null record leaves the arguments as they are.
     */
    @Override
    public void setSheetListener(SyncRecord record) {
        if (record != null) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }
            if (record.recordId != null) {
                args.putLong("BUNDLE_ARGUMENT_ID", record.recordId);
            } else {
                args.remove("BUNDLE_ARGUMENT_ID");
            }
            if (record.serverId != null) {
                args.putLong("BUNDLE_ARGUMENT_PARENT_ID", record.serverId);
            } else {
                args.remove("BUNDLE_ARGUMENT_PARENT_ID");
            }
            if (record.deleted != null) {
                args.putBoolean("BUNDLE_ARGUMENT_COPYING", record.deleted);
            } else {
                args.remove("BUNDLE_ARGUMENT_COPYING");
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            populateFields(getView());
        }
    }

    @Override
    public void onResume() {
        // Read before super.onResume() so the decision uses the toolbar state from before the base
        // class resumes.
        boolean showToolbar = !isToolbarHidden();
        super.onResume();

        if (showToolbar && !suppressReload) {
            populateFields(getView());
        }
    }

    @Override
    protected void save(boolean showNotification) {
        hideKeyboard();
        // A TextBox or ContactBox name field validates itself, and any other EditText counts as
        // valid. isInputValid then adds the subclass's own checks.
        boolean valid = true;
        EditText name = (EditText) getView().findViewById(R.id.name);
        if (name instanceof TextBox) {
            valid = ((TextBox) name).validate();
        }
        else if (name instanceof ContactBox) {
            valid = ((ContactBox) name).validate();
        }
        if (valid && isInputValid()) {
            // A missing key reads as 0, which marks a new item or no parent.
            long entityId = getArguments() == null ? 0 : getArguments().getLong("BUNDLE_ARGUMENT_ID");
            long parentId = getArguments() == null ? 0 : getArguments().getLong("BUNDLE_ARGUMENT_PARENT_ID");
            SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
            db.beginTransaction();
            boolean newItem = false;
            try {
                ContentValues values = new ContentValues();
                values.put("name", name.getText().toString());
                values.put("modified", currentTimeMillis());
                fillValues(values);
                // A new row gets the parent id only when one is set and is never a folder. It also
                // raises the parent's sub-item count by 1 through updateSubItemsQty inside the
                // same transaction.
                if (entityId == 0) {
                    if (parentId != 0) {
                        values.put("parent_id", parentId);
                    }
                    values.put("folder", false);
                    entityId = db.insert(getTableName(), null, values);
                    // insert returns -1 on failure. Returning here skips setTransactionSuccessful,
                    // so the finally block rolls the transaction back, and neither onSaved nor
                    // popBack runs.
                    if (entityId < 0) {
                        entityId = 0;
                        showDialogMessage("ERROR: the row could not be saved");
                        return;
                    }
                    updateSubItemsQty(getTableName(), db, parentId, 1);
                    newItem = true;
                }
                else {
                    db.update(getTableName(), values, " id = ? ", new String[]{String.valueOf(entityId)});
                }
                // onAfterSave runs inside the transaction with the final row id, so its writes
                // commit or roll back together with the row.
                onAfterSave(db, entityId);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                showDialogMessage("ERROR: " + e.getMessage());
                throw new RuntimeException(e);
            } finally {
                db.endTransaction();
            }
            // Runs only after the transaction has committed, and then leaves the editor.
            onSaved(newItem, entityId, name.getText().toString());
            getMainActivity().popBack();
        }
    }

    protected void onSaved(boolean newItem, long entityId, String name) {}

    protected void onAfterSave(SQLiteDatabase db, long entityId) {}

    protected void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
