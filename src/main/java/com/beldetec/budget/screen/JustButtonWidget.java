/*
 * Draws a home-screen button widget and turns its taps into launches of MainActivity. updateWidget
 * builds the RemoteViews from per-widget settings in the WIDGET_PREFERENCES file, which
 * JustButtonWidgetConfigActivity writes, and wires the button to a broadcast whose action carries
 * the widget id. onReceive redraws every instance on the auto-update and package broadcasts. On a
 * tap it counts taps in preferences, and the first tap of a burst starts a 700 ms timer whose
 * Handler tells a single tap from several. onDeleted drops the per-widget keys when instances are
 * removed.
 */
package com.beldetec.budget.screen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.roster.SmsParser;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class JustButtonWidget extends AppWidgetProvider {

    // Widget ids whose tap window timer is running in this process.
    private static final Set<Integer> sPendingTimers = new HashSet<>();

    /**
     * Redraws one instance from its stored settings; each setting key is suffixed with widgetId,
     * so instances never share colours or flags.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences pref, int widgetId) {
        // SMS parsing runs synchronously inside the redraw, before the views are built, and only
        // for instances that opted in.
        if (pref.getBoolean("WIDGET_JUST_BUTTON_PARSE_SMS_" + widgetId, false))
            new SmsParser().parseNewSms();

        // Transparent is the fallback. A stored colour is applied only when the transparent flag
        // is false and a colour string exists, so an instance with no saved settings stays
        // transparent.
        int background = BaseBudgetFragment.getColor(R.color.transparent);
        if (!pref.getBoolean("WIDGET_JUST_BUTTON_BACKGROUND_TRANSPARENT_" + widgetId, false) &&
                pref.getString("WIDGET_JUST_BUTTON_BACKGROUND_COLOR_" + widgetId, null) != null) {
            background = BaseBudgetFragment.parseColorOrDefault(pref.getString("WIDGET_JUST_BUTTON_BACKGROUND_COLOR_" + widgetId, null));
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_just_button);
        // The same colour goes on the container and on the button so the button shows no separate
        // box behind its icon.
        remoteViews.setInt(R.id.main_content, "setBackgroundColor", background);
        remoteViews.setInt(R.id.money_operation_btn, "setBackgroundColor", background);

        String iconcolor = pref.getString("WIDGET_JUST_BUTTON_ICON_COLOR_" + widgetId, null);
        // A missing or empty icon colour leaves the layout's own icon tint untouched.
        if(iconcolor != null && !"".equals(iconcolor)) {
            int color = BaseBudgetFragment.parseColorOrDefault(iconcolor);
            try {
                // The tint is applied through setDrawableParameters, looked up by reflection; any
                // exception only prints a stack trace and the widget is still pushed without the
                // tint.
                Class<?> c = Class.forName("android.widget.RemoteViews");
                Method m = c.getMethod("setDrawableParameters", new Class[] {Integer.TYPE, Boolean.TYPE, Integer.TYPE, Integer.TYPE, PorterDuff.Mode.class, Integer.TYPE});
                m.invoke(remoteViews, new Object[] {R.id.money_operation_btn, false, -1, color, PorterDuff.Mode.SRC_ATOP, -1});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //taps are counted in onReceive so a single tap can be told apart from a double tap
        Intent intentAction = new Intent(context, getClass());
        // The widget id is in the action string, so each instance gets a distinct PendingIntent
        // even though every one uses request code 0.
        intentAction.setAction("JUST_BUTTON_DOUBLE_CLICK_OPEN_POSSIBLE_ACTION_" + widgetId);
        PendingIntent pIntentAction = PendingIntent.getBroadcast(context, 0, intentAction, 0);
        remoteViews.setOnClickPendingIntent(R.id.money_operation_btn, pIntentAction);

        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Broadcasts without an action go straight to the base provider, because every branch
        // below reads the action.
        if (intent == null || intent.getAction() == null) {
            super.onReceive(context, intent);
            return;
        }
        final SharedPreferences pref = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);
        // Redraws every placed instance of this provider, not only those named in the intent.
        if ("AUTOUPDATE_ALL_WIDGETS_ACTION".equalsIgnoreCase(intent.getAction())) {
            ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
            for (int widgetId : appWidgetIds) {
                updateWidget(context, manager, pref, widgetId);
            }
        } else if (intent.getAction().contains("JUST_BUTTON_DOUBLE_CLICK_OPEN_POSSIBLE_ACTION_")) {
            ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
            for (final int widgetId : appWidgetIds) {
                // The contains check only matches the prefix. Exact equality then picks the one
                // widget, so an action ending in _12 is handled for widget 12 and never for widget
                // 1.
                if (!intent.getAction().equals("JUST_BUTTON_DOUBLE_CLICK_OPEN_POSSIBLE_ACTION_" + widgetId))
                    continue;

                // Every tap of this widget increments the counter. Only the first tap in a burst
                // starts the timer below, and the timer reads the total when it fires.
                // A stored count with no timer running in this process is left over and counts as 0.
                final long repeatCount = sPendingTimers.contains(widgetId) ? pref.getLong("JUST_BUTTON_DOUBLE_CLICK_OPEN_COUNT_" + widgetId, 0L) : 0L;
                // commit writes synchronously, so a tap that arrives just after this one reads the
                // new total.
                pref.edit().putLong("JUST_BUTTON_DOUBLE_CLICK_OPEN_COUNT_" + widgetId, repeatCount + 1L).commit();

                // The Handler is created on the broadcast thread, so handleMessage runs there and
                // not on the timer thread. Example: taps at 0 and 300 ms store 1 then 2. At 700 ms
                // it reads 2 and opens MainActivity plainly; a lone tap reads 1 and passes the
                // widget id.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        // Clearing the pending mark first makes the next tap start a new burst
                        // from 0.
                        sPendingTimers.remove(widgetId);
                        long finalRepeatCount = pref.getLong("JUST_BUTTON_DOUBLE_CLICK_OPEN_COUNT_" + widgetId, 0L);
                        Intent showPage = new Intent(context, MainActivity.class);
                        showPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // Only a single tap passes the widget id and UPDATE_WIDGET_ON_CLOSE=false,
                        // and it shows the tap hint. The learned counter caps the hint at three
                        // showings per widget (counts 0, 1 and 2).
                        if (finalRepeatCount == 1L) {
                            showPage.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                            showPage.putExtra("UPDATE_WIDGET_ON_CLOSE", false);
                            int learnedCount = pref.getInt("JUST_BUTTON_DOUBLE_CLICK_OPEN_LEARNED_COUNT_" + widgetId, 0);
                            if (learnedCount < 3) {
                                pref.edit().putInt("JUST_BUTTON_DOUBLE_CLICK_OPEN_LEARNED_COUNT_" + widgetId, ++learnedCount).commit();
                                BaseActivity.showCustomToast(context, context.getString(R.string.widget_open_notification), true);
                            }
                        }
                        // The count is reset before the launch so every burst starts from zero.
                        pref.edit().putLong("JUST_BUTTON_DOUBLE_CLICK_OPEN_COUNT_" + widgetId, 0L).commit();
                        context.startActivity(showPage);
                    }
                };

                // Only the tap that stored 1 starts a timer; later taps in the same burst just
                // raise the count the timer will read.
                if (repeatCount + 1L == 1L) {
                    sPendingTimers.add(widgetId);
                    new Thread() {
                        public void run() {
                            try {
                                synchronized (this) {
                                    // Waiting on the thread's own monitor with no notify simply
                                    // sleeps 700 ms, which is the window for counting extra taps.
                                    wait(700L);
                                }
                                //it called for first time only after double click period
                                handler.sendEmptyMessage(0);
                            } catch (InterruptedException e) {
                            }
                        }
                    }.start();
                }
            }
        } else if ("android.intent.action.PACKAGE_REPLACED".equals(intent.getAction()) ||
                "android.intent.action.PACKAGE_RESTARTED".equals(intent.getAction()) ||
                "android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
            ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
            // After a package update or restart the views are rebuilt, because the earlier
            // RemoteViews and tap intents came from the previous process.
            for (int widgetId : appWidgetIds) {
                updateWidget(context, manager, pref, widgetId);
            }
        } else super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        SharedPreferences pref = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);
        // Each id the system passes is redrawn from its own stored settings.
        for (int widgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, pref, widgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        final SharedPreferences pref = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Removes every key stored under each deleted id so a later widget that reuses the id does
        // not inherit its settings or tap counts.
        for (int widgetId : appWidgetIds) {
            editor.remove("WIDGET_JUST_BUTTON_BACKGROUND_TRANSPARENT_" + widgetId);
            editor.remove("WIDGET_JUST_BUTTON_BACKGROUND_COLOR_" + widgetId);
            editor.remove("WIDGET_JUST_BUTTON_PARSE_SMS_" + widgetId);
            editor.remove("WIDGET_JUST_BUTTON_ICON_COLOR_" + widgetId);
            editor.remove("JUST_BUTTON_DOUBLE_CLICK_OPEN_COUNT_" + widgetId);
            editor.remove("JUST_BUTTON_DOUBLE_CLICK_OPEN_LEARNED_COUNT_" + widgetId);
            editor.remove("JUST_BUTTON_DOUBLE_CLICK_OPEN_POSSIBLE_ACTION_" + widgetId);
        }
        editor.commit();
    }

}
