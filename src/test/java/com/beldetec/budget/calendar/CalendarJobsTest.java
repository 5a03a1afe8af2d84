/*
 * Checks the calendar screen against rows written straight into the task, payment_template, loan
 * and money_motion tables. The insert templates fix every column except the ones each test binds:
 * dates, status, names, repetition, posted flag or direction. day() gives noon of a day a set
 * number of months away. Helpers find the month page the pager shows, the grid cell of a day, and
 * the titles listed after a day is tapped, so each test compares lists of titles. One test covers
 * which rows appear and paging to the next month; the other covers the long-press day menu and
 * opening a task from the day's list.
 */
package com.beldetec.budget.calendar;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.StartedApp;
import com.beldetec.budget.document.TaskFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    /**
     * Bound in order: doc_date, due_date, status, name. Type 1 and priority H are fixed for every
     * task.
     */
    private static final String TASK = "INSERT INTO task (modified, deletable, type_id, doc_date, due_date, priority, status, name) VALUES (1, 0, 1, ?, ?, 'H', ?, ?)";
    private static final String TEMPLATE = "INSERT INTO payment_template (modified, active, posted, next_date, repetition, title, amount) VALUES (1, 1, 1, ?, ?, ?, '10')";
    /**
     * Bound in order: posted flag, then return_date, which is the date the calendar files the loan
     * under.
     */
    private static final String LOAN = "INSERT INTO loan (modified, posted, doc_date, direction, amount, return_date) VALUES (1, ?, 0, 'H', '50', ?)";
    private static final String MOTION = "INSERT INTO money_motion (date_period, doc_id, doc_type, direction, amount) VALUES (?, 7, 'T', ?, '1500')";

    /** Noon of a day in the month that is monthShift months from this one. */
    private static long day(int monthShift, int day) {
        // Only the hour is set to noon; minutes, seconds and milliseconds keep the current time's
        // values, which stay inside the same day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthShift);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c.getTimeInMillis();
    }

    private static Fragment shownPage(CalendarScreen screen) {
        ViewPager pager = screen.getView().findViewById(R.id.calendar_pager);
        // The page fragment is looked up by the tag FragmentPagerAdapter gives it, with the
        // current position taken modulo 4 as the item id.
        return screen.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.calendar_pager + ":" + pager.getCurrentItem() % 4);
    }

    private static int cellOf(GridView grid, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        CalendarAdapter adapter = (CalendarAdapter) grid.getAdapter();
        for (int i = 0; ; i++) {
            // Calendar.MONTH counts from 0 while the adapter's months are compared with one added.
            // The loop has no bound and returns the first matching cell, so a day missing from the
            // grid ends in an IndexOutOfBoundsException.
            if (adapter.getDays().get(i).getMonth() == c.get(Calendar.MONTH) + 1 && adapter.getDays().get(i).getDay() == c.get(Calendar.DAY_OF_MONTH)) {
                return i;
            }
        }
    }

    private static List<String> titles(ListAdapter adapter) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            result.add(((CalendarEvent) adapter.getItem(i)).title);
        }
        return result;
    }

    /** The entries the panel lists for a day after the user taps it on the shown month. */
    private static List<String> entriesOf(CalendarScreen screen, long time) {
        View page = shownPage(screen).getView();
        GridView grid = page.findViewById(R.id.calendar_gridview);
        // Tapping a cell fills the page's items list with that day's entries, which titles() then
        // reads back.
        grid.performItemClick(null, cellOf(grid, time), 0);
        return titles(((ListView) page.findViewById(R.id.items)).getAdapter());
    }

    @Test
    public void monthShowsStoredDocumentsAndPagingMovesMonths() {
        MainActivity activity = StartedApp.startSetUp();
        // A motion with direction A on day 5 is expected to show as an income entry.
        StartedApp.db().execSQL(MOTION, new Object[]{day(0, 5), "A"});
        StartedApp.db().execSQL(TASK, new Object[]{day(0, 10), day(0, 10), "A", "Pay rent"});
        // A template repeated with M shows its title followed by the monthly repetition label in
        // parentheses.
        StartedApp.db().execSQL(TEMPLATE, new Object[]{day(0, 12), "M", "Internet"});
        StartedApp.db().execSQL(LOAN, new Object[]{1, day(0, 15)});
        StartedApp.db().execSQL(TASK, new Object[]{day(1, 20), day(1, 20), "A", "Call bank"});
        // Finished tasks, on-demand templates, unposted loans and transfer arrivals stay off.
        StartedApp.db().execSQL(TASK, new Object[]{day(0, 22), day(0, 22), "P", "Done task"});
        StartedApp.db().execSQL(TEMPLATE, new Object[]{day(0, 22), "X", "On demand"});
        StartedApp.db().execSQL(LOAN, new Object[]{0, day(0, 22)});
        StartedApp.db().execSQL(MOTION, new Object[]{day(0, 22), "N"});
        StartedApp.db().execSQL(MOTION, new Object[]{day(0, 22), "M"});

        // Drawer position 1002 opens the calendar, which starts on the current month.
        CalendarScreen screen = StartedApp.open(activity, 1002, CalendarScreen.class);
        TextView title = screen.getView().findViewById(R.id.calendar_month_year);
        // LLLL is the stand-alone month name in the default locale, matched against the header
        // text.
        assertEquals(new SimpleDateFormat("LLLL yyyy").format(day(0, 1)), title.getText().toString());
        assertEquals("[" + activity.getString(R.string.income) + "]", entriesOf(screen, day(0, 5)).toString());
        assertEquals("[Pay rent]", entriesOf(screen, day(0, 10)).toString());
        assertEquals("[Internet (" + activity.getString(R.string.repetition_monthly) + ")]", entriesOf(screen, day(0, 12)).toString());
        // Only the count is checked for the posted loan's day, not its title.
        assertEquals(1, entriesOf(screen, day(0, 15)).size());
        // Five rows fall on day 22, yet the list must hold just one entry, the one labelled
        // transfer_from.
        assertEquals("[" + activity.getString(R.string.transfer_from) + "]", entriesOf(screen, day(0, 22)).toString());

        ViewPager pager = screen.getView().findViewById(R.id.calendar_pager);
        // Moving the pager one page forward must show the next month, and the header must follow.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        StartedApp.idle();
        assertEquals(new SimpleDateFormat("LLLL yyyy").format(day(1, 1)), title.getText().toString());
        assertEquals("[Call bank]", entriesOf(screen, day(1, 20)).toString());
    }

    @Test
    public void dayMenuListsEntriesAndAnEntryOpensItsDocument() {
        MainActivity activity = StartedApp.startSetUp();
        StartedApp.db().execSQL(TASK, new Object[]{day(0, 10), day(0, 10), "A", "Pay rent"});
        CalendarScreen screen = StartedApp.open(activity, 1002, CalendarScreen.class);
        View page = shownPage(screen).getView();
        GridView grid = page.findViewById(R.id.calendar_gridview);
        int cell = cellOf(grid, day(0, 10));
        // getChildAt counts only laid-out children, so the adapter position is turned into a child
        // index by subtracting the first visible position.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(cell - grid.getFirstVisiblePosition()), cell, 0);
        StartedApp.idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The day menu is added on top of the activity's content view, so it is read as that
        // view's last child.
        CalendarContextMenu menu = (CalendarContextMenu) content.getChildAt(content.getChildCount() - 1);
        assertEquals("[Pay rent]", titles(((ListView) menu.findViewById(R.id.items)).getAdapter()).toString());

        // Tapping the day first fills the side list, and its first row is built through the
        // adapter and long-pressed to open the task.
        entriesOf(screen, day(0, 10));
        ListView items = page.findViewById(R.id.items);
        items.getAdapter().getView(0, null, items).performLongClick();
        StartedApp.idle();
        TaskFragment task = (TaskFragment) activity.getNavigator();
        assertEquals("Pay rent", ((TextView) task.getView().findViewById(R.id.name)).getText().toString());
    }
}
