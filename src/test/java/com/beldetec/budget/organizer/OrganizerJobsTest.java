/*
 * Robolectric tests drive the organizer screen as a user would. Tasks are either added through the
 * add button and the task editor, or inserted into the database before the activity starts. Rows
 * are then found by their title and their commands tapped. The assertions read the task table back
 * through Steps.value, so each test checks both the stored status or name and what the list shows.
 */
package com.beldetec.budget.organizer;

import static com.beldetec.budget.document.Steps.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.StartedApp;
import com.beldetec.budget.document.Steps;
import com.beldetec.budget.document.TaskFragment;
import com.beldetec.budget.widget.SpinnerBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OrganizerJobsTest {

    /** Some tests store tasks before the start. */
    @Before
    public void freshDatabase() {
        // Gives each test its own database. A check such as COUNT(*) = 0 in
        // callTaskWithoutAPartyIsRefused relies on no rows being left over from another test.
        StartedApp.newDatabase();
    }

    /** The shown organizer row whose title is the given text. */
    private static View row(OrganizerFragment organizer, String title) {
        // Idles first so pending list and layout work finishes before children are read. Otherwise
        // the list could still show the rows from before the last click.
        StartedApp.idle();
        ViewGroup list = organizer.getView().findViewById(R.id.rows);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A child with no R.id.title view gives null here and is skipped.
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The user taps the organizer's add button, names the task, picks its type and saves. */
    private static void addTask(MainActivity activity, OrganizerFragment organizer, String name, int typeName) {
        // The add button navigates to the task editor. The idle lets that navigation finish before
        // getNavigator is read.
        organizer.getView().findViewById(R.id.organizer_fab).performClick();
        StartedApp.idle();
        TaskFragment task = (TaskFragment) activity.getNavigator();
        ((EditText) task.getView().findViewById(R.id.name)).setText(name);
        SpinnerBox type = task.getView().findViewById(R.id.task_type);
        // The spinner item is matched by its shown text against the resolved typeName string. If
        // no item matches, the selection stays as it was; if several match, the last one wins.
        for (int i = 0; i < type.getData().size(); i++) {
            if (activity.getString(typeName).equals(type.getData().get(i).getText())) {
                type.setSelection(i);
            }
        }
        StartedApp.idle();
        // Save is sent as an options-menu selection, the same path as a toolbar tap. The following
        // idle lets the save and the return to the organizer complete.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.save));
        StartedApp.idle();
    }

    @Test
    public void createAndEditTaskFromTheOrganizer() {
        MainActivity activity = StartedApp.startSetUp();
        OrganizerFragment organizer = Steps.openOrganizer(activity);
        addTask(activity, organizer, "Buy milk", R.string.task_type_notes);
        // A newly saved task is stored with status "A"; the next test shows that completing it
        // changes the status to "P".
        assertEquals("A", value("SELECT status FROM task WHERE name = 'Buy milk'"));

        ExpandableListView list = organizer.getView().findViewById(R.id.rows);
        // In an ExpandableListView a click at flat position 0 hits the first group, which makes
        // the task rows under it available to row().
        list.performItemClick(list.getChildAt(0), 0, 0);
        StartedApp.idle();
        View row = row(organizer, "Buy milk");
        assertNotNull(row);
        // The row's main area reveals its commands. row() is looked up again because the list may
        // rebuild its views, so the earlier View is not reused.
        row.findViewById(R.id.row_main).performClick();
        row(organizer, "Buy milk").findViewById(R.id.cmd_edit).performClick();
        StartedApp.idle();
        TaskFragment task = (TaskFragment) activity.getNavigator();
        ((EditText) task.getView().findViewById(R.id.name)).setText("Buy oat milk");
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.save));
        StartedApp.idle();
        // A count of 1 shows the edit renamed the existing task instead of saving a second one.
        assertEquals("1", value("SELECT COUNT(*) FROM task WHERE name = 'Buy oat milk'"));
        assertNotNull(row(organizer, "Buy oat milk"));
    }

    private static long storeTask(String name) {
        // Stores status 'A', priority 'H' and a due date one day (86400000 ms) after now. The
        // type_id is found by the localized notes-type name, so it matches whatever id that row
        // has in the new database.
        StartedApp.db().execSQL("INSERT INTO task (modified, deletable, type_id, doc_date, due_date, priority, status, name, reminder_date) VALUES (1, 0, (SELECT id FROM task_type WHERE name = ?), ?, ?, 'H', 'A', ?, 0)",
                new Object[]{RuntimeEnvironment.getApplication().getString(R.string.task_type_notes), System.currentTimeMillis(), System.currentTimeMillis() + 86400000L, name});
        // Reads the id back by name, so names must be unique within a test.
        return Long.parseLong(value("SELECT id FROM task WHERE name = ?", name));
    }

    @Test
    public void completeAndDeleteTasksWithTheRowCommands() {
        long bread = storeTask("Buy bread");
        long dentist = storeTask("Call dentist");
        MainActivity activity = StartedApp.startSetUp();
        OrganizerFragment organizer = Steps.openOrganizer(activity);

        // Each command takes two taps: row_main shows the row's commands, then the command itself
        // is tapped.
        row(organizer, "Buy bread").findViewById(R.id.row_main).performClick();
        row(organizer, "Buy bread").findViewById(R.id.cmd_done).performClick();
        StartedApp.idle();
        assertEquals("P", value("SELECT status FROM task WHERE id = " + bread));

        row(organizer, "Call dentist").findViewById(R.id.row_main).performClick();
        row(organizer, "Call dentist").findViewById(R.id.cmd_delete).performClick();
        // Delete asks for confirmation; the positive button of the latest dialog confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartedApp.idle();
        // The deleted task stays in the table with deletable = 1, yet the organizer no longer
        // shows its row.
        assertEquals("1", value("SELECT deletable FROM task WHERE id = " + dentist));
        assertNull(row(organizer, "Call dentist"));
    }

    @Test
    public void taskIdToOpenOpensTheTask() {
        long id = storeTask("Renew passport");
        // The TASK_ID_TO_OPEN extra makes the activity open that task's editor at start, without
        // going through the organizer.
        MainActivity activity = StartedApp.startSetUp(
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("TASK_ID_TO_OPEN", id));
        TaskFragment task = (TaskFragment) activity.getNavigator();
        assertEquals("Renew passport", ((EditText) task.getView().findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void callTaskWithoutAPartyIsRefused() {
        MainActivity activity = StartedApp.startSetUp();
        // A call-a-friend task saved without a party is refused. Nothing is stored and the editor
        // stays the current screen.
        addTask(activity, Steps.openOrganizer(activity), "Ring the plumber", R.string.task_type_call_a_friend);
        assertEquals("0", value("SELECT COUNT(*) FROM task"));
        assertTrue(activity.getNavigator() instanceof TaskFragment);
    }
}
