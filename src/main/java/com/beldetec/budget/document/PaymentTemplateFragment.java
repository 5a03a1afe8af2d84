/*
 * Edits one row of the payment_template table, a recurring payment with its own reminder. The
 * fragment builds a two-page pager, and the head page registers its view through setPanelView;
 * once both panel views are known, refreshViews passes the root view to the inherited
 * populateView. The overrides here supply the preference defaults for an empty form, the joined
 * row query and the mapping from cursor columns to widgets. On save, fillValues must run before
 * onDocumentSaved because it leaves the computed reminder time in a field that onDocumentSaved
 * reads. The static helpers let the home screen pick a new date and write next_date and
 * reminder_date straight to the table.
 */
package com.beldetec.budget.document;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.TitledScreen;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.ReportPagerAdapter;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SlidingTabLayout;
import com.beldetec.budget.widget.SpinnerBox;
import com.beldetec.budget.widget.datetimepicker.DateTimeListener;
import com.beldetec.budget.widget.datetimepicker.DateTimePicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PaymentTemplateFragment extends DocumentEditFragment implements View.OnClickListener, SpinnerBox.ItemSelectionCallback{

    /**
     * headerView and bodyView stay null until setPanelView registers them; refreshViews does
     * nothing until both are set, so showEmptyState can rely on headerView.
     */
    private View headerView;
    private View bodyView;
    private SlidingTabLayout tabLayout;
    /**
     * Written by fillValues and read by onDocumentSaved, so it carries the reminder time from
     * building the row to the alarm check; 0 means no reminder time.
     */
    private long reminderDate;
    /**
     * Cleared and refilled by setupPager so that a recreated view does not add duplicate pages;
     * index 0 is the head panel and index 1 the detail tab.
     */
    private final ArrayList<TitledScreen> pages = new ArrayList<TitledScreen>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_template, container, false);
        // getTableName reads this back later, so queryDocument selects from payment_template.
        setTableName("payment_template");
        setReloadSuppressed(true);
        // This fragment is the click listener, and onClick compares the clicked view with
        // saveButton.
        saveButton = initSaveButton(rootView, this, false);
        return rootView;
    }

    /**
     * Runs on every setPanelView call but only acts once both panels are known; it assumes
     * getView() is already non-null by then.
     */
    public void refreshViews() {
        if (headerView != null && bodyView != null) {
            populateView(getView());
            // The note button toggles the comment field, which hideEmptyComment may just have
            // hidden.
            getView().findViewById(R.id.bottom_menu_note).setOnClickListener(this);
            hideEmptyComment(getView());
        }
    }

    /**
     * An empty or null comment hides both the field and its label; the note button can show them
     * again.
     */
    private void hideEmptyComment(View view) {
        EditText edt = (EditText) view.findViewById(R.id.comment);
        if (edt.getText() == null || "".equals(edt.getText().toString())) {
            edt.setVisibility(View.GONE);
            view.findViewById(R.id.comment_lbl).setVisibility(View.GONE);
        }
    }

    public void setPanelView(boolean isHeader, View view) {
        if (isHeader) {
            headerView = view;
        } else {
            bodyView = view;
        }
        refreshViews();
    }

    public void onPanelToggle(boolean isHeader, boolean expand) {
    }

    @Override
    protected void showEmptyState(View view) {

        // New templates start with the currency, party and account stored in the private
        // CONFIGURATION_VALUES preferences.
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "CONFIGURATION_VALUES",
                Context.MODE_PRIVATE);
        HashMap<String, ?> values = (HashMap<String, ?>) prefs.getAll();
        SelectBox currency = (SelectBox) view.findViewById(R.id.currency);
        SelectBox party = (SelectBox) getView().findViewById(R.id.party);
        SelectBox account = (SelectBox) getView().findViewById(R.id.account);
        currency.setEntity((Long) values.get("operational_currency_id"),
                (String) values.get("operational_currency_name"));
        party.setEntity((Long) values.get("party_id"),
                (String) values.get("party_name"));
        account.setEntity((Long) values.get("account_id"), (String) values.get("account_name"));
        // The document date is on the head panel, so this depends on refreshViews having checked
        // headerView first.
        DateTimeBox docDate = (DateTimeBox) headerView.findViewById(R.id.doc_date);
        docDate.setTimeAndRefresh(new Date().getTime());
        // A new template starts as a transaction, and that code selects the type spinner and sets
        // the initial field layout.
        String docType = DocumentKind.TRANSACTION.getCode();
        SpinnerBox direction = (SpinnerBox) view.findViewById(R.id.direction);
        direction.populate(directionItems(), null);
        SpinnerBox type = (SpinnerBox) view.findViewById(R.id.type);
        type.populate(documentTypeItems(), docType);
        // The type spinner reports changes to onItemChosen, which switches the layout for the
        // chosen kind.
        type.setCallbackListener(this);
        SpinnerBox repetition = (SpinnerBox) view.findViewById(R.id.repetition);
        repetition.populate(repetitionItems(), null);
        SpinnerBox alarm = (SpinnerBox) view.findViewById(R.id.alarm);
        // The reminder starts as NONE; onItemChosen shows the custom time box only when MY_TIME is
        // chosen.
        alarm.populate(reminderItems(), TaskAlarm.NONE.getCode());
        alarm.setCallbackListener(this);
        DateTimeBox dateTimeBox = (DateTimeBox) view.findViewById(R.id.alarm_date);
        // The custom reminder time starts at the document date, so switching to MY_TIME shows a
        // reasonable value.
        dateTimeBox.setTimeAndRefresh(docDate.getTime());
        updateFieldVisibility(docType);
    }

    @Override
    protected void fillValues(ContentValues values) {
        // The repetition is read first because it is used twice: as a column value and to derive
        // next_date when none is set.
        String repetition = ((SpinnerBox) getView().findViewById(R.id.repetition))
                .getEntityKey();

        values.put("currency_id",
                ((SelectBox) getView().findViewById(R.id.currency)).getEntityId());
        values.put("account_id",
                ((SelectBox) getView().findViewById(R.id.account)).getEntityId());
        values.put("category_id",
                ((SelectBox) getView().findViewById(R.id.category)).getEntityId());
        values.put("party_id",
                ((SelectBox) getView().findViewById(R.id.party)).getEntityId());
        values.put("direction",
                ((SpinnerBox) getView().findViewById(R.id.direction)).getEntityKey());
        values.put("amount",
                ((CalculatorBox) getView().findViewById(R.id.amount)).getDigitalValue());
        values.put("repetition", repetition);
        // Checkbox states are stored as 1 or 0, and onCursorLoaded treats only 1 as checked.
        values.put("autocreation",
                ((CheckBox) getView().findViewById(R.id.autocreate)).isChecked() ?
                        1 : 0);
        values.put("active",
                ((CheckBox) getView().findViewById(R.id.active)).isChecked() ?
                        1 : 0);
        Long nextDate = ((DateTimeBox) getView().findViewById(R.id.next_date)).getTime();
        // With no next date entered, the next date is derived from the repetition and the document
        // date through the inherited nextRecurringDate.
        if (nextDate == null) {
            nextDate = nextRecurringDate(repetition, ((DateTimeBox) getView().findViewById(R.id.doc_date)).getTime());
        }
        values.put("next_date", nextDate);
        values.put("title",
                ((EditText) getView().findViewById(R.id.title)).getText().toString());
        values.put("doc_type",
                ((SpinnerBox) getView().findViewById(R.id.type)).getEntityKey());
        values.put("currency_to_id",
                ((SelectBox) getView().findViewById(R.id.currencyTo)).getEntityId());
        values.put("account_to_id",
                ((SelectBox) getView().findViewById(R.id.accountTo)).getEntityId());
        values.put("amount_to",
                ((CalculatorBox) getView().findViewById(R.id.amountTo)).getDigitalValue());
        String reminderType = ((SpinnerBox) getView().findViewById(R.id.alarm)).getEntityKey();
        long myTime = ((DateTimeBox) getView().findViewById(R.id.alarm_date)).getTime();
        // The reminder time depends on the reminder kind, the next date and the custom time; it is
        // kept in the field for onDocumentSaved as well as stored in the row.
        reminderDate = TaskFragment.computeReminderTime(reminderType, nextDate, myTime);
        values.put("reminder_type", reminderType);
        values.put("reminder_date", reminderDate);

        // Same invalidation that updateNextDates makes after its direct update, so template data
        // on the home screen is not left stale.
        HomeFragment.invalidateTemplates();
    }

    @Override
    protected void onDocumentSaved(long documentId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                HandyApplication.getAppContext());
        // A stored value of 0 means no alarm time is recorded. Example: a reminder at 10:00 with a
        // pending alarm at 12:00 restarts the service; a pending alarm at 08:00 that is still in
        // the future leaves it alone; a reminder of 0 never restarts it.
        long nextActivation = prefs.getLong("NEXT_ALARM_TIME", 0);
        // reschedule when the new reminder comes before the pending alarm or no valid alarm is pending
        if (reminderDate > 0 &&
                (reminderDate < nextActivation ||
                        nextActivation == 0 ||
                        nextActivation < System.currentTimeMillis())) {
            getMainActivity().startAlarmService();
        }
    }

    @Override
    protected Cursor queryDocument(long templateId) {
        String from = getTableName();
        // LEFT JOINs keep the template row even when a referenced currency, party, account or
        // category is missing, and the aliases give the *_name columns that onCursorLoaded reads.
        // Currency and account are each joined twice, for the source and the target side.
        String query = "SELECT a.* ," +
                "b.name AS currency_name," +
                "s.name AS currency_to_name," +
                "c.name AS party_name," +
                "d.name AS account_name," +
                "h.name AS account_to_name," +
                "e.name AS category_name" +
                " FROM " + from + " a  " +
                "LEFT JOIN currency b ON a.currency_id = b.id " +
                "LEFT JOIN currency s ON a.currency_to_id = s.id " +
                "LEFT JOIN party c ON a.party_id = c.id " +
                "LEFT JOIN account d ON a.account_id = d.id " +
                "LEFT JOIN account h ON a.account_to_id = h.id " +
                "LEFT JOIN category e ON a.category_id = e.id " +
                "WHERE a.id = '" + templateId + "'";
        return HandyApplication.getDatabase()
                .getReadableDatabase().rawQuery(query, new String[]{});
    }

    @Override
    protected void onCursorLoaded(View view, Cursor cursor, long documentId) {
        // Copies each column of the current cursor row into its widget, then applies the same
        // visibility rules as a new template.
        String value;
        SelectBox box = (SelectBox) view.findViewById(R.id.currency);
        box.setEntity(cursor.getLong(cursor.getColumnIndex("currency_id")), cursor
                .getString(cursor.getColumnIndex("currency_name")));
        box = (SelectBox) view.findViewById(R.id.currencyTo);
        box.setEntity(cursor.getLong(cursor.getColumnIndex("currency_to_id")), cursor
                .getString(cursor.getColumnIndex("currency_to_name")));
        value = cursor.getString(cursor.getColumnIndex("direction"));
        SpinnerBox spinner = (SpinnerBox) view.findViewById(R.id.direction);
        // The spinners are filled from the same item lists as in showEmptyState, with the stored
        // code as the selection.
        spinner.populate(directionItems(), value);
        String docType = cursor.getString(cursor.getColumnIndex("doc_type"));
        spinner = (SpinnerBox) view.findViewById(R.id.type);
        spinner.populate(documentTypeItems(), docType);
        spinner.setCallbackListener(this);
        box = (SelectBox) view.findViewById(R.id.account);
        box.setEntity(cursor.getLong(cursor.getColumnIndex("account_id")), cursor
                .getString(cursor.getColumnIndex("account_name")));
        box = (SelectBox) view.findViewById(R.id.accountTo);
        box.setEntity(cursor.getLong(cursor.getColumnIndex("account_to_id")), cursor
                .getString(cursor.getColumnIndex("account_to_name")));
        box = (SelectBox) view.findViewById(R.id.party);
        box.setEntity(cursor.getLong(cursor.getColumnIndex("party_id")), cursor
                .getString(cursor.getColumnIndex("party_name")));
        box = (SelectBox) view.findViewById(R.id.category);
        box.setEntity(cursor.getLong(cursor.getColumnIndex("category_id")), cursor
                .getString(cursor.getColumnIndex("category_name")));
        // Both amounts go into the calculators as text, the form in which the cursor hands them
        // over.
        value = cursor.getString(cursor.getColumnIndex("amount_to"));
        CalculatorBox calc = (CalculatorBox) view.findViewById(R.id.amountTo);
        calc.setText(value);
        value = cursor.getString(cursor.getColumnIndex("amount"));
        calc = (CalculatorBox) view.findViewById(R.id.amount);
        calc.setText(value);
        value = cursor.getString(cursor.getColumnIndex("repetition"));
        spinner = (SpinnerBox) view.findViewById(R.id.repetition);
        spinner.populate(repetitionItems(), value);
        // nextDate is used twice: in the next-date box and, below, as the seed for the reminder
        // time box.
        long nextDate = cursor.getLong(cursor.getColumnIndex("next_date"));
        DateTimeBox date = (DateTimeBox) view.findViewById(R.id.next_date);
        date.setTimeAndRefresh(nextDate);
        int autoCreate = cursor.getInt(cursor.getColumnIndex("autocreation"));
        CheckBox check = (CheckBox) view.findViewById(R.id.autocreate);
        check.setChecked(autoCreate == 1);
        int active = cursor.getInt(cursor.getColumnIndex("active"));
        check = (CheckBox) view.findViewById(R.id.active);
        check.setChecked(active == 1);
        EditText label = (EditText) view.findViewById(R.id.title);
        label.setText(cursor.getString(cursor.getColumnIndex("title")));
        String reminderType = cursor.getString(cursor.getColumnIndex("reminder_type"));
        spinner = (SpinnerBox) view.findViewById(R.id.alarm);
        spinner.populate(reminderItems(), reminderType);
        // The alarm spinner and its label are forced visible for loaded templates.
        spinner.setVisibility(View.VISIBLE);
        view.findViewById(R.id.alarm_lbl).setVisibility(View.VISIBLE);
        spinner.setCallbackListener(this);
        DateTimeBox dateTimeBox = (DateTimeBox) view.findViewById(R.id.alarm_date);
        // Only MY_TIME shows the stored reminder_date and reveals its box. Other kinds put the
        // next date into the hidden box, so switching to MY_TIME later starts from that date.
        if (TaskAlarm.MY_TIME.getCode().equals(reminderType)) {
            dateTimeBox.setTimeAndRefresh(cursor.getLong(cursor.getColumnIndex("reminder_date")));
            dateTimeBox.setVisibility(View.VISIBLE);
            view.findViewById(R.id.time_lbl).setVisibility(View.VISIBLE);
        } else {
            dateTimeBox.setTimeAndRefresh(nextDate);
        }
        // Applied last, after the type spinner holds the stored kind, so the layout matches the
        // loaded doc_type.
        updateFieldVisibility(docType);
    }

    @Override
    protected boolean validateFields() {
        // every box is validated so that each one can show its own error
        boolean amountValid = ((CalculatorBox) getView().findViewById(R.id.amount)).validateInput();
        // Only amount, currency and account are required. Example: with a bad amount and no
        // account, both boxes show their errors and the result is false.
        boolean currencyValid = ((SelectBox) getView().findViewById(R.id.currency)).validate();
        boolean accountValid = ((SelectBox) getView().findViewById(R.id.account)).validate();
        return amountValid && accountValid && currencyValid;
    }

    @Override
    public void onViewCreated(View parent, Bundle savedState) {
        // setupPager must run before setupTabColors, which uses the tabLayout that setupPager
        // assigns.
        super.onViewCreated(parent, savedState);
        setupPager(parent);
        setupTabColors();
    }

    private void setupPager(View parent) {
        PaymentTemplateHeadFragment headPanel = new PaymentTemplateHeadFragment();
        // The head panel needs this parent so that its onResume can call setPanelView(true, ...).
        headPanel.setParent(this);

        DetailTabFragment detailPanel = new DetailTabFragment();
        detailPanel.setListener(this);

        pages.clear();
        pages.add(headPanel);
        pages.add(detailPanel);
        ViewPager pager = (ViewPager) parent.findViewById(R.id.viewpager);
        ReportPagerAdapter adapter = new ReportPagerAdapter(this, getChildFragmentManager(), pages);
        pager.setAdapter(adapter);
        tabLayout = (SlidingTabLayout) parent.findViewById(R.id.slidingTabLayout);
        tabLayout.setViewPager(pager);
        // The pager opens on the head page, index 0.
        pager.setCurrentItem(0);
    }

    private void setupTabColors() {
        // For every tab position, the indicator and divider use the toolbar color resolved from
        // the activity's current theme on each call.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @SuppressWarnings("ResourceType")
            @Override
            public int getIndicatorColor(int position) {
                return BaseBudgetFragment.resolveThemeColor(
                        getMainActivity().getTheme(),
                        R.attr.handyToolBarColor);
            }

            @SuppressWarnings("ResourceType")
            @Override
            public int getDividerColor(int position) {
                return BaseBudgetFragment.resolveThemeColor(
                        getMainActivity().getTheme(),
                        R.attr.handyToolBarColor);
            }
        });
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.payment_template);
    }

    @Override
    public void onClick(View view) {
        // The save button and the R.id.save view both do a full save(true); preliminary_save calls
        // save(false).
        hapticOnLongClick(view);

        if (view.equals(saveButton)) {
            save(true);
        } else if (view.getId() == R.id.save) {
            save(true);
        } else if (view.getId() == R.id.preliminary_save) {
            save(false);
        } else if (view.getId() == R.id.bottom_menu_note) {
            // The note button flips the comment and its label together. Example: a visible comment
            // becomes GONE on one tap and returns on the next.
            boolean visible = getView().findViewById(R.id.comment).getVisibility() == View.VISIBLE;
            getView().findViewById(R.id.comment).setVisibility(visible ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.comment_lbl).setVisibility(visible ? View.GONE : View.VISIBLE);
            shakeView(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bottom bar stays hidden while this editor is resumed, and onPause shows it again.
        hideBottomBar(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
        showBottomBar(getView());
    }

    @Override
    public void onItemChosen(long id, String key, String label, String extra) {
        // In this class only the alarm and type spinners register this callback, so any id other
        // than the alarm is the type spinner and key is a document type code.
        if (id == R.id.alarm) {
            DateTimeBox dateTimeBox = (DateTimeBox) getView().findViewById(R.id.alarm_date);
            TextView timeLbl = (TextView) getView().findViewById(R.id.time_lbl);
            // The custom time box and its label are shown only for MY_TIME and hidden for every
            // other reminder kind.
            if (TaskAlarm.MY_TIME.getCode().equals(key)) {
                dateTimeBox.setVisibility(View.VISIBLE);
                timeLbl.setVisibility(View.VISIBLE);
            } else {
                dateTimeBox.setVisibility(View.GONE);
                timeLbl.setVisibility(View.GONE);
            }
        } else {
            updateFieldVisibility(key);
        }
    }

    // shows the fields that belong to the chosen document type
    private void updateFieldVisibility(String key) {
        // A transfer relabels the account as "from", hides direction, party and category, and
        // shows the target account but not a target amount.
        if (DocumentKind.TRANSFER.getCode().equals(key)) {
            ((TextView)getView().findViewById(R.id.account_lbl)).setText(R.string.from_lbl);
            getView().findViewById(R.id.direction).setVisibility(View.GONE);
            getView().findViewById(R.id.direction_lbl).setVisibility(View.GONE);
            getView().findViewById(R.id.party).setVisibility(View.GONE);
            getView().findViewById(R.id.party_lbl).setVisibility(View.GONE);
            getView().findViewById(R.id.category).setVisibility(View.GONE);
            getView().findViewById(R.id.category_lbl).setVisibility(View.GONE);
            getView().findViewById(R.id.accountTo).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.accountTo_lbl).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.amountTo_box).setVisibility(View.GONE);
            getView().findViewById(R.id.amountTo_lbl).setVisibility(View.GONE);
        } else if (DocumentKind.EXCHANGE.getCode().equals(key)) {
            ((TextView)getView().findViewById(R.id.account_lbl)).setText(R.string.from_lbl);
            getView().findViewById(R.id.direction).setVisibility(View.GONE);
            getView().findViewById(R.id.direction_lbl).setVisibility(View.GONE);
            getView().findViewById(R.id.party).setVisibility(View.GONE);
            getView().findViewById(R.id.party_lbl).setVisibility(View.GONE);
            getView().findViewById(R.id.category).setVisibility(View.GONE);
            getView().findViewById(R.id.category_lbl).setVisibility(View.GONE);
            getView().findViewById(R.id.accountTo).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.accountTo_lbl).setVisibility(View.VISIBLE);
            // Exchange is the only kind that shows the target amount, since here the two sides can
            // differ in currency.
            getView().findViewById(R.id.amountTo_box).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.amountTo_lbl).setVisibility(View.VISIBLE);
        } else {
            ((TextView)getView().findViewById(R.id.account_lbl)).setText(R.string.account_lbl);
            getView().findViewById(R.id.direction).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.direction_lbl).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.party).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.party_lbl).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.category).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.category_lbl).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.accountTo).setVisibility(View.GONE);
            getView().findViewById(R.id.accountTo_lbl).setVisibility(View.GONE);
            getView().findViewById(R.id.amountTo_box).setVisibility(View.GONE);
            getView().findViewById(R.id.amountTo_lbl).setVisibility(View.GONE);
        }
    }

    private ArrayList<SpinnerBox.Data> directionItems() {
        // One entry per DocumentType.regularTypes() value, pairing its code with its label string.
        ArrayList<SpinnerBox.Data> grDirections = new ArrayList<SpinnerBox.Data>();
        DocumentType[] values = DocumentType.regularTypes();
        for (DocumentType type : values) {
            grDirections.add(new SpinnerBox.Data(type.getCode(), getString(type.getLabelResId())));
        }
        return grDirections;
    }

    private ArrayList<SpinnerBox.Data> documentTypeItems() {
        // The four document kinds in fixed order; these codes are what updateFieldVisibility
        // compares against.
        ArrayList<SpinnerBox.Data> grDirections = new ArrayList<SpinnerBox.Data>();
        grDirections.add(new SpinnerBox.Data(DocumentKind.TRANSACTION.getCode(), getString(R.string.transaction_tab)));
        grDirections.add(new SpinnerBox.Data(DocumentKind.TRANSFER.getCode(), getString(R.string.transfer_tab)));
        grDirections.add(new SpinnerBox.Data(DocumentKind.EXCHANGE.getCode(), getString(R.string.exchange_tab)));
        grDirections.add(new SpinnerBox.Data(DocumentKind.LOAN.getCode(), getString(R.string.loan_tab)));
        return grDirections;
    }

    private ArrayList<SpinnerBox.Data> repetitionItems() {
        // One entry for every Repetition value; the chosen code is stored and also passed to
        // nextRecurringDate.
        ArrayList<SpinnerBox.Data> grDirections = new ArrayList<SpinnerBox.Data>();
        Repetition[] values = Repetition.values();
        for (Repetition repetition : values) {
            grDirections.add(new SpinnerBox.Data(repetition.getCode(), getString(repetition.getLabelResId())));
        }
        return grDirections;
    }

    private ArrayList<SpinnerBox.Data> reminderItems() {
        // One entry for every TaskAlarm value, including NONE and MY_TIME, which the reminder
        // logic checks for.
        ArrayList<SpinnerBox.Data> grDirections = new ArrayList<SpinnerBox.Data>();
        TaskAlarm[] values = TaskAlarm.values();
        for (TaskAlarm alarm : values) {
            grDirections.add(new SpinnerBox.Data(alarm.getCode(), getString(alarm.getLabelResId())));
        }
        return grDirections;
    }

    /**
     * Opens a date-time picker at the given date for one template, and writes the result without
     * opening the editor.
     */
    public static void showDatePicker(final MainActivity act, final long templateId, Date date, final String period, final HomeFragment fragment) {
        DateTimeListener listener = new DateTimeListener() {

                @Override
                public void onDateTimeSet(Date result) {
                    // period is used as the reminder kind, and the chosen date is passed as both
                    // the next date and the custom time. A cancelled picker changes nothing.
                    long reminderDate = TaskFragment.computeReminderTime(period, result.getTime(), result.getTime());
                    PaymentTemplateFragment.updateNextDates(templateId, result.getTime(), reminderDate, fragment);
                }

                @Override
                public void onDateTimeCancel() {
                }
            };
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                HandyApplication.getAppContext());
        // The clock format follows HOUR_TIME_24 (12-hour by default), and theme 1 is used for the
        // dark theme, 2 otherwise.
        DateTimePicker dateTimePicker = new DateTimePicker.DateTimePickerBuilder(act.getSupportFragmentManager())
                .setListener(listener)
                .setInitialDate(date)
                .setIs24HourTime(prefs.getBoolean("HOUR_TIME_24", false))
                .setIndicatorColor(BaseBudgetFragment.resolveThemeColor(act.getTheme(), R.attr.handySelectionText))
                .setDisplayType(DateTimePicker.DateDisplayType.FULL)
                .setTheme(BaseActivity.isDarkTheme() ? 1 : 2)
                .build();
        dateTimePicker.show();
    }

    /**
     * Writes only next_date and reminder_date for one template id inside a transaction; fragment
     * may be null when there is no home screen to refresh.
     */
    public static void updateNextDates(final long templateId, long nextDate, long reminderDate, HomeFragment fragment) {
        SQLiteDatabase db = HandyApplication.getDatabase()
                .getWritableDatabase();
        db.beginTransaction();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE ").append("payment_template")
                    .append(" SET ")
                    .append("next_date").append(" =?,")
                    .append("reminder_date").append(" =?")
                    .append(" WHERE ").append("id").append(" = ? ");
            SQLiteStatement stmt = db.compileStatement(sb.toString());
            // The bind indexes follow the placeholder order: next_date, reminder_date, then id.
            stmt.bindLong(1, nextDate);
            stmt.bindLong(2, reminderDate);
            stmt.bindLong(3, templateId);
            stmt.execute();
            HomeFragment.invalidateTemplates();
            db.setTransactionSuccessful();
            if (fragment != null) {
                fragment.refreshTemplateSection();
                fragment.reloadRows(false);
            }
        } catch (Exception e) {
            // A failure is shown as a toast and then rethrown. If it happens before
            // setTransactionSuccessful, endTransaction rolls back the update.
            BaseActivity.showToast(HandyApplication.getAppContext(), "ERROR: " + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }
}
