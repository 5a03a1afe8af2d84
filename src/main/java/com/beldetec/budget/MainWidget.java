/*
 * Draws a home-screen widget that lists balances for up to three configured accounts, and handles
 * taps on its two buttons. Per-widget settings live in the "WIDGET_PREFERENCES" file under keys
 * that end in the widget id. updateWidget reads those settings, queries the budget database,
 * builds RemoteViews and pushes them through AppWidgetManager. Taps come back to onReceive as
 * broadcasts whose action ends in the widget id. A per-widget tap counter in the same preferences
 * lets only the first tap start a RefreshThread or OpenThread, and onDeleted removes a widget's
 * keys.
 */
package com.beldetec.budget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.database.DatabaseHelper;
import com.beldetec.budget.document.DocumentType;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainWidget extends AppWidgetProvider {

    /**
     * Rebuilds every view of one widget and replaces what the host shows. The refresh tap counter
     * for the id is reset on every call, whichever value isNeedRefresh has.
     */
    final void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences prefs, int appWidgetId, boolean isNeedRefresh) {
        int color_bg = context.getResources().getColor(R.color.transparent);
        // The stored colour is used only when the transparent flag is off and a colour string
        // exists; otherwise the transparent resource colour stays. Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        if (!prefs.getBoolean("WIDGET_BACKGROUND_TRANSPARENT_" + appWidgetId, false) && prefs.getString("WIDGET_BACKGROUND_COLOR_" + appWidgetId, null) != null) {
            color_bg = Color.parseColor(prefs.getString("WIDGET_BACKGROUND_COLOR_" + appWidgetId, null));
        }
        // This key has no underscore before the id, and it must stay identical to the key that
        // MainWidgetConfigActivity writes and onDeleted removes.
        String color_lbl = prefs.getString("WIDGET_LABEL_COLOR" + appWidgetId, null);
        String color_data = prefs.getString("WIDGET_BALANCE_COLOR_" + appWidgetId, null);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main);

        views.setInt(R.id.main_content, "setBackgroundColor", color_bg);
        views.setInt(R.id.money_operation_btn_wrapper, "setBackgroundColor", color_bg);

        // Clears the rows from the previous render, because the addView calls below append to
        // balance_box.
        views.removeAllViews(R.id.balance_box);
        // An id of 0, the default when the key is unset, marks an empty slot. When all three slots
        // are empty, no query runs and balance_box stays empty.
        long account1_id = prefs.getLong("WIDGET_ACCOUNT_1_ID_" + appWidgetId, 0);
        long account2_id = prefs.getLong("WIDGET_ACCOUNT_2_ID_" + appWidgetId, 0);
        long account3_id = prefs.getLong("WIDGET_ACCOUNT_3_ID_" + appWidgetId, 0);
        if (account1_id > 0 || account2_id > 0 || account3_id > 0) {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            // The balance is the latest stored balance from a period before the current one, plus
            // signed motions from the current period onward. Balance rows for the current
            // period itself are not read.
            Long currentPeriod = DateUtils.startOfMonth(System.currentTimeMillis());
            // The inner UNION ALL yields, per account and currency, one opening row taken from
            // money_balance and one net row taken from money_motion. In the net row, directions
            // listed by DocumentType.getFullTypesSql() add and all others subtract. The outer
            // query adds the two rows and joins in the currency and account names.
            StringBuilder query = new StringBuilder();
            query.append( "SELECT ")
                    .append("v.").append("literal_code").append(" AS ").append("currency_name").append(",")
                    .append("u.name AS ").append("account_name").append(",")
                    .append("SUM(").append("amount").append(" ) AS  ").append("amount")
                    .append(" FROM ( ")
                    .append("SELECT x.").append("account_id").append(", x.").append("currency_id").append(",")
                    .append(" SUM(x.").append("amount").append(") AS ").append("amount").append(" FROM ").append("money_balance").append(" x ")
                    .append(" WHERE x.").append("date_period").append(" = ( SELECT MAX(c.").append("date_period").append(") FROM ").append("money_balance").append(" c WHERE ")
                    .append(" c.").append("account_id").append(" = x.").append("account_id")
                    .append("  AND c.").append("date_period").append(" <'").append(currentPeriod)
                    .append("' AND c.").append("currency_id").append(" = x.").append("currency_id")
                    .append(" )")
                    .append(" GROUP BY x.").append("account_id").append(", x.").append("currency_id")
                    .append(" UNION ALL ")
                    .append("SELECT x.").append("account_id").append(", x.").append("currency_id").append(", SUM( CAST( CASE WHEN x.").append("direction").append(" IN (")
                    .append(DocumentType.getFullTypesSql()).append(") THEN CAST(x.").append("amount").append(" AS REAL) ELSE CAST(-x.").append("amount").append(" AS REAL) END AS REAL ) ) AS ").append("amount").append(" ")
                    .append(" FROM ").append("money_motion").append(" x ")
                    .append(" WHERE x.").append("date_period").append(" >= '").append(currentPeriod)
                    .append("' GROUP BY x.").append("account_id").append(", x.").append("currency_id")
                    .append(" ) AS b")
                    .append(" LEFT JOIN ").append("currency").append(" v ON b.").append("currency_id").append(" = v.").append("id")
                    .append(" LEFT JOIN ").append("account").append(" u ON b.").append("account_id").append(" = u.").append("id")
                    .append(" WHERE b.").append("account_id").append(" IN (");
            // sp records whether an id is already in the IN list, so the next id gets a leading
            // comma. Example: slots 0, 7 and 9 give IN ('7','9').
            boolean sp = false;
            if (account1_id > 0) {
                query.append("'").append(String.valueOf(account1_id)).append("'");
                sp = true;
            }
            if (account2_id > 0) {
                query.append((sp ? "," : "")).append("'").append(String.valueOf(account2_id)).append("'");
                sp = true;
            }
            if (account3_id > 0) {
                query.append((sp ? "," : "")).append("'").append(String.valueOf(account3_id)).append("'");
            }
            query.append(") ")
                    .append(" GROUP BY ").append("account_name").append(", ").append("currency_name")
                    .append(" HAVING sum(b.").append("amount").append(") <> 0") // only if more or less than zero.
                    .append(" ORDER BY ").append("account_name").append(", ").append("currency_name");
            // The SQL has no bind parameters, so an empty argument array is passed.
            Cursor c = dbHelper.getReadableDatabase().rawQuery(query.toString(), new String[0]);
            // LinkedHashMap keeps the ORDER BY order, so accounts appear sorted by name and each
            // account's currencies stay sorted.
            Map<String, String> balanceData = new LinkedHashMap<>();
            if (c != null && c.getCount() > 0) {

                while (c.moveToNext()) {
                    String accountName = c.getString(c.getColumnIndex("account_name"));
                    String currencyName = c.getString(c.getColumnIndex("currency_name"));
                    // getLong reads the summed amount as a long before formatCentsAmount turns it
                    // into text.
                    Long amount = c.getLong(c.getColumnIndex("amount"));
                    String s = BaseBudgetFragment.formatCentsAmount(amount) + " " + currencyName;
                    // Rows of one account in several currencies merge into one entry. Amount X in
                    // currency A, then Y in B, gives "X A, Y B" under a single label.
                    if (balanceData.containsKey(accountName)) {
                        balanceData.put(accountName, balanceData.get(accountName) + ", " + s);
                    } else {
                        balanceData.put(accountName, s);
                    }
                }
            }
            c.close();

            // Each account adds two child views to balance_box: a label with the account name and
            // a data view with its joined amounts. Each is tinted only when a colour is stored.
            for (Map.Entry<String, String> stringStringEntry : balanceData.entrySet()) {
                RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.widget_main_label);
                itemView.setTextViewText(R.id.lbl, stringStringEntry.getKey() + ": ");
                if (color_lbl != null) {
                    itemView.setTextColor(R.id.lbl, Color.parseColor(color_lbl));
                }
                views.addView(R.id.balance_box, itemView);

                itemView = new RemoteViews(context.getPackageName(), R.layout.widget_main_data);
                itemView.setTextViewText(R.id.data, stringStringEntry.getValue());
                if (color_data != null) {
                    itemView.setTextColor(R.id.data, Color.parseColor(color_data));
                }
                views.addView(R.id.balance_box, itemView);
            }
        }


        // two clicks intent
        Intent intent = new Intent(context, getClass());
        // The action carries the widget id, so PendingIntents for different widgets differ by
        // action and do not replace each other, even though all use request code 0. onReceive
        // matches the suffix back to the id.
        intent.setAction("DOUBLE_CLICK_OPEN_POSSIBLE_ACTION_" + appWidgetId);
        views.setOnClickPendingIntent(R.id.money_operation_btn, PendingIntent.getBroadcast(context, 0, intent, 0));

        intent = new Intent(context, getClass());
        intent.setAction("DOUBLE_CLICK_REFRESH_POSSIBLE_ACTION_" + appWidgetId);
        views.setOnClickPendingIntent(R.id.configuration_btn, PendingIntent.getBroadcast(context, 0, intent, 0));

        // When true, this is the final render and the progress view is hidden. When false, the
        // progress view stays visible until the delayed task below runs.
        if (isNeedRefresh) {
            views.setViewVisibility(R.id.update_progress, View.GONE);
        } else {
            views.setViewVisibility(R.id.update_progress, View.VISIBLE);
        }
        // Resetting the counter to 0 ends a tap sequence. The next refresh tap reads 0, stores 1
        // and starts a new RefreshThread in onReceive.
        prefs.edit().putLong("DOUBLE_CLICK_REFRESH_COUNT_" + appWidgetId, 0).commit();
        
        appWidgetManager.updateAppWidget(appWidgetId, views);
        
        if (!isNeedRefresh) {
            // new Handler() binds to the calling thread's Looper, so a call with isNeedRefresh
            // false must come from a thread that has one. WidgetRefreshTask runs there 700 ms
            // later.
            new Handler().postDelayed(new WidgetRefreshTask(this, context, appWidgetManager, appWidgetId), 700);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every branch reads the same preferences file that updateWidget and the configuration
        // activity use.
        SharedPreferences prefs = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);
        // This action redraws every instance of this provider in its final state.
        if (intent.getAction().equalsIgnoreCase("AUTOUPDATE_ALL_WIDGETS_ACTION")) {
            ComponentName thisAppWidgetComponentName = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
            for (int appWidgetId : appWidgetIds) {
                updateWidget(context, appWidgetManager, prefs, appWidgetId, true);
            }
        } else if (intent.getAction().contains("DOUBLE_CLICK_REFRESH_POSSIBLE_ACTION_")) {

            ComponentName thisAppWidgetComponentName = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
            for (int appWidgetId : appWidgetIds) {
                // contains only picks the branch. The exact equals finds the widget whose id ends
                // the action, so an action ending in _12 does not also match widget 1.
                if (intent.getAction().equals("DOUBLE_CLICK_REFRESH_POSSIBLE_ACTION_" + appWidgetId)) {
                    // The count persists across broadcasts. The tap that turns 0 into 1 starts
                    // RefreshThread with a task bound to this widget; later taps only raise the
                    // count until updateWidget resets it.
                    long count = prefs.getLong("DOUBLE_CLICK_REFRESH_COUNT_" + appWidgetId, 0);
                    prefs.edit().putLong("DOUBLE_CLICK_REFRESH_COUNT_" + appWidgetId, ++count).commit();

                    ClickRefreshTask refreshTask = new ClickRefreshTask(this, prefs, appWidgetId, context, appWidgetManager);
                    if (count == 1) {
                        new RefreshThread(this, refreshTask).start();
                    }
                }
            }
        } else if (intent.getAction().contains("DOUBLE_CLICK_OPEN_POSSIBLE_ACTION_")) {
            ComponentName thisAppWidgetComponentName = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
            for (int appWidgetId : appWidgetIds) {
                if (intent.getAction().equals("DOUBLE_CLICK_OPEN_POSSIBLE_ACTION_" + appWidgetId)) {
                    // Same counting as the refresh branch, but on the open counter: only the tap
                    // that makes it 1 starts OpenThread.
                    long count = prefs.getLong("DOUBLE_CLICK_OPEN_COUNT_" + appWidgetId, 0);
                    prefs.edit().putLong("DOUBLE_CLICK_OPEN_COUNT_" + appWidgetId, ++count).commit();

                    OpenClickTask openTask = new OpenClickTask(this, prefs, appWidgetId, context);
                    if (count == 1) {
                        new OpenThread(this, openTask).start();
                    }
                }
            }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_RESTARTED.equals(intent.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            ComponentName thisAppWidgetComponentName = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
            for (int appWidgetId : appWidgetIds) {
                updateWidget(context, appWidgetManager, prefs, appWidgetId, true);
            }
        } else {
            // All other actions, including the standard update and delete broadcasts, go to
            // AppWidgetProvider. It dispatches them to onUpdate, onDeleted and the other callbacks
            // below.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        SharedPreferences prefs = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);
        // Draws each requested id in its final state. Because isNeedRefresh is true, no delayed
        // task is queued.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, prefs, appWidgetId, true);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Removes the settings, account, colour and tap-counter keys for each deleted id, with a
        // single commit after the loop.
        SharedPreferences prefs = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (int appWidgetId : appWidgetIds) {
            editor.remove("WIDGET_BACKGROUND_TRANSPARENT_" + appWidgetId);
            editor.remove("WIDGET_ACCOUNT_1_ID_" + appWidgetId);
            editor.remove("WIDGET_ACCOUNT_1_NAME_" + appWidgetId);
            editor.remove("WIDGET_ACCOUNT_2_ID_" + appWidgetId);
            editor.remove("WIDGET_ACCOUNT_2_NAME_" + appWidgetId);
            editor.remove("WIDGET_ACCOUNT_3_ID_" + appWidgetId);
            editor.remove("WIDGET_ACCOUNT_3_NAME_" + appWidgetId);
            editor.remove("WIDGET_BACKGROUND_COLOR_" + appWidgetId);
            editor.remove("WIDGET_LABEL_COLOR" + appWidgetId);
            editor.remove("WIDGET_BALANCE_COLOR_" + appWidgetId);
            editor.remove("DOUBLE_CLICK_REFRESH_COUNT_" + appWidgetId);
            editor.remove("DOUBLE_CLICK_OPEN_COUNT_" + appWidgetId);
            editor.remove("DOUBLE_CLICK_REFRESH_LEARNED_" + appWidgetId);
            editor.remove("DOUBLE_CLICK_OPEN_LEARNED_" + appWidgetId);
            editor.remove("DOUBLE_CLICK_REFRESH_POSSIBLE_ACTION_" + appWidgetId);
            editor.remove("DOUBLE_CLICK_OPEN_POSSIBLE_ACTION_" + appWidgetId);
        }
        editor.commit();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A size or option change does not trigger a redraw; the last views built by updateWidget
        // remain.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }
}
