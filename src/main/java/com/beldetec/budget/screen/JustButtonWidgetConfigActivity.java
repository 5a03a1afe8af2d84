/*
 * Configuration screen shown when a button widget is placed. It loads the widget's saved colours
 * and flags, or defaults, into a colour picker and checkboxes. On confirm it stores them under
 * keys suffixed with the widget id, then sends JustButtonWidget an update broadcast for that id so
 * the new look shows at once.
 */
package com.beldetec.budget.screen;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;

import com.beldetec.budget.R;
import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.widget.ColorPickerBox;

public class JustButtonWidgetConfigActivity extends FragmentActivity {
    /**
     * Stays INVALID_APPWIDGET_ID unless the launch intent carries a widget id; every preference
     * key below is built from it.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Carries the widget id back to the host in both the cancel and the OK results.
     */
    Intent resultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();
        Bundle extras = launchIntent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Cancel is set as the result first, so leaving by Back tells the host to drop the widget.
        setResult(RESULT_CANCELED, resultIntent);

        // The theme comes from the app's default preferences with fallbacks. It is set before
        // setContentView so the layout inflates under it.
        setTheme(BaseActivity.resolveTheme(
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                        getString("DEFAULT_THEME_SETTINGS", "2"),
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                        getString("DEFAULT_COLOR_THEME_SETTINGS", "5")
        ));

        setContentView(R.layout.widget_just_button_config);
        getWindow().setBackgroundDrawable(new ColorDrawable(BaseBudgetFragment.getColor(R.color.transparent)));

        SharedPreferences pref = getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);
        // Saved colours are shown when present; otherwise the pickers start from the app's colour
        // resources, turned into strings with ColorPickerBox.colorToString.
        if (pref.getString("WIDGET_JUST_BUTTON_BACKGROUND_COLOR_" + widgetId, null) != null) {
            ((ColorPickerBox)findViewById(R.id.background_color)).setValueAndRefresh(
                    pref.getString("WIDGET_JUST_BUTTON_BACKGROUND_COLOR_" + widgetId, null));
        }
        else
            ((ColorPickerBox)findViewById(R.id.background_color)).setValueAndRefresh(
                    ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.widget_background)));

        if (pref.getString("WIDGET_JUST_BUTTON_ICON_COLOR_" + widgetId, null) != null) {
            ((ColorPickerBox) findViewById(R.id.icon_color)).setValueAndRefresh(
                    pref.getString("WIDGET_JUST_BUTTON_ICON_COLOR_" + widgetId, null));
        } else
            ((ColorPickerBox) findViewById(R.id.icon_color)).setValueAndRefresh(
                    ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.widget_just_button_icon)));

        ((CheckBox) findViewById(R.id.transparent_background)).setChecked(pref.getBoolean("WIDGET_JUST_BUTTON_BACKGROUND_TRANSPARENT_" + widgetId, true));
        ((CheckBox) findViewById(R.id.parse_sms)).setChecked(pref.getBoolean("WIDGET_JUST_BUTTON_PARSE_SMS_" + widgetId, false));
    }

    public void onClick(View view) {
        SharedPreferences pref = getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        // Picker values are stored as text, the form JustButtonWidget parses with
        // parseColorOrDefault.
        editor.putString("WIDGET_JUST_BUTTON_BACKGROUND_COLOR_" + widgetId, ((ColorPickerBox) findViewById(R.id.background_color)).getTextValue());
        editor.putString("WIDGET_JUST_BUTTON_ICON_COLOR_" + widgetId, ((ColorPickerBox) findViewById(R.id.icon_color)).getTextValue());
        editor.putBoolean("WIDGET_JUST_BUTTON_PARSE_SMS_" + widgetId, ((CheckBox) findViewById(R.id.parse_sms)).isChecked());
        editor.putBoolean("WIDGET_JUST_BUTTON_BACKGROUND_TRANSPARENT_" + widgetId, ((CheckBox) findViewById(R.id.transparent_background)).isChecked());
        editor.commit();

        // The host receives OK with the widget id only after the settings are committed.
        setResult(RESULT_OK, resultIntent);
        finish();

        // The explicit update broadcast reaches JustButtonWidget.onUpdate for just this id, which
        // redraws it from the values committed above.
        Intent updateService = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, JustButtonWidget.class);
        updateService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
        sendBroadcast(updateService);
    }

}
