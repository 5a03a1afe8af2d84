package com.beldetec.budget.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.beldetec.budget.DashboardFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.StartedApp;
import com.beldetec.budget.document.TaskAlarm;
import com.beldetec.budget.document.TaskFragment;
import com.beldetec.budget.organizer.OrganizerFragment;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SpinnerBox;

import org.junit.Before;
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

    @Before
    public void freshDatabase() {
        HandyApplication.closeDatabase();
    }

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
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), request.getComponent().getClassName());
        Robolectric.buildService(AlarmService.class, request).create().startCommand(0, 1);
    }

    @Test
    public void taskReminderSchedulesAnAlarmThatPostsItsNotification() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = StartedApp.startSetUp();
        DashboardFragment dashboard = (DashboardFragment) activity.getNavigator();
        ((ViewPager) dashboard.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        StartedApp.idle();
        for (Fragment page : dashboard.getChildFragmentManager().getFragments()) {
            if (page instanceof OrganizerFragment) {
                page.getView().findViewById(R.id.organizer_fab).performClick();
            }
        }
        StartedApp.idle();
        TaskFragment task = (TaskFragment) activity.getNavigator();
        ((EditText) task.getView().findViewById(R.id.name)).setText("Take pills");
        choose((SpinnerBox) task.getView().findViewById(R.id.task_type), app.getString(R.string.task_type_notes));
        choose((SpinnerBox) task.getView().findViewById(R.id.alarm), app.getString(TaskAlarm.MY_TIME.getLabelResId()));
        ((DateTimeBox) task.getView().findViewById(R.id.alarm_date)).setTimeAndRefresh(System.currentTimeMillis() - 60000L);
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.save));
        StartedApp.idle();

        runStartedService(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        alarms.fireAlarm(alarm);
        StartedApp.idle();
        runStartedService(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 50 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(100);
            StartedApp.idle();
        }
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Take pills", shown.extras.getString(Notification.EXTRA_TITLE));
        Cursor c = StartedApp.db().rawQuery("SELECT id FROM task WHERE name = 'Take pills'", null);
        c.moveToFirst();
        assertEquals(c.getLong(0), shadowOf(shown.contentIntent).getSavedIntent().getLongExtra("TASK_ID_TO_OPEN", 0));
        c.close();
    }

    @Test
    public void reminderChoicesGiveTheirTimeBeforeTheDueDate() {
        long due = 1_800_000_000_000L;
        assertEquals(due - 15 * 60000L, TaskFragment.computeReminderTime(TaskAlarm.MIN_15_BEFORE.getCode(), due, 0));
        assertEquals(due - 4 * 3600000L, TaskFragment.computeReminderTime(TaskAlarm.HOUR_4_BEFORE.getCode(), due, 0));
        assertEquals(due - 2 * 86400000L, TaskFragment.computeReminderTime(TaskAlarm.DAY_2_BEFORE.getCode(), due, 0));
        assertEquals(due, TaskFragment.computeReminderTime(TaskAlarm.IN_TIME.getCode(), due, 5));
        assertEquals(5, TaskFragment.computeReminderTime(TaskAlarm.MY_TIME.getCode(), due, 5));
        assertEquals(0, TaskFragment.computeReminderTime(TaskAlarm.NONE.getCode(), due, 5));
    }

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
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        return alarm == null ? 0 : alarm.triggerAtTime;
    }

    @Test
    public void nightRemindersWaitForTheMorningAndNoReminderSetsNoAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        StartedApp.startSetUp();
        String insert = "INSERT INTO task (modified, deletable, type_id, due_date, priority, status, name, reminder_type, reminder_date) VALUES (1, 0, 3, ?, 'H', 'A', 'Night task', 'Z', ?)";
        StartedApp.db().execSQL(insert, new Object[]{tomorrowAt(23), tomorrowAt(22)});
        // The quiet night ends 8 hours after the day's last millisecond: a millisecond before 08:00.
        assertEquals(tomorrowAt(24 + 8), scheduledAlarm(app), 1);
        StartedApp.db().execSQL("UPDATE task SET status = 'P'");
        StartedApp.db().execSQL(insert, new Object[]{tomorrowAt(3), tomorrowAt(3)});
        assertEquals(tomorrowAt(8), scheduledAlarm(app));
        StartedApp.db().execSQL("UPDATE task SET status = 'P'");
        assertEquals(0, scheduledAlarm(app));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("NEXT_ALARM_TIME", -1));
    }
}
