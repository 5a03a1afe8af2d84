/*
 * Builds a dialog with a DatePicker above a TimePicker, from settings that DateTimePickerBuilder
 * copies into a new instance, and reports the result to a DateTimeListener. onCreateDialog takes
 * the settings and the starting moment from the saved state when there is one, otherwise from the
 * builder's values. OK reads both pickers through readDate, and Cancel or a dialog cancel reports
 * a cancel; the answered flag keeps the listener to one answer. onSaveInstanceState stores the
 * settings and the pickers' current values under the STATE_ keys, so a recreated dialog reopens
 * where the user left it.
 */
package com.beldetec.budget.widget.datetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog that lets the user pick a date, or a date and a time, and hands the result to a
 * DateTimeListener. Made through DateTimePickerBuilder and opened with show().
 */
public class DateTimePicker extends DialogFragment {

    /**
     * Fragment tag passed to show().
     */
    private static final String TAG = "DateTimePicker";
    /**
     * Bundle keys; onSaveInstanceState writes them and onCreateDialog reads them back.
     */
    private static final String STATE_TIME = "DATE_TIME_PICKER_TIME";
    private static final String STATE_DISPLAY_TYPE = "DATE_TIME_PICKER_DISPLAY_TYPE";
    private static final String STATE_THEME = "DATE_TIME_PICKER_THEME";
    private static final String STATE_24_HOUR = "DATE_TIME_PICKER_24_HOUR";
    private static final String STATE_INDICATOR_COLOR = "DATE_TIME_PICKER_INDICATOR_COLOR";

    /**
     * Which parts are picked: FULL is date and time, DATE the date only.
     */
    public enum DateDisplayType {
        FULL, DATE
    }

    /**
     * Set only by DateTimePickerBuilder.build(); the manager is used only by show().
     */
    private FragmentManager fragmentManager;
    private DateTimeListener listener;
    private Date initialDate;
    private boolean is24HourTime;
    private int indicatorColor;
    private DateDisplayType displayType = DateDisplayType.FULL;
    /**
     * 1 is the dark theme, any other value the light one.
     */
    private int theme;
    /**
     * Created in onCreateDialog; readDate and onSaveInstanceState read them.
     */
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Set once the listener got its answer, so that closing the dialog after a choice does not
     * report a cancel as well.
     */
    private boolean answered;

    /**
     * Needs the manager given to the builder.
     */
    public void show() {
        show(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The display type key marks a bundle saved by onSaveInstanceState; the settings are
        // restored from it.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_DISPLAY_TYPE)) {
            // Reads back the name() stored in onSaveInstanceState.
            displayType = DateDisplayType.valueOf(savedInstanceState.getString(STATE_DISPLAY_TYPE));
            theme = savedInstanceState.getInt(STATE_THEME);
            is24HourTime = savedInstanceState.getBoolean(STATE_24_HOUR);
            indicatorColor = savedInstanceState.getInt(STATE_INDICATOR_COLOR);
        }
        Calendar calendar = Calendar.getInstance();
        // Starting moment: saved picker values first, then the initial date, otherwise the current
        // time from Calendar.getInstance().
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_TIME)) {
            calendar.setTimeInMillis(savedInstanceState.getLong(STATE_TIME));
        } else if (initialDate != null) {
            calendar.setTime(initialDate);
        }
        // 1 selects the dark holo theme; 0, 2 or any other value selects the light one.
        final int dialogTheme = theme == 1 ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), dialogTheme);

        // Views are built with the dialog's themed context so that they take its theme.
        LinearLayout content = new LinearLayout(builder.getContext());
        content.setOrientation(LinearLayout.VERTICAL);

        datePicker = new DatePicker(builder.getContext());
        // Calendar months and DatePicker months are both zero-based. There is no change listener;
        // the values are read when OK is pressed.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        content.addView(datePicker);

        timePicker = new TimePicker(builder.getContext());
        timePicker.setIs24HourView(is24HourTime);
        // HOUR_OF_DAY runs from 0 to 23, the range setCurrentHour takes whether or not the view is
        // in 24-hour mode.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        if (displayType == DateDisplayType.DATE) {
            // The time keeps the one of the initial date but is not shown.
            timePicker.setVisibility(View.GONE);
        }
        content.addView(timePicker);

        // The stacked pickers can scroll when they are taller than the dialog.
        ScrollView scroll = new ScrollView(builder.getContext());
        scroll.addView(content);
        builder.setView(scroll);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answered = true;
                if (listener != null) {
                    listener.onDateTimeSet(readDate());
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answered = true;
                if (listener != null) {
                    listener.onDateTimeCancel();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        // The dialog's buttons exist only once it is shown, so they are coloured in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The indicator colour marks the actions; 0 (not set) keeps the theme's colours.
                if (indicatorColor != 0) {
                    Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (ok != null) {
                        ok.setTextColor(indicatorColor);
                    }
                    if (cancel != null) {
                        cancel.setTextColor(indicatorColor);
                    }
                }
            }
        });
        return dialog;
    }

    private Date readDate() {
        // Clearing focus makes the pickers commit a value still being typed into their fields.
        datePicker.clearFocus();
        timePicker.clearFocus();
        // Starts from now and overwrites every field down to milliseconds. In DATE mode, the
        // hidden time picker still holds the initial hour and minute, so those are kept.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, datePicker.getYear());
        calendar.set(Calendar.MONTH, datePicker.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_DISPLAY_TYPE, displayType.name());
        outState.putInt(STATE_THEME, theme);
        outState.putBoolean(STATE_24_HOUR, is24HourTime);
        outState.putInt(STATE_INDICATOR_COLOR, indicatorColor);
        // The pickers exist only after onCreateDialog, so before that only the settings are saved.
        if (datePicker != null && timePicker != null) {
            outState.putLong(STATE_TIME, readDate().getTime());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside the dialog cancels it; a cancel is reported only if no button
        // has answered yet.
        if (!answered) {
            answered = true;
            if (listener != null) {
                listener.onDateTimeCancel();
            }
        }
    }

    /**
     * Collects the settings of a picker; build() makes the picker that show() opens in the given
     * fragment manager.
     */
    public static class DateTimePickerBuilder {

        /**
         * Each field mirrors the picker's field of the same name. Defaults are a full picker, the
         * light theme, the theme's button colours and a 12-hour view.
         */
        private final FragmentManager fragmentManager;
        private DateTimeListener listener;
        private Date initialDate;
        private boolean is24HourTime;
        private int indicatorColor;
        private DateDisplayType displayType = DateDisplayType.FULL;
        private int theme;

        public DateTimePickerBuilder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public DateTimePickerBuilder setListener(DateTimeListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The moment the picker opens at; now when not set.
         */
        public DateTimePickerBuilder setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        public DateTimePickerBuilder setIs24HourTime(boolean is24HourTime) {
            this.is24HourTime = is24HourTime;
            return this;
        }

        public DateTimePickerBuilder setIndicatorColor(int indicatorColor) {
            this.indicatorColor = indicatorColor;
            return this;
        }

        public DateTimePickerBuilder setDisplayType(DateDisplayType displayType) {
            this.displayType = displayType;
            return this;
        }

        /**
         * 1 for the dark theme, 2 for the light one.
         */
        public DateTimePickerBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public DateTimePicker build() {
            // Each call returns a new picker with its own copy of the current settings.
            DateTimePicker picker = new DateTimePicker();
            picker.fragmentManager = fragmentManager;
            picker.listener = listener;
            picker.initialDate = initialDate;
            picker.is24HourTime = is24HourTime;
            picker.indicatorColor = indicatorColor;
            picker.displayType = displayType;
            picker.theme = theme;
            return picker;
        }
    }
}
