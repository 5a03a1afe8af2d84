/*
 * Settings screen for the one widget instance named by the EXTRA_APPWIDGET_ID extra. It loads that
 * instance's stored values into three account pickers, three colour pickers and a transparency
 * checkbox. On confirm it writes them back to "WIDGET_PREFERENCES" under keys ending in the widget
 * id. The result starts as cancelled and becomes OK only in onClick, which then broadcasts an
 * update so MainWidget redraws just this id.
 */
package com.beldetec.budget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;

import com.beldetec.budget.screen.MainWidget;
import com.beldetec.budget.widget.ColorPickerBox;
import com.beldetec.budget.widget.SelectBox;

public class MainWidgetConfigActivity extends FragmentActivity {
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no widget id.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Carries the widget id back to the host with both the cancelled and the OK result.
     */
    Intent resultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a valid id there is no widget to configure, so the activity is closed.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Set before any input, so leaving with Back reports RESULT_CANCELED, which tells the host
        // not to add the widget.
        setResult(RESULT_CANCELED, resultIntent);
        setContentView(R.layout.widget_main_config);

        SharedPreferences prefs = getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);
        // Each colour picker shows the stored string, or a resource colour converted by
        // ColorPickerBox.colorToString when nothing is stored yet.
        if (prefs.getString("WIDGET_BACKGROUND_COLOR_" + widgetId, null) != null) {
            ((ColorPickerBox)findViewById(R.id.background_color)).setValueAndRefresh(prefs.getString("WIDGET_BACKGROUND_COLOR_" + widgetId, null));
        } else {
            ((ColorPickerBox)findViewById(R.id.background_color)).setValueAndRefresh(ColorPickerBox.colorToString(getResources().getColor(R.color.body_bg)));
        }

        if (prefs.getString("WIDGET_BALANCE_COLOR_" + widgetId, null) != null) {
            ((ColorPickerBox)findViewById(R.id.balance_color)).setValueAndRefresh(prefs.getString("WIDGET_BALANCE_COLOR_" + widgetId, null));
        } else {
            ((ColorPickerBox)findViewById(R.id.balance_color)).setValueAndRefresh(ColorPickerBox.colorToString(getResources().getColor(R.color.colorpicker_13)));
        }

        // This key has no underscore before the id, matching the key MainWidget reads.
        if (prefs.getString("WIDGET_LABEL_COLOR" + widgetId, null) != null) {
            ((ColorPickerBox)findViewById(R.id.label_color)).setValueAndRefresh(prefs.getString("WIDGET_LABEL_COLOR" + widgetId, null));
        } else {
            ((ColorPickerBox)findViewById(R.id.label_color)).setValueAndRefresh(ColorPickerBox.colorToString(getResources().getColor(R.color.colorpicker_14)));
        }

        ((SelectBox)findViewById(R.id.account1)).setEntity(prefs.getLong("WIDGET_ACCOUNT_1_ID_" + widgetId, 0), prefs.getString("WIDGET_ACCOUNT_1_NAME_" + widgetId, null));
        ((SelectBox)findViewById(R.id.account2)).setEntity(prefs.getLong("WIDGET_ACCOUNT_2_ID_" + widgetId, 0), prefs.getString("WIDGET_ACCOUNT_2_NAME_" + widgetId, null));
        ((SelectBox)findViewById(R.id.account3)).setEntity(prefs.getLong("WIDGET_ACCOUNT_3_ID_" + widgetId, 0), prefs.getString("WIDGET_ACCOUNT_3_NAME_" + widgetId, null));
        ((CheckBox)findViewById(R.id.transparent_background)).setChecked(prefs.getBoolean("WIDGET_BACKGROUND_TRANSPARENT_" + widgetId, false));
    }

    /**
     * Confirm handler: saves every setting for widgetId, then closes the screen and triggers a
     * redraw.
     */
    public void onClick(View v) {
        SharedPreferences.Editor editor = getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE).edit();

        SelectBox account1 = (SelectBox)findViewById(R.id.account1);
        SelectBox account2 = (SelectBox)findViewById(R.id.account2);
        SelectBox account3 = (SelectBox)findViewById(R.id.account3);
        // When a slot has no selection, both its id and name keys are removed. MainWidget then
        // reads the default 0 and skips that slot.
        if (account1.getEntityId() != null) {
            editor.putLong("WIDGET_ACCOUNT_1_ID_" + widgetId, account1.getEntityId());
            editor.putString("WIDGET_ACCOUNT_1_NAME_" + widgetId, account1.getEntityName());
        } else {
            editor.remove("WIDGET_ACCOUNT_1_ID_" + widgetId);
            editor.remove("WIDGET_ACCOUNT_1_NAME_" + widgetId);
        }

        if (account2.getEntityId() != null) {
            editor.putLong("WIDGET_ACCOUNT_2_ID_" + widgetId, account2.getEntityId());
            editor.putString("WIDGET_ACCOUNT_2_NAME_" + widgetId, account2.getEntityName());
        } else {
            editor.remove("WIDGET_ACCOUNT_2_ID_" + widgetId);
            editor.remove("WIDGET_ACCOUNT_2_NAME_" + widgetId);
        }

        if (account3.getEntityId() != null) {
            editor.putLong("WIDGET_ACCOUNT_3_ID_" + widgetId, account3.getEntityId());
            editor.putString("WIDGET_ACCOUNT_3_NAME_" + widgetId, account3.getEntityName());
        } else {
            editor.remove("WIDGET_ACCOUNT_3_ID_" + widgetId);
            editor.remove("WIDGET_ACCOUNT_3_NAME_" + widgetId);
        }
        // Colours and the transparency flag are always written. MainWidget ignores the background
        // colour while the flag is set.
        editor.putString("WIDGET_BACKGROUND_COLOR_" + widgetId, ((ColorPickerBox)findViewById(R.id.background_color)).getTextValue());
        editor.putString("WIDGET_LABEL_COLOR" + widgetId, ((ColorPickerBox)findViewById(R.id.label_color)).getTextValue());
        editor.putString("WIDGET_BALANCE_COLOR_" + widgetId, ((ColorPickerBox)findViewById(R.id.balance_color)).getTextValue());
        editor.putBoolean("WIDGET_BACKGROUND_TRANSPARENT_" + widgetId, ((CheckBox)findViewById(R.id.transparent_background)).isChecked());

        // commit writes synchronously, so the values are stored before the update broadcast is
        // sent.
        editor.commit();
        setResult(RESULT_OK, resultIntent);
        // finish() does not stop this method, so the broadcast below is still sent.
        finish();

        // update the widget
        Intent broadcast = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, MainWidget.class);
        // Restricts the update to this widget's id.
        broadcast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        sendBroadcast(broadcast);
    }
}
