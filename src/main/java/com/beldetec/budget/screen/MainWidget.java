/*
 * Draws a home-screen widget that shows current-month balances for up to three chosen accounts,
 * and turns taps on its four click areas into single-tap or double-tap actions. updateWidget reads
 * per-widget settings from the "WIDGET_PREFERENCES" file, where each key ends with the widget id.
 * It queries the database, builds RemoteViews with colours, balance rows and click broadcasts, and
 * pushes the result. Each click broadcast comes back to onReceive, which counts taps in the same
 * preferences; the first tap starts a 700 ms timer whose handler reads the final count, picks an
 * action and resets the count. onDeleted drops the per-widget keys, and onUpdate, an
 * "AUTOUPDATE_ALL_WIDGETS_ACTION" broadcast and package replace or restart broadcasts redraw
 * widgets.
 */
package com.beldetec.budget.screen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.MainWidgetConfigActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.database.DatabaseHelper;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.roster.SmsParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds no fields: the platform may create a new receiver instance for each broadcast, so tap
 * counts and settings live only in SharedPreferences, keyed by widget id.
 */
public class MainWidget extends AppWidgetProvider {

	/**
	 * With update true the progress indicator is hidden at once. With false it is shown, and a
	 * Handler hides it 700 ms later, so a caller passing false must be on a thread with a Looper,
	 * as onReceive's handlers are.
	 */
	private void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences preferences, int appWidgetId, boolean update) {
		// The SMS parse is opt-in per widget (default false) and runs synchronously, before the
		// balance query below.
		if (preferences.getBoolean("WIDGET_PARSE_SMS_" + appWidgetId, false)) {
			new SmsParser().parseNewSms();
		}
		final int backgroundColorDefault = BaseBudgetFragment.getColor(R.color.transparent);
		int backgroundColor;
		// The transparent flag wins over any stored colour, and a missing colour key also falls
		// back to transparent.
		if (preferences.getBoolean("WIDGET_BACKGROUND_TRANSPARENT_" + appWidgetId, false)) {
			backgroundColor = backgroundColorDefault;
		} else {
			if (preferences.getString("WIDGET_BACKGROUND_COLOR_" + appWidgetId, null) != null) {
				backgroundColor = BaseBudgetFragment.parseColorOrDefault(preferences.getString("WIDGET_BACKGROUND_COLOR_" + appWidgetId, null));
			} else {
				backgroundColor = backgroundColorDefault;
			}
		}
		// This key has no underscore before the id, and onDeleted removes the same spelling, so
		// any change to it must be made in both places.
		String labelColor = preferences.getString("WIDGET_LABEL_COLOR" + appWidgetId, null);
		String balanceColor = preferences.getString("WIDGET_BALANCE_COLOR_" + appWidgetId, null);

		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main);
		// The same background goes on the content area and on both button wrappers so that the
		// widget reads as one surface.
		views.setInt(R.id.main_content, "setBackgroundColor", backgroundColor);
		views.setInt(R.id.money_operation_btn_wrapper, "setBackgroundColor", backgroundColor);
		views.setInt(R.id.task_btn_wrapper, "setBackgroundColor", backgroundColor);

		String iconColor = preferences.getString("WIDGET_ICON_COLOR_" + appWidgetId, null);
		// A missing or empty icon colour leaves the icons untinted. Color.parseColor sits outside
		// the try, so an unparsable stored string throws from here.
		if (!(iconColor == null || "".equals(iconColor))) {
			final int icnColor = Color.parseColor(iconColor);
			try {
				// The method is looked up by reflection. If lookup or any invoke fails, the stack
				// trace is printed and the remaining icons keep their drawn colours. The false
				// argument targets the drawable rather than the background, and -1 leaves alpha
				// and level unchanged.
				Method setDrawableParameters = Class.forName("android.widget.RemoteViews").getMethod("setDrawableParameters", int.class, boolean.class, int.class, int.class, PorterDuff.Mode.class, int.class);
				setDrawableParameters.invoke(views, R.id.money_operation_btn, false, -1, icnColor, PorterDuff.Mode.SRC_ATOP, -1);
				setDrawableParameters.invoke(views, R.id.task_btn, false, -1, icnColor, PorterDuff.Mode.SRC_ATOP, -1);
				setDrawableParameters.invoke(views, R.id.configuration_btn, false, -1, icnColor, PorterDuff.Mode.SRC_ATOP, -1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Clears the balance container before this pass adds its rows.
		views.removeAllViews(R.id.balance_box);
		{
			// Account ids default to 0, and any id of 0 or less marks an unused slot. When all
			// three are unused, no query runs and the balance box stays empty.
			final long account1 = preferences.getLong("WIDGET_ACCOUNT_1_ID_" + appWidgetId, 0);
			final long account2 = preferences.getLong("WIDGET_ACCOUNT_2_ID_" + appWidgetId, 0);
			final long account3 = preferences.getLong("WIDGET_ACCOUNT_3_ID_" + appWidgetId, 0);
			if (!(account1 <= 0 && account2 <= 0 && account3 <= 0)) {

				final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
				// Start of the current month in milliseconds; it is embedded below as a quoted
				// literal for the date_period comparisons.
				final Long dateFrom = DateUtils.startOfMonth(System.currentTimeMillis());

				StringBuilder sb = new StringBuilder();
				// Each account and currency balance is built from two parts. The first is the most
				// recent money_balance snapshot with date_period before the start of the current
				// month. The second is the net of money_motion from that date on, with directions
				// from DocumentType.getFullTypesSql() counted as positive and all others as
				// negative. The two parts are summed per account and currency, and rows whose
				// total is zero are dropped.
				sb.append("SELECT ").append("v.").append("name").append(" AS ").append("currency_name").append(",u.").append("name").append(" AS ").append("account_name").append(",").append("SUM(").append("amount").append(" ) AS  ").append("amount").append(" FROM (").

				append("SELECT x.").append("account_id").append(", x.").append("currency_id").append(",").append(" SUM(x.").append("amount").append(") AS ").append("amount").append(" FROM ").append("money_balance").append(" x ").append(" WHERE ").append("x.").append("date_period").append(" = (SELECT MAX(c.").append("date_period").append(") FROM ").append("money_balance").append(" c WHERE ").append(" c.").append("account_id").append(" = x.").append("account_id").append("  AND c.").append("date_period").append(" <'").append(dateFrom).append("' AND c.").append("currency_id").append(" = x.").append("currency_id").append(" )").append(" GROUP BY x.").append("account_id").append(", x.").append("currency_id").append(" UNION ALL ").

				append("SELECT x.").append("account_id").append(", x.").append("currency_id").append(", SUM(CAST(CASE WHEN x.").append("direction").append(" IN (").append(DocumentType.getFullTypesSql()).append(") THEN CAST(x.").append("amount").append(" AS REAL) ").append("ELSE CAST(-x.").append("amount").append(" AS REAL) END AS REAL )) AS ").append("amount").append(" ").append(" FROM ").append("money_motion").append(" x ").append(" WHERE ").append("x.").append("date_period").append(" >= '").append(dateFrom).append("' GROUP BY x.").append("account_id").append(", x.").append("currency_id").append(" ) AS b").append(" LEFT JOIN ").append("currency").append(" v ON b.").append("currency_id").append(" = v.").append("id").append(" LEFT JOIN ").append("account").append(" u ON b.").append("account_id").append(" = u.").append("id").append(" WHERE b.").append("account_id").append(" IN (");
				// Despite its name, this flag only records that an id has already been written, so
				// commas go between ids. Example: ids 0, 5, 9 give IN ('5','9'). The outer check
				// guarantees at least one id, so the list is never empty.
				boolean multipleIds = false;
				{
					if (account1 > 0) {
						sb.append("'").append(String.valueOf(account1)).append("'");
						multipleIds = true;
					}
					if (account2 > 0) {
						if (multipleIds) {
							sb.append(",");
						}
						sb.append("'").append(String.valueOf(account2)).append("'");
						multipleIds = true;
					}
					if (account3 > 0) {
						if (multipleIds) {
							sb.append(",");
						}
						sb.append("'").append(String.valueOf(account3)).append("'");
					}
				}
				// Sorting by the lower-cased account name keeps accounts in case-insensitive
				// order. Within one account the largest balance comes first, and that currency
				// becomes the account's main line.
				sb.append(") ").

				append(" GROUP BY ").append("account_name").append(", ").append("currency_name").append(" HAVING sum(b.").append("amount").append(") <> 0").append(" ORDER BY LOWER(").append("account_name").append("), ").append("amount").append(" DESC");

				// No bind arguments are used; the ids are long values concatenated as quoted
				// numbers.
				Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sb.toString(), new String[] {});

				// LinkedHashMap keeps the query's order. Each list holds the first currency at
				// index 0 and the further currencies, joined, at index 1.
				Map<String, ArrayList<String>> balance = new LinkedHashMap<String, ArrayList<String>>();
				boolean multipleCurrencies = false;
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						while (cursor.moveToNext()) {
							String accountName = cursor.getString(cursor.getColumnIndex("account_name"));
							String currencyName = cursor.getString(cursor.getColumnIndex("currency_name"));
							// The amount column is read as a long of cents and formatted for
							// display.
							String amountValue = BaseBudgetFragment.formatCentsAmount(cursor.getLong(cursor.getColumnIndex("amount")));
							String data = amountValue + " " + currencyName;

							// A repeated account name means another currency for that account.
							// add(1, …) inserts ahead of the old joined string, so get(1) is
							// always the newest one. Example: rows A "10.00 USD", A "5.00 EUR", A
							// "1.00 GBP" give index 0 "10.00 USD" and index 1 ", 5.00 EUR, 1.00
							// GBP". The flag is widget-wide and affects every label.
							if (balance.containsKey(accountName)) {
								multipleCurrencies = true;
								ArrayList<String> values = balance.get(accountName);
								values.add(1, values.get(1) + ", " + data);
							} else {
								ArrayList<String> values = new ArrayList<String>();
								values.add(data);
								values.add("");
								balance.put(accountName, values);
							}
						}
					}
				}
				if (cursor != null) {
					cursor.close();
				}

				// Each account adds three children in order: the name label, the main amount and
				// the extra-currency line, which is an empty string when the account has only one
				// currency.
				for (Map.Entry<String, ArrayList<String>> entry : balance.entrySet()) {
					final RemoteViews balanceLabel = new RemoteViews(context.getPackageName(), R.layout.widget_main_label);
					balanceLabel.setTextViewText(R.id.lbl, entry.getKey() + ": ");
					if (labelColor != null)
						balanceLabel.setTextColor(R.id.lbl, BaseBudgetFragment.parseColorOrDefault(labelColor));
					// When any account has several currencies, every label gets this padding,
					// given in pixels, so the labels line up with the two-line values.
					if (multipleCurrencies) {
						balanceLabel.setViewPadding(R.id.lbl, 4, 2, 0, 0);
					}
					views.addView(R.id.balance_box, balanceLabel);
					final RemoteViews balanceData1 = new RemoteViews(context.getPackageName(), R.layout.widget_main_data);
					balanceData1.setTextViewText(R.id.data, entry.getValue().get(0));
					if (balanceColor != null)
						balanceData1.setTextColor(R.id.data, BaseBudgetFragment.parseColorOrDefault(balanceColor));
					views.addView(R.id.balance_box, balanceData1);
					final RemoteViews balanceData2 = new RemoteViews(context.getPackageName(), R.layout.widget_main_data_extra);
					balanceData2.setTextViewText(R.id.data, entry.getValue().get(1));
					if (balanceColor != null)
						balanceData2.setTextColor(R.id.data, BaseBudgetFragment.parseColorOrDefault(balanceColor));
					views.addView(R.id.balance_box, balanceData2);
				}
			}
		}

		{
			// Each click area sends a broadcast back to this provider with the widget id appended
			// to the action. The actions differ, so the four PendingIntents stay distinct even
			// though they share request code 0. The balance box maps to purchase, task_btn to the
			// organizer, money_operation_btn to finance, and configuration_btn to refresh or
			// configure.
			Intent intent = new Intent(context, getClass());
			intent.setAction(new StringBuilder("PURCHASE_CLICK_OPEN_POSSIBLE_ACTION_").append(appWidgetId).toString());
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			views.setOnClickPendingIntent(R.id.balance_box, pendingIntent);

			intent = new Intent(context, getClass());
			intent.setAction(new StringBuilder("TASK_CLICK_OPEN_POSSIBLE_ACTION_").append(appWidgetId).toString());
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			views.setOnClickPendingIntent(R.id.task_btn, pendingIntent);

			intent = new Intent(context, getClass());
			intent.setAction(new StringBuilder("DOUBLE_CLICK_OPEN_POSSIBLE_ACTION_").append(appWidgetId).toString());
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			views.setOnClickPendingIntent(R.id.money_operation_btn, pendingIntent);

			intent = new Intent(context, getClass());
			intent.setAction(new StringBuilder("DOUBLE_CLICK_REFRESH_POSSIBLE_ACTION_").append(appWidgetId).toString());
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			views.setOnClickPendingIntent(R.id.configuration_btn, pendingIntent);
		}

		// The indicator is shown only for user-triggered refreshes, where update is false.
		if (update) {
			views.setViewVisibility(R.id.update_progress, View.GONE);
		} else {
			views.setViewVisibility(R.id.update_progress, View.VISIBLE);
		}

		// Every redraw resets the click counts. Together with the handler reset, this keeps a stale
		// count, left by a process that died within a click window, from blocking the next click.
		preferences.edit().putLong(new StringBuilder("DOUBLE_CLICK_REFRESH_COUNT_").append(appWidgetId).toString(), 0).commit();
		preferences.edit().putLong(new StringBuilder("DOUBLE_CLICK_OPEN_COUNT_").append(appWidgetId).toString(), 0).commit();
		preferences.edit().putLong(new StringBuilder("TASK_CLICK_OPEN_COUNT_").append(appWidgetId).toString(), 0).commit();
		preferences.edit().putLong(new StringBuilder("PURCHASE_CLICK_OPEN_COUNT_").append(appWidgetId).toString(), 0).commit();

		// This is a full update, so it replaces whatever layout the widget showed before.
		appWidgetManager.updateAppWidget(appWidgetId, views);

		// The Handler is bound to the caller's looper. The partial update only changes the
		// indicator's visibility, so the balance rows just drawn remain.
		if (!update) {
			(new Handler()).postDelayed(new Runnable() {
				@Override
				public void run() {
					RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main);
					views.setViewVisibility(R.id.update_progress, View.GONE);
					appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
				}
			}, 700);
		}
	}

	/**
	 * Only delegates; there is no setup when the first instance is added.
	 */
	@Override
	public void onEnabled(Context context) {

		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The preferences file name must match the one used by onReceive and onDeleted, since all
		// three share the per-widget keys.
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		SharedPreferences preferences = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);

		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];

			// Passes update true, so scheduled updates redraw without showing the progress
			// indicator.
			this.updateWidget(context, appWidgetManager, preferences, appWidgetId, true);
		}
	}

	/**
	 * Only delegates; size changes do not trigger a redraw here.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Removes each deleted widget's settings, click counters and hint counters through a
		// single editor.
		super.onDeleted(context, appWidgetIds);

		SharedPreferences preferences = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];

			editor.remove(new StringBuilder("WIDGET_PARSE_SMS_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("WIDGET_BACKGROUND_TRANSPARENT_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("WIDGET_ACCOUNT_1_ID_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("WIDGET_ACCOUNT_1_NAME_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("WIDGET_ACCOUNT_2_ID_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("WIDGET_ACCOUNT_2_NAME_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("WIDGET_ACCOUNT_3_ID_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("WIDGET_ACCOUNT_3_NAME_").append(appWidgetId).toString());

			editor.remove(new StringBuilder("WIDGET_BACKGROUND_COLOR_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("WIDGET_LABEL_COLOR").append(appWidgetId).toString());
			editor.remove(new StringBuilder("WIDGET_BALANCE_COLOR_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("WIDGET_ICON_COLOR_").append(appWidgetId).toString());

			editor.remove(new StringBuilder("DOUBLE_CLICK_REFRESH_COUNT_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("DOUBLE_CLICK_OPEN_COUNT_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("TASK_CLICK_OPEN_COUNT_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("PURCHASE_CLICK_OPEN_COUNT_").append(appWidgetId).toString());

			editor.remove(new StringBuilder("DOUBLE_CLICK_REFRESH_LEARNED_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("DOUBLE_CLICK_OPEN_LEARNED_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("DOUBLE_CLICK_REFRESH_LEARNED_COUNT_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("DOUBLE_CLICK_OPEN_LEARNED_COUNT_").append(appWidgetId).toString());

			editor.remove(new StringBuilder("DOUBLE_CLICK_REFRESH_POSSIBLE_ACTION_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("DOUBLE_CLICK_OPEN_POSSIBLE_ACTION_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("TASK_CLICK_OPEN_POSSIBLE_ACTION_").append(appWidgetId).toString());
			editor.remove(new StringBuilder("PURCHASE_CLICK_OPEN_POSSIBLE_ACTION_").append(appWidgetId).toString());
		}

		// One synchronous commit covers every deleted id.
		editor.commit();
	}

	@Override
	public void onDisabled(Context context) {
		// Only delegates; nothing is cleaned up when the last instance goes.
		super.onDisabled(context);
	}

	@Override
	public void onReceive(final Context context, Intent intent) {

		// Intents with no action go to the base class unchanged.
		if (intent != null && intent.getAction() != null) {
			final SharedPreferences preferences = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);

			// The refresh-all action is matched without regard to case. Click actions are first
			// matched by prefix to pick a branch, then compared exactly against each installed
			// widget id, so a click from an id that is no longer installed is ignored.
			if ("AUTOUPDATE_ALL_WIDGETS_ACTION".equalsIgnoreCase(intent.getAction())) {
				ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

				for (int widgetId : appWidgetIds) {
					this.updateWidget(context, appWidgetManager, preferences, widgetId, true);
				}
			} else if (intent.getAction().contains("DOUBLE_CLICK_REFRESH_POSSIBLE_ACTION_")) {
				ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
				final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

				for (final int widgetId : appWidgetIds) {
					if (intent.getAction().equals(new StringBuilder("DOUBLE_CLICK_REFRESH_POSSIBLE_ACTION_").append(widgetId).toString())) {
						// The count is bumped and committed before the timer, so a second tap
						// inside the window increases the value that the handler will read.
						final long count = preferences.getLong(new StringBuilder("DOUBLE_CLICK_REFRESH_COUNT_").append(widgetId).toString(), 0);
						preferences.edit().putLong(new StringBuilder("DOUBLE_CLICK_REFRESH_COUNT_").append(widgetId).toString(), count + 1).commit();
						// Built on every tap, but only the first tap's handler is used. It is
						// created in onReceive, so it runs on the receiver's thread, and the
						// background thread below only posts to it.
						final Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {

								final long count = preferences.getLong(new StringBuilder("DOUBLE_CLICK_REFRESH_COUNT_").append(widgetId).toString(), 0);
								// Two or more taps open the configuration screen for this widget.
								// One tap refreshes it with the progress indicator, and shows a
								// hint toast at most three times, counted under the LEARNED_COUNT
								// key.
								if (count > 1) {
									final Intent configIntent = new Intent(context, MainWidgetConfigActivity.class);
									configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
									configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
									configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									context.startActivity(configIntent);
								} else {
									updateWidget(context, appWidgetManager, preferences, widgetId, false);
									int previousNotificationCount = preferences.getInt(new StringBuilder("DOUBLE_CLICK_REFRESH_LEARNED_COUNT_").append(widgetId).toString(), 0);
									if (previousNotificationCount < 3) {
										preferences.edit().putInt(new StringBuilder("DOUBLE_CLICK_REFRESH_LEARNED_COUNT_").append(widgetId).toString(), previousNotificationCount + 1).commit();
										BaseActivity.showCustomToast(context, context.getString(R.string.widget_refresh_notification), true);
									}
								}
								// Resets the count so the next tap opens a new window.
								preferences.edit().putLong(new StringBuilder("DOUBLE_CLICK_REFRESH_COUNT_").append(widgetId).toString(), 0).commit();
							}
						};

						// Only the first tap starts the timer. Example: taps at 0 ms and 300 ms
						// leave the count at 2 when the handler runs at about 700 ms, so
						// configuration opens.
						if (count + 1 == 1)
							(new Thread() {
								public void run() {
									try {
										// wait on the thread's own monitor acts as a 700 ms sleep.
										// If interrupted, no message is sent and the count stays
										// raised until the next redraw resets it.
										synchronized (this) {
											wait(700);
										}
										handler.sendEmptyMessage(0);
									} catch (InterruptedException e) {
									}
								}
							}).start();
					}
				}
			} else if (intent.getAction().contains("DOUBLE_CLICK_OPEN_POSSIBLE_ACTION_")) {

				ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

				for (final int widgetId : appWidgetIds) {
					if (intent.getAction().equals(new StringBuilder("DOUBLE_CLICK_OPEN_POSSIBLE_ACTION_").append(widgetId).toString())) {
						final long count = preferences.getLong(new StringBuilder("DOUBLE_CLICK_OPEN_COUNT_").append(widgetId).toString(), 0);
						preferences.edit().putLong(new StringBuilder("DOUBLE_CLICK_OPEN_COUNT_").append(widgetId).toString(), count + 1).commit();

						final Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								// Any tap count opens the finance screen. Only a single tap adds
								// the widget id and the update-on-close flag and may show the
								// hint; two or more taps open it without those extras.
								final long count = preferences.getLong(new StringBuilder("DOUBLE_CLICK_OPEN_COUNT_").append(widgetId).toString(), 0);
								final Intent activityIntent = new Intent(context, MainActivity.class);
								activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								activityIntent.putExtra("OPEN_FINANCE", true);
								if (count == 1) {
									activityIntent.putExtra("appWidgetId", widgetId);
									activityIntent.putExtra("UPDATE_WIDGET_ON_CLOSE", true);

									int previousNotificationCount = preferences.getInt(new StringBuilder("DOUBLE_CLICK_OPEN_LEARNED_COUNT_").append(widgetId).toString(), 0);
									if (previousNotificationCount < 3) {
										preferences.edit().putInt(new StringBuilder("DOUBLE_CLICK_OPEN_LEARNED_COUNT_").append(widgetId).toString(), previousNotificationCount + 1).commit();
										BaseActivity.showCustomToast(context, context.getString(R.string.widget_open_notification), true);
									}
								}
								// The count is cleared before the activity starts, so a tap
								// arriving during the launch begins a new window.
								preferences.edit().putLong(new StringBuilder("DOUBLE_CLICK_OPEN_COUNT_").append(widgetId).toString(), 0).commit();
								context.startActivity(activityIntent);
							}
						};

						if (count + 1 == 1)
							(new Thread() {
								public void run() {
									try {
										synchronized (this) {
											wait(700);
										}
										handler.sendEmptyMessage(0);
									} catch (InterruptedException e) {
									}
								}

							}).start();
					}
				}
			} else if (intent.getAction().contains("TASK_CLICK_OPEN_POSSIBLE_ACTION_")) {

				ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

				for (final int widgetId : appWidgetIds) {
					if (intent.getAction().equals(new StringBuilder("TASK_CLICK_OPEN_POSSIBLE_ACTION_").append(widgetId).toString())) {
						final long count = preferences.getLong(new StringBuilder("TASK_CLICK_OPEN_COUNT_").append(widgetId).toString(), 0);
						preferences.edit().putLong(new StringBuilder("TASK_CLICK_OPEN_COUNT_").append(widgetId).toString(), count + 1).commit();

						final Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								// Same pattern as the finance button, but for the organizer. It
								// keeps its own hint counter and reuses the open-hint text.
								final long count = preferences.getLong(new StringBuilder("TASK_CLICK_OPEN_COUNT_").append(widgetId).toString(), 0);

								final Intent activityIntent = new Intent(context, MainActivity.class);
								activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								activityIntent.putExtra("OPEN_ORGANIZER", true);
								if (count == 1) {
									activityIntent.putExtra("appWidgetId", widgetId);
									activityIntent.putExtra("UPDATE_WIDGET_ON_CLOSE", true);

									// Limits this hint to three showings per widget.
									int previousNotificationCount = preferences.getInt(new StringBuilder("TASK_CLICK_OPEN_LEARNED_COUNT_").append(widgetId).toString(), 0);
									if (previousNotificationCount < 3) {
										preferences.edit().putInt(new StringBuilder("TASK_CLICK_OPEN_LEARNED_COUNT_").append(widgetId).toString(), previousNotificationCount + 1).commit();
										BaseActivity.showCustomToast(context, context.getString(R.string.widget_open_notification), true);
									}
								}
								preferences.edit().putLong(new StringBuilder("TASK_CLICK_OPEN_COUNT_").append(widgetId).toString(), 0).commit();
								context.startActivity(activityIntent);
							}
						};

						if (count + 1 == 1)
							(new Thread() {
								public void run() {
									try {
										synchronized (this) {
											wait(700);
										}
										handler.sendEmptyMessage(0);
									} catch (InterruptedException e) {
									}
								}

							}).start();
					}
				}
			} else if (intent.getAction().contains("PURCHASE_CLICK_OPEN_POSSIBLE_ACTION_")) {

				ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

				for (final int widgetId : appWidgetIds) {
					if (intent.getAction().equals(new StringBuilder("PURCHASE_CLICK_OPEN_POSSIBLE_ACTION_").append(widgetId).toString())) {
						final long count = preferences.getLong(new StringBuilder("PURCHASE_CLICK_OPEN_COUNT_").append(widgetId).toString(), 0);
						preferences.edit().putLong(new StringBuilder("PURCHASE_CLICK_OPEN_COUNT_").append(widgetId).toString(), count + 1).commit();

						final Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								// Exactly two taps open the purchase screen. One tap, or three or
								// more, only shows the purchase hint, at most three times, and
								// opens nothing. Example: three quick taps leave the count at 3,
								// so no activity starts.
								final long count = preferences.getLong(new StringBuilder("PURCHASE_CLICK_OPEN_COUNT_").append(widgetId).toString(), 0);
								if (count == 2) {
									final Intent activityIntent = new Intent(context, MainActivity.class);
									activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									activityIntent.putExtra("OPEN_PURCHASE", true);
									activityIntent.putExtra("appWidgetId", widgetId);
									activityIntent.putExtra("UPDATE_WIDGET_ON_CLOSE", true);
									context.startActivity(activityIntent);
								} else {
									int previousNotificationCount = preferences.getInt(new StringBuilder("PURCHASE_CLICK_OPEN_LEARNED_COUNT_").append(widgetId).toString(), 0);
									if (previousNotificationCount < 3) {
										preferences.edit().putInt(new StringBuilder("PURCHASE_CLICK_OPEN_LEARNED_COUNT_").append(widgetId).toString(), previousNotificationCount + 1).commit();
										BaseActivity.showCustomToast(context, context.getString(R.string.widget_purchase_open_notification), true);
									}
								}
								// Reset on every path, including the case where nothing was
								// opened.
								preferences.edit().putLong(new StringBuilder("PURCHASE_CLICK_OPEN_COUNT_").append(widgetId).toString(), 0).commit();
							}
						};

						if (count + 1 == 1)
							(new Thread() {
								public void run() {
									try {
										synchronized (this) {
											wait(700);
										}
										handler.sendEmptyMessage(0);
									} catch (InterruptedException e) {
									}
								}

							}).start();
					}
				}
			} else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_RESTARTED.equals(intent.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
				ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

				for (int widgetId : appWidgetIds) {
					this.updateWidget(context, appWidgetManager, preferences, widgetId, true);
				}
			} else {
				// Other actions, such as the standard widget update and delete broadcasts, go to
				// AppWidgetProvider, which dispatches them to onUpdate, onDeleted and the other
				// callbacks.
				super.onReceive(context, intent);
			}
		} else {
			super.onReceive(context, intent);
		}
	}
}
