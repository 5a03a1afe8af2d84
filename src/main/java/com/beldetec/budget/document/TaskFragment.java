/*
 * Provides the edit screen for task documents, covering both new and saved tasks. For a new task,
 * showEmptyState fills the form from the CONFIGURATION_VALUES preferences. For a saved task,
 * queryTask reads the task row with its currency, party, life event and type names, and
 * loadGoodsRows adds its goods lines from task_rows. updateFieldVisibility reveals or hides the
 * party field and the total and goods group according to the selected type's code. Saving runs
 * recalcAmount, then the base save; fillValues stores the field values and sets reminderMillis,
 * onBeforeSave rewrites the goods lines, and onDocumentSaved reads reminderMillis to decide
 * whether to start the alarm service.
 */
package com.beldetec.budget.document;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.catalog.TaskType;
import com.beldetec.budget.organizer.OrganizerFragment;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.RevealAnimator;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SpinnerBox;
import com.beldetec.budget.widget.TextBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Document - Task
 */
public class TaskFragment extends DocumentEditFragment implements View.OnClickListener,
        CalculatorBox.ResultCallback, CalculatorBox.FocusCallback, DateTimeBox.OnTimeChangeListener,
        SelectBox.SelectionListener, SpinnerBox.ItemSelectionCallback {

    /**
     * Set by showEmptyState when restoreAlarm defers the layout refresh. onHiddenChanged clears it
     * and refreshes once the fragment is shown again.
     */
    private boolean needsRowsReload = false;
    /**
     * Holds the activity's restart flag as captured in onResume. When true, showEmptyState defers
     * its refreshLayout call to onHiddenChanged.
     */
    private boolean restoreAlarm;
    /**
     * Holds one inflated fragment_task_row per goods line. onBeforeSave, ensureEmptyRow and
     * recalcAmount expect each row's child 0 to be the goods SelectBox, child 1 the sum
     * CalculatorBox and child 2 the status TextBox.
     */
    private LinearLayout rowsContainer;
    /**
     * Set by fillValues through computeReminderTime and read afterwards by onDocumentSaved. A
     * value of 0 means the task has no reminder.
     */
    private long reminderMillis;

    public TaskFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task, container, false);
        // queryDocument passes this table name on to queryTask.
        setTableName("task");
        // initSaveButton returns the floating save button, which onClick treats as a full save.
        saveButton = initSaveButton(view, this, false);

        // onClick handles these two buttons by toggling the comment fields and the life event
        // fields.
        view.findViewById(R.id.bottom_menu_note).setOnClickListener(this);
        view.findViewById(R.id.bottom_menu_event).setOnClickListener(this);

        // Cached because addGoodsRow, ensureEmptyRow, recalcAmount, onBeforeSave and refreshLayout
        // all work on this container.
        rowsContainer = (LinearLayout) view.findViewById(R.id.content);

        return view;
    }

    /**
     * ...do nothing
     */
    @Override
    protected void onBeforePost(SQLiteDatabase db, long docId, boolean preliminaryPost) {
    }

    /**
     * ...do nothing
     */
    @Override
    protected void onBeforeUnpost(SQLiteDatabase db, Cursor cursor, long docId) {
    }

    @Override
    protected void showEmptyState(View view) {
        // Reads every stored configuration value at once. A key that is absent gives null, and
        // each cast below assumes the type the value was stored with.
        SharedPreferences prefs = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        HashMap<String, ?> configValues = (HashMap<String, ?>) prefs.getAll();
        SelectBox currency = (SelectBox) view.findViewById(R.id.currency);
        SelectBox party = (SelectBox) getView().findViewById(R.id.party);

        // Presets the operational currency for a new task.
        currency.setEntity((Long) configValues.get("operational_currency_id"),
                (String) configValues.get("operational_currency_name"));

        // Loaded before any spinner is filled so the type spinner and the visibility check below
        // use the same list.
        ArrayList<SpinnerBox.Data> typeItems = loadTaskTypes();
        SpinnerBox priority = (SpinnerBox) view.findViewById(R.id.task_priority);
        // A new task starts with NORMAL priority and no alarm. Registering the alarm listener lets
        // onItemChosen show the alarm date when MY_TIME is chosen.
        priority.populate(buildPriorityItems(), TaskPriority.NORMAL.getCode());
        SpinnerBox alarm = (SpinnerBox) view.findViewById(R.id.alarm);
        alarm.populate(buildAlarmItems(), TaskAlarm.NONE.getCode());
        alarm.setCallbackListener(this);
        SpinnerBox status = (SpinnerBox) view.findViewById(R.id.task_status);
        // The status stays ACTIVE and is hidden while the task is new; onCursorLoaded fills it
        // from the stored value.
        status.populate(buildStatusItems(), DocumentStatus.ACTIVE.getCode());
        status.setVisibility(View.GONE);
        view.findViewById(R.id.status_lbl).setVisibility(View.GONE);

        // Chooses the preselected type. default_task_type_id is used when it is present and not
        // blank; String.valueOf also accepts a non-string stored value. Otherwise the code falls
        // back to task_type_id, which onDocumentSaved writes after each save. For example, if the
        // default is "  ", the type of the last saved task is selected instead.
        Object defaultTypeId = configValues.get("default_task_type_id");
        String taskTypeId = defaultTypeId == null ? null : String.valueOf(defaultTypeId);
        if (taskTypeId == null || "".equals(taskTypeId.trim())) {
            taskTypeId = (String) configValues.get("task_type_id");
        }
        SpinnerBox task_type = (SpinnerBox) view.findViewById(R.id.task_type);
        task_type.populate(typeItems, taskTypeId);
        task_type.setCallbackListener(this);

        // Presets the party from the configured default.
        party.setEntity((Long) configValues.get("party_id"), (String) configValues.get("party_name"));

        // Focus is requested after a delay rather than at once; see focusNameField.
        focusNameField(view);

        ((DateTimeBox) view.findViewById(R.id.doc_date)).setTimeAndRefresh(System.currentTimeMillis());
        DateTimeBox dueDate = (DateTimeBox) view.findViewById(R.id.due_date);
        // The due date defaults to one day after now. The alarm date then copies it, so a custom
        // reminder (MY_TIME) starts at the due time.
        dueDate.setTimeAndRefresh(DateUtils.addDays(System.currentTimeMillis(), 1));
        DateTimeBox alarmDate = (DateTimeBox) view.findViewById(R.id.alarm_date);
        alarmDate.setTimeAndRefresh(dueDate.getTime());

        // Field visibility follows the type preselected above.
        if (typeItems != null && typeItems.size() > 0) {
            // getCurrentExtra returns the third value of the chosen SpinnerBox.Data, which
            // loadTaskTypes fills from the task_type.type column. When no types are loaded, the
            // visibility check is skipped.
            updateFieldVisibility(task_type.getCurrentExtra(), view);
        }

        // The life event field stays hidden until the bottom_menu_event button toggles it.
        view.findViewById(R.id.event).setVisibility(View.GONE);
        view.findViewById(R.id.event_lbl).setVisibility(View.GONE);

        // A new task starts with one blank goods row, ready for input.
        addGoodsRow();

        // After an activity restart the refresh waits for onHiddenChanged, which checks
        // needsRowsReload.
        if (!restoreAlarm) {
            refreshLayout();
        } else {
            needsRowsReload = true;
        }
    }

    /**
     * Waits 500 ms, then makes the name field focusable and requests focus. The callback returns
     * early if the main activity is gone or closing by then.
     */
    private void focusNameField(final View view) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getMainActivity() == null || getMainActivity().isClosing()) return;

                TextBox name = (TextBox) view.findViewById(R.id.name);

                name.setFocusableInTouchMode(true);
                name.setFocusable(true);
                name.requestFocus();
            }
        }, 500L);
    }

    @Override
    protected void onViewShown(View view) {
        // Re-applies the type-based visibility each time the view is shown, using the type
        // currently selected.
        updateFieldVisibility(((SpinnerBox) view.findViewById(R.id.task_type)).getCurrentExtra(), view);
    }

    @Override
    protected Cursor queryDocument(long docId) {
        return queryTask(docId, getTableName());
    }

    /**
     * Reads the single document row together with the display names of its references. LEFT JOINs
     * leave a name column null when its reference is missing. task_type.type is returned under the
     * alias "type", and onCursorLoaded passes it to updateFieldVisibility.
     */
    protected Cursor queryTask(long docId, String tableName) {
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();

        String query = "SELECT a.* ,b.name AS currency_name,c.name AS party_name,d.type AS type,"
                + "l.name AS life_event_name FROM " + tableName + " a "
                + " LEFT JOIN currency b ON a.currency_id = b.id"
                + " LEFT JOIN party c ON a.party_id = c.id"
                + " LEFT JOIN life_event l ON a.life_event_id = l.id"
                + " LEFT JOIN task_type d ON a.type_id = d.id"
                + " WHERE a.id = '" + docId + "'";
        return db.rawQuery(query, new String[]{});
    }

    @Override
    protected void onCursorLoaded(View view, Cursor cursor, long docId) {
        // Copies the row's deletable flag into the fragment arguments under BUNDLE_DELETABLE. When
        // the fragment has no arguments, the flag is not kept.
        int deletable = cursor.getInt(cursor.getColumnIndex("deletable"));
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putInt("BUNDLE_DELETABLE", deletable);
        }

        ((SelectBox) view.findViewById(R.id.currency)).setEntity(cursor.getLong(cursor.getColumnIndex("currency_id")),
                cursor.getString(cursor.getColumnIndex("currency_name")));

        SelectBox event = (SelectBox) view.findViewById(R.id.event);
        event.setEntity(cursor.getLong(cursor.getColumnIndex("life_event_id")),
                cursor.getString(cursor.getColumnIndex("life_event_name")));
        // Keeps the life event fields hidden when the task has no matching linked event.
        if (!event.hasMatchedText()) {
            event.setVisibility(View.GONE);
            view.findViewById(R.id.event_lbl).setVisibility(View.GONE);
        }

        ArrayList<SpinnerBox.Data> typeItems = loadTaskTypes();
        // currTypeName actually holds the type code from the "type" alias, the same value
        // getCurrentExtra would give. It is used for the visibility update below.
        String currTypeId = cursor.getString(cursor.getColumnIndex("type_id"));
        String currTypeName = cursor.getString(cursor.getColumnIndex("type"));
        SpinnerBox task_type = (SpinnerBox) view.findViewById(R.id.task_type);
        task_type.populate(typeItems, currTypeId);
        task_type.setCallbackListener(this);

        String priorityId = cursor.getString(cursor.getColumnIndex("priority"));
        SpinnerBox priority = (SpinnerBox) view.findViewById(R.id.task_priority);
        priority.populate(buildPriorityItems(), priorityId);

        String statusId = cursor.getString(cursor.getColumnIndex("status"));
        SpinnerBox status = (SpinnerBox) view.findViewById(R.id.task_status);
        status.populate(buildStatusItems(), statusId);

        String alarmType = cursor.getString(cursor.getColumnIndex("reminder_type"));
        SpinnerBox alarm = (SpinnerBox) view.findViewById(R.id.alarm);
        // For a saved task the alarm spinner is always visible and selects the stored
        // reminder_type.
        alarm.populate(buildAlarmItems(), alarmType);
        alarm.setVisibility(View.VISIBLE);
        view.findViewById(R.id.alarm_lbl).setVisibility(View.VISIBLE);
        alarm.setCallbackListener(this);

        ((SelectBox) view.findViewById(R.id.party)).setEntity(cursor.getLong(cursor.getColumnIndex("party_id")),
                cursor.getString(cursor.getColumnIndex("party_name")));

        long dueDate = cursor.getLong(cursor.getColumnIndex("due_date"));
        ((DateTimeBox) view.findViewById(R.id.due_date)).setTimeAndRefresh(dueDate);
        DateTimeBox alarmDate = (DateTimeBox) view.findViewById(R.id.alarm_date);
        // Only MY_TIME shows the stored reminder_date. For every other alarm type,
        // computeReminderTime derives the time from the due date, so the hidden alarm date is
        // reset to the due date.
        if (TaskAlarm.MY_TIME.getCode().equals(alarmType)) {
            alarmDate.setTimeAndRefresh(cursor.getLong(cursor.getColumnIndex("reminder_date")));
            alarmDate.setVisibility(View.VISIBLE);
            view.findViewById(R.id.time_lbl).setVisibility(View.VISIBLE);
        } else {
            alarmDate.setTimeAndRefresh(dueDate);
        }

        ((EditText) view.findViewById(R.id.name)).setText(cursor.getString(cursor.getColumnIndex("name")));
        ((CalculatorBox) view.findViewById(R.id.amount)).setText(cursor.getString(cursor.getColumnIndex("amount")));

        // Stored goods lines are added first, then addGoodsRow appends one blank row after them.
        loadGoodsRows(view, docId);

        updateFieldVisibility(currTypeName, view);

        addGoodsRow();
    }

    /**
     * Adds one row view per stored goods line of the document, ordered by status and then by goods
     * name. Only the sum fields of these rows are wired to this fragment's callbacks.
     */
    private void loadGoodsRows(View rootView, long docId) {
        LinearLayout rowsContainer = (LinearLayout) rootView.findViewById(R.id.content);
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        String sql = "SELECT a.*,b.name AS goods_name FROM task_rows a " +
                " LEFT JOIN goods b ON a.goods_id" +
                " = b.id" +
                " WHERE a.ancestor_id = ? " +
                " ORDER BY status, goods_name";

        // The document id is bound as a query argument here.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(docId)});
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                View rowView = onGetLayoutInflater(null).inflate(R.layout.fragment_task_row, null);
                ((SelectBox) rowView.findViewById(R.id.goods)).setEntity(cursor.getLong(cursor.getColumnIndex("goods_id")),
                        cursor.getString(cursor.getColumnIndex("goods_name")));
                CalculatorBox sumFld = (CalculatorBox) rowView.findViewById(R.id.sum);
                sumFld.setText(cursor.getString(cursor.getColumnIndex("doc_sum")));
                sumFld.setCallbackListener(this);
                sumFld.setFocusListener(this);
                ((TextBox) rowView.findViewById(R.id.status)).setText(cursor.getString(cursor.getColumnIndex("status")));

                rowsContainer.addView(rowView);
            }
        }

        cursor.close();
    }

    @Override
    public String getAppName() {
        // The same title string is returned for both new and saved tasks.
        return getActivity().getString(R.string.new_task_document);
    }

    /**
     * Adds a blank row whose goods selection triggers onEntitySelected and whose sum triggers
     * onResult and onFocusLost. Its id is the current child count plus 3000; for example, with two
     * rows already present the new row gets 3002.
     */
    private void addGoodsRow() {
        View rowView = onGetLayoutInflater(null).inflate(R.layout.fragment_task_row, null);
        ((SelectBox) rowView.findViewById(R.id.goods)).setCallbackListener(this);
        CalculatorBox sum = (CalculatorBox) rowView.findViewById(R.id.sum);
        sum.setCallbackListener(this);
        sum.setFocusListener(this);
        rowView.setId(rowsContainer.getChildCount() + 3000);

        rowsContainer.addView(rowView);
    }

    @Override
    protected boolean validateFields() {
        // Every validator runs before the results are combined, so each invalid field shows its
        // own error at the same time.
        boolean name = ((TextBox) getView().findViewById(R.id.name)).validate();
        SpinnerBox taskType = ((SpinnerBox) getView().findViewById(R.id.task_type));
        boolean type = taskType.validate();
        boolean party = true;

        // The party is required only for CALL and EMAIL types, and it is checked only when a type
        // is validly chosen. For other types party stays true.
        if (type) {
            String currType = taskType.getCurrentExtra();
            if (TaskType.CALL.getCode().equals(currType) || TaskType.EMAIL.getCode().equals(currType)) {
                party = ((SelectBox) getView().findViewById(R.id.party)).validate();
            }
        }

        return name && party && type;
    }

    @Override
    protected void fillValues(ContentValues values) {
        // The reminder is computed before the values are filled, because reminderMillis is both
        // stored as reminder_date and read later by onDocumentSaved.
        String alarmType = ((SpinnerBox) getView().findViewById(R.id.alarm)).getEntityKey();
        long dueDate = ((DateTimeBox) getView().findViewById(R.id.due_date)).getTime();
        long alarmDate = ((DateTimeBox) getView().findViewById(R.id.alarm_date)).getTime();
        reminderMillis = computeReminderTime(alarmType, dueDate, alarmDate);

        values.put("currency_id", ((SelectBox) getView().findViewById(R.id.currency)).getEntityId());
        values.put("due_date", dueDate);
        values.put("party_id", ((SelectBox) getView().findViewById(R.id.party)).getEntityId());
        values.put("type_id", ((SpinnerBox) getView().findViewById(R.id.task_type)).getEntityKey());
        values.put("status", ((SpinnerBox) getView().findViewById(R.id.task_status)).getEntityKey());
        values.put("priority", ((SpinnerBox) getView().findViewById(R.id.task_priority)).getEntityKey());
        values.put("name", ((EditText) getView().findViewById(R.id.name)).getText().toString());
        // amount holds the row total, which save set through recalcAmount before the base save
        // ran.
        values.put("amount", ((CalculatorBox) getView().findViewById(R.id.amount)).getDigitalValue());
        values.put("reminder_type", alarmType);
        values.put("reminder_date", reminderMillis);
        values.put("life_event_id", ((SelectBox) getView().findViewById(R.id.event)).getEntityId());

        // Flags OrganizerFragment for a reload each time the document values are filled.
        OrganizerFragment.markNeedsReload();
    }

    /**
     * Turns an alarm code into a reminder time in epoch milliseconds. For example, with a 10:00
     * due time, HOUR_4_BEFORE gives 06:00, MIN_30_BEFORE gives 09:30 and DAY_1_BEFORE gives the
     * same time one day earlier. MY_TIME keeps alarmDate and IN_TIME uses the due time. Any code
     * not listed, including null, gives 0, meaning no reminder.
     */
    public static long computeReminderTime(String alarmType, long dueDate, long alarmDate) {
        long reminderMillis = alarmDate;

        if (TaskAlarm.DAY_1_BEFORE.getCode().equals(alarmType)) {
            reminderMillis = DateUtils.addDays(dueDate, -1);
        } else if (TaskAlarm.HOUR_4_BEFORE.getCode().equals(alarmType)) {
            reminderMillis = DateUtils.addHours(dueDate, -4);
        } else if (TaskAlarm.HOUR_1_BEFORE.getCode().equals(alarmType)) {
            reminderMillis = DateUtils.addHours(dueDate, -1);
        } else if (TaskAlarm.MIN_30_BEFORE.getCode().equals(alarmType)) {
            reminderMillis = DateUtils.addMinutes(dueDate, -30);
        } else if (TaskAlarm.MIN_15_BEFORE.getCode().equals(alarmType)) {
            reminderMillis = DateUtils.addMinutes(dueDate, -15);
        } else if (TaskAlarm.DAY_2_BEFORE.getCode().equals(alarmType)) {
            reminderMillis = DateUtils.addDays(dueDate, -2);
        } else if (TaskAlarm.DAY_5_BEFORE.getCode().equals(alarmType)) {
            reminderMillis = DateUtils.addDays(dueDate, -5);
        } else if (TaskAlarm.MY_TIME.getCode().equals(alarmType)) {
            // nop
        } else if (TaskAlarm.IN_TIME.getCode().equals(alarmType)) {
            reminderMillis = dueDate;
        } else {
            reminderMillis = 0;
        }
        return reminderMillis;
    }

    @Override
    protected void onBeforeSave(SQLiteDatabase db, long docId, boolean isNew) {
        // An edited document's old rows are cleared before they are written again; a new one has
        // none.
        if (!isNew) {
            // Removes every stored line of this document so the loop below can write the current
            // rows from scratch.
            db.execSQL("DELETE FROM task_rows WHERE ancestor_id = '" + docId + "' ");
        }

        // Only rows whose goods field holds a matched entity are written. The trailing blank row,
        // or a row with unmatched text, is skipped. A row with no status text is saved with
        // TaskStatus.ACTIVE.
        for (int i = 0; i < rowsContainer.getChildCount(); i++) {
            LinearLayout rowView = (LinearLayout) rowsContainer.getChildAt(i);
            SelectBox goodFld = (SelectBox) rowView.getChildAt(0);
            if (goodFld.hasMatchedText()) {
                CalculatorBox sumFld = (CalculatorBox) rowView.getChildAt(1);
                TextBox statusField = (TextBox) rowView.getChildAt(2);

                ContentValues cv = new ContentValues();
                cv.put("ancestor_id", docId);
                cv.put("goods_id", goodFld.getEntityId());
                cv.put("doc_sum", sumFld.getDigitalValue());
                cv.put("status", (TextUtils.isEmpty(statusField.getTextValue())
                        ? TaskStatus.ACTIVE.getCode() : statusField.getTextValue()));

                db.insert("task_rows", null, cv);
            }
        }

    }

    @Override
    protected void onDocumentSaved(long docId) {
        // Remembers the saved type under task_type_id. showEmptyState uses it as the fallback
        // preselection for the next new task.
        SpinnerBox spinner = (SpinnerBox) getView().findViewById(R.id.task_type);
        SharedPreferences prefs = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("task_type_id", spinner.getEntityKey());
        editor.apply();

        prefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        // NEXT_ALARM_TIME is read from the default preferences, where 0 means none is stored.
        long alarmTime = prefs.getLong("NEXT_ALARM_TIME", 0L);
        // The alarm service starts only when this task has a reminder that is earlier than the
        // stored next alarm, or when no alarm is stored, or when the stored one is already in the
        // past. For example, with a stored alarm at 18:00 later today, a 17:00 reminder starts the
        // service but a 19:00 reminder does not.
        if (reminderMillis > 0 &&
                (reminderMillis < alarmTime || alarmTime == 0 || alarmTime < System.currentTimeMillis())) {
            getMainActivity().startAlarmService();
        }
    }

    @Override
    protected void save(boolean saveAndPost) {
        // Recomputes the total from the rows first, so the amount field is current before the base
        // save reads the form.
        recalcAmount();

        super.save(saveAndPost);
    }

    @Override
    public void onClick(View v) {
        hapticOnLongClick(v);
        // The floating save button and the save button both save and post, while the
        // preliminary button saves without posting.
        if (v.equals(saveButton)) {
            save(true);
        } else if (v.getId() == R.id.save) {
            save(true);
        } else if (v.getId() == R.id.preliminary_save) {
            save(false);
        } else if (v.getId() == R.id.bottom_menu_note) {
            // Toggles the comment field and its label together, based on whether the field is
            // currently visible.
            boolean visible = getView().findViewById(R.id.comment).getVisibility() == View.VISIBLE;
            getView().findViewById(R.id.comment).setVisibility((visible ? View.GONE : View.VISIBLE));
            getView().findViewById(R.id.comment_lbl).setVisibility((visible ? View.GONE : View.VISIBLE));

            shakeView(v);
        } else if (v.getId() == R.id.bottom_menu_event) {
            // Toggles the life event field and its label together in the same way.
            boolean visible = getView().findViewById(R.id.event).getVisibility() == View.VISIBLE;
            getView().findViewById(R.id.event).setVisibility((visible ? View.GONE : View.VISIBLE));
            getView().findViewById(R.id.event_lbl).setVisibility((visible ? View.GONE : View.VISIBLE));

            shakeView(v);
        }
    }

    @Override
    public void onResume() {
        // Captured before super.onResume so the restart flag is set before the base resume work
        // runs.
        restoreAlarm = getMainActivity().isRestarted();
        super.onResume();

        // The bottom bar stays hidden while this form is resumed; onPause shows it again.
        hideBottomBar(getView());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Completes the layout refresh that showEmptyState deferred after a restart. The flag is
        // cleared first so the refresh runs only once.
        if (!hidden && needsRowsReload) {
            needsRowsReload = false;

            hideBottomBar(getView());
            refreshLayout();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        showBottomBar(getView());
    }

    /**
     * Returns the top-level task types (those with a null parent_id) whose deletable flag is not
     * '1', ordered by name. Each item is keyed by id and carries the type code as its extra. An
     * empty table gives an empty list.
     */
    private ArrayList<SpinnerBox.Data> loadTaskTypes() {
        ArrayList<SpinnerBox.Data> items = new ArrayList<>();
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();

        String where = "parent_id is null" +
                " AND (deletable != '1' OR deletable is null )";

        Cursor cursor = db.query(
                "task_type",
                null, // all columns
                where,
                null, // args
                null, // groupBy
                null, // filter
                "name"  // orderBy
        );

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                items.add(new SpinnerBox.Data(key, name, type));
            }
        }

        // The cursor is closed before the list is returned.
        cursor.close();
        return items;
    }

    /**
     * Lists every TaskPriority constant in declaration order with its localized label. The alarm
     * and status builders below work the same way.
     */
    private ArrayList<SpinnerBox.Data> buildPriorityItems() {
        ArrayList<SpinnerBox.Data> items = new ArrayList<>();
        for (TaskPriority item : TaskPriority.values()) {
            items.add(new SpinnerBox.Data(item.getCode(), getString(item.getLabelResId())));
        }
        return items;
    }

    private ArrayList<SpinnerBox.Data> buildAlarmItems() {
        ArrayList<SpinnerBox.Data> items = new ArrayList<>();
        for (TaskAlarm item : TaskAlarm.values()) {
            items.add(new SpinnerBox.Data(item.getCode(), getString(item.getLabelResId())));
        }
        return items;
    }

    private ArrayList<SpinnerBox.Data> buildStatusItems() {
        ArrayList<SpinnerBox.Data> items = new ArrayList<>();
        for (DocumentStatus item : DocumentStatus.values()) {
            items.add(new SpinnerBox.Data(item.getCode(), getString(item.getLabelResId())));
        }
        return items;
    }

    @Override
    public void onEntitySelected(long entityViewId, Long entityId, String entityName) {
        // After any selection the type-based visibility is re-applied, and ensureEmptyRow keeps
        // one free goods row at the end.
        updateFieldVisibility(((SpinnerBox) getView().findViewById(R.id.task_type)).getCurrentExtra(), getView());

        ensureEmptyRow();
    }

    @Override
    public void onTimeChanged(long viewId, long time) {
        // ...do nothing
    }

    @Override
    public void onItemChosen(long viewId, String key, String name, String extra) {
        // Only the alarm and task_type spinners register this callback in this class. The alarm
        // spinner shows the alarm date fields only for MY_TIME; any other source is treated as a
        // type change.
        if (viewId == R.id.alarm) {
            DateTimeBox fld = (DateTimeBox) getView().findViewById(R.id.alarm_date);
            TextView lbl = (TextView) getView().findViewById(R.id.time_lbl);
            if (TaskAlarm.MY_TIME.getCode().equals(key)) {
                fld.setVisibility(View.VISIBLE);
                lbl.setVisibility(View.VISIBLE);
            } else {
                fld.setVisibility(View.GONE);
                lbl.setVisibility(View.GONE);
            }
        } else {
            updateFieldVisibility(extra, getView());
        }
    }

    /**
     * Adds a blank goods row only when every existing row has a selected entity and no unmatched
     * text. For example, with two filled rows a third is added, but if any row is still empty or
     * holds unmatched text, nothing is added.
     */
    private void ensureEmptyRow() {
        boolean addEmptyRow = true;
        for (int i = 0; i < rowsContainer.getChildCount(); i++) {
            LinearLayout rowView = (LinearLayout) rowsContainer.getChildAt(i);
            SelectBox goodFld = (SelectBox) rowView.getChildAt(0);
            if (goodFld.getEntityId() == null || goodFld.hasUnmatchedText()) {
                addEmptyRow = false;
                break;
            }
        }

        if (addEmptyRow) {
            addGoodsRow();
        }
    }

    /**
     * Пересчитывает итоговую сумму
     */
    private void recalcAmount() {
        // Sums the sum field of every row, with blanks counted as zero. For example, rows of
        // 12.50, blank and 3 give 15.50, which formatAmountShort formats for the amount field.
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal qty;
        for (int i = 0; i < rowsContainer.getChildCount(); i++) {
            LinearLayout rowView = (LinearLayout) rowsContainer.getChildAt(i);

            qty = parseAmountOrZero(((CalculatorBox) rowView.getChildAt(1)).getDigitalValue());
            amount = amount.add(qty);
        }

        CalculatorBox amountFld = (CalculatorBox) getView().findViewById(R.id.amount);
        amountFld.setText(formatAmountShort(amount));
    }

    @Override
    public void onResult(long entityViewId, String result) {
        // Each calculator result refreshes the total and then re-applies the type-based
        // visibility.
        recalcAmount();
        updateFieldVisibility(((SpinnerBox) getView().findViewById(R.id.task_type)).getCurrentExtra(), getView());
    }

    @Override
    public void onFocusLost(long entityViewId, String value) {
        // Leaving a sum field also refreshes the total, even when no result callback fired.
        recalcAmount();
    }

    /**
     * An empty comment field is always hidden. For CALL or EMAIL types, the party field is
     * revealed if it is hidden. For SHOPPING, the total group and goods list are revealed if
     * hidden. For any other type, the total group is hidden if it is showing. isPerformed limits
     * each call to one change: for example, switching from SHOPPING to CALL reveals the party but
     * leaves the total visible until a later call hides it.
     */
    private void updateFieldVisibility(final String currentExtra, final View view) {
        EditText commentFld = (EditText) view.findViewById(R.id.comment);
        if (commentFld.getText() == null || "".equals(commentFld.getText().toString())) {
            commentFld.setVisibility(View.GONE);
            view.findViewById(R.id.comment_lbl).setVisibility(View.GONE);
        }

        SelectBox party = (SelectBox) view.findViewById(R.id.party);
        final TextView totalLbl = (TextView) view.findViewById(R.id.total_lbl);
        boolean isPerformed = false;

        if (TaskType.CALL.getCode().equals(currentExtra) || TaskType.EMAIL.getCode().equals(currentExtra)) {
            if (party.getVisibility() == View.GONE) {
                isPerformed = true;
                final SelectBox fPartyField = party;
                final View fPartyLbl = view.findViewById(R.id.party_lbl);
                // Reveal animations run only when isAnimationEnabled is true. The delayed visibility
                // change runs either way.
                if (isAnimationEnabled()) {
                    RevealAnimator.show(getActivity(), fPartyField);
                    RevealAnimator.show(getActivity(), fPartyLbl);
                }
                new Handler().postDelayed(new Runnable() { // после анимации показываем
                    @Override
                    public void run() {
                        // Skips the visibility change if the activity closed during the 310 ms
                        // delay.
                        if (getMainActivity() == null || getMainActivity().isClosing()) return;

                        fPartyField.setVisibility(View.VISIBLE);
                        fPartyLbl.setVisibility(View.VISIBLE);
                    }
                }, 310L);
            }

            // Hides the total group only when no party reveal started in this call.
            if (!isPerformed && totalLbl.getVisibility() == View.VISIBLE) {
                hideTotal(view, totalLbl, 0);
            }

        } else if (TaskType.SHOPPING.getCode().equals(currentExtra)) {
            if (totalLbl.getVisibility() == View.GONE) { // !visible
                isPerformed = true;
                final View fTotalLbl = totalLbl;
                final View fTotalForm = view.findViewById(R.id.total_box);
                final View fTotalDivider = view.findViewById(R.id.view_divider2);
                final View fGoodsList = view.findViewById(R.id.content);
                if (isAnimationEnabled()) {
                    RevealAnimator.show(getActivity(), fTotalLbl);
                    RevealAnimator.show(getActivity(), fTotalForm);
                    RevealAnimator.show(getActivity(), fTotalDivider);
                    RevealAnimator.show(getActivity(), fGoodsList);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getMainActivity() == null || getMainActivity().isClosing()) return;

                        fTotalLbl.setVisibility(View.VISIBLE);
                        fTotalForm.setVisibility(View.VISIBLE);
                        fTotalDivider.setVisibility(View.VISIBLE);
                        fGoodsList.setVisibility(View.VISIBLE);
                    }
                }, 310L);
            }

            // Hides the party only when no total reveal started in this call.
            if (!isPerformed && party.getVisibility() == View.VISIBLE) {
                hideParty(view, party, 0);
            }
        } else {
            // For other types, hiding the total takes priority; the party is hidden only on a call
            // where the total was already hidden.
            if (totalLbl.getVisibility() == View.VISIBLE) {
                isPerformed = true;
                hideTotal(view, totalLbl, 0);
            }

            if (!isPerformed && party.getVisibility() == View.VISIBLE) {
                hideParty(view, party, 0);
            }
        }
    }

    /**
     * Hides the total label, total box, divider and goods list together. Animation starts at once
     * when enabled, and the views are set GONE after delayMillis, which is 0 at every call in this
     * class.
     */
    private void hideTotal(View view, View lblField, int delayMillis) {
        final View fTotalLbl = lblField;
        final View fTotalForm = view.findViewById(R.id.total_box);
        final View fTotalDivider = view.findViewById(R.id.view_divider2);
        final View fGoodsList = view.findViewById(R.id.content);
        if (isAnimationEnabled()) {
            RevealAnimator.hide(getActivity(), fTotalLbl);
            RevealAnimator.hide(getActivity(), fTotalForm);
            RevealAnimator.hide(getActivity(), fTotalDivider);
            RevealAnimator.hide(getActivity(), fGoodsList);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getMainActivity() == null || getMainActivity().isClosing()) return;

                fTotalLbl.setVisibility(View.GONE);
                fTotalForm.setVisibility(View.GONE);
                fTotalDivider.setVisibility(View.GONE);
                fGoodsList.setVisibility(View.GONE);
            }
        }, delayMillis);
    }

    /**
     * Posts the hide animation after delayMillis and sets the field and label GONE 310 ms after
     * that. For example, a delay of 0 hides them at 310 ms.
     */
    private void hideParty(View view, View fieldView, final int delayMillis) {
        final View fPartyField = fieldView;
        final View fPartyLbl = view.findViewById(R.id.party_lbl);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getMainActivity() == null || getMainActivity().isClosing()) return;

                if (isAnimationEnabled()) {
                    RevealAnimator.hide(getActivity(), fPartyField);
                    RevealAnimator.hide(getActivity(), fPartyLbl);
                }
            }
        }, delayMillis);
        new Handler().postDelayed(new Runnable() { // после анимации скрываем
            @Override
            public void run() {
                if (getMainActivity() == null || getMainActivity().isClosing()) return;

                fPartyField.setVisibility(View.GONE);
                fPartyLbl.setVisibility(View.GONE);
            }
        }, 310 + delayMillis);
    }

    /**
     * Lays the form out again after rows or fields were added or shown, so the scrolling form
     * takes their size.
     */
    private void refreshLayout() {
        // Does nothing while the fragment has no view.
        View view = getView();
        if (view != null) {
            rowsContainer.requestLayout();
            view.requestLayout();
        }
    }

    /**
     * Shows the comment field and label and focuses the field. Unlike the note button's toggle,
     * this never hides the field.
     */
    private void showComment() {
        final EditText commentFld = (EditText) getView().findViewById(R.id.comment);
        commentFld.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.comment_lbl).setVisibility(View.VISIBLE);

        commentFld.setFocusableInTouchMode(true);
        commentFld.setFocusable(true);
        commentFld.requestFocus();

        refreshLayout();
    }

    /**
     * Hides the keyboard, shows the alarm spinner 500 ms later, then clicks it 400 ms after that
     * to open its choices. The whole sequence takes about 900 ms, and each step checks that the
     * activity is still open.
     */
    private void showAlarm() {
        hideKeyboard();
        new Handler().postDelayed(new Runnable() { // после скрытия клавиатуры показываем поле alarm
            @Override
            public void run() {
                if (getMainActivity() == null || getMainActivity().isClosing()) return;

                final SpinnerBox alarmFld = (SpinnerBox) getView().findViewById(R.id.alarm);
                alarmFld.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.alarm_lbl).setVisibility(View.VISIBLE);

                new Handler().postDelayed(new Runnable() {// дадим время на анимацию показа поля alarm
                    @Override
                    public void run() {
                        if (getMainActivity() == null || getMainActivity().isClosing()) return;

                        alarmFld.performClick();
                    }
                }, 400L);
            }
        }, 500L);
    }

    @Override
    protected int getMenuResource() {
        return R.menu.save_and_comment_and_alarm;
    }

    @Override
    protected void setupMenu(Menu menu) {
        // A menu item that has an action view does not pass clicks on that view to
        // onOptionsItemSelected, so each button gets its own listener here. These listeners call
        // showComment and showAlarm without checking isAnimationEnabled.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View commentBtn = inflater.inflate(R.layout.menu_comment_btn, null);
        menu.findItem(R.id.comment).setActionView(commentBtn);
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View item_view) {
                hapticOnClick(item_view);
                showComment();
            }
        });

        View alarmBtn = inflater.inflate(R.layout.menu_alarm_btn, null);
        menu.findItem(R.id.alarm).setActionView(alarmBtn);
        alarmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View item_view) {
                hapticOnClick(item_view);
                showAlarm();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Gives haptic feedback for every item, including those passed on to the superclass.
        hapticFeedback((View) null);

        if (item.getItemId() == R.id.comment) {
            // The comment and alarm actions are ignored while isAnimationEnabled is true.
            if (!isAnimationEnabled()) {
                showComment();
            }
        } else if (item.getItemId() == R.id.alarm) {
            if (!isAnimationEnabled()) {
                showAlarm();
            }
        } else {
            // Items other than comment and alarm go to the base handling, which reports whether it
            // handled them.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


}
