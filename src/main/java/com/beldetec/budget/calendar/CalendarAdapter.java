/*
 * Builds the day cells of a month calendar grid and marks each day with entries read from the app
 * database and the device calendar. The constructor or refresh reads a params map into date
 * filters and layout flags. refresh then works out the month's millisecond range and runs five
 * loaders. Each loader adds CalendarEvent entries and boolean flags to one shared map of
 * CalendarDay keyed by midnight dates. getView inflates or reuses a TextView, and styleCell
 * colours it from the range, disabled and selected rules, then stacks marker drawables taken from
 * that map. refresh has to run before cells can show markers, and readParams needs the params map
 * to hold startDayOfWeek, sixWeeksInCalendar and squareTextViewCell.
 */
package com.beldetec.budget.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;
import com.beldetec.budget.database.DatabaseHelper;
import com.beldetec.budget.document.DocumentKind;
import com.beldetec.budget.document.DocumentStatus;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.document.Repetition;
import com.beldetec.budget.document.TaskPriority;

import util.date.CalendarDateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Adapter for a grid view where each position is one CalendarDateTime from days, and the view for
 * each position is a styled TextView cell.
 */
public class CalendarAdapter extends BaseAdapter {
    protected Context context;
    /**
     * readParams reads these keys from the map: disableDates, selectedDates, _minDateTime,
     * _maxDateTime, startDayOfWeek, sixWeeksInCalendar and squareTextViewCell.
     */
    protected HashMap<String, Object> params;
    /**
     * Grid from CalendarRangeFactory.getDaysGrid, including leading and trailing days of
     * neighbouring months; adapter positions index straight into this list.
     */
    protected ArrayList<CalendarDateTime> days;
    /**
     * Month of the displayed grid, 1 to 12 as CalendarDateTime counts it; styleCell compares each
     * cell's month with it to dim days of other months.
     */
    protected int month;
    protected int year;

    protected ArrayList<CalendarDateTime> disableDates;
    /**
     * Lookup set for disableDates: the stored value 1 is never read, and only containsKey is used
     * so each cell check is a single hash lookup.
     */
    protected final HashMap<CalendarDateTime, Integer> disabledDateMap = new HashMap<CalendarDateTime, Integer>();
    protected ArrayList<CalendarDateTime> selectedDates ;
    protected final HashMap<CalendarDateTime, Integer> selectedDateMap = new HashMap<CalendarDateTime, Integer>();

    /**
     * Per-day markers and events, keyed by a CalendarDateTime at midnight; styleCell and
     * getDayInfo look it up with grid dates, so loaders must build keys the same way.
     */
    protected final HashMap<CalendarDateTime, CalendarDay> dayItems = new HashMap<CalendarDateTime, CalendarDay>();

    protected Resources resources;
    /**
     * Cached current date at midnight; getToday fills it lazily and refreshToday recomputes it
     * when the date may have changed.
     */
    protected CalendarDateTime today;
    /**
     * Lower and upper bounds of the enabled range; a null bound leaves that side unlimited in
     * styleCell.
     */
    protected CalendarDateTime minDate;
    protected CalendarDateTime maxDate;

    /**
     * Uses the same numbering as CalendarDateTime.getDayOfWeek; getDaysGrid treats the day before
     * it as the week's last column, with 1 wrapping to 7.
     */
    protected int startDayOfWeek;
    protected boolean sixWeeksInCalendar;
    protected boolean squareCells;

    /**
     * Chooses the orange marker over the grey one for device calendar events when the dark theme
     * is active.
     */
    private boolean useOrangeMarker = false;

    /**
     * Constructor
     *
     */
    public CalendarAdapter() {
        // Only the marker colour is set here; context, params and days stay null until assigned,
        // and getView and refresh need them.
        useOrangeMarker = BaseActivity.isDarkTheme();
    }

    /**
     * Constructor
     *
     * @param context
     * @param month
     * @param year
     * @param params
     */
    public CalendarAdapter(Context context, int month, int year, HashMap<String, Object> params) {
        this.month = month;
        this.year = year;
        this.context = context;
        this.params = params;

        // Resources are cached before readParams runs.
        this.resources = context.getResources();
        // month and year must already be set, because readParams builds the days grid from them.
        readParams();

        useOrangeMarker = BaseActivity.isDarkTheme();
    }

    /**
     * set display month
     *
     * @param date
     */
    public void setDisplayMonth(CalendarDateTime date) {
        // Only the grid is rebuilt; dayItems keeps the previous entries until refresh loads the
        // new month's markers.
        this.month = date.getMonth();
        this.year = date.getYear();
        this.days = CalendarRangeFactory.getDaysGrid(month, year, startDayOfWeek, sixWeeksInCalendar);
    }

    /**
     * Get dates to display
     *
     * @return list
     */
    public ArrayList<CalendarDateTime> getDays() {
        return this.days;
    }

    /**
     * Update params
     *
     * @param params
     */
    public void setParams(HashMap<String, Object> params) {
        // The map is stored and the markers are dropped, but readParams does not run here, so
        // filters and layout flags keep their old values until refresh.
        this.params = params;

        this.dayItems.clear();
    }

    /**
     * Update param
     *
     * @param params
     */
    public void refresh(HashMap<String, Object> params) {
        this.params = params;

        // Every loader appends to existing CalendarDay entries, so the map is emptied first to
        // keep reloads from doubling events.
        this.dayItems.clear();

        readParams();

        // The range runs from midnight on day 1 to the last millisecond of the last day. Loaders
        // run in a fixed order, so events within one day are listed as templates, money motions,
        // tasks, loans, then device calendar events.
        CalendarDateTime startOfMonth = new CalendarDateTime(this.year, this.month, 1, 0, 0, 0, 0);
        // Adding daysInMonth minus one to day 1 reaches the last day; for a 30-day month that is 1
        // + 29 = 30.
        CalendarDateTime endOfMonth = startOfMonth.plusDays(startOfMonth.getDaysInMonth() - 1);

        // The last day is rebuilt at 23:59:59.999 so the inclusive upper bound in each query
        // covers that whole day.
        endOfMonth = new CalendarDateTime(this.year, this.month, endOfMonth.getDay(), 23, 59, 59, 999);

        // payments template documents
        loadPaymentTemplates(startOfMonth, endOfMonth);
        // income and expenditures
        loadMoneyMotions(startOfMonth, endOfMonth);
        // tasks
        loadTasks(startOfMonth, endOfMonth);
        // loans
        loadLoans(startOfMonth, endOfMonth);
        // calendar events
        loadCalendarEvents(startOfMonth, endOfMonth);
    }

    /**
     * Load payment templates
     *
     * @param startOfMonth
     * @param endOfMonth
     */
    private void loadPaymentTemplates(CalendarDateTime startOfMonth, CalendarDateTime endOfMonth) {
        // Templates with the on-demand repetition code are left out by the query below.
        String onDemand = Repetition.ON_DEMAND.getCode();

        // Bounds are converted to epoch milliseconds in the device zone, matching the millisecond
        // next_date values compared in SQL.
        long fromMonth = startOfMonth.toMillis(TimeZone.getDefault());
        long toMonth = endOfMonth.toMillis(TimeZone.getDefault());

        // Selects active, posted templates whose next_date falls within the month, oldest first;
        // the left join gives a null currency_name when no currency row matches.
        String pSql = "SELECT a.*, v.name AS currency_name FROM payment_template a LEFT JOIN currency v ON a.currency_id = v.id" +
                " WHERE a.active = '1' " +
                " AND a.repetition != '" + onDemand + "'" +
                " AND a.next_date >= '" + fromMonth + "'" +
                " AND a.next_date <= '" + toMonth + "'" +
                "  " +
                " AND posted = '1' " +
                " ORDER BY a.next_date";
        // Database access goes through the shared helper, built from the application context
        // rather than the adapter's context.
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context.getApplicationContext());
        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery(pSql, new String[]{});

        // Rows are walked only when the query returned some; each row adds one entry.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                long docId = cursor.getLong(cursor.getColumnIndex("id"));
                String repetition = cursor.getString(cursor.getColumnIndex("repetition"));
                // The repetition code is turned into a string resource, and that label is shown in
                // parentheses after the template title.
                int labelId = Repetition.getLabelResIdByCode(repetition);
                String repetitionLabel = context.getString(labelId);

                String title = cursor.getString(cursor.getColumnIndex("title"));
                String currencyName = cursor.getString(cursor.getColumnIndex("currency_name"));
                String amount = cursor.getString(cursor.getColumnIndex("amount"));
                long nextDate = cursor.getLong(cursor.getColumnIndex("next_date"));

                // Database-backed entries all get id 0; only device calendar events receive
                // running ids.
                CalendarEvent item = new CalendarEvent(0, title + " (" + repetitionLabel + ")");
                // Template amounts are stored as strings and go through formatAmountString, unlike
                // money motions, which hold cent values.
                item.subtitle = BaseBudgetFragment.formatAmountString(amount) + " " + currencyName;
                item.recordId = docId;
                item.docType = DocumentKind.PAYMENT_TEMPLATE.getCode();

                CalendarDateTime dateTime = CalendarDateTime.fromMillis(nextDate, TimeZone.getDefault());
                // Time of day is dropped so the key equals the midnight grid date for that day.
                CalendarDateTime dayDate = new CalendarDateTime(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), 0, 0, 0, 0);
                // Get-or-create lets several sources add to the same day without replacing earlier
                // entries.
                CalendarDay dayItem = this.dayItems.get(dayDate);
                if (dayItem == null) {
                    dayItem = new CalendarDay();
                    this.dayItems.put(dayDate, dayItem);
                }
                // This flag makes styleCell draw the magenta marker.
                dayItem.hasPaymentTemplate = true;
                dayItem.getEvents().add(item);
            }
        }
        cursor.close();
    }

    /**
     * Load money motions
     *
     * @param startOfMonth
     * @param endOfMonth
     */
    private void loadMoneyMotions(CalendarDateTime startOfMonth, CalendarDateTime endOfMonth) {
        long fromMonth = startOfMonth.toMillis(TimeZone.getDefault());
        long toMonth = endOfMonth.toMillis(TimeZone.getDefault());

        // Selects all money motions in the month with their currency and category names, ordered
        // by date_period; no posted filter is applied here.
        String pSql = "SELECT a.* ,b.name AS currency_name,c.name AS category_name FROM money_motion a " +
                " LEFT JOIN currency b ON a.currency_id = b.id" +
                " LEFT JOIN category c ON a.category_id = c.id" +
                " WHERE a.date_period >= '" + fromMonth + "'" +
                " AND a.date_period <= '" + toMonth + "' " +
                " ORDER BY date_period";
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context.getApplicationContext());
        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery(pSql, new String[]{});

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String direction = cursor.getString(cursor.getColumnIndex("direction"));
                // Rows with the TRANSFER_TO direction add neither an entry nor a flag.
                if (DocumentType.TRANSFER_TO.getCode().equals(direction)) {
                    continue;
                }
                Long datePeriod = cursor.getLong(cursor.getColumnIndex("date_period"));
                // The direction code picks the label resource used as the entry title.
                int labelResId = DocumentType.labelResIdFromCode(direction);
                String label = context.getString(labelResId);
                String currencyName = cursor.getString(cursor.getColumnIndex("currency_name"));
                String categoryName = cursor.getString(cursor.getColumnIndex("category_name"));

                // Amount is read as a whole number of cents and formatted by formatCentsAmount.
                Long amount = cursor.getLong(cursor.getColumnIndex("amount"));

                // A category name is appended in parentheses only when it is non-null and
                // non-empty.
                if (categoryName != null && !"".equals(categoryName)) {
                    label += " (" + categoryName + ")";
                }

                CalendarEvent item = new CalendarEvent(0, label);
                item.subtitle = BaseBudgetFragment.formatCentsAmount(amount) + " " + currencyName;
                // recordId and docType come from the row's doc_id and doc_type columns, so the
                // entry points at the source document rather than the motion row.
                item.recordId = cursor.getLong(cursor.getColumnIndex("doc_id"));
                item.docType = cursor.getString(cursor.getColumnIndex("doc_type"));

                CalendarDateTime dateTime = CalendarDateTime.fromMillis(datePeriod, TimeZone.getDefault());
                CalendarDateTime dayDate = new CalendarDateTime(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), 0, 0, 0, 0);
                CalendarDay dayItem = this.dayItems.get(dayDate);
                if (dayItem == null) {
                    dayItem = new CalendarDay();
                    this.dayItems.put(dayDate, dayItem);
                }
                // The checks are tried in order and only the first match sets a flag, so a
                // direction matching several checks counts once; any direction matching none
                // counts as outgoing.
                if (DocumentType.isLoanCode(direction)) {
                    dayItem.hasLoanType = true;
                } else if (DocumentType.isTransferCode(direction)) {
                    dayItem.hasTransfer = true;
                } else if (DocumentType.isExchangeCode(direction)) {
                    dayItem.hasExchange = true;
                } else if (DocumentType.isIncomingCode(direction)) {
                    dayItem.hasIncoming = true;
                } else {
                    dayItem.hasOutgoing = true;
                }

                dayItem.getEvents().add(item);
            }
        }
        cursor.close();
    }

    /**
     * Load loans
     *
     * @param startOfMonth
     * @param endOfMonth
     */
    private void loadLoans(CalendarDateTime startOfMonth, CalendarDateTime endOfMonth) {
        long fromMonth = startOfMonth.toMillis(TimeZone.getDefault());
        long toMonth = endOfMonth.toMillis(TimeZone.getDefault());
        // Only these two direction codes are kept by the loan query.
        String DIRECTION_I_BORROW = DocumentType.I_BORROW.getCode();
        String DIRECTION_I_LEND = DocumentType.I_LEND.getCode();

        // Selects posted loans whose return date falls in the month, with the borrower's party
        // name and currency name, ordered by return date.
        String pSql = "SELECT a.* ,b.name AS currency_name,c.name AS borrower_name FROM loan a " +
                " LEFT JOIN currency b ON a.currency_id = b.id" +
                " LEFT JOIN party c ON a.borrower_id = c.id" +
                " WHERE a.return_date >= '" + fromMonth + "'" +
                " AND a.return_date <= '" + toMonth + "' " +
                " AND a.posted = '1' " +
                " AND (a.direction = '" + DIRECTION_I_BORROW + "' OR a.direction = '" + DIRECTION_I_LEND + "') " +
                " ORDER BY return_date";
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context.getApplicationContext());
        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery(pSql, new String[]{});

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String borrowerName = cursor.getString(cursor.getColumnIndex("borrower_name"));
                String direction = cursor.getString(cursor.getColumnIndex("direction"));
                long returnDate = cursor.getLong(cursor.getColumnIndex("return_date"));
                String amount = cursor.getString(cursor.getColumnIndex("amount"));
                long docId = cursor.getLong(cursor.getColumnIndex("id"));
                String currencyName = cursor.getString(cursor.getColumnIndex("currency_name"));

                // The borrower name is the title; it is null when no party row matches the left
                // join.
                CalendarEvent item = new CalendarEvent(0, borrowerName);
                // Directions that DocumentType.isIncomingCode accepts get a "- " prefix, and all
                // others get "+ ".
                String prefix = DocumentType.isIncomingCode(direction) ? "- " : "+ ";
                item.subtitle = prefix + BaseBudgetFragment.formatAmountString(amount) + " " + currencyName;
                item.recordId = docId;
                item.docType = DocumentKind.LOAN.getCode();

                CalendarDateTime dateTime = CalendarDateTime.fromMillis(returnDate, TimeZone.getDefault());
                CalendarDateTime dayDate = new CalendarDateTime(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), 0, 0, 0, 0);
                CalendarDay dayItem = this.dayItems.get(dayDate);
                if (dayItem == null) {
                    dayItem = new CalendarDay();
                    this.dayItems.put(dayDate, dayItem);
                }
                // hasLoan is separate from hasLoanType, which money motions set; styleCell folds
                // both into one blue money-flow marker.
                dayItem.hasLoan = true;
                dayItem.getEvents().add(item);
            }
        }
        cursor.close();
    }

    /**
     * Load tasks
     *
     * @param startOfMonth
     * @param endOfMonth
     */
    private void loadTasks(CalendarDateTime startOfMonth, CalendarDateTime endOfMonth) {
        long fromMonth = startOfMonth.toMillis(TimeZone.getDefault());
        long toMonth = endOfMonth.toMillis(TimeZone.getDefault());
        // Tasks in any of these three statuses are left out; all other statuses are shown.
        String STATUS_DONE = DocumentStatus.DONE.getCode();
        String STATUS_ARCHIVED = DocumentStatus.ARCHIVED.getCode();
        String STATUS_CANCELLED = DocumentStatus.CANCELLED.getCode();

        String pSql = "SELECT a.* " +
                " FROM task a " +
                " WHERE a.due_date >= '" + fromMonth + "'" +
                " AND a.due_date <= '" + toMonth + "' " +
                " AND (a.status != '" + STATUS_DONE + "' AND a.status != '" + STATUS_ARCHIVED + "' AND a.status != '" + STATUS_CANCELLED + "') " +
                " ORDER BY due_date";

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context.getApplicationContext());
        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery(pSql, new String[]{});

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String priority = cursor.getString(cursor.getColumnIndex("priority"));
                String taskName = cursor.getString(cursor.getColumnIndex("name"));
                long dueDate = cursor.getLong(cursor.getColumnIndex("due_date"));
                long docId = cursor.getLong(cursor.getColumnIndex("id"));

                String title = taskName;
                CalendarEvent item = new CalendarEvent(0, title);
                // The stored priority code becomes an enum whose label resource is the subtitle.
                TaskPriority priorityEnum = TaskPriority.fromCode(priority);
                item.subtitle = context.getString(priorityEnum.getLabelResId());
                item.recordId = docId;
                item.docType = DocumentKind.TASK.getCode();

                CalendarDateTime dateTime = CalendarDateTime.fromMillis(dueDate, TimeZone.getDefault());
                CalendarDateTime dayDate = new CalendarDateTime(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), 0, 0, 0, 0);
                CalendarDay dayItem = this.dayItems.get(dayDate);
                if (dayItem == null) {
                    dayItem = new CalendarDay();
                    this.dayItems.put(dayDate, dayItem);
                }
                // Drives the yellow marker, which uses its big variant when the day also has
                // incoming money.
                dayItem.hasTask = true;
                dayItem.getEvents().add(item);
            }
        }
        cursor.close();
    }

    /**
     * Reload all calendar events
     *
     * @param startOfMonth
     * @param endOfMonth
     */
    private void loadCalendarEvents(CalendarDateTime startOfMonth, CalendarDateTime endOfMonth) {
        // Device calendar events load only when the stored calendar id set exists and is
        // non-empty; otherwise no entry or flag comes from this source.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final Set<String> accountList = pref.getStringSet("CALENDAR_SYS_ACCOUNTS", null);
        if (accountList != null && accountList.size() > 0) {
            // Builds a selection such as " (calendar_id IN ('3','7')) ", with a comma before every
            // id except the first.
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(" (calendar_id IN (");
            boolean first = true;
            for (String item : accountList) {
                if (!first) {
                    strBuilder.append(",");
                }
                strBuilder.append("'");
                strBuilder.append(item);
                strBuilder.append("'");
                first = false;
            }
            strBuilder.append(")) ");

            ContentResolver contentResolver = context.getContentResolver();
            // The column order sets the indexes 0 to 6 that the reads below use.
            final String[] INSTANCE_PROJECTION =
                            /*projection*/
                    new String[]{
                            CalendarContract.Instances.EVENT_ID,    /*0*/
                            CalendarContract.Instances.TITLE,       /*1*/
                            CalendarContract.Instances.DESCRIPTION, /*2*/
                            CalendarContract.Instances.BEGIN,       /*3*/
                            CalendarContract.Instances.END,         /*4*/
                            CalendarContract.Instances.EVENT_LOCATION,  /*5*/
                            CalendarContract.Instances.ALL_DAY,  /*6*/
                    };

            // The Instances URI takes the window's begin and end milliseconds as path segments,
            // and the provider returns the event instances that overlap that window.
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            long START_MILLIS = startOfMonth.toMillis(TimeZone.getDefault());
            long END_MILLIS = endOfMonth.toMillis(TimeZone.getDefault());
            ContentUris.appendId(builder, START_MILLIS);
            ContentUris.appendId(builder, END_MILLIS);
            // Instances arrive sorted by start time, so each day's event list keeps that order.
            Cursor cursor = contentResolver.query(builder.build(), INSTANCE_PROJECTION, strBuilder.toString(), null,
                    CalendarContract.Instances.BEGIN + " ASC");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Local counter numbering the instances from 0 within this load; it is
                    // separate from the calendar_id values in the selection.
                    int calendarId = 0;
                    do {
                        CalendarEvent item = new CalendarEvent(calendarId++, cursor.getString(1));
                        // BEGIN and END are read as strings and parsed to epoch milliseconds.
                        item.startTime = Long.parseLong(cursor.getString(3));
                        item.endTime = Long.parseLong(cursor.getString(4));
                        item.description = cursor.getString(2);
                        item.location = cursor.getString(5);
                        item.allDay = cursor.getInt(6) == 1;
                        item.eventId = cursor.getLong(0);

                        // The same CalendarEvent object is added to every day it spans. Days
                        // outside the displayed month can get entries and show markers in
                        // neighbouring-month cells.
                        // All-day events are stored at UTC midnight, so they are read in UTC.
                        TimeZone eventZone = item.allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
                        CalendarDateTime dateStart = CalendarDateTime.fromMillis(item.startTime, eventZone);
                        CalendarDateTime dateEnd = CalendarDateTime.fromMillis(item.endTime, eventZone);
                        // The do-while adds the start day even when start and end fall on the same
                        // day. An all-day instance from midnight on day 5 to midnight on day 7
                        // adds days 5 and 6. A timed instance from 22:00 to 01:00 the next day
                        // adds only its first day, because 22:00 the next day is not before 01:00.
                        do {
                            CalendarDateTime dayDate = new CalendarDateTime(dateStart.getYear(), dateStart.getMonth(), dateStart.getDay(), 0, 0, 0, 0);
                            CalendarDay dayItem = this.dayItems.get(dayDate);
                            if (dayItem == null) {
                                dayItem = new CalendarDay();
                                this.dayItems.put(dayDate, dayItem);
                            }
                            dayItem.hasCalendarEvent = true;
                            dayItem.getEvents().add(item);

                            dateStart = dateStart.plusDays(1);
                        } while (dateStart.isBefore(dateEnd));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
    }

    /**
     * Get markers for current day
     *
     * @param dateTime
     * @return CalendarDay
     */
    public CalendarDay getDayInfo(CalendarDateTime dateTime) {
        // Returns null for days with no entries; the key must be a midnight date, as grid dates
        // are.
        return this.dayItems.get(dateTime);
    }

    /**
     * read parameters
     */
    @SuppressWarnings("unchecked")
    private void readParams() {
        // Read disabled dates
        this.disableDates = (ArrayList<CalendarDateTime>) this.params.get("disableDates");
        // Both maps are rebuilt only when their list is present. When a list is absent its old map
        // entries remain, but styleCell checks the list for null first, so they are ignored.
        if (disableDates != null) {
            this.disabledDateMap.clear();
            for (CalendarDateTime date : disableDates) {
                this.disabledDateMap.put(date, 1);
            }
        }
        // Read marks
        this.selectedDates = (ArrayList<CalendarDateTime>) this.params.get("selectedDates");
        if (selectedDates != null) {
            this.selectedDateMap.clear();
            for (CalendarDateTime date : selectedDates) {
                this.selectedDateMap.put(date, 1);
            }
        }
        // A missing key gives null, which styleCell treats as no bound.
        this.minDate = (CalendarDateTime) this.params.get("_minDateTime");
        this.maxDate = (CalendarDateTime) this.params.get("_maxDateTime");

        // These three values are unboxed, so a missing key throws NullPointerException and a value
        // of the wrong type throws ClassCastException.
        this.startDayOfWeek = (Integer) this.params.get("startDayOfWeek");
        this.sixWeeksInCalendar = (Boolean) this.params.get("sixWeeksInCalendar");
        this.squareCells = (Boolean) this.params.get("squareTextViewCell");
        // initialise dates
        this.days = CalendarRangeFactory.getDaysGrid(month, year, startDayOfWeek, sixWeeksInCalendar);
    }

    /**
     * Refresh today
     */
    public void refreshToday() {
        // Recomputes today's date so the red border moves once the date has changed.
        today = CalendarRangeFactory.fromDate(new Date());
    }

    /**
     * Get today
     *
     * @return today
     */
    protected CalendarDateTime getToday() {
        // Filled on first use, so styleCell can compare cells with today without a prior
        // refreshToday call.
        if (today == null) {
            today = CalendarRangeFactory.fromDate(new Date());
        }
        return today;
    }

    /**
     * called for style every days on the calendar
     *
     * @param position index of the day in the calendar grid
     * @param cell     This is the TextView object where the style should be done.
     */
    protected void styleCell(int position, TextView cell) {
        // Sets the default text colour first; the branches below override it for other-month,
        // disabled and selected days.
        cell.setTextColor(BaseBudgetFragment.resolveThemeColor(context.getTheme(), R.attr.handyCalendarText));

        // Padding is saved because setting a background drawable can change the view's padding; it
        // is restored at the end.
        int topPadding = cell.getPaddingTop();
        int leftPadding = cell.getPaddingLeft();
        int bottomPadding = cell.getPaddingBottom();
        int rightPadding = cell.getPaddingRight();

        // position must lie within days; getCount reports that size to the grid.
        CalendarDateTime date = this.days.get(position);

        if (date.getMonth() != this.month) {
            cell.setTextColor(BaseBudgetFragment.resolveThemeColor(context.getTheme(), R.attr.handyCalendarNotCurrentMonthText));
        }

        // The min/max range check wins over the disabled list. Both give a grey cell, and both
        // still mark today with a red border on grey.
        boolean hitTest = true;
        if ((minDate != null && date.isBefore(minDate))
                || (maxDate != null && date.isAfter(maxDate))) {
            cell.setTextColor(Color.GRAY);
            cell.setBackgroundResource(R.drawable.calendar_disable_cell);
            hitTest = false;
            if (date.equals(getToday())) {
                cell.setBackgroundResource(R.drawable.calendar_red_border_gray_bg);
            }
        } else if (disableDates != null && this.disabledDateMap.containsKey(date)) {
            cell.setTextColor(Color.GRAY);
            cell.setBackgroundResource(R.drawable.calendar_disable_cell);
            hitTest = false;
            if (date.equals(getToday())) {
                cell.setBackgroundResource(R.drawable.calendar_red_border_gray_bg);
            }
        }

        // Selection applies even to disabled days and replaces their grey background; it also
        // stops the marker layers below from being drawn.
        boolean hitTestSelected = true;
        if (selectedDates != null && this.selectedDateMap.containsKey(date)) {
            // A value of -1 in CalendarScreen.selectedBackgroundRes means no drawable is set, so
            // the theme background colour is used instead.
            if (CalendarScreen.selectedBackgroundRes != -1) {
                cell.setBackgroundResource(CalendarScreen.selectedBackgroundRes);
            } else {
                Resources.Theme theme = context.getTheme();
                int backgroundColor = BaseBudgetFragment.resolveThemeColor(theme, R.attr.handyBackground);
                cell.setBackgroundColor(backgroundColor);
            }
            cell.setTextColor(CalendarScreen.selectedTextColor);
            hitTestSelected = false;
        }

        // Marker layers are built only for days that are enabled and not selected.
        if (hitTest && hitTestSelected) {
            List<Drawable> drawables = new ArrayList<>();

            Resources.Theme theme = context.getTheme();
            int backgroundColor = BaseBudgetFragment.resolveThemeColor(theme, R.attr.handyBackground);

            // LayerDrawable paints layers in list order, so this background colour is the bottom
            // layer and each marker added later lies above it.
            drawables.add(new ColorDrawable(backgroundColor));

            CalendarDay item = dayItems.get(date);
            if (item != null) {
                // Loan, exchange, transfer and loan-record flags share a single blue marker; a
                // magenta template marker uses its big variant when that blue marker is also
                // drawn.
                boolean moneyFlow = item.hasLoanType || item.hasExchange || item.hasTransfer
                        || item.hasLoan;
                if (item.hasPaymentTemplate) {
                    if (moneyFlow) {
                        drawables.add(getMarker(R.drawable.calendar_cell_magenta_marker_big));
                    } else {
                        drawables.add(getMarker(R.drawable.calendar_cell_magenta_marker));
                    }
                }
                // money flow
                if (moneyFlow) {
                    drawables.add(getMarker(R.drawable.calendar_cell_blue_marker));
                }
                // tasks
                if (item.hasTask) {
                    // The yellow task marker uses its big variant when the green incoming marker
                    // is also present, matching the magenta and blue pairing above.
                    if (item.hasIncoming) {
                        drawables.add(getMarker(R.drawable.calendar_cell_yellow_marker_big));
                    } else {
                        drawables.add(getMarker(R.drawable.calendar_cell_yellow_marker));
                    }
                }
                // incoming
                if (item.hasIncoming) {
                    drawables.add(getMarker(R.drawable.calendar_cell_green_marker));
                }
                // outgoing
                if (item.hasOutgoing) {
                    drawables.add(getMarker(R.drawable.calendar_cell_red_marker));
                }
                // calendar events
                if (item.hasCalendarEvent) {
                    if (this.useOrangeMarker) {
                        drawables.add(getMarker(R.drawable.calendar_cell_orange_marker));
                    } else {
                        drawables.add(getMarker(R.drawable.calendar_cell_grey_marker));
                    }
                }
            }

            // Today's red border is added last so it sits on top of every marker.
            if (date.equals(getToday())) {
                Drawable drawable = BaseBudgetFragment.loadDrawable(R.drawable.calendar_red_border);
                drawables.add(drawable);
            }
            Drawable[] drawableArr = new Drawable[drawables.size()];
            drawables.toArray(drawableArr);

            LayerDrawable bgArray = new LayerDrawable(drawableArr);
            cell.setBackground(bgArray);
        }

        // set text
        cell.setText("" + date.getDay());

        // Restores the padding saved before any background change.
        cell.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    /**
     * Loads a marker drawable through BaseBudgetFragment.loadDrawable.
     */
    private Drawable getMarker(int resId) {
        return BaseBudgetFragment.loadDrawable(resId);
    }

    @Override
    public int getCount() {
        // One cell per grid date, whole weeks only, and 42 when six-week mode pads the grid.
        return this.days.size();
    }

    @Override
    public Object getItem(int position) {
        return this.days.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so the grid gets no per-day ids.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled view is reused as is, which relies on both cell layouts having a TextView at
        // the root.
        TextView normal_view = (TextView) convertView;
        if (convertView == null) {
            // The layout choice applies only to newly inflated cells; recycled cells keep the
            // layout they were first inflated with.
            if (squareCells) {
                normal_view = (TextView) inflater.inflate(R.layout.calendar_square_date_cell, null);
            } else {
                normal_view = (TextView) inflater.inflate(R.layout.calendar_normal_date_cell, null);
            }
        }

        // Every path through styleCell sets text colour, background, text and padding, so a
        // recycled cell keeps nothing from the day it showed before.
        styleCell(position, normal_view);
        return normal_view;
    }
}
