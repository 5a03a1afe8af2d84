/*
 * Runs in the background to post reminders for due tasks and payment templates and to keep exactly
 * one AlarmManager alarm pointed at the next moment to check again. Each start command re-reads
 * user preferences into fields, then branches on the intent action: it schedules alarms, handles
 * the quick buttons (mark done, postpone past today, open a template), starts a device sync, or,
 * for "B", starts a thread that notifies and reschedules before stopping the service. Alarms are
 * broadcasts to AlarmReceiver, and the chosen time is saved under NEXT_ALARM_TIME for later
 * scheduling to reuse. The preference fields must be loaded before any notify or schedule method
 * runs.
 */
package com.beldetec.budget.alarm;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.StatusBarHelper;
import com.beldetec.budget.document.DocumentStatus;
import com.beldetec.budget.document.TaskPriority;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.organizer.OrganizerFragment;
import com.beldetec.budget.sync.DeviceSyncTask;
import com.beldetec.budget.widget.ColorPickerBox;
import com.beldetec.budget.widget.LetterIcon;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Alarm service class
 */
public class AlarmService extends Service {
	/**
	 * Minutes between repeated reminders while due items remain; zero or less turns repeats off in
	 * scheduleIrritation. A preference value that does not parse as an integer leaves the current
	 * value unchanged.
	 */
	private int irritatePeriod = 15;	// in minutes
	/**
	 * Picks RTC_WAKEUP over RTC in scheduleAlarm, and on API 23+ also switches to
	 * setAndAllowWhileIdle.
	 */
	private boolean wakeUpDevice = false;
	/**
	 * Vibration is added only when the VIBRATE permission is also granted.
	 */
	private boolean vibrateOnNotification = false;
	/**
	 * Also decides whether the done/tomorrow PendingIntents are built at all in the notify
	 * methods.
	 */
	private boolean showQuickButtons = false;
	/**
	 * When true, scheduleAlarm moves alarm times that fall in the night window to the next
	 * morning.
	 */
	private boolean stopAtNight = true;
	private String ringtoneUri;
	/**
	 * Formats due dates that are neither today nor tomorrow; built from DEFAULT_DATE_FORMAT after
	 * short-year conversion and weekday-prefix removal.
	 */
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat dateTimeFormat;

	/** running task variable */
	private static boolean running;
	/**
	 * Both flags are static and are reset in onCreate and onDestroy; running marks that the notify
	 * thread has started for this service instance, and initialized makes the up-front irritation
	 * alarm happen only once before that thread starts.
	 */
	private static boolean initialized;
	/**
	 * Resolved at the start of updateAndNotify; todayColor marks items already due before now,
	 * tomorrowColor all others.
	 */
	private String todayColor;
	private String tomorrowColor;

	/**
	 * Started on its own thread by the "B" action so database queries stay off the main thread;
	 * stopSelf afterwards triggers onDestroy, which resets the flags.
	 */
	private final Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			updateAndNotify();
			stopSelf();
		}
	};

	@Override
	public void onCreate() {
		// Static flags outlive a destroyed instance in the same process, so each new instance
		// starts from a clean state.
		running = false;
		initialized = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding is not supported.
		return null;
	}

	@Override
	public int onStartCommand(Intent pintent, int flags, int startId) {
		if (MainActivity.isDeveloperTrace()) {
			MainActivity.showToastOnMainThread(getApplicationContext(), "Start service with action "
					+ (pintent == null ? "unknownIntent" : pintent.getAction() == null ? "unknownAction" : pintent.getAction()), true);
		}
		// A sticky restart by the system delivers a null intent; with nothing to do, the service
		// stops.
		if (pintent == null || pintent.getAction() == null) {
			stopSelf();
		} else {
			// Preferences are re-read on every command so setting changes apply from the next
			// alarm on.
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
			try {
				irritatePeriod = Integer.valueOf(preference.getString("IRRITATE_PERIOD", String.valueOf(15)));
			} catch (Exception ex) {
			}
			wakeUpDevice = preference.getBoolean("WAKE_UP_DEVICE", false);
			showQuickButtons = preference.getBoolean("DISPLAY_NOTIFICATION_QUICK_BUTTONS", false);
			vibrateOnNotification = preference.getBoolean("VIBRATE_ON_NOTIFICATION", false);
			stopAtNight = preference.getBoolean("STOP_IRRITATING_AT_NIGHT", true);
			ringtoneUri = preference.getString("NOTIFICATION_RINGTONE", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
			String datePattern = BaseBudgetFragment.toShortYearPattern(preference.getString("DEFAULT_DATE_FORMAT", "dd/MM/yyyy"));
			dateFormat = new SimpleDateFormat(BaseBudgetFragment.stripWeekdayPrefix(datePattern));
			dateTimeFormat = new SimpleDateFormat(preference.getString("DEFAULT_DATETIME_FORMAT", "dd/MM/yyyy HH:mm"));
			// Any exception from a handler is shown in a long toast and reported through the
			// application instead of crashing the service.
			try {
				// "A" always recomputes the alarm; "AAA" may keep the saved alarm time when it
				// falls within the irritation period.
				if ("A".equals(pintent.getAction())) {
					scheduleNextAlarm(true);
				} else if ("AAA".equals(pintent.getAction())) {
					scheduleNextAlarm(false);
				} else if ("D".equals(pintent.getAction())) {
					// A missing extra yields id 0.
					markTaskDoneAsync(pintent.getLongExtra("A7", 0));
				} else if ("P".equals(pintent.getAction())) {
					openPaymentTemplate(pintent.getLongExtra("TEMPLATE_ID_TO_PROCEED", 0), pintent.getStringExtra("TEMPLATE_DOC_TYPE_TO_PROCEED"));
				} else if ("T".equals(pintent.getAction())) {
					// Postpones the task reminder past today, then flags the organizer screen for
					// reload.
					rescheduleTaskAsync("task", pintent.getLongExtra("A7", 0), pintent.getLongExtra("A8", 0));
					OrganizerFragment.markNeedsReload();
				} else if ("Q".equals(pintent.getAction())) {
					// The template id travels in "B7" here, unlike the "A7" used for tasks.
					rescheduleTaskAsync("payment_template", pintent.getLongExtra("B7", 0), pintent.getLongExtra("A8", 0));
					HomeFragment.invalidateTemplates();
				} else if ("B".equals(pintent.getAction())) {
					// On first delivery an irritation alarm is set before the thread starts;
					// because scheduleAlarm reuses one PendingIntent, the thread's own scheduling
					// later replaces it.
					if (!running) {
						running = true;
						if (!initialized) {
							initialized = true;
							scheduleIrritation(false);
						}
						new Thread(stopRunnable).start();
					} else {
						scheduleIrritation(false);
					}
				} else if ("SY".equals(pintent.getAction())) {
					DeviceSyncTask ds = new DeviceSyncTask();
					ds.setAlarmService(this);
					ds.init(getApplicationContext(), true, false, true, null);
				}
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), "HandyBudgetAlarm: " + ex.getMessage(), Toast.LENGTH_LONG).show();
				((HandyApplication) getApplication()).reportError(ex, false);
			}
		}
		// START_STICKY lets the system restart the service, which then receives the null intent
		// handled above.
		return START_STICKY;
	}

	/**
	 * Stops only when no notify thread has been started; otherwise stopRunnable stops the service
	 * itself.
	 */
	public void stopIfIdle() {
		if (!running) {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		running = false;
		initialized = false;
	}

	/**
	 * Builds a custom RemoteViews layout (letter icon, title, day label and time in a status
	 * colour), attaches a content intent opening MainActivity at the object, and optionally adds
	 * quick-action buttons and expanded text.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(final Long id, final Long objectDate, final String objectTitle, final String objectPriority, final String objectGroup,
			final boolean notifyPayment, final String suffix, final PendingIntent tomorrowAction, final PendingIntent doneAction, final String buttonTitle) {
		TaskPriority priority = TaskPriority.fromCode(objectPriority);

		RemoteViews mContentView = new RemoteViews(getPackageName(), R.layout.notification);
		// Icon letter is the first character of the group name upper-cased, or "?" when the name
		// is null or blank.
		String letter = (objectGroup == null || "".equals(objectGroup.trim()) ? "?" : objectGroup.substring(0, 1).toUpperCase());
		int objectColor = BaseBudgetFragment.getColor(priority.getColorResId());
		final Bitmap icon = (notifyPayment
				? LetterIcon.builder().beginConfig().width(60).height(60).endConfig().buildPaymentIcon(letter, objectColor)
				: LetterIcon.builder().beginConfig().width(60).height(60).endConfig().buildTaskIcon(letter, objectColor)).toBitmap();
		mContentView.setImageViewBitmap(R.id.imagenotileft, icon);
		mContentView.setTextViewText(R.id.title, objectTitle);
		Date currentDate = new Date();
		Date todayStart = DateUtils.startOfDay(currentDate);
		Date todayEnd = DateUtils.endOfDay(currentDate);
		Date tomorEnd = DateUtils.endOfDayPlusTwo(currentDate);
		Date objectDueDate = new Date(objectDate);
		String date2;
		// Checked in order: before today's start shows the formatted date, before today's end
		// shows "today", before endOfDayPlusTwo shows "tomorrow", and anything later shows the
		// date again.
		if (todayStart.compareTo(objectDueDate) > 0) {
			date2 = dateFormat.format(objectDate);
		} else if (todayEnd.compareTo(objectDueDate) > 0) {
			date2 = getString(R.string.today);
		} else if (tomorEnd.compareTo(objectDueDate) > 0) {
			date2 = getString(R.string.tomorrow);
		} else {
			date2 = dateFormat.format(objectDate);
		}
		final String dateColor = (currentDate.compareTo(objectDueDate) > 0 ? todayColor : tomorrowColor);
		final String date1 = new SimpleDateFormat("HH:mm").format(objectDate);
		final int c = BaseBudgetFragment.parseColorOrDefault(dateColor);
		mContentView.setTextViewText(R.id.time1, date2);
		mContentView.setTextColor(R.id.time1, c);
		mContentView.setTextViewText(R.id.time2, date1);
		mContentView.setTextColor(R.id.time2, c);
		// Darker title text only above API 21, i.e. from API 22.
		if (Build.VERSION.SDK_INT > 21) {
			mContentView.setTextColor(R.id.title, Color.DKGRAY);
		}
		
		Intent browseIntent = new Intent(this, MainActivity.class);
		if (notifyPayment) {
			browseIntent.putExtra("TEMPLATE_ID_TO_OPEN", id);
		} else {
			browseIntent.putExtra("TASK_ID_TO_OPEN", id);
		}
		// Clearing the task makes MainActivity start fresh with these extras rather than resume
		// with old ones.
		browseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The notification id is used as the request code, so each object gets its own content intent.
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId(notifyPayment, id), browseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setContentTitle(objectTitle);
		mBuilder.setWhen(0L);
		mBuilder.setOngoing(false);
		// In NotificationCompat, 1 is VISIBILITY_PUBLIC for setVisibility and PRIORITY_HIGH for
		// setPriority.
		mBuilder.setVisibility(1);
		mBuilder.setPriority(1);
		if (Build.VERSION.SDK_INT < 21) {
			mBuilder.setSmallIcon(R.mipmap.small_notification_icon);
		} else {
			mBuilder.setSmallIcon(R.mipmap.small_notification_icon_lollipop);
		}
		// Tapping the notification dismisses it.
		mBuilder.setAutoCancel(true);
		mBuilder.setSound(Uri.parse(ringtoneUri));
		if (vibrateOnNotification && BaseBudgetFragment.isPermissionGranted(getApplicationContext(), Manifest.permission.VIBRATE)) {
			// Android vibrate patterns alternate off and on: wait 500 ms, vibrate 500 ms, then
			// pause 1000 ms.
			mBuilder.setVibrate(new long[] { 500, 500, 1000 });
		}
		if (showQuickButtons) {
			mBuilder.setLargeIcon(icon);
			// The done label comes from the caller: "create" for payments and "job done" for
			// tasks.
			mBuilder.addAction(R.drawable.notification_done_dark_theme, buttonTitle, doneAction);
			mBuilder.addAction(R.drawable.notification_time_dark_theme, getString(R.string.tomorrow), tomorrowAction);
			// Expanded text reads like "today 09:30 - 120 EUR" for a payment; tasks pass an empty
			// suffix, so their text ends in " - ".
			NotificationCompat.BigTextStyle mBigStyle = new NotificationCompat.BigTextStyle().bigText(date2 + " " + date1 + " - " + suffix).setBigContentTitle(objectTitle);
			mBuilder.setStyle(mBigStyle);
		}

		Notification notification = mBuilder.build();
		// The custom view replaces the standard collapsed layout after build, and on API 21+ is
		// also used for the heads-up view.
		notification.contentView = mContentView;
		if (Build.VERSION.SDK_INT >= 21) {
			notification.headsUpContentView = mContentView;
		}
		// Same id as the content intent's request code, so reposting for the same object replaces
		// its earlier notification.
		notificationManager.notify(notificationId(notifyPayment, id), notification);
	}

	/**
	 * Template ids are offset so they do not collide with task ids: task 5 gives 5, template 5
	 * gives 1000000005.
	 */
	private int notificationId(final boolean notifyPayment, final Long id) {
		return notifyPayment ? 1000000000 + id.intValue() : id.intValue();
	}

	/**
	 * return true if any message is shown
	 */
	private boolean notifyDuePayments() {
		long currentTime = System.currentTimeMillis();
		boolean result = false;
		// Selects active, non-deletable templates whose reminder is set and already passed, joined
		// with their currency name.
		Cursor cursorTasks = HandyApplication.getDatabase().getReadableDatabase().rawQuery(
				"SELECT a.* ,v.name AS currency_name FROM payment_template a LEFT JOIN currency v ON a.currency_id = v.id"
				+ " WHERE a.deletable != '1' AND reminder_date != '0' AND active = '1' AND reminder_date <= '" + currentTime + "' "
				+ " ORDER BY next_date DESC ", new String[] {});
		if (cursorTasks != null) {
			if (cursorTasks.getCount() > 0) {
				result = true;
				while (cursorTasks.moveToNext()) {
					final Long templateId = cursorTasks.getLong(cursorTasks.getColumnIndex("id"));
					final long notificationDate = cursorTasks.getLong(cursorTasks.getColumnIndex("reminder_date"));
					final Long objectDate = cursorTasks.getLong(cursorTasks.getColumnIndex("next_date"));
					// Whole days until next_date, truncated toward zero: 36 hours ahead gives 1,
					// 36 hours overdue gives -1; fromLevel maps this to the priority that colours
					// the icon.
					int days = Long.valueOf((objectDate - System.currentTimeMillis()) / (1000 * 60 * 60 * 24)).intValue();
					PendingIntent tomorrowAction = null;
					PendingIntent doneAction = null;
					if (showQuickButtons) {
						// "Q" carries the template id in "B7" and its current reminder time in
						// "A8"; "P" carries the id and document type to proceed with.
						Intent tomorrowIntent = new Intent(this, AlarmService.class);
						tomorrowIntent.putExtra("B7", templateId);
						tomorrowIntent.setAction("Q");
						tomorrowIntent.putExtra("A8", notificationDate);
						// Both buttons share the template id as request code but differ in action,
						// so Android keeps them as distinct PendingIntents.
						tomorrowAction = PendingIntent.getService(this, templateId.intValue(), tomorrowIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						Intent doneIntent = new Intent(this, AlarmService.class);
						doneIntent.setAction("P");
						doneIntent.putExtra("TEMPLATE_ID_TO_PROCEED", templateId);
						doneIntent.putExtra("TEMPLATE_DOC_TYPE_TO_PROCEED", cursorTasks.getString(cursorTasks.getColumnIndex("doc_type")));
						doneAction = PendingIntent.getService(this, templateId.intValue(), doneIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
					// Currency name serves both as the icon letter source and as the unit after
					// the amount.
					final String object = cursorTasks.getString(cursorTasks.getColumnIndex("currency_name"));
					showNotification(templateId, objectDate, cursorTasks.getString(cursorTasks.getColumnIndex("title")), TaskPriority.fromLevel(days)
							.getCode(), object, true, cursorTasks.getString(cursorTasks.getColumnIndex("amount")) + " " + object, tomorrowAction, doneAction,
							getString(R.string.create));
				}
			}
			cursorTasks.close();
		}
		return result;
	}

	/**
	 * return true if any message is shown
	 */
	private boolean notifyDueTasks() {
		long currentTime = System.currentTimeMillis();
		boolean result = false;
		final String docStatusBindValue = DocumentStatus.ACTIVE.getCode();
		// Selects non-deletable ACTIVE tasks whose reminder is set and already passed, with their
		// type name as the icon group.
		Cursor cursorTasks = HandyApplication.getDatabase().getReadableDatabase()
				.rawQuery(
						"SELECT a.* ,d.name AS type FROM task a LEFT JOIN task_type d ON a.type_id = d.id"
								+ " WHERE a.deletable != '1' AND a.reminder_date <= '" + currentTime
								+ "' AND a.reminder_date != '0' AND a.status = '" + docStatusBindValue + "' "
								+ " ORDER BY due_date DESC, priority ASC ", new String[] {});
		if (cursorTasks != null) {
			if (cursorTasks.getCount() > 0) {
				result = true;
				while (cursorTasks.moveToNext()) {
					final Long taskId = cursorTasks.getLong(cursorTasks.getColumnIndex("id"));
					final long notificationDate = cursorTasks.getLong(cursorTasks.getColumnIndex("reminder_date"));
					PendingIntent tomorrowAction = null;
					PendingIntent doneAction = null;
					if (showQuickButtons) {
						Intent tomorrowIntent = new Intent(this, AlarmService.class);
						// "T" carries the task id in "A7" and its reminder time in "A8"; "D" only
						// needs the id.
						tomorrowIntent.putExtra("A7", taskId);
						tomorrowIntent.setAction("T");
						tomorrowIntent.putExtra("A8", notificationDate);
						tomorrowAction = PendingIntent.getService(this, taskId.intValue(), tomorrowIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						Intent doneIntent = new Intent(this, AlarmService.class);
						doneIntent.setAction("D");
						doneIntent.putExtra("A7", taskId);
						doneAction = PendingIntent.getService(this, taskId.intValue(), doneIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
					showNotification(cursorTasks.getLong(cursorTasks.getColumnIndex("id")),
							cursorTasks.getLong(cursorTasks.getColumnIndex("due_date")),
							cursorTasks.getString(cursorTasks.getColumnIndex("name")),
							cursorTasks.getString(cursorTasks.getColumnIndex("priority")),
							cursorTasks.getString(cursorTasks.getColumnIndex("type")), false, "", tomorrowAction, doneAction, getString(R.string.job_done));
				}
			}
			cursorTasks.close();
		}
		return result;
	}

	/**
	 * Notify and schedule next alarm
	 */
	private void updateAndNotify() {
		todayColor = ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.today_dark));
		tomorrowColor = ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.tomorrow_dark));
		// Both queries run regardless of the first result, so tasks and payments are notified in
		// the same pass.
		boolean notified1 = notifyDueTasks();
		boolean notified2 = notifyDuePayments();
		// If anything was shown, a repeat follows after the irritation period; otherwise the alarm
		// moves to the next future reminder.
		if (notified1 || notified2) {
			scheduleIrritation(true);
		} else {
			scheduleNextAlarm(true);
		}
	}

	/**
	 * Returns the earliest reminder_date strictly after the given time across active tasks and
	 * active templates, or 0 if neither table has one.
	 */
	private long nextReminderTime(final long longExtra) {
		final String docStatusBindValue = DocumentStatus.ACTIVE.getCode();
		long d1 = 0;
		Cursor cursorReminder = HandyApplication
				.getDatabase()
				.getReadableDatabase()
				.rawQuery(
						"SELECT * FROM task AS a WHERE a.deletable != '1' AND reminder_date != '0' AND status = '" + docStatusBindValue
								+ "' AND reminder_date > '" + longExtra + "' " + " ORDER BY reminder_date  ASC LIMIT 1 ", new String[] {});
		if (cursorReminder != null) {
			if (cursorReminder.getCount() > 0) {
				cursorReminder.moveToFirst();
				d1 = cursorReminder.getLong(cursorReminder.getColumnIndex("reminder_date"));
			}
			cursorReminder.close();
		}
		long d2 = 0;
		Cursor cursorReminder2 = HandyApplication.getDatabase().getReadableDatabase()
				.rawQuery("SELECT * FROM payment_template AS a WHERE a.deletable != '1' AND reminder_date != '0' AND active = '1'"
						+ " AND reminder_date > '" + longExtra + "' " +
						" ORDER BY reminder_date  ASC LIMIT 1 ", new String[] {});
		if (cursorReminder2 != null) {
			if (cursorReminder2.getCount() > 0) {
				cursorReminder2.moveToFirst();
				d2 = cursorReminder2.getLong(cursorReminder2.getColumnIndex("reminder_date"));
			}
			cursorReminder2.close();
		}
		// Zero means "none found", so the minimum is taken only when both are set: d1=0, d2=3000
		// gives 3000; d1=5000, d2=3000 gives 3000.
		if (d1 == 0) {
			d1 = d2;
		} else if (d2 != 0) {
			d1 = Math.min(d1, d2);
		}
		return d1;
	}

	private void scheduleAlarm(long reminderDate) {
		Intent intent = new Intent(this, AlarmReceiver.class);
		// A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each call,
		// so setting it replaces the single pending alarm rather than adding another.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 777, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		int alarmType = (wakeUpDevice ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC);

		// Two quiet windows are pushed to morning; with end of day at midnight, a 22:00 reminder
		// moves to 08:00 the next day and a 03:00 one to 08:00 the same day.
		if (stopAtNight) {
			final long endDayDate = DateUtils.endOfDay(reminderDate);
			final long endDayDateMinus4Hours = DateUtils.addHours(endDayDate, -4);
			final long endDayDatePlus8Hours = DateUtils.addHours(endDayDate, 8);

			final long startDayDate = DateUtils.startOfDay(reminderDate);
			final long startDayDatePlus8Hours = DateUtils.addHours(startDayDate, 8);

			// no notifications from 4 hours before the end of the day until 8 hours after it
			if (reminderDate > endDayDateMinus4Hours && reminderDate < endDayDatePlus8Hours) {
				reminderDate = endDayDatePlus8Hours;
			} else if (reminderDate >= startDayDate && reminderDate <= startDayDatePlus8Hours) {
				reminderDate = startDayDatePlus8Hours;
			}
		}

		if (MainActivity.isDeveloperTrace()) {
			MainActivity.showToastOnMainThread(getApplicationContext(), "Next alarm is set for " + new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date(reminderDate)),
					true);
		}

		// Only on API 23+ and only when waking is enabled does the alarm also fire during Doze.
		if (Build.VERSION.SDK_INT >= 23) {
			// Wakes up the device in Doze Mode
			if (wakeUpDevice) {
				mgr.setAndAllowWhileIdle(alarmType, reminderDate, alarmIntent);
			} else {
				mgr.set(alarmType, reminderDate, alarmIntent);
			}
		} else {
			mgr.set(alarmType, reminderDate, alarmIntent);
		}
		// The saved time feeds scheduleNextAlarm's choice to keep an imminent alarm.
		saveNextAlarmTime(reminderDate);
	}

	private void saveNextAlarmTime(long reminderDate) {
		PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext()).edit().putLong("NEXT_ALARM_TIME", reminderDate).apply();
	}

	private void scheduleIrritation(final boolean shouldBeIrritating) {
		// Irritation is planned irritatePeriod minutes from now; when repeating, an earlier future
		// reminder wins, e.g. period 15, now 10:00, next reminder 10:05 gives 10:05.
		if (irritatePeriod > 0) {
			long irritateDate = DateUtils.addMinutes(System.currentTimeMillis(), irritatePeriod);
			if (shouldBeIrritating) { // check if another reminder does not come
										// earlier than the new planned irritation
				long nextReminderDate = nextReminderTime(System.currentTimeMillis());
				if (nextReminderDate > 0) {
					scheduleAlarm(Math.min(irritateDate, nextReminderDate));
				} else {
					scheduleAlarm(irritateDate);
				}
			} else {
				scheduleAlarm(irritateDate);
			}
		} else {
			// With repeats off, only the repeating case schedules the next reminder, or clears the
			// saved time when none exists; otherwise no alarm is set.
			if (shouldBeIrritating) { // postpone closest one
				long nextReminderDate = nextReminderTime(System.currentTimeMillis());
				if (nextReminderDate > 0) {
					scheduleAlarm(nextReminderDate);
				} else {
					saveNextAlarmTime(0);
				}
			} // run only once
		}
	}

	/**
	 * Select next reminder date and schedule an alarm
	 */
	private void scheduleNextAlarm(boolean ignorePreviousReminderDate) {
		// Passing 0 returns the earliest reminder of all, including ones already in the past.
		long reminderDate = nextReminderTime(0);
		if (reminderDate > 0) {
			// keep the previously saved alarm time once it is within the irritation period
			if (!ignorePreviousReminderDate) {
				long previousReminderTime = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext())
						.getLong("NEXT_ALARM_TIME", 0);
				// Example: period 15, saved 10:30, now 10:20; 10:20 is after 10:15, so 10:30 is
				// kept.
				if (previousReminderTime > 0 && System.currentTimeMillis() > previousReminderTime - irritatePeriod * 60 * 1000) {
					reminderDate = previousReminderTime;
				}
			}
			// Reminders already due fire 10 seconds from now instead of in the past.
			if (reminderDate < System.currentTimeMillis()) {
				reminderDate = System.currentTimeMillis() + 10000;
			}
			scheduleAlarm(reminderDate);
		} else {
			// With no reminders left, the saved time is reset to 0 and no alarm is set.
			saveNextAlarmTime(0);
		}
	}
	
	/**
	 * Sets the task status to DONE in a transaction, then removes its notification.
	 */
	private void markTaskDone(Long taskId) {
		OrganizerFragment.markNeedsReload();
		SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
		db.beginTransaction();
		String sql = "UPDATE task SET status =? WHERE id = ? ";
		SQLiteStatement statement = db.compileStatement(sql);
		statement.bindString(1, DocumentStatus.DONE.getCode());
		statement.bindLong(2, taskId.longValue());
		statement.execute();
		db.setTransactionSuccessful();
		db.endTransaction();
		if (MainActivity.isDeveloperTrace()) {
			MainActivity.showToastOnMainThread(getApplicationContext(), "Task has been made done", true);
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId(false, taskId));
	}
	
	/**
	 * Runs off the main thread and stops the service when finished.
	 */
	private void markTaskDoneAsync(final Long taskId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				markTaskDone(taskId);
				stopSelf();
			}
		}).start();
	}
	
	private void rescheduleTaskAsync(final String type, final Long id, final long reminderDate) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				rescheduleReminder(type, id, reminderDate);
				stopSelf();
			}
		}).start();
	}

	/**
	 * Adds whole days until the reminder falls after today, keeping its time of day: yesterday
	 * 09:00 becomes tomorrow 09:00.
	 */
	private void rescheduleReminder(final String type, final Long id, long reminderDate) {
		final long endOfDay = DateUtils.endOfDay(System.currentTimeMillis());
		while (reminderDate <= endOfDay) {
			reminderDate = DateUtils.addDays(reminderDate, 1);
		}
		updateReminderDate(type, id, reminderDate);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Template notifications use the offset id, so the type decides which id to cancel.
		notificationManager.cancel(notificationId("payment_template".equals(type), id));
	}
	
	/**
	 * Clears the template's notification, collapses the status bar when permitted so the activity
	 * is visible, and opens MainActivity with the template id and document type to proceed.
	 */
	private void openPaymentTemplate(final long intExtra, String string) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId(true, intExtra));
		if (BaseBudgetFragment.isPermissionGranted(getApplicationContext(), Manifest.permission.EXPAND_STATUS_BAR)) {
			StatusBarHelper.collapseStatusBar(getApplicationContext());
		}
		Intent i = new Intent();
		i.setClass(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putExtra("TEMPLATE_ID_TO_PROCEED", intExtra);
		i.putExtra("TEMPLATE_DOC_TYPE_TO_PROCEED", string);
		startActivity(i);
	}

	/**
	 * entityType is used as the table name; callers pass "task" or "payment_template".
	 */
	private void updateReminderDate(String entityType, long taskId, long reminder) {
		SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
		db.beginTransaction();
		// On an exception the stack trace is printed, and endTransaction without
		// setTransactionSuccessful rolls the update back.
		try {
			String sql = "UPDATE " + entityType + " SET reminder_date =? WHERE id = ? ";
			SQLiteStatement statement = db.compileStatement(sql);
			statement.bindLong(1, reminder);
			statement.bindLong(2, taskId);
			statement.execute();
			db.setTransactionSuccessful();
			if (MainActivity.isDeveloperTrace()) {
				MainActivity.showToastOnMainThread(getApplicationContext(), "New notification time for task is " + dateTimeFormat.format(new Date(reminder)), true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
}
