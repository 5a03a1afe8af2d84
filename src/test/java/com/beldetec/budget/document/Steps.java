/*
 * Static helpers that play a user's actions on the document, journal and dashboard screens, plus
 * SQL readers used by the tests' assertions. Each action helper either clicks a view directly or
 * opens a dialog by touching a box and then works in the latest dialog that Robolectric's shadows
 * recorded. Most helpers end with `StartedApp.idle()`, so the main looper has run before the next
 * step or query. `rows` and `value` read through the shared `StartedApp.db()` handle.
 */
package com.beldetec.budget.document;

import static com.beldetec.budget.StartedApp.db;
import static com.beldetec.budget.StartedApp.idle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.beldetec.budget.DashboardFragment;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DocumentRowHolder;
import com.beldetec.budget.browse.ItemViewHolder;
import com.beldetec.budget.browse.ListRowTag;
import com.beldetec.budget.home.InfoItem;
import com.beldetec.budget.organizer.OrganizerFragment;
import com.beldetec.budget.ui.NavigationButton;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SpinnerBox;

import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does on the document screens: taps, the calculator, the selection dialog, the date
 * picker, the lists and their menus.
 */
public final class Steps {

    /**
     * Only static helpers; never instantiated.
     */
    private Steps() {
    }

    /** Taps the toolbar item, through its action view when the screen gave it one. */
    public static void tapMenu(MainActivity activity, int itemId) {
        View action = ((Toolbar) activity.getToolbar()).getMenu().findItem(itemId).getActionView();
        action.performClick();
        idle();
    }

    /** Types the digits on the calculator of the box and confirms them. */
    public static void enter(CalculatorBox box, String digits) {
        // Works on the most recently shown dialog, so no other dialog may open between these two
        // lines.
        box.showCalculator(false);
        Dialog calculator = ShadowDialog.getLatestDialog();
        int[] keys = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
                R.id.seven, R.id.eight, R.id.nine};
        // Only digits and '.' are handled: another character gives an index outside the ten-key
        // table and throws. For example, "12.5" taps one, two, point and five, then OK.
        for (char c : digits.toCharArray()) {
            calculator.findViewById(c == '.' ? R.id.point : keys[c - '0']).performClick();
        }
        calculator.findViewById(R.id.ok).performClick();
    }

    /**
     * Opens the selection dialog of the box and picks the entry with that name; "House/Repair"
     * opens the folder House first. A folder itself is picked with a long press.
     */
    public static void choose(SelectBox box, String path) {
        // Each level rescans the grid's adapter, because clicking a folder replaces its contents.
        // The inner loop stops at the first name match and leaves `item` on that view. A name that
        // is missing at any level throws an `AssertionError`.
        touchRightEdge(box);
        AdapterView<?> grid = ShadowDialog.getLatestDialog().findViewById(R.id.item_list);
        String[] names = path.split("/");
        for (int level = 0; level < names.length; level++) {
            int position = -1;
            View item = null;
            for (int i = 0; i < grid.getAdapter().getCount() && position < 0; i++) {
                item = grid.getAdapter().getView(i, null, (ViewGroup) grid);
                if (names[level].equals(((ItemViewHolder) item.getTag()).text)) {
                    position = i;
                }
            }
            if (position < 0) {
                throw new AssertionError("no " + names[level] + " to choose");
            }
            // Only the last name in the path is long-pressed, and only when it is a folder.
            // Earlier folders are opened with a plain click, so "House/Repair" clicks House and
            // then Repair.
            if (level == names.length - 1 && Boolean.TRUE.equals(((ItemViewHolder) item.getTag()).folder)) {
                grid.getOnItemLongClickListener().onItemLongClick(grid, item, position, grid.getAdapter().getItemId(position));
            } else {
                grid.performItemClick(item, position, grid.getAdapter().getItemId(position));
            }
        }
        idle();
    }

    /** Picks a day in the date picker of the box. */
    public static void pickDate(DateTimeBox box, int year, int month, int day) {
        touchRightEdge(box);
        idle();
        // The picker is found by its fragment tag after idling, since it is shown through the
        // fragment manager rather than synchronously.
        DialogFragment picker = (DialogFragment) ((MainActivity) box.getContext())
                .getSupportFragmentManager().findFragmentByTag("DateTimePicker");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        findDatePicker(dialog.getWindow().getDecorView()).updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first `DatePicker` under the view, or null when there is
     * none.
     */
    private static DatePicker findDatePicker(View view) {
        if (view instanceof DatePicker) {
            return (DatePicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DatePicker found = findDatePicker(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * An x of 100000 lies beyond any realistic width, so the touch counts as the box's right end,
     * which opens its dialog. Down and up share one timestamp, making a tap.
     */
    private static void touchRightEdge(View box) {
        long now = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100000, 1, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100000, 1, 0));
    }

    /**
     * Matches on the spinner data's key rather than on the shown text. The idle lets the selection
     * listener run, and a missing key throws.
     */
    public static void select(SpinnerBox spinner, String key) {
        for (int i = 0; i < spinner.getData().size(); i++) {
            if (key.equals(spinner.getData().get(i).getKey())) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + key);
    }

    /** The user swipes the dashboard to its second page, the organizer. */
    public static OrganizerFragment openOrganizer(MainActivity activity) {
        // The current navigator must be the dashboard, or the cast fails.
        DashboardFragment dashboard = (DashboardFragment) activity.getNavigator();
        ((ViewPager) dashboard.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        // The organizer fragment is looked up among the pager's child fragments after idling,
        // because the page is created lazily. The method returns null when that page is not there.
        for (Fragment page : dashboard.getChildFragmentManager().getFragments()) {
            if (page instanceof OrganizerFragment) {
                return (OrganizerFragment) page;
            }
        }
        return null;
    }

    /** Taps the round save button of an editor. */
    public static void save(View editor) {
        findSaveButton(editor).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first `NavigationButton` in the editor's view tree,
     * which this code takes to be the save button.
     */
    private static View findSaveButton(View view) {
        if (view instanceof NavigationButton) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findSaveButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Position of the row whose title contains the text, -1 when the list has none. */
    public static int rowOf(ListView list, String text) {
        // A null adapter or an empty list yields -1. Each row view is built fresh with no recycled
        // view, so rows that are off screen are found too.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (titleOf(adapter.getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rows that carry neither tag kind, such as document separators, count as empty text. A search
     * for "" therefore matches them as well.
     */
    private static String titleOf(View row) {
        Object tag = row.getTag();
        if (tag instanceof ListRowTag && ((ListRowTag) tag).tableName != null) {
            return ((ListRowTag) tag).titleView.getText().toString();
        }
        if (tag instanceof DocumentRowHolder && !((DocumentRowHolder) tag).isSeparator) {
            return ((DocumentRowHolder) tag).titleView.getText().toString();
        }
        return "";
    }

    /**
     * The row is clicked through the list's item-click path with a freshly built view. The text
     * must match some row, since `rowOf` returns -1 otherwise.
     */
    public static void tapRow(ListView list, String text) {
        int position = rowOf(list, text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        idle();
    }

    /**
     * The long-click listener is called directly, because `ListView` has no long-press counterpart
     * to `performItemClick`.
     */
    public static void holdRow(ListView list, String text) {
        int position = rowOf(list, text);
        list.getOnItemLongClickListener().onItemLongClick(list,
                list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Taps a button of the dialog fragment shown under the tag. */
    public static void tapInDialog(MainActivity activity, Class<?> menu, int buttonId) {
        // The dialog must have been shown under its class's full name as the tag, or the lookup
        // returns null.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(menu.getName());
        dialog.getView().findViewById(buttonId).performClick();
        idle();
    }

    /** The text the dashboard shows beside a row of its sections ("" when there is no such row). */
    public static String dashboardValue(MainActivity activity, String title) {
        // All groups are scanned whether or not they are expanded, since only the adapter is read.
        // The first child whose `info` equals the title exactly wins.
        ExpandableListView rows = activity.findViewById(R.id.home_rows);
        ExpandableListAdapter adapter = rows.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                InfoItem item = (InfoItem) adapter.getChild(g, c);
                if (title.equals(item.info)) {
                    return item.sum;
                }
            }
        }
        return "";
    }

    /** Taps an action (add, return) of a dashboard row. */
    public static void tapDashboardAction(MainActivity activity, String title, int actionId) {
        ExpandableListView rows = activity.findViewById(R.id.home_rows);
        ExpandableListAdapter adapter = rows.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (title.equals(((InfoItem) adapter.getChild(g, c)).info)) {
                    // A child view is inflated just for this click and is not attached to the
                    // list, so the action goes to the listener the adapter set on that view.
                    adapter.getChildView(g, c, false, null, rows).findViewById(actionId).performClick();
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no " + title + " on the dashboard");
    }

    /** The rows of the query, each row's values joined by "," and ended by ";". */
    public static String rows(String sql) {
        // For two rows (1,'a') and (2,NULL) the result is "1,a;2,null;", since `StringBuilder`
        // writes a null string as "null". An empty result yields "".
        StringBuilder result = new StringBuilder();
        try (Cursor cursor = db().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    result.append(i > 0 ? "," : "").append(cursor.getString(i));
                }
                result.append(';');
            }
        }
        return result.toString();
    }

    /**
     * Each argument is bound as its `String.valueOf` text. The result is the first column of the
     * first row, or null when the query returns no rows; the cursor is closed in every case.
     */
    public static String value(String sql, Object... args) {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        Cursor cursor = db().rawQuery(sql, params);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
