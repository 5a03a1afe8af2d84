package com.beldetec.budget.roster;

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

/**
 * Edit form for one row of a table: the row whose id is in the arguments (BUNDLE_ARGUMENT_ID) is
 * shown through fillForm, a new row starts from initForm, and save writes fillValues into the
 * table in one transaction. A name field (R.id.name) in the form carries the row's name column.
 */
public abstract class BaseFormFragment extends BaseFragment {

    /**
     * Every insert and update in save goes to this table, so it has to be set before saving.
     */
    private String tableName;

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * The row with the id, with whatever joined columns fillForm reads.
     */
    protected abstract Cursor queryRow(long id);

    /**
     * Fills the form of a new row.
     */
    protected abstract void initForm(View view);

    /**
     * Fills the form from the row, which the cursor is positioned on.
     */
    protected abstract void fillForm(View view, Cursor cursor);

    /**
     * Puts the form's values into the row to write; isInsert is true for a new row.
     */
    protected abstract void fillValues(ContentValues values, boolean isInsert);

    /**
     * Checks the form before saving; a form that fails is not saved.
     */
    protected boolean isInputValid() {
        return true;
    }

    private long getRowId() {
        Bundle args = getArguments();
        // 0 stands for a new row; loadForm and save both treat any id at or below 0 as new.
        return args == null ? 0L : args.getLong("BUNDLE_ARGUMENT_ID", 0L);
    }

    /**
     * The form's name field (R.id.name), which carries the row's "name" column; null when the
     * form has none.
     */
    private EditText findNameField(View view) {
        View name = view == null ? null : view.findViewById(R.id.name);
        return name instanceof EditText ? (EditText) name : null;
    }

    /**
     * Shows the row named by the arguments in the view, or an empty form for a new row. A row id
     * that is no longer in the table also gives an empty form. A name field gets the row's name,
     * or is emptied for a new row.
     */
    protected void loadForm(View view) {
        EditText name = findNameField(view);
        long id = getRowId();
        if (id > 0) {
            Cursor cursor = queryRow(id);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndex gives -1 when the query has no name column, which leaves the
                    // name field untouched.
                    int nameColumn = cursor.getColumnIndex("name");
                    if (name != null && nameColumn >= 0) {
                        name.setText(cursor.getString(nameColumn));
                    }
                    // fillForm runs after the name is set, so it can overwrite the field; the
                    // return skips initForm.
                    fillForm(view, cursor);
                    return;
                }
            } finally {
                // Runs on every path, the early return included.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Reached for a new row and for an id whose row was not found.
        if (name != null) {
            name.setText("");
        }
        initForm(view);
    }

    /**
     * recordId is the row to edit; a null recordId opens an empty form.
     */
    @Override
    public void setSheetListener(SyncRecord record) {
        // A null record leaves the arguments as they are.
        if (record != null) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }
            if (record.recordId != null) {
                args.putLong("BUNDLE_ARGUMENT_ID", record.recordId);
            } else {
                // Without the id the next load and save treat the form as a new row.
                args.remove("BUNDLE_ARGUMENT_ID");
            }
        }
    }

    /**
     * Writes the form into the table when it is valid: a new row is inserted (and its id kept in
     * the arguments, so a second save updates it), an existing one updated, with the name field
     * (if any) and the modified time. With close set the screen goes back afterwards.
     */
    @Override
    protected void save(boolean close) {
        hideKeyboard();
        if (!isInputValid()) {
            return;
        }
        long id = getRowId();
        boolean isInsert = id <= 0;
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            EditText name = findNameField(getView());
            // The name goes in before fillValues, so fillValues can replace it; modified is put
            // last, so it always wins.
            if (name != null) {
                values.put("name", name.getText().toString());
            }
            fillValues(values, isInsert);
            values.put("modified", currentTimeMillis());
            if (isInsert) {
                id = db.insert(getTableName(), null, values);
                // insert gives -1 on failure; returning before setTransactionSuccessful makes
                // endTransaction roll back, and the id is not stored.
                if (id < 0) {
                    showDialogMessage("ERROR: the row could not be saved");
                    return;
                }
            } else {
                // Matches on the id column only.
                db.update(getTableName(), values, "id = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            showDialogMessage("ERROR: " + e.getMessage());
            // The message is shown first, then the error is rethrown; the finally block still
            // rolls the transaction back.
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
        // Done after the commit, so a second save of the same form updates this row instead of
        // inserting again.
        if (isInsert && id > 0) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }
            args.putLong("BUNDLE_ARGUMENT_ID", id);
        }
        // With no main activity the screen stays even when close is set.
        if (close && getMainActivity() != null) {
            getMainActivity().popBack();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The form is reloaded on every resume, so edits not yet saved are replaced by the stored
        // row.
        if (getView() != null) {
            loadForm(getView());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads on showing, because the arguments may have changed through setSheetListener
        // while hidden.
        if (!hidden && getView() != null) {
            loadForm(getView());
        }
    }
}
