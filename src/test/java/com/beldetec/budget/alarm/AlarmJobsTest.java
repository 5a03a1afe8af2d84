/*
 * Checks the reminder path of organizer notes, from the task editor through AlarmService and the
 * system alarm to the posted notification. Helpers play the user's part. newTask opens the editor
 * from the organizer and names a note, setAlarm and choose pick spinner entries by their shown
 * text, and save fires the save menu item. Robolectric queues service start requests without
 * running them. runStartedService therefore takes the last request and runs AlarmService for it,
 * and scheduledAlarm starts the service itself before reading the alarm that was set. The last
 * test writes tasks straight into the table to see where night reminders land and that nothing
 * pending sets no alarm.
 */
package com.beldetec.budget.alarm;

import static com.beldetec.budget.document.Steps.value;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.EditText;

import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.StartedApp;
import com.beldetec.budget.document.TaskAlarm;
import com.beldetec.budget.document.Steps;
import com.beldetec.budget.document.TaskFragment;
import com.beldetec.budget.organizer.OrganizerFragment;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SpinnerBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

    /**
     * Selects every index whose text matches, so the last match wins; with no match the selection
     * stays as it was. The looper is drained afterwards so the spinner's listeners run.
     */
    private static void choose(SpinnerBox box, String text) {
        for (int i = 0; i < box.getData().size(); i++) {
            if (text.equals(box.getData().get(i).getText())) {
                box.setSelection(i);
            }
        }
        StartedApp.idle();
    }

    /** Runs the service for the start request the app made last, as the system does. */
    private static void runStartedService(Application app) {
        // getNextStartedService takes one request off the shadow's queue, so each call consumes
        // one. The assertion fails if the last thing the app started was not AlarmService.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), request.getComponent().getClassName());
        Robolectric.buildService(AlarmService.class, request).create().startCommand(0, 1);
    }

    /** The user taps the organizer's add button and names a note. */
    private static TaskFragment newTask(MainActivity activity, OrganizerFragment organizer, String name) {
        // The organizer's add button opens the task editor, which becomes the navigator's screen
        // after idling.
        organizer.getView().findViewById(R.id.organizer_fab).performClick();
        StartedApp.idle();
        TaskFragment task = (TaskFragment) activity.getNavigator();
        ((EditText) task.getView().findViewById(R.id.name)).setText(name);
        choose((SpinnerBox) task.getView().findViewById(R.id.task_type), activity.getString(R.string.task_type_notes));
        return task;
    }

    private static void setAlarm(TaskFragment task, TaskAlarm alarm) {
        // The spinner is matched by the label of the TaskAlarm value. If two choices shared a
        // label, choose would pick the later one.
        choose((SpinnerBox) task.getView().findViewById(R.id.alarm), task.getString(alarm.getLabelResId()));
    }

    private static void save(MainActivity activity) {
        // Saving goes through the activity's options menu handler with the save item id, the same
        // path a toolbar tap takes.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.save));
        StartedApp.idle();
    }

    @Test
    public void taskReminderSchedulesAnAlarmThatPostsItsNotification() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = StartedApp.startSetUp();
        TaskFragment task = newTask(activity, Steps.openOrganizer(activity), "Take pills");
        setAlarm(task, TaskAlarm.MY_TIME);
        // Truncates to a whole minute one minute back. For example, a now of 1000000123456 ms
        // minus 60000 gives 1000000063456, and dividing then multiplying by 60000 gives
        // 1000000020000.
        long alarmAt = (System.currentTimeMillis() - 60000L) / 60000L * 60000L;
        ((DateTimeBox) task.getView().findViewById(R.id.alarm_date)).setTimeAndRefresh(alarmAt);
        save(activity);
        // reminder_date holds the milliseconds as text, so it is compared through String.valueOf.
        assertEquals(String.valueOf(alarmAt), value("SELECT reminder_date FROM task WHERE name = 'Take pills'"));

        runStartedService(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // peek leaves the alarm in the shadow's list. Its PendingIntent must target AlarmReceiver,
        // which the next step fires.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Firing delivers the broadcast, and the receiver asks for AlarmService again. The second
        // runStartedService runs that request and asserts it is AlarmService.
        alarms.fireAlarm(alarm);
        StartedApp.idle();
        runStartedService(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted off the main thread, so this waits up to 50 rounds of 100
        // ms, about 5 seconds, before reading the first one.
        for (int i = 0; i < 50 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(100);
            StartedApp.idle();
        }
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Take pills", shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent carries the id of the saved task under
        // TASK_ID_TO_OPEN, so tapping it can open that task.
        assertEquals(value("SELECT id FROM task WHERE name = 'Take pills'"),
                String.valueOf(shadowOf(shown.contentIntent).getSavedIntent().getLongExtra("TASK_ID_TO_OPEN", 0)));
    }

    /** The editor stores the reminder its alarm choice gives from the due date. */
    @Test
    public void reminderChoicesGiveTheirTimeBeforeTheDueDate() {
        MainActivity activity = StartedApp.startSetUp();
        OrganizerFragment organizer = Steps.openOrganizer(activity);
        // With due 1800000000000, the expected reminders are 1799999100000 for 15 minutes,
        // 1799985600000 for 4 hours and 1799827200000 for 2 days. In time gives the due date
        // itself, and none stores 0.
        long due = 1_800_000_000_000L;
        for (TaskAlarm choice : new TaskAlarm[]{TaskAlarm.MIN_15_BEFORE, TaskAlarm.HOUR_4_BEFORE, TaskAlarm.DAY_2_BEFORE,
                TaskAlarm.IN_TIME, TaskAlarm.NONE}) {
            TaskFragment task = newTask(activity, organizer, choice.name());
            ((DateTimeBox) task.getView().findViewById(R.id.due_date)).setTimeAndRefresh(due);
            setAlarm(task, choice);
            save(activity);
        }
        // The inner ORDER BY id keeps GROUP_CONCAT in creation order, which matches the order of
        // the choices loop.
        String reminders = "SELECT GROUP_CONCAT(name || ':' || reminder_date) FROM (SELECT * FROM task ORDER BY id)";
        assertEquals("MIN_15_BEFORE:" + (due - 15 * 60000L) + ",HOUR_4_BEFORE:" + (due - 4 * 3600000L)
                + ",DAY_2_BEFORE:" + (due - 2 * 86400000L) + ",IN_TIME:" + due + ",NONE:0", value(reminders));
    }

    /**
     * Calendar is lenient, so an hour past 23 rolls into the next day. For example, tomorrowAt(32)
     * is 08:00 on the day after tomorrow.
     */
    private static long tomorrowAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Schedules the next alarm as the app asks for it after a save, and gives its time. */
    private static long scheduledAlarm(Application app) {
        Robolectric.buildService(AlarmService.class, new Intent(app, AlarmService.class).setAction("AAA")).create().startCommand(0, 1);
        // getNextScheduledAlarm removes the alarm from the shadow's list, so each call sees only
        // what the service run before it set. With no alarm set, 0 is returned.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        return alarm == null ? 0 : alarm.triggerAtTime;
    }

    @Test
    public void nightRemindersWaitForTheMorningAndNoReminderSetsNoAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        StartedApp.startSetUp();
        String insert = "INSERT INTO task (modified, deletable, type_id, due_date, priority, status, name, reminder_type, reminder_date) VALUES (1, 0, 3, ?, 'H', 'A', 'Night task', 'Z', ?)";
        // The first task is due tomorrow at 23:00 with its reminder at 22:00, inside the quiet
        // night.
        StartedApp.db().execSQL(insert, new Object[]{tomorrowAt(23), tomorrowAt(22)});
        // The quiet night ends 8 hours after the day's last millisecond: a millisecond before 08:00.
        assertEquals(tomorrowAt(24 + 8), scheduledAlarm(app), 1);
        // Marking every task 'P' takes the first task out, so the next schedule depends only on
        // the task inserted after it.
        StartedApp.db().execSQL("UPDATE task SET status = 'P'");
        // A reminder at 03:00 tomorrow is moved to exactly 08:00 of the same day.
        StartedApp.db().execSQL(insert, new Object[]{tomorrowAt(3), tomorrowAt(3)});
        assertEquals(tomorrowAt(8), scheduledAlarm(app));
        StartedApp.db().execSQL("UPDATE task SET status = 'P'");
        // With no task left pending the service sets no alarm. It also writes NEXT_ALARM_TIME as
        // 0, which differs from the -1 default used for an unset value.
        assertEquals(0, scheduledAlarm(app));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("NEXT_ALARM_TIME", -1));
    }
}
