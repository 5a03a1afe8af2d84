/*
 * Shows the user's tasks from the local SQLite database as an expandable list, grouped by
 * priority, status, type or due-date bucket, and in CALENDAR mode merges in device calendar
 * events. loadItems is the hub: buildQuery picks the filter and sort order for the current mode,
 * rows are grouped as they stream from the cursor, and in CALENDAR mode loadCalendarEvents adds
 * events to the same buckets before groups are sorted. Task actions such as done, cancel, delete,
 * postpone, reschedule and priority change write to the database, set the static needsReload flag
 * and call removeRowView, which hides the row and reloads after a delay. reloadKeepingGroups then
 * restores expanded groups by id. Most preference values are cached lazily in static fields shared
 * by all instances.
 */
package com.beldetec.budget.organizer;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.RevealAnimator;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.calendar.CalendarRangeFactory;
import com.beldetec.budget.calendar.CalendarScreen;
import com.beldetec.budget.catalog.TaskType;
import com.beldetec.budget.document.DocumentStatus;
import com.beldetec.budget.document.PurchaseFragment;
import com.beldetec.budget.document.TaskAlarm;
import com.beldetec.budget.document.TaskFragment;
import com.beldetec.budget.document.TaskPriority;
import com.beldetec.budget.document.TaskStatus;
import com.beldetec.budget.widget.AnimatedExpandableListView;
import com.beldetec.budget.widget.ColorPickerBox;
import com.beldetec.budget.widget.datetimepicker.DateTimeListener;
import com.beldetec.budget.widget.datetimepicker.DateTimePicker;

import datetime.core.Cal;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Implements both click interfaces itself, so the five command icons and the FAB all go through
 * onClick and onLongClick, switched on view id. Each public method that takes a group position,
 * child position and view finds its row in groups. Those positions must index the list as it is at
 * call time.
 */
public class OrganizerFragment extends BaseBudgetFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Starts true, so the first load in the process always queries. Mutating methods set it, and
     * it is cleared only at the end of a full loadItems pass.
     */
    private static boolean needsReload = true;
    /**
     * Filled in onCreateView and loadFormats, and lazily by is24HourFormat. Only the date-time
     * picker reads it; the labels built here format times with a fixed HH:mm pattern.
     */
    private static Boolean hour24Format;
    /**
     * Selects both the query in buildQuery and the grouping branch in loadItems. The command icons
     * change it and then call rebuildList.
     */
    private OrganizerMode mode;
    private boolean darkTheme;

    /**
     * Held as color strings for the HTML font tags built by colorText and fillRowDates. They are
     * resolved from theme attributes in onCreateView, so they follow the active theme.
     */
    private String todayColor;
    private String tomorrowColor;
    private String overdueColor;

    /**
     * The list the adapter shows. loadItems clears and refills it in place. rebuildList swaps in a
     * new list object, and reloadKeepingGroups binds a fresh adapter to whatever list is current.
     */
    private ArrayList<OrganizerGroup> groups = new ArrayList<>();
    private LinearLayout commandsLayout;
    private View emptyView;
    private FloatingActionButton fab;
    private AnimatedExpandableListView listView;
    private OrganizerAdapter adapter;
    /**
     * Instance cache, unlike the static learned flags below; null means not read from preferences
     * yet. The delete and cancel confirmations both use it.
     */
    private Boolean todoDeleteLearned;
    /**
     * Static lazy caches where null means not yet read from preferences. onCreateView refreshes
     * most of them eagerly, and resetStatics clears hideRecurring, sundayStartOfWeek and
     * calendarAccounts.
     */
    private static Boolean hideRecurring;
    private static Boolean sundayStartOfWeek;
    private static Boolean calendarLongClickLearned;
    private static Boolean timeCommandLongClickLearned;
    private static Set<String> calendarAccounts;
    /**
     * Built all together by loadFormats whenever any of their getters finds its own field null.
     * Task rows use the full formats and calendar event rows use the short ones.
     */
    protected static SimpleDateFormat dateFormat;
    protected static SimpleDateFormat dateTimeFormat;
    protected static SimpleDateFormat shortDateFormat;
    protected static SimpleDateFormat shortDateTimeFormat;

    /**
     * Public and static, so any caller can force the next load of every instance. The mutating
     * methods here call it before their database write.
     */
    public static void markNeedsReload() {
        needsReload = true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_organizer, container, false);
        emptyView = v.findViewById(R.id.notasks);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
        // Falls back to TYPE when no mode was ever saved. loadItems writes the current ordinal
        // back on every load that queries.
        int mindex = sharedPrefs.getInt("LAST_ORGANIZER_COMMAND", OrganizerMode.TYPE.ordinal());
        hideRecurring = sharedPrefs.getBoolean("HIDE_RECURRING_TASKS", false);
        // May stay null when no calendar was chosen, in which case loadCalendarEvents adds no
        // events.
        calendarAccounts = sharedPrefs.getStringSet("CALENDAR_SYS_ACCOUNTS", null);
        calendarLongClickLearned = sharedPrefs.getBoolean("CALENDAR_LONG_CLICK_LEARNED", false);
        timeCommandLongClickLearned = sharedPrefs.getBoolean("TIME_COMMAND_LONG_CLICK_LEARNED", false);
        hour24Format = sharedPrefs.getBoolean("HOUR_TIME_24", false);
        // Picks the dark or light icon variant for each command below.
        this.darkTheme = BaseActivity.isDarkTheme();
        this.mode = OrganizerMode.values()[mindex];
        // Theme attributes are resolved against the activity's theme, so the today and tomorrow
        // colors differ between themes; the overdue color comes from a fixed color resource.
        this.todayColor = ColorPickerBox.colorToString(BaseBudgetFragment.resolveThemeColor(this.getActivity().getTheme(), R.attr.handyTodayColor));
        this.tomorrowColor = ColorPickerBox.colorToString(BaseBudgetFragment.resolveThemeColor(this.getActivity().getTheme(), R.attr.handyTomorrowColor));
        this.overdueColor = ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.overdue));
        this.commandsLayout = v.findViewById(R.id.commands);

        // Each command icon switches the grouping mode in onClick. The calendar icon also has a
        // long press that toggles hiding of recurring events.
        ImageView done = v.findViewById(R.id.status);
        done.setOnClickListener(OrganizerFragment.this);
        done.setImageDrawable(darkTheme ? BaseBudgetFragment.loadDrawable(R.drawable.organizer_done_dark_theme) : BaseBudgetFragment.loadDrawable(R.drawable.organizer_done));

        ImageView priority = v.findViewById(R.id.priority);
        priority.setOnClickListener(this);
        priority.setImageDrawable(darkTheme ? BaseBudgetFragment.loadDrawable(R.drawable.organizer_priority_dark_theme) : BaseBudgetFragment.loadDrawable(R.drawable.organizer_priority));

        ImageView calendar = v.findViewById(R.id.calendar);
        calendar.setOnClickListener(this);
        calendar.setOnLongClickListener(OrganizerFragment.this);
        calendar.setImageDrawable(darkTheme ? BaseBudgetFragment.loadDrawable(R.drawable.organizer_calendar_dark_theme) : BaseBudgetFragment.loadDrawable(R.drawable.organizer_calendar));

        ImageView time = v.findViewById(R.id.time);
        time.setOnClickListener(OrganizerFragment.this);
        time.setImageDrawable(darkTheme ? BaseBudgetFragment.loadDrawable(R.drawable.organizer_time_dark_theme) : BaseBudgetFragment.loadDrawable(R.drawable.organizer_time));

        ImageView type = v.findViewById(R.id.type);
        type.setOnClickListener(this);
        type.setImageDrawable(darkTheme ? BaseBudgetFragment.loadDrawable(R.drawable.organizer_type_dark_theme) : BaseBudgetFragment.loadDrawable(R.drawable.organizer_type));

        // Needs emptyView and commandsLayout already found, because loadItems toggles emptyView.
        // clear=true keeps any group that is already expanded open across the reload.
        rebuildList(v, true);

        // A tap opens a new task and a long press opens the calendar screen. fab is assigned after
        // rebuildList, and only the scroll helpers read it later.
        fab = v.findViewById(R.id.organizer_fab);
        fab.setOnClickListener(OrganizerFragment.this);
        fab.setOnLongClickListener(OrganizerFragment.this);
        return v;
    }

    /**
     * Wraps text in an HTML font tag. For example, color '#FF0000' and text 'Today' give <font
     * color='#FF0000'>Today</font>.
     */
    private String colorText(String color, String text) {
        return "<font color='" + color + "'>" + text + "</font>";
    }

    /**
     * First match wins, and all tests are strict. Example with today the 10th: a due of the 9th
     * 23:00 gives the overdue-colored date, the 10th 15:00 gives colored 'today', the 11th 08:00
     * gives colored 'tomorrow', and the 13th gives a plain date. A due exactly at todayStart is
     * not overdue.
     */
    private String relativeDateLabel(Date todayStart, Date todayEnd, Date tomorrowEnd, Date due) {
        if (todayStart.compareTo(due) > 0) {
            return colorText(overdueColor, getDateFormat().format(due));
        } else if (todayEnd.compareTo(due) > 0) {
            return colorText(todayColor, getString(R.string.today));
        } else if (tomorrowEnd.compareTo(due) > 0) {
            return colorText(tomorrowColor, getString(R.string.tomorrow));
        }
        return getDateFormat().format(due);
    }

    /**
     * Same cases as relativeDateLabel, with the time appended as HH:mm whatever the 24-hour
     * preference. Example: a due of tomorrow 18:30 gives the colored 'tomorrow' label plus '
     * 18:30'. Dates past tomorrow use the full dateTimeFormat, which carries its own time.
     */
    private String relativeDateTimeLabel(Date todayStart, Date todayEnd, Date tomorrowEnd, Date due) {
        SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm");
        if (todayStart.compareTo(due) > 0) {
            return colorText(overdueColor, getDateFormat().format(due)) + " " + timeSdf.format(due);
        } else if (todayEnd.compareTo(due) > 0) {
            return colorText(todayColor, getString(R.string.today)) + " " + timeSdf.format(due);
        } else if (tomorrowEnd.compareTo(due) > 0) {
            return colorText(tomorrowColor, getString(R.string.tomorrow)) + " " + timeSdf.format(due);
        }
        return getDateTimeFormat().format(due);
    }


    /**
     * Rebuilds groups from the task table for the current mode and, in CALENDAR mode, from device
     * events. It toggles emptyView, so it must run on the UI thread. rebuildList and
     * reloadKeepingGroups are its callers.
     */
    private void loadItems(View v) {
        // Skips the query when nothing has flagged a reload and animation is off. The static
        // flag is shared by every instance, so a change made in one fragment forces the next load
        // in any of them.
        if (!OrganizerFragment.needsReload && !isAnimationEnabled()) {
            return;
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
        // The active mode is stored by ordinal and read back with values()[index] in onCreateView.
        // Reordering or inserting OrganizerMode constants would map saved preferences to a
        // different mode.
        sharedPrefs.edit().putInt("LAST_ORGANIZER_COMMAND", mode.ordinal()).apply();

        // Clearing in place means an adapter bound to this same list sees the new rows. The old
        // OrganizerItem objects, and any purchases cached on them, are dropped.
        groups.clear();
        Date today = new Date();
        // Every boundary comes from one captured now, so all rows in this pass are judged against
        // the same moment.
        Date todayStart = DateUtils.startOfDay(today);
        Date todayEnd = DateUtils.endOfDay(today);
        Date tomorrowEnd = DateUtils.endOfTomorrow(today);
        Date twoDaysEnd = DateUtils.endOfDayPlusTwo(today);
        Date oneWeekEnd = DateUtils.endOfWeek(today, isSundayStartOfWeek());
        Date oneMonthEnd = DateUtils.endOfMonth(today);
        // Rolling windows, unlike the calendar-aligned week and month ends. Example with today the
        // 10th: sevenDaysEnd is 6 days after the end of the 10th, so it ends on the 16th (7 days
        // counting today). month30DaysEnd is 29 days after the end of today, 30 days in all.
        Date sevenDaysEnd = DateUtils.addDays(todayEnd, 6);
        Date month30DaysEnd = DateUtils.addDays(todayEnd, 29);
        // group is the group that rows are currently appended to. Grouping compares each row's key
        // only with this last group, so equal keys must arrive together; the ORDER BY in
        // buildQuery provides this.
        OrganizerGroup group = null;
        // Built alongside the buckets, but added to groups only after the cursor loop.
        OrganizerGroup next7DaysGroup = null;
        OrganizerGroup next30DaysGroup = null;
        // Each new group gets id gcount*1000, and each of its rows gets the group id plus its row
        // index. For example, the third group's second row gets 2001. Ids stay distinct while no
        // group holds 1000 or more rows.
        int gcount = 0;
        Cursor c = buildQuery();
        try {
            // A null or empty cursor adds nothing and leaves groups empty, which makes emptyView
            // visible below.
            if(c != null && c.getCount() > 0) while (c.moveToNext()) {
                String priority = c.getString(c.getColumnIndex("priority"));
                String status = c.getString(c.getColumnIndex("status"));
                String taskTypeName = c.getString(c.getColumnIndex("task_type_name"));
                String itemName = c.getString(c.getColumnIndex("name"));
                String description = c.getString(c.getColumnIndex("comment"));
                // Epoch milliseconds, since the value is wrapped in new Date for every label and
                // bucket test.
                long due = c.getLong(c.getColumnIndex("due_date"));
                String amount = c.getString(c.getColumnIndex("amount"));
                long taskId = c.getLong(c.getColumnIndex("id"));
                String currencyName = c.getString(c.getColumnIndex("currency_name"));
                String taskType = c.getString(c.getColumnIndex("type"));
                String mobile = c.getString(c.getColumnIndex("mobile"));
                String email = c.getString(c.getColumnIndex("email"));
                long partyId = c.getLong(c.getColumnIndex("party_id"));
                long reminder = c.getLong(c.getColumnIndex("reminder_date"));
                String reminderAlarm = c.getString(c.getColumnIndex("reminder_type"));
                // Suffix shown after the item name: amount and currency for shopping tasks, the
                // party name for calls and emails, and nothing for other types.
                String amountStr = "";

                if (TaskType.SHOPPING.getCode().equals(taskType)) {
                    amountStr = " (" + amount + " " + currencyName + ")";
                } else if (TaskType.CALL.getCode().equals(taskType)) {
                    amountStr = " (" + c.getString(c.getColumnIndex("party_name")) + ")";
                } else if (TaskType.EMAIL.getCode().equals(taskType)) {
                    amountStr = " (" + c.getString(c.getColumnIndex("party_name")) + ")";
                }
                switch (mode) {
                    case PRIORITY:
                        // Starts a new group whenever the priority code differs from the previous
                        // row's; rows arrive sorted by priority DESC.
                        if (group == null || !group.key.equals(priority)) {
                            // Order 0 in every non-time mode; order only matters in CALENDAR mode,
                            // where groups are sorted by it.
                            group = new OrganizerGroup(gcount++ * 1000, getString(R.string.priority_lbl) + " " + getString(TaskPriority.fromCode(priority).getLabelResId()), 0);
                            group.key = priority;
                            groups.add(group);
                        }
                        // Priority is already the group heading, so the row line shows date,
                        // status and type instead.
                        String priorityRow = relativeDateLabel(todayStart, todayEnd, tomorrowEnd, new Date(due)) + ". " + getString(DocumentStatus.fromCode(status).getLabelResId()) + ". " + taskTypeName + ".";
                        group.getRows().add(new OrganizerItem(group.id + group.getRows().size(), itemName + amountStr, priorityRow, taskId, status, priority, taskType, partyId, mobile, email, due, description, TaskAlarm.fromCode(reminderAlarm), reminder));
                        break;
                    case CALENDAR:
                    case TIME:
                        // Row line shared by both time modes: date with time, then type, priority
                        // and status.
                        String dueTimeStr = relativeDateTimeLabel(todayStart, todayEnd, tomorrowEnd, new Date(due));
                        String dueTimeRow = dueTimeStr + ". " + taskTypeName + ". " + getString(TaskPriority.fromCode(priority).getLabelResId()) + ". " + getString(DocumentStatus.fromCode(status).getLabelResId()) + ".";
                        int ii;
                        String dueTimeLbl;
                        String dueTimeLblKey;

                        Date dueAsDate = new Date(due);
                        // Buckets are tested from nearest to furthest, and the first match wins.
                        // ii becomes the group order for the CALENDAR sort, and the key is the
                        // boundary date's string, so every row in one bucket shares it. Example
                        // with today the 10th: a due of the 12th 09:00 fails the today and
                        // tomorrow tests and passes the twoDaysEnd test, giving order 4.
                        if (todayStart.compareTo(dueAsDate) > 0) {
                            dueTimeLbl = getString(R.string.overdue_txt);
                            dueTimeLblKey = String.valueOf(todayStart);
                            ii = 1;
                        } else if (todayEnd.compareTo(dueAsDate) >= 0) {
                            dueTimeLbl = getString(R.string.today);
                            dueTimeLblKey = String.valueOf(todayEnd);
                            ii = 2;
                        } else if (tomorrowEnd.compareTo(dueAsDate) >= 0) {
                            dueTimeLbl = getString(R.string.tomorrow);
                            dueTimeLblKey = String.valueOf(tomorrowEnd);
                            ii = 3;
                        } else if (twoDaysEnd.compareTo(dueAsDate) >= 0) {
                            dueTimeLbl = getString(R.string.the_day_after_tomorrow);
                            dueTimeLblKey = String.valueOf(twoDaysEnd);
                            ii = 4;
                        } else if (oneWeekEnd.compareTo(dueAsDate) >= 0) {
                            dueTimeLbl = getString(R.string.main_info_this_week);
                            dueTimeLblKey = String.valueOf(oneWeekEnd);
                            ii = 5;
                        } else if (oneMonthEnd.compareTo(dueAsDate) >= 0) {
                            dueTimeLbl = getString(R.string.main_info_this_month);
                            dueTimeLblKey = String.valueOf(oneMonthEnd);
                            ii = 6;
                        } else {
                            dueTimeLbl = getString(R.string.someday);
                            dueTimeLblKey = "someday";
                            ii = 7;
                        }


                        // Besides its bucket, a task due before sevenDaysEnd is copied into the
                        // next-7-days group; otherwise, one due before month30DaysEnd goes into
                        // next-30-days. Neither test has a lower bound, so overdue tasks land in
                        // the 7-day group too. Orders 8 and 9 sort these two after every bucket.
                        if (sevenDaysEnd.compareTo(new Date(due)) > 0) {
                            if (next7DaysGroup == null) {
                                next7DaysGroup = new OrganizerGroup(gcount++ * 1000, getString(R.string.next_7_days), 8);
                            }
                            next7DaysGroup.getRows().add(new OrganizerItem(next7DaysGroup.id + next7DaysGroup.getRows().size(), itemName + amountStr, dueTimeRow, taskId, status, priority, taskType, partyId, mobile, email, due, description, TaskAlarm.fromCode(reminderAlarm), reminder));
                        } else if (month30DaysEnd.compareTo(new Date(due)) > 0) {
                            if (next30DaysGroup == null) {
                                next30DaysGroup = new OrganizerGroup(gcount++ * 1000, getString(R.string.next_30_days), 9);
                            }
                            next30DaysGroup.getRows().add(new OrganizerItem(next30DaysGroup.id + next30DaysGroup.getRows().size(), itemName + amountStr, dueTimeRow, taskId, status, priority, taskType, partyId, mobile, email, due, description, TaskAlarm.fromCode(reminderAlarm), reminder));
                        }

                        // Due dates arrive ascending, so buckets come in sequence and a key change
                        // always means a new bucket. TIME mode depends on this because it never
                        // sorts groups.
                        if (group == null || !group.key.equals(dueTimeLblKey)) {
                            group = new OrganizerGroup(gcount++ * 1000, dueTimeLbl, ii);
                            group.key = dueTimeLblKey;
                            groups.add(group);
                        }
                        group.getRows().add(new OrganizerItem(group.id + group.getRows().size(), itemName + amountStr, dueTimeRow, taskId, status, priority, taskType, partyId, mobile, email, due, description, TaskAlarm.fromCode(reminderAlarm), reminder));
                        break;
                    case STATUS:
                        // A new group each time the status code changes; rows are sorted by status
                        // first.
                        if (group == null || !group.key.equals(status)) {
                            group = new OrganizerGroup(gcount++ * 1000, getString(R.string.status_lbl) + " " + getString(DocumentStatus.fromCode(status).getLabelResId()), 0);
                            group.key = status;
                            groups.add(group);
                        }
                        // Status is the heading, so the row line leaves it out.
                        String clauseNoStatus = relativeDateLabel(todayStart, todayEnd, tomorrowEnd, new Date(due)) + ". " + getString(TaskPriority.fromCode(priority).getLabelResId()) + ". " + taskTypeName + ".";
                        group.getRows().add(new OrganizerItem(group.id + group.getRows().size(), itemName + amountStr, clauseNoStatus, taskId, status, priority, taskType, partyId, mobile, email, due, description, TaskAlarm.fromCode(reminderAlarm), reminder));
                        break;
                    case TYPE:
                        // Grouped by the type's display name, which matches the ORDER BY on
                        // task_type_name.
                        if (group == null || !group.key.equals(taskTypeName)) {
                            group = new OrganizerGroup(gcount++ * 1000, getString(R.string.type_lbl) + " " + taskTypeName, 0);
                            group.key = taskTypeName;
                            groups.add(group);
                        }
                        String clauseNoType = relativeDateLabel(todayStart, todayEnd, tomorrowEnd, new Date(due)) + ". " + getString(TaskPriority.fromCode(priority).getLabelResId()) + ". " + getString(DocumentStatus.fromCode(status).getLabelResId()) + ".";
                        group.getRows().add(new OrganizerItem(group.id + group.getRows().size(), itemName + amountStr, clauseNoType, taskId, status, priority, taskType, partyId, mobile, email, due, description, TaskAlarm.fromCode(reminderAlarm), reminder));
                        break;
                }
            }
        } finally {
            // Runs even if a label lookup throws, so the cursor is never left open.
            if (c != null) {
                c.close();
            }
        }
        // Only CALENDAR mode merges device events. Events either join existing buckets or create
        // new ones at the end of groups, so rows are then re-sorted by due time and groups by
        // order.
        if (OrganizerFragment.this.mode.equals(OrganizerMode.CALENDAR)) {
            // The rolling groups are passed by value. If they already exist here, events are
            // appended to these same objects. If they are null, loadCalendarEvents creates its own
            // and adds them to groups directly, and the locals here stay null.
            loadCalendarEvents(todayStart, twoDaysEnd, oneWeekEnd, oneMonthEnd, next7DaysGroup, next30DaysGroup, sevenDaysEnd, month30DaysEnd);
            for (OrganizerGroup o : groups) {
                sortRows(o.getRows());
            }
            // Covers rolling groups that came from tasks and are not yet in groups, so the loop
            // above missed them.
            if (next7DaysGroup != null) {
                sortRows(next7DaysGroup.getRows());
            }
            if (next30DaysGroup != null) {
                sortRows(next30DaysGroup.getRows());
            }

            // A stable sort on orders 1 to 9, so groups with equal order keep their creation
            // order. The subtraction cannot overflow for these small values.
            Collections.sort(groups, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    OrganizerGroup one = (OrganizerGroup) o1;
                    OrganizerGroup two = (OrganizerGroup) o2;
                    return one.order - two.order;
                }
            });
        }
        // Inserts the 7-day group before a trailing order-9 group, so next-7-days always precedes
        // next-30-days. This matters when loadCalendarEvents already added a 30-day group but this
        // 7-day group came from tasks. In TIME mode both groups are simply appended after the
        // buckets; other modes leave both null.
        if (next7DaysGroup != null) {
            groups.add(!groups.isEmpty() && groups.get(groups.size() - 1).order == 9 ? groups.size() - 1 : groups.size(), next7DaysGroup);
        }
        if (next30DaysGroup != null) {
            groups.add(next30DaysGroup);
        }

        // Shows the placeholder when no group was built and hides it again once rows exist.
        if (groups.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else if (emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        }
        // Cleared only after a complete rebuild, so a load that throws leaves the flag set and the
        // next load queries again.
        OrganizerFragment.needsReload = false;
    }

    /**
     * Ascending by dueDate. The comparator compares instead of subtracting the two longs, so its
     * sign is right for any pair. The stable sort keeps task and event order on equal times.
     */
    private void sortRows(ArrayList<OrganizerItem> rows) {
        Collections.sort(rows, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                OrganizerItem ro1 = (OrganizerItem) o1;
                OrganizerItem ro2 = (OrganizerItem) o2;
                return (ro1.dueDate > ro2.dueDate) ? 1 : (ro1.dueDate < ro2.dueDate) ? -1 : 0;
            }
        });
    }

    /**
     * The WHERE clause always drops rows whose deletable is '1'. ORDER BY puts the mode's grouping
     * key first, so loadItems can group by change of key. The query takes no bound arguments.
     */
    private Cursor buildQuery() {
        String sql;
        String where = " a.deletable != '1' ";
        switch (mode) {
            // Time modes list only ACTIVE tasks, nearest due first, with higher priority first on
            // ties.
            case CALENDAR:
            case TIME:
                sql = "due_date, priority DESC";
                where += " AND a.status = '" + DocumentStatus.ACTIVE.getCode() + "' ";
                break;
            // Hides done, archived and cancelled tasks, the same as PRIORITY below.
            case TYPE:
                sql = "task_type_name, due_date";
                where += " AND (a.status != '" + DocumentStatus.DONE.getCode() + "' AND a.status != '" + DocumentStatus.ARCHIVED.getCode() + "' AND a.status != '" + DocumentStatus.CANCELLED.getCode() + "') ";
                break;
            // No status filter, so this is the only mode that lists done, archived or cancelled
            // tasks.
            case STATUS:
                sql = "status, due_date";
                break;
            // Besides the closed statuses, this mode also hides tasks whose priority is NONE.
            case PRIORITY:
                sql = "priority DESC, due_date";
                where += " AND (a.status != '" + DocumentStatus.DONE.getCode() + "' AND a.status != '" + DocumentStatus.ARCHIVED.getCode() + "' AND a.status != '" + DocumentStatus.CANCELLED.getCode() + "') AND a.priority != '" + TaskPriority.NONE.getCode() + "' ";
                break;
            // The five constants are all handled above; Java still needs this branch so that sql
            // is definitely assigned.
            default:
                sql = "priority DESC, due_date";
                break;
        }
        // The LEFT JOINs keep tasks that lack a currency, party or type, with null joined columns.
        // The aliases are the column names loadItems reads.
        String js = "SELECT a.* ," +
            "b.name AS currency_name," +
            "c.name AS party_name," +
            "c.mobile AS mobile," +
            "c.email AS email," +
            "d.type AS type," +
            "d.name AS task_type_name " +
            "FROM task a " +
            " LEFT JOIN currency b ON a.currency_id = b.id" +
            " LEFT JOIN party c ON a.party_id = c.id" +
            " LEFT JOIN task_type d ON a.type_id = d.id" +
            " WHERE " + where +
            " ORDER BY " + sql;
        // Returns the open cursor; loadItems takes ownership and closes it in its finally block.
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        return db.rawQuery(js, new String[]{});
    }

    /**
     * Sets dateLabel on a calendar event row, and startTime and endTime for timed events. It reads
     * the ALL_DAY column by index, so the cursor must still be on that event's row. The today and
     * tmr flags pick a colored label; otherwise label is ignored and may be null.
     */
    private void fillRowDates(OrganizerItem row, SimpleDateFormat dateFormat
        , SimpleDateFormat dateTimeFormat, Cursor c
        , String label, Date dbegin, Date dend, boolean today, boolean tmr) {
        boolean allDay = c.getInt(6) == 1;
        // All-day rows get only the label and no start or end time.
        if (allDay) {
            if (today) {
                row.dateLabel = "<font color='" + todayColor + "'>" + label + "</font>";
            } else if (tmr) {
                row.dateLabel = "<font color='" + tomorrowColor + "'>" + label + "</font>";
            } else {
                row.dateLabel = dateFormat.format(dbegin);
            }
        } else {
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
            // Events longer than 24 hours (24*60*60*1000 = 86,400,000 ms) show their end with its
            // date; shorter ones show only the time. Example: 22:00 to 01:00 the next day lasts 3
            // hours, so endTime is '01:00'. Exactly 24 hours still counts as short.
            if (dend.getTime() - dbegin.getTime() > (24 * 60 * 60 * 1000L)) {
                if (today) {
                    row.dateLabel = colorText(todayColor, label);
                    row.startTime = sdfTime.format(dbegin);
                    row.endTime = dateTimeFormat.format(dend);
                } else if (tmr) {
                    row.dateLabel = colorText(tomorrowColor, label);
                    row.startTime = sdfTime.format(dbegin);
                    row.endTime = dateTimeFormat.format(dend);
                } else {
                    row.dateLabel = dateFormat.format(dbegin);
                    row.startTime = sdfTime.format(dbegin);
                    row.endTime = dateTimeFormat.format(dend);
                }
            } else {
                if (today) {
                    row.dateLabel = colorText(todayColor, label);
                    row.startTime = sdfTime.format(dbegin);
                    row.endTime = sdfTime.format(dend);
                } else if (tmr) {
                    row.dateLabel = colorText(tomorrowColor, label);
                    row.startTime = sdfTime.format(dbegin);
                    row.endTime = sdfTime.format(dend);
                } else {
                    row.dateLabel = dateFormat.format(dbegin);
                    row.startTime = sdfTime.format(dbegin);
                    row.endTime = sdfTime.format(dend);
                }
            }
        }
    }

    /**
     * Adds instances from the chosen device calendars to groups. Each event is bucketed with the
     * same boundaries as tasks, reusing a task bucket whose key matches, and may also go into a
     * rolling 7-day or 30-day group. It only adds rows; loadItems sorts afterwards.
     */
    private void loadCalendarEvents(Date todayStart, Date twoDaysEnd, Date oneWeekEnd, Date oneMonthEnd
        , OrganizerGroup next7DaysGroup, OrganizerGroup next30DaysGroup, Date sevenDaysEnd, Date month30DaysEnd) {
        SimpleDateFormat dateFormat = getShortDateFormat();
        SimpleDateFormat dateTimeFormat = getShortDateTimeFormat();
        // Starts past every id loadItems could have used, because loadItems hands out ids for
        // rolling groups that are not yet in groups. Example: 3 buckets plus both rolling groups
        // used ids 0 to 4000, and counting restarts at 5, that is 5000.
        int gcount = groups.size() + 2;
        Set<String> accounts = getCalendarAccounts();
        String idList = "";
        // With a null or empty calendar set, nothing is queried and no events are added.
        if (accounts != null && accounts.size() > 0) {
            StringBuilder sbCalIds = new StringBuilder("");
            // Builds a selection listing each calendar id in quotes; for example, ids 3 and 7 give
            // " (calendar_id IN ('3','7')) ". It is passed with null selection arguments.
            sbCalIds.append(" (calendar_id IN (");
            boolean first = true;
            for (String calId : accounts) {
                if (!first) {
                    sbCalIds.append(",");
                }
                sbCalIds.append("'").append(calId).append("'");
                first = false;
            }
            sbCalIds.append(")) ");
            // Drops instances whose rule repeats weekly or daily. Events with no recurrence have a
            // null rrule and are kept.
            if (isHideRecurring()) {
                sbCalIds.append(" AND (((").append("rrule").append(" not like '%FREQ=WEEKLY%') AND (")
                    .append("rrule").append(" not like '%FREQ=DAYLY%') AND (")
                    .append("rrule").append(" not like '%FREQ=DAILY%')) OR (")
                    .append("rrule").append(" is null))");
            }
            idList = sbCalIds.toString();

            ContentResolver cr = this.getActivity().getContentResolver();
            // The window runs from now to 31 days later in local milliseconds. The Instances URI
            // takes begin and end as two appended path segments.
            Cal startCal = CalendarRangeFactory.toCal(new Date());
            Cal endCal = startCal.plusDays(31);
            // The loop reads by index, so this order is load-bearing: 0 event id, 1 title, 2
            // description, 3 begin, 4 end, 5 location, 6 all-day, 7 calendar name.
            String[] projection = new String[]{
                Instances.EVENT_ID
                , Events.TITLE
                , Events.DESCRIPTION
                , Instances.BEGIN
                , Instances.END
                , Events.EVENT_LOCATION
                , Events.ALL_DAY
                , "calendar_displayName"
            };
            Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, startCal.getMilliseconds(TimeZone.getDefault()));
            ContentUris.appendId(builder, endCal.getMilliseconds(TimeZone.getDefault()));
            // Sorted by begin time, though loadItems re-sorts every group's rows afterwards.
            Cursor c = cr.query(builder.build(), projection, idList, null, Instances.BEGIN);
            try {
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    String premise;
                    // Recomputed from a fresh now, while todayStart and the later boundaries come
                    // from loadItems.
                    Date todayEnd = DateUtils.endOfDay(new Date());
                    Date tomorrowEnd = DateUtils.endOfTomorrow(new Date());
                    do {
                        String dueTimeLbl;
                        String dueTimeLblKey;
                        int ii;

                        Date dbegin = new Date(c.getLong(3));
                        Date dend = new Date(c.getLong(4));
                        // All-day events are stored at UTC midnight, so they are moved to local
                        // midnight of the same day.
                        if (c.getInt(6) == 1) {
                            // Example: at UTC+2, a begin of 00:00 UTC reads as 02:00 local, and
                            // subtracting the 2-hour offset gives 00:00 local. West of UTC the
                            // offset is negative, so the time moves forward instead.
                            dbegin = new Date(dbegin.getTime() - TimeZone.getDefault().getOffset(dbegin.getTime()));
                            dend = new Date(dend.getTime() - TimeZone.getDefault().getOffset(dend.getTime()));
                        }
                        String location = c.getString(5);
                        // Second line of an event row: the location, then the calendar name when
                        // more than one calendar is chosen, each ending in '. '. It is a lone '.'
                        // when both are missing.
                        premise = "";
                        if (location != null && !"".equals(location)) {
                            premise = location + ". ";
                        }

                        if (accounts.size() > 1) {
                            premise += c.getString(7) + ". ";
                        }

                        if ("".equals(premise)) {
                            premise += ".";
                        }

                        // Same bucket rules as for tasks in loadItems, keyed on the event's start.
                        Date dueAsDate = dbegin;
                        if (todayStart.compareTo(dueAsDate) > 0) {
                            dueTimeLbl = getString(R.string.overdue_txt);
                            dueTimeLblKey = String.valueOf(todayStart);
                            ii = 1;
                        } else if (todayEnd.compareTo(dueAsDate) >= 0) {
                            dueTimeLbl = getString(R.string.today);
                            dueTimeLblKey = String.valueOf(todayEnd);
                            ii = 2;
                        } else if (tomorrowEnd.compareTo(dueAsDate) >= 0) {
                            dueTimeLbl = getString(R.string.tomorrow);
                            dueTimeLblKey = String.valueOf(tomorrowEnd);
                            ii = 3;
                        } else if (twoDaysEnd.compareTo(dueAsDate) >= 0) {
                            dueTimeLbl = getString(R.string.the_day_after_tomorrow);
                            dueTimeLblKey = String.valueOf(twoDaysEnd);
                            ii = 4;
                        } else if (oneWeekEnd.compareTo(dueAsDate) >= 0) {
                            dueTimeLbl = getString(R.string.main_info_this_week);
                            dueTimeLblKey = String.valueOf(oneWeekEnd);
                            ii = 5;
                        } else if (oneMonthEnd.compareTo(dueAsDate) >= 0) {
                            dueTimeLbl = getString(R.string.main_info_this_month);
                            dueTimeLblKey = String.valueOf(oneMonthEnd);
                            ii = 6;
                        } else {
                            dueTimeLbl = getString(R.string.someday);
                            ii = 7;
                            dueTimeLblKey = "someday";
                        }

                        // Rolling-group membership works as for tasks. A rolling group created
                        // here goes into groups at once, with a key no bucket uses.
                        if (sevenDaysEnd.compareTo(dbegin) > 0) {
                            if (next7DaysGroup == null) {
                                next7DaysGroup = new OrganizerGroup(gcount++ * 1000, getString(R.string.next_7_days), 8);
                                next7DaysGroup.key = "next_7_days";
                                OrganizerFragment.this.groups.add(next7DaysGroup);
                            }
                            // Event rows carry the event id as their entity id and null task
                            // fields. openCalendarEvent relies on the missing priority to open the
                            // event in the calendar app.
                            final OrganizerItem row = new OrganizerItem(next7DaysGroup.id + next7DaysGroup.getRows().size(), c.getString(1), premise, c.getLong(0), null, null, null, null, null, null, dbegin.getTime(), c.getString(2), null, 0L);
                            // Strict tests here, so an event starting exactly at todayEnd gets the
                            // tomorrow label.
                            if (todayEnd.compareTo(dbegin) > 0) {
                                fillRowDates(row, dateFormat, dateTimeFormat, c, getString(R.string.today), dbegin, dend, true, false);
                            } else if (tomorrowEnd.compareTo(dbegin) > 0) {
                                fillRowDates(row, dateFormat, dateTimeFormat, c, getString(R.string.tomorrow), dbegin, dend, false, true);
                            } else {
                                fillRowDates(row, dateFormat, dateTimeFormat, c, null, dbegin, dend, false, false);
                            }

                            next7DaysGroup.getRows().add(row);
                        } else if (month30DaysEnd.compareTo(dbegin) > 0) {
                            if (next30DaysGroup == null) {
                                next30DaysGroup = new OrganizerGroup(gcount++ * 1000, getString(R.string.next_30_days), 9);
                                next30DaysGroup.key = "next_30_days";
                                OrganizerFragment.this.groups.add(next30DaysGroup);
                            }
                            final OrganizerItem row = new OrganizerItem(next30DaysGroup.id + next30DaysGroup.getRows().size(), c.getString(1), premise, c.getLong(0), null, null, null, null, null, null, dbegin.getTime(), c.getString(2), null, 0L);
                            if (todayEnd.compareTo(dbegin) > 0) {
                                fillRowDates(row, dateFormat, dateTimeFormat, c, getString(R.string.today), dbegin, dend, true, false);
                            } else if (tomorrowEnd.compareTo(dbegin) > 0) {
                                fillRowDates(row, dateFormat, dateTimeFormat, c, getString(R.string.tomorrow), dbegin, dend, false, true);
                            } else {
                                fillRowDates(row, dateFormat, dateTimeFormat, c, null, dbegin, dend, false, false);
                            }
                            next30DaysGroup.getRows().add(row);
                        }

                        // Linear search by key across all groups, so an event joins the task
                        // bucket with the same boundary instead of adding a second heading.
                        OrganizerGroup grp = null;
                        for (OrganizerGroup o : OrganizerFragment.this.groups) {
                            if (o.key.equals(dueTimeLblKey)) {
                                grp = o;
                                break;
                            }
                        }

                        if (grp == null) {
                            grp = new OrganizerGroup(gcount++ * 1000, dueTimeLbl, ii);
                            grp.key = dueTimeLblKey;
                            OrganizerFragment.this.groups.add(grp);
                        }

                        // Like tasks, each event is added to its bucket even when it also went
                        // into a rolling group.
                        final OrganizerItem row = new OrganizerItem(grp.id + grp.getRows().size(), c.getString(1), premise, c.getLong(0), null, null, null, null, null, null, dbegin.getTime(), c.getString(2), null, 0L);
                        if (todayEnd.compareTo(dbegin) > 0) {
                            fillRowDates(row, dateFormat, dateTimeFormat, c, getString(R.string.today), dbegin, dend, true, false);
                        } else if (tomorrowEnd.compareTo(dbegin) > 0) {
                            fillRowDates(row, dateFormat, dateTimeFormat, c, getString(R.string.tomorrow), dbegin, dend, false, true);
                        } else {
                            fillRowDates(row, dateFormat, dateTimeFormat, c, null, dbegin, dend, false, false);
                        }
                        grp.getRows().add(row);
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Read once per fragment instance; the dialog callbacks set it to true after the user
     * confirms.
     */
    private boolean isTodoDeleteLearned() {
        if (todoDeleteLearned == null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
            todoDeleteLearned = sharedPrefs.getBoolean("TODO_DELETE_COMMAND_LEARNED", false);
        }
        return todoDeleteLearned;
    }

    /**
     * Task rows open in TaskFragment. Event rows open in the system calendar through ACTION_VIEW
     * on the event's content URI. The two kinds are told apart by whether the row carries a
     * priority.
     */
    public boolean openCalendarEvent(final int groupPosition, final int childPosition, final View view) {
        OrganizerItem row = groups.get(groupPosition).getRows().get(childPosition);
        long id = row.entityId;
        if (row.taskPriority != null) {
            SyncRecord sr = new SyncRecord();
            sr.recordId = id;
            OrganizerFragment.this.getMainActivity().openScreenWithParams(TaskFragment.class, true, sr);
        } else {
            Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, id);
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
            this.startActivity(intent);
        }
        return true;
    }

    /**
     * Opens the editor for the row's task id. Unlike openCalendarEvent, it assumes the row is a
     * task.
     */
    public boolean openTaskDetails(final int groupPosition, final int childPosition, final View view) {
        OrganizerItem row = groups.get(groupPosition).getRows().get(childPosition);
        long id = row.entityId;
        SyncRecord sr = new SyncRecord();
        sr.recordId = id;
        OrganizerFragment.this.getMainActivity().openScreenWithParams(TaskFragment.class, true, sr);
        return true;
    }

    /**
     * Sets status DONE. The time, type and priority views filter DONE out, so after the reload the
     * task is listed only in STATUS mode.
     */
    public boolean markTaskDone(final int groupPosition, final int childPosition, final View view) {
        // Set before the write so that the delayed reload in removeRowView queries again even when
        // animation is off.
        OrganizerFragment.markNeedsReload();

        OrganizerItem row = groups.get(groupPosition).getRows().get(childPosition);
        long id = row.entityId;
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        String sql = "UPDATE task"
            + " SET status =?"
            + " WHERE id"
            + " = ? ";
        SQLiteStatement st = db.compileStatement(sql);
        st.bindString(1, DocumentStatus.DONE.getCode());
        st.bindLong(2, id);
        st.execute();
        db.setTransactionSuccessful();
        db.endTransaction();
        removeRowView(view, this.groups.get(groupPosition).getRows().get(childPosition));
        return true;
    }

    /**
     * Opens a picker seeded with the current due date. Choosing a date writes it through
     * updateDueDate, which also recomputes the reminder, then hides the row pending reload. Cancel
     * changes nothing.
     */
    public boolean showDateTimePicker(final int groupPosition, final int childPosition, final View view) {
        OrganizerItem row = groups.get(groupPosition).getRows().get(childPosition);
        final long id = row.entityId;
        final TaskAlarm alarm = row.alarm;
        final long anchor = row.reminderDate;

        DateTimeListener dateTimeListener = new DateTimeListener() {
            @Override
            public void onDateTimeCancel() {

            }

            @Override
            public void onDateTimeSet(Date date) {
                long dat = date.getTime();
                updateDueDate(id, dat, alarm, anchor);
                // Positions are resolved only when a date is chosen, so they index groups as it is
                // at that moment.
                removeRowView(view, groups.get(groupPosition).getRows().get(childPosition));
            }
        };

        // Honors the 24-hour preference and takes its indicator color from the theme's
        // selection-text attribute.
        new DateTimePicker.DateTimePickerBuilder(OrganizerFragment.this.getMainActivity().getSupportFragmentManager())
            .setListener(dateTimeListener)
            .setInitialDate(new Date(row.dueDate))
            .setIs24HourTime(is24HourFormat())
            .setIndicatorColor(BaseBudgetFragment.resolveThemeColor(OrganizerFragment.this.getMainActivity().getTheme(), R.attr.handySelectionText))
            .setDisplayType(DateTimePicker.DateDisplayType.FULL)
            .setTheme(BaseActivity.isDarkTheme() ? 1 : 2)
            .build().show();
        return true;
    }

    /**
     * On first use, asks for confirmation with a message about the long-press command. Yes stores
     * the learned flag in preferences and in the static cache, so later calls postpone at once; No
     * does nothing.
     */
    public boolean confirmTimeCommand(final int groupPosition, final int childPosition, final View view) {
        if (!isTimeLearned()) {
            new AlertDialog.Builder(this.getMainActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("  " + this.getMainActivity().getString(R.string.confirm_msg))
                .setMessage(R.string.time_command_long_click_notification)
                .setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(OrganizerFragment.this.getMainActivity());
                            sharedPrefs.edit().putBoolean("TIME_COMMAND_LONG_CLICK_LEARNED", true).apply();
                            timeCommandLongClickLearned = true;
                            postponeTask(groupPosition, childPosition, view);
                        }
                    })
                .setNegativeButton(R.string.no, null)
                .show();
        } else {
            postponeTask(groupPosition, childPosition, view);
        }
        return true;
    }

    /**
     * Moves a task's due date one step later and recomputes its reminder, then hides the row
     * pending reload.
     */
    public boolean postponeTask(final int groupPosition, final int childPosition, final View view) {
        OrganizerItem row = groups.get(groupPosition).getRows().get(childPosition);
        final long id = row.entityId;
        final TaskAlarm alarm = row.alarm;
        final long anchor = row.reminderDate;
        // End of today is the cut-off: anything due by then counts as today or overdue.
        final Date nowLongClick = DateUtils.endOfDay(new Date());
        long dueDue;
        // A task due today or overdue moves to the start of tomorrow and loses its time of day; a
        // later task moves by addDays of one. Example on the 10th: a due of the 8th 14:00 becomes
        // startOfDay of the 10th plus one day, the 11th 00:00.
        if (nowLongClick.compareTo(new Date(row.dueDate)) > 0) {
            Date due = DateUtils.addDays(DateUtils.startOfDay(nowLongClick), 1);
            dueDue = due.getTime();
        } else {
            dueDue = DateUtils.addDays(row.dueDate, 1);
        }

        updateDueDate(id, dueDue, alarm, anchor);
        removeRowView(view, this.groups.get(groupPosition).getRows().get(childPosition));
        return true;
    }

    /**
     * Writes the due date and a freshly computed reminder in one transaction; endTransaction in
     * finally rolls back if the update throws. A null alarm is treated as IN_TIME, and the old
     * reminder is passed as the anchor.
     */
    private void updateDueDate(long taskId, long dueDate, final TaskAlarm alarm, final long anchor) {
        OrganizerFragment.markNeedsReload();
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            long reminder = TaskFragment.computeReminderTime(alarm == null ? TaskAlarm.IN_TIME.getCode() : alarm.getCode(), dueDate, anchor);
            String sql = "UPDATE task"
                + " SET due_date =?,"
                + "reminder_date =?"
                + " WHERE id"
                + " = ? ";
            SQLiteStatement st = db.compileStatement(sql);
            st.bindLong(1, dueDate);
            st.bindLong(2, reminder);
            st.bindLong(3, taskId);
            st.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Passes the task id as parentId rather than recordId, then opens the purchase editor.
     */
    public boolean openPurchaseForTask(int groupPosition, int childPosition, View view) {
        OrganizerItem row = groups.get(groupPosition).getRows().get(childPosition);
        long id = row.entityId;
        SyncRecord sr = new SyncRecord();
        sr.parentId = id;
        OrganizerFragment.this.getMainActivity().openScreenWithParams(PurchaseFragment.class, true, sr);
        return true;
    }

    /**
     * Writes the code that getAltCode returns for the row's current priority. Removing the row and
     * reloading moves it under that priority's group. Event rows carry no priority, so only task
     * rows may call this.
     */
    public boolean changePriority(int groupPosition, int childPosition, final View view) {
        OrganizerFragment.markNeedsReload();

        OrganizerItem row = groups.get(groupPosition).getRows().get(childPosition);
        final long id = row.entityId;

        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        String sql = "UPDATE task"
            + " SET priority =?"
            + " WHERE id"
            + " = ? ";
        SQLiteStatement st = db.compileStatement(sql);
        st.bindString(1, row.taskPriority.getAltCode());
        st.bindLong(2, id);
        st.execute();
        db.setTransactionSuccessful();
        db.endTransaction();
        removeRowView(view, this.groups.get(groupPosition).getRows().get(childPosition));
        return true;
    }

    /**
     * Hides a row right away and reloads 400 ms later, leaving that much time for the collapse
     * animation. btnView must sit exactly three levels below the row view, or the getParent chain
     * picks the wrong view. row.visible is set false on the in-memory item.
     */
    private void removeRowView(final View btnView, OrganizerItem row) {
        final View rowView = (View) btnView.getParent().getParent().getParent();
        row.visible = false;
        if (isAnimationEnabled()) {
            RevealAnimator.collapse(getActivity(), rowView);
        }

        // The fragment may be detached during the delay, so the callback checks the activity
        // first. reload=true and clear=true rerun loadItems and re-expand the groups that were
        // open.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (OrganizerFragment.this.getMainActivity() != null && !OrganizerFragment.this.getMainActivity().isClosing()) {
                    rowView.setVisibility(View.GONE);

                    OrganizerFragment.this.reloadPreservingScroll(OrganizerFragment.this.getView(), true, true);
                }
            }
        }, 400);
    }

    /**
     * Soft delete: sets deletable to 1 instead of removing the task, and buildQuery drops such
     * rows in every mode.
     */
    public boolean markDeletable(int groupPosition, int childPosition, final View view) {
        OrganizerItem row = groups.get(groupPosition).getRows().get(childPosition);
        long id = row.entityId;
        OrganizerFragment.markNeedsReload();
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        String sql = "UPDATE task SET deletable =?"
            + " WHERE id = ? ";
        SQLiteStatement st = db.compileStatement(sql);
        st.bindLong(1, 1l);
        st.bindLong(2, id);
        st.execute();
        db.setTransactionSuccessful();
        db.endTransaction();
        removeRowView(view, this.groups.get(groupPosition).getRows().get(childPosition));
        return true;
    }

    public boolean confirmDeleteTask(final int groupPosition, final int childPosition, final View view) {
        if (!isTodoDeleteLearned()) {
            new AlertDialog.Builder(getMainActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("  " + getString(R.string.confirm_msg))
                .setMessage(R.string.todo_delete_command_notification)
                .setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
                            sharedPrefs.edit().putBoolean("TODO_DELETE_COMMAND_LEARNED", true).apply();
                            todoDeleteLearned = true;
                            markDeletable(groupPosition, childPosition, view);
                        }
                    })
                .setNegativeButton(R.string.no, null)
                .show();
            return true;
        } else {
            return markDeletable(groupPosition, childPosition, view);
        }
    }

    /**
     * Fills purchaseRows with one view per purchase line of a shopping task; other task types add
     * nothing. Lines are read from task_rows once per item and cached on it. The handlers below
     * update both that cache and the database.
     */
    public void addPurchaseRows(int groupPosition, int childPosition, View view, final ViewGroup purchaseRows) {
        OrganizerItem row = groups.get(groupPosition).getRows().get(childPosition);
        long id = row.entityId;
        if (TaskType.SHOPPING.equals(row.taskType)) {
            // The cache lives on the OrganizerItem, which loadItems replaces on each reload, so a
            // reload forces a fresh read.
            if (row.purchases == null) {
                Cursor c = HandyApplication.getDatabase().getReadableDatabase().rawQuery("SELECT a.*,b.name AS goods_name FROM task_rows a "
                    + " LEFT JOIN goods b ON a.goods_id = b.id"
                    + " WHERE a.ancestor_id = ? "
                    + " ORDER BY status, goods_name", new String[]{String.valueOf(id)});
                ArrayList<OrganizerItem.Attachment> attchs = new ArrayList<>();
                try {
                    if(c != null && c.getCount() > 0) while (c.moveToNext()) {
                        attchs.add(new OrganizerItem.Attachment(c.getLong(c.getColumnIndex("id"))
                            , c.getString(c.getColumnIndex("goods_name"))
                            , c.getString(c.getColumnIndex("doc_sum"))
                            , c.getString(c.getColumnIndex("status"))));
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                row.purchases = attchs;
            }

            for (final OrganizerItem.Attachment attachment : row.purchases) {
                // Lines removed through deletePurchaseRow stay in the cache with deleted set and
                // are skipped here.
                if (!attachment.deleted) {
                    final View rowView = this.getLayoutInflater(null).inflate(R.layout.organizer_purchase_row, null);
                    final TextView name = (TextView) rowView.findViewById(R.id.presentation);
                    name.setText(attachment.getPresentation());
                    final ImageView done = (ImageView) rowView.findViewById(R.id.done);
                    final ImageView delete = (ImageView) rowView.findViewById(R.id.delete);
                    final long attachmentId = attachment.id;
                    // Marks the line done in the cache and in task_rows, strikes it through and
                    // swaps the done icon for delete.
                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View btnView) {
                            hapticOnLongClick(btnView);
                            // Finds the line by id in the row's current purchases at click time,
                            // instead of using the captured attachment.
                            for (OrganizerItem.Attachment o : groups.get(groupPosition).getRows().get(childPosition).purchases) {
                                if (o.id == attachmentId) {
                                    o.status = TaskStatus.DONE;
                                    break;
                                }
                            }
                            markRowDone(attachmentId);
                            name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            done.setVisibility(View.GONE);
                            delete.setVisibility(View.VISIBLE);
                        }
                    });
                    // A long press on a done line makes it active again. A long press on an active
                    // line changes nothing but is still consumed.
                    name.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            for (OrganizerItem.Attachment o : groups.get(groupPosition).getRows().get(childPosition).purchases) {
                                if (o.id == attachmentId) {
                                    if (TaskStatus.DONE.equals(o.status)) {
                                        o.status = TaskStatus.ACTIVE;
                                        markRowActive(attachmentId);
                                        name.setPaintFlags(name.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                                        done.setVisibility(View.VISIBLE);
                                        delete.setVisibility(View.GONE);
                                    }
                                    break;
                                }
                            }
                            return true;
                        }
                    });
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View btnView) {
                            hapticOnLongClick(btnView);
                            // Goes through a confirmation dialog; the task id is passed so that
                            // the task's amount can be recomputed.
                            confirmDeletePurchaseRow(attachmentId, id, rowView, attachment);
                        }
                    });
                    done.setImageDrawable(darkTheme ? BaseBudgetFragment.loadDrawable(R.drawable.organizer_done_dark_theme) : BaseBudgetFragment.loadDrawable(R.drawable.organizer_done));
                    delete.setImageDrawable(darkTheme ? BaseBudgetFragment.loadDrawable(R.drawable.organizer_delete_dark_theme) : BaseBudgetFragment.loadDrawable(R.drawable.organizer_delete));
                    // Initial state: a done line is struck through and offers delete, and an
                    // active line offers done.
                    if (TaskStatus.DONE.equals(attachment.status)) {
                        name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        done.setVisibility(View.GONE);
                        delete.setVisibility(View.VISIBLE);
                    } else {
                        delete.setVisibility(View.GONE);
                        done.setVisibility(View.VISIBLE);
                    }
                    purchaseRows.addView(rowView);
                }
            }
        }
    }

    /**
     * Updates the status of a single purchase line. It does not flag a reload and does not touch
     * the task's amount.
     */
    private void markRowDone(long id) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        String sql = "UPDATE task_rows"
            + " SET status =?"
            + " WHERE id"
            + " = ? ";
        SQLiteStatement st = db.compileStatement(sql);
        st.bindString(1, TaskStatus.DONE.getCode());
        st.bindLong(2, id);
        st.execute();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Sets one purchase line back to ACTIVE, the reverse of markRowDone.
     */
    private void markRowActive(long id) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        String sql = "UPDATE task_rows"
            + " SET status =?"
            + " WHERE id"
            + " = ? ";
        SQLiteStatement st = db.compileStatement(sql);
        st.bindString(1, TaskStatus.ACTIVE.getCode());
        st.bindLong(2, id);
        st.execute();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes a purchase line, then recomputes the parent task's amount as the sum of doc_sum over
     * its remaining lines. Example: if lines of 2.50 and 3.00 remain, the amount becomes
     * formatBigDecimal of 5.50. With no lines left, the sum stays zero.
     */
    private void deletePurchaseRow(final long rowId, final long taskId, final View convertView, final OrganizerItem.Attachment attachment) {
        // Marked first, so addPurchaseRows skips this line if the purchase views are rebuilt from
        // the cache.
        attachment.deleted = true;
        OrganizerFragment.markNeedsReload();
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        // The delete is committed in its own transaction before the remaining lines are summed
        // below.
        db.execSQL("DELETE FROM task_rows WHERE id = '" + rowId + "' ");
        db.setTransactionSuccessful();
        db.endTransaction();

        BigDecimal amount = BigDecimal.ZERO;
        String sql = "SELECT a.*,b.name AS goods_name FROM task_rows a "
            + " LEFT JOIN goods b ON a.goods_id = b.id"
            + " WHERE a.ancestor_id = ? ";
        Cursor c = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(taskId)});
        try {
            if(c != null && c.getCount() > 0) while (c.moveToNext()) {
                amount = amount.add(parseAmount(c.getString(c.getColumnIndex("doc_sum"))));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }


        // A second transaction stores the new total as the text formatBigDecimal produces.
        db.beginTransaction();
        String sql2 = "UPDATE task"
            + " SET amount =?"
            + " WHERE id"
            + " = ? ";
        SQLiteStatement st2 = db.compileStatement(sql2);
        st2.bindString(1, formatBigDecimal(amount));
        st2.bindLong(2, taskId);
        st2.execute();
        db.setTransactionSuccessful();
        db.endTransaction();


        // Same 400 ms collapse-then-hide as removeRowView, but without a reload. The task row is
        // refreshed on the next load, which markNeedsReload above forces.
        if (isAnimationEnabled()) {
            RevealAnimator.collapse(getMainActivity(), convertView);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                convertView.setVisibility(View.GONE);
            }
        }, 400);
    }

    /**
     * Asks before deleting a purchase line. setCancelable(false) blocks back press and outside
     * touches, so only yes or no closes the dialog.
     */
    private void confirmDeletePurchaseRow(final long rowId, final long taskId, final View convertView, final OrganizerItem.Attachment attachment) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.getActivity());
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setTitle("  " + getString(R.string.confirm_msg));
        dialog.setMessage(getString(R.string.confirm_delete_msg));
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deletePurchaseRow(rowId, taskId, convertView, attachment);
            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();

    }

    /**
     * Same first-use confirmation as confirmDeleteTask and the same learned flag, but it leads to
     * markCancelled.
     */
    public boolean confirmCancelTask(final int groupPosition, final int childPosition, final View view) {
        if (!isTodoDeleteLearned()) {
            new AlertDialog.Builder(getMainActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("  " + getString(R.string.confirm_msg))
                .setMessage(R.string.todo_delete_command_notification)
                .setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
                            sharedPrefs.edit().putBoolean("TODO_DELETE_COMMAND_LEARNED", true).apply();
                            todoDeleteLearned = true;
                            markCancelled(groupPosition, childPosition, view);
                        }
                    })
                .setNegativeButton(R.string.no, null)
                .show();
            return true;
        } else {
            return markCancelled(groupPosition, childPosition, view);
        }
    }

    /**
     * Sets status CANCELLED, which every mode except STATUS filters out, so the task leaves the
     * time, type and priority views after reload.
     */
    public boolean markCancelled(int groupPosition, int childPosition, final View view) {
        OrganizerItem row = groups.get(groupPosition).getRows().get(childPosition);
        long id = row.entityId;

        OrganizerFragment.markNeedsReload();

        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        String sql = "UPDATE task"
            + " SET status =?"
            + " WHERE id"
            + " = ? ";
        SQLiteStatement st = db.compileStatement(sql);
        st.bindString(1, DocumentStatus.CANCELLED.getCode());
        st.bindLong(2, id);
        st.execute();
        db.setTransactionSuccessful();
        db.endTransaction();
        removeRowView(view, this.groups.get(groupPosition).getRows().get(childPosition));
        return true;
    }

    /**
     * Sets up the list for the current mode: a fresh groups list, the group click handler, one
     * load and a new adapter, then expands the first group. clear=true also re-expands groups that
     * were open, matched by id.
     */
    private void rebuildList(View v, boolean clear) {
        // A new list object; an existing adapter keeps the old one until reloadKeepingGroups binds
        // a new adapter.
        groups = new ArrayList<>();
        listView = v.findViewById(R.id.rows);
        if (!isAnimationEnabled()) {
            listView.disableAnimation();
        }

        // Only the first call creates an adapter here. It is bound to the new list, which
        // loadItems then fills in place.
        if (adapter == null) {
            createAdapter();

        }
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View clickedView, int groupPosition, long id) {
                // Collapsing resets each row's command and purchase panels so they reopen folded.
                // Returning true marks the click handled, since the animated calls already changed
                // the group.
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroupWithAnimation(groupPosition);
                    for (OrganizerItem row : groups.get(groupPosition).getRows()) {
                        row.commandsShown = false;
                        row.purchasesShown = false;
                    }
                } else {
                    listView.expandGroupWithAnimation(groupPosition);
                    scrollToGroup((ViewGroup) clickedView, groupPosition);
                }
                return true;
            }
        });
        // loadItems runs here, so reloadPreservingScroll is told not to load a second time.
        loadItems(v);
        reloadPreservingScroll(v, false, clear);
        // The first group is expanded after every rebuild, whatever was open before.
        if (groups.size() > 0) {
            listView.expandGroup(0);
        }
    }

    /**
     * Binds a new adapter to the current groups list and theme flag, replacing any earlier one.
     */
    private void createAdapter() {
        adapter = new OrganizerAdapter(this, groups, darkTheme);
        listView.setAdapter(adapter);
    }

    /**
     * Reloads only when the caller does not ask to preserve state and the view still exists.
     */
    public void refreshSelection(boolean preserveState) {
        if (!preserveState && getView() != null) {
            reloadPreservingScroll(getView(), true, true);
        }
    }

    /**
     * Scrolls by however far the child's bottom, plus list padding, reaches below the FAB top. The
     * shift is capped at the distance from the child's top to the list top. Example: FAB top 1500,
     * child bottom 1560 and padding 40 give an overlap of 100. With child top 1400 and list top 0
     * the cap is 1440, so it scrolls 100 over 800 ms.
     */
    public void scrollToChild(View childView, int groupIndex, int childIndex) {
        int fabYpos = fab.getTop();
        int viewYpos = childView.getBottom() + listView.getPaddingBottom() - fabYpos;
        int scrollBy = childView.getTop() - listView.getTop() + listView.getPaddingBottom();
        if (viewYpos > 0) {
            listView.smoothScrollBy(Math.min(viewYpos, scrollBy), 800);
        }
    }

    public void scrollToGroup(ViewGroup clickedView, int groupPosition) {

        // Estimates the expanded bottom in integer arithmetic. Example: 4 rows with a header
        // height of 100 give 4*100*135/100 = 540. Adding bottom 1000 and a commands bar of 120,
        // then subtracting FAB top 1500, leaves 160 to scroll, capped by the header's distance
        // from the list top.
        int viewYpos = groups.get(groupPosition).getRows().size() * clickedView.getHeight() * 135 / 100 + clickedView.getBottom() + commandsLayout.getHeight() - fab.getTop();
        int scrollBy = clickedView.getTop() - listView.getTop() + listView.getPaddingBottom();
        if (viewYpos > 0) {
            // Scrolls after a 400 ms delay and only while the activity is still open.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (OrganizerFragment.this.getMainActivity() != null && !OrganizerFragment.this.getMainActivity().isClosing()) {
                        listView.smoothScrollBy(Math.min(viewYpos, scrollBy), 800);
                    }
                }
            }, 400);
        }
    }

    /**
     * Remembers the first visible flat position and restores it after the reload. This is a
     * position, not an item, so it can land on a different row if groups changed.
     */
    private void reloadPreservingScroll(View v, boolean reload, boolean clear) {
        if (this.listView != null) {
            int index = this.listView.getFirstVisiblePosition();
            reloadKeepingGroups(v, reload, clear);
            this.listView.setSelection(index);
        }
    }

    /**
     * Collects expanded groups by id rather than position, because reloading can add or remove
     * groups ahead of them. Group ids follow creation order, so an id maps back to the group
     * created at that same step.
     */
    private void reloadKeepingGroups(View v, boolean reload, boolean clear) {
        HashSet<Integer> expanded = null;
        if (clear) {
            expanded = new HashSet<>();
            for (int i = 0; i < groups.size(); i++) {
                if (this.listView.isGroupExpanded(i)) {
                    // Reads ids from the adapter's list, which must line up with groups by index.
                    OrganizerGroup o = this.adapter.getGroups().get(i);
                    expanded.add(o.id);
                }
            }
        }
        if (reload) {
            loadItems(v);
        }
        // Creates a new adapter every time, bound to the current groups list.
        createAdapter();
        if (clear) {
            for (Integer id : expanded) {
                for (int i = 0; i < this.adapter.getGroups().size(); i++) {
                    OrganizerGroup og = this.adapter.getGroups().get(i);
                    if (og.id == id) {
                        this.listView.expandGroup(i);
                        break;
                    }
                }
            }
        }

    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.organizer_fab:
                SyncRecord syncRecord = new SyncRecord();
                this.getMainActivity().openScreenWithParams(CalendarScreen.class, true, syncRecord);
                break;
            case R.id.calendar:
                this.mode = OrganizerMode.CALENDAR;
                // The toggled value is saved, so it survives restarts and is read back in
                // onCreateView.
                hideRecurring = !isHideRecurring();
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getMainActivity());
                sharedPrefs.edit().putBoolean("HIDE_RECURRING_TASKS", hideRecurring).apply();
                OrganizerFragment.markNeedsReload();
                this.rebuildList(this.getView(), false);
                break;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        hapticOnLongClick(view);
        // Each mode icon sets the mode, flags a reload and rebuilds with clear=false, so
        // previously expanded groups are not restored.
        switch (view.getId()) {
            case R.id.time:
                this.mode = OrganizerMode.TIME;
                OrganizerFragment.markNeedsReload();
                this.rebuildList(this.getView(), false);
                break;
            case R.id.status:
                this.mode = OrganizerMode.STATUS;
                OrganizerFragment.markNeedsReload();
                this.rebuildList(this.getView(), false);
                break;
            case R.id.priority:
                this.mode = OrganizerMode.PRIORITY;
                OrganizerFragment.markNeedsReload();
                this.rebuildList(this.getView(), false);
                break;
            case R.id.type:
                this.mode = OrganizerMode.TYPE;
                OrganizerFragment.markNeedsReload();
                this.rebuildList(this.getView(), false);
                break;
            case R.id.calendar:
                // On first use, a dialog about the long-press option appears. Only Yes switches to
                // CALENDAR mode and stores the learned flag; No leaves the mode unchanged.
                if (!isCalendarLearned()) {
                    new AlertDialog.Builder(OrganizerFragment.this.getMainActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("  " + OrganizerFragment.this.getMainActivity().getString(R.string.confirm_msg))
                        .setMessage(R.string.calendar_long_click_notification)
                        .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(OrganizerFragment.this.getMainActivity());
                                    sharedPrefs.edit().putBoolean("CALENDAR_LONG_CLICK_LEARNED", true).apply();
                                    calendarLongClickLearned = true;
                                    mode = OrganizerMode.CALENDAR;
                                    OrganizerFragment.markNeedsReload();
                                    rebuildList(getView(), false);
                                }
                            })
                        .setNegativeButton(R.string.no, null)
                        .show();
                } else {
                    this.mode = OrganizerMode.CALENDAR;
                    OrganizerFragment.markNeedsReload();
                    this.rebuildList(this.getView(), false);
                }
                break;
            case R.id.organizer_fab:
                // Opens the task editor with an empty SyncRecord, which carries no record id.
                OrganizerFragment.this.getMainActivity().openScreenWithParams(TaskFragment.class, true, new SyncRecord());
                break;
        }
    }

    /**
     * Static cache of the calendar long-press hint; resetStatics leaves it alone.
     */
    private boolean isCalendarLearned() {
        if (calendarLongClickLearned == null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
            calendarLongClickLearned = sharedPrefs.getBoolean("CALENDAR_LONG_CLICK_LEARNED", false);
        }
        return calendarLongClickLearned;
    }

    /**
     * Static cache of the postpone hint; resetStatics leaves it alone.
     */
    private boolean isTimeLearned() {
        if (timeCommandLongClickLearned == null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
            timeCommandLongClickLearned = sharedPrefs.getBoolean("TIME_COMMAND_LONG_CLICK_LEARNED", false);
        }
        return timeCommandLongClickLearned;
    }

    /**
     * Forces the listed caches to be re-read from preferences on next use. hour24Format and the
     * learned flags are not cleared here; loadFormats refreshes hour24Format.
     */
    public static void resetStatics() {
        sundayStartOfWeek = null;
        dateFormat = null;
        dateTimeFormat = null;
        calendarAccounts = null;
        shortDateFormat = null;
        hideRecurring = null;
        shortDateTimeFormat = null;
    }

    /**
     * May return null when no calendar was ever chosen; loadCalendarEvents treats that the same as
     * an empty set.
     */
    private Set<String> getCalendarAccounts() {
        if (calendarAccounts == null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            calendarAccounts = sharedPrefs.getStringSet("CALENDAR_SYS_ACCOUNTS", null);
        }
        return calendarAccounts;
    }

    /**
     * Returns a boxed value that callers unbox; it is never null after the lazy read.
     */
    private Boolean isHideRecurring() {
        if (hideRecurring == null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            hideRecurring = sharedPrefs.getBoolean("HIDE_RECURRING_TASKS", false);
        }
        return hideRecurring;
    }

    /**
     * Each format getter triggers loadFormats on a null field, which rebuilds all four formats at
     * once.
     */
    private SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            loadFormats();
        }
        return dateFormat;
    }

    private SimpleDateFormat getShortDateFormat() {
        if (shortDateFormat == null) {
            loadFormats();
        }
        return shortDateFormat;
    }

    private boolean is24HourFormat() {
        if (hour24Format == null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getMainActivity());
            hour24Format = sharedPrefs.getBoolean("HOUR_TIME_24", false);
        }
        return hour24Format;
    }

    /**
     * Builds the full date-time and date formats from preferences with fixed defaults. The short
     * variants pass each pattern through toShortYearPattern and then stripWeekdayPrefix. It also
     * refreshes hour24Format from preferences.
     */
    private void loadFormats() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
        String format = sharedPrefs.getString("DEFAULT_DATETIME_FORMAT", "dd/MM/yyyy HH:mm");
        dateTimeFormat = new SimpleDateFormat(format);
        format = stripWeekdayPrefix(toShortYearPattern(format));
        shortDateTimeFormat = new SimpleDateFormat(format);
        format = sharedPrefs.getString("DEFAULT_DATE_FORMAT", "dd/MM/yyyy");
        dateFormat = new SimpleDateFormat(format);
        format = stripWeekdayPrefix(toShortYearPattern(format));
        shortDateFormat = new SimpleDateFormat(format);
        hour24Format = sharedPrefs.getBoolean("HOUR_TIME_24", false);
    }

    private SimpleDateFormat getDateTimeFormat() {
        if (dateTimeFormat == null) {
            loadFormats();
        }
        return dateTimeFormat;
    }

    private SimpleDateFormat getShortDateTimeFormat() {
        if (shortDateTimeFormat == null) {
            loadFormats();
        }
        return shortDateTimeFormat;
    }

    /**
     * Passed to DateUtils.endOfWeek to decide where the current week ends for the this-week
     * bucket.
     */
    private Boolean isSundayStartOfWeek() {
        if (sundayStartOfWeek == null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
            sundayStartOfWeek = sharedPrefs.getBoolean("SUNDAY_IS_START_OF_WEEK", false);
        }
        return sundayStartOfWeek;
    }

    @Override
    public boolean isSwipeable() {
        return true;
    }

    public OrganizerMode getMode() {
        return mode;
    }

    /**
     * The constant order is what gets persisted, and TYPE is the default on first launch. Each
     * constant maps to one branch in buildQuery and one in loadItems.
     */
    public enum OrganizerMode {
        PRIORITY, CALENDAR, TIME, TYPE, STATUS
    }

}
