/*
 * Holds an optional timestamp in milliseconds and shows it as text, either as date and time or as
 * date only. A tap on the right-hand compound drawable opens a picker seeded from the stored time
 * or from now. A picked value updates the text, restores the normal background and notifies the
 * listener; a long press clears the value. validate marks an empty box with an error background
 * and a shake. Format patterns and the 24-hour flag are read once from the default shared
 * preferences into static fields shared by every instance, and the time is carried through saved
 * state by a custom parcel.
 */
package com.beldetec.budget.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.beldetec.budget.AppAttrs;
import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;
import com.beldetec.budget.widget.datetimepicker.DateTimeListener;
import com.beldetec.budget.widget.datetimepicker.DateTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeBox extends EditText {

    /**
     * Kept to reach system services, preferences and the theme; showDateTimePicker casts it to
     * FragmentActivity, so the picker opens only when the box lives in a FragmentActivity context.
     */
    private final Context context;
    private OnTimeChangeListener callbackListener;
    private int displayMode;        // 0 = date and time, otherwise date only
    private String styleValue;
    /**
     * Milliseconds since the epoch, or null when no value is set.
     */
    private Long time;
    private Drawable defaultBackground;

    /**
     * Lazily filled caches shared by all instances; null means not yet read from preferences.
     */
    private static String dateTimeFormat;
    private static String dateFormat;
    private static Boolean use24Hour;

    public interface OnTimeChangeListener {
        /**
         * boxId is the view id from getDateTimeBoxId.
         */
        void onTimeChanged(long boxId, long time);
    }

    public DateTimeBox(Context context) {
        super(context);
        this.context = context;
        // This constructor skips readAttributes, so displayMode stays 0 (date and time) and
        // styleValue stays null.
        setupListeners();
    }

    public DateTimeBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(context, attrs);
        setupListeners();
    }

    public DateTimeBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        readAttributes(context, attrs);
        setupListeners();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // The indices read below are positions in this shared styleable array; the TypedArray must
        // be recycled after reading.
        final TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.qb);
        this.styleValue = a.getString(2);
        this.displayMode = a.getInt(4, 0);
        a.recycle();
    }

    private String getDateTimeFormat() {
        // After the first read a preference change is not seen until clearFormatCache resets the
        // field.
        if (dateTimeFormat == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            dateTimeFormat = prefs.getString("DEFAULT_DATETIME_FORMAT", "dd/MM/yyyy HH:mm");
        }
        return dateTimeFormat;
    }

    private String getDateFormat() {
        if (dateFormat == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            dateFormat = prefs.getString("DEFAULT_DATE_FORMAT", "dd/MM/yyyy");
        }
        return dateFormat;
    }

    public void updateText() {
        // With the default pattern the text is day/month/year followed by 24-hour hours and
        // minutes; the date-only pattern drops the time part. SimpleDateFormat uses the default
        // locale and time zone.
        if (getTime() != null) {
            if (displayMode == 0) {
                String format = new SimpleDateFormat(getDateTimeFormat()).format(new Date(getTime()));
                this.setText(format);
            } else {
                String format = new SimpleDateFormat(getDateFormat()).format(new Date(getTime()));
                this.setText(format);
            }
        } else {
            this.setText("");
        }
    }

    private void setupListeners() {
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clears the value and the text together without calling callbackListener;
                // returning true keeps the long press from reaching the EditText.
                DateTimeBox.this.setTime(null);
                DateTimeBox.this.setText("");
                return true;
            }
        });
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // DOWN and UP are both consumed inside the drawable zone so the EditText does not
                // take the tap, but the picker opens only on UP, so one tap opens it once.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    // Right drawable clicked
                    float x = event.getRawX();
                    // Index 2 of getCompoundDrawables is the right drawable. Example: right 600
                    // and drawable width 48 give rightEdge 552, so touches at x of 552 or more
                    // count as hitting the icon.
                    int rightEdge = v.getRight() - ((DateTimeBox) v).getCompoundDrawables()[2].getBounds().width();
                    if (x >= rightEdge) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            showDateTimePicker();
                        }
                        return true;
                    }
                }
                // Touches outside the icon fall through to normal EditText handling.
                return false;
            }
        });
        // Keeps the background present at setup so restoreBackground can undo setErrorBackground.
        this.defaultBackground = this.defaultBackground == null ? getBackground() : this.defaultBackground;
    }

    private boolean is24HourFormat() {
        if (use24Hour == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to false, so the picker uses 12-hour time until the preference is set.
            use24Hour = prefs.getBoolean("HOUR_TIME_24", false);
        }
        return use24Hour;
    }

    /**
     * Resets all three caches for every instance; the next format or picker call rereads the
     * preferences.
     */
    public static void clearFormatCache() {
        DateTimeBox.use24Hour = null;
        DateTimeBox.dateTimeFormat = null;
        DateTimeBox.dateFormat = null;
    }

    public int getDateTimeBoxId() {
        return this.getId();
    }

    private void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard before the picker dialog appears.
        mgr.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private void showDateTimePicker() {
        hideKeyboard();

        DateTimeListener listener = new DateTimeListener() {
            @Override
            public void onDateTimeSet(Date date) {
                // The time is stored first so updateText and the getTime call in the callback see
                // the new value.
                time = date.getTime();
                updateText();
                // Clears any error look left by a failed validate.
                restoreBackground();
                if (callbackListener != null) {
                    callbackListener.onTimeChanged(getDateTimeBoxId(), getTime());
                }
            }

            @Override
            public void onDateTimeCancel() {

            }
        };

        Calendar cal = Calendar.getInstance();
        // Seeds the picker with the stored time, or the current time when empty.
        cal.setTimeInMillis(getTime() == null ? new Date().getTime() : getTime());
        DateTimePicker picker = new DateTimePicker.DateTimePickerBuilder(((FragmentActivity) context).getSupportFragmentManager())
                .setListener(listener)
                .setInitialDate(cal.getTime())
                .setIs24HourTime(is24HourFormat())
                .setIndicatorColor(BaseBudgetFragment.resolveThemeColor(context.getTheme(), R.attr.handySelectionText))
                .setDisplayType(displayMode == 0 ? DateTimePicker.DateDisplayType.FULL : DateTimePicker.DateDisplayType.DATE)
                .setTheme(BaseActivity.isDarkTheme() ? 1 : 2)
                .build();

        picker.show();
    }

    private void restoreBackground() {
        setBackground(defaultBackground);
    }

    private void playShakeAnimation() {
        startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
    }

    /**
     * Any non-null time passes, including 0; only null fails.
     */
    public boolean validate() {
        if (getTime() == null) {
            setErrorBackground();
            playShakeAnimation();
            return false;
        }
        return true;
    }

    private void setErrorBackground() {
        // This look stays until a time is picked in the dialog; setTime and setTimeAndRefresh do
        // not restore the background.
        this.setBackgroundResource(R.drawable.qb_edit_text_holo_light);
    }

    // getters & setters
    public Long getTime() {
        return time;
    }

    /**
     * Changes only the value; the text stays as it was until updateText is called.
     */
    public void setTime(Long time) {
        this.time = time;
    }

    public void setTimeAndRefresh(Long time) {
        this.time = time;
        updateText();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        DateTimeBoxSaveState state = new DateTimeBoxSaveState(superState);
        state.time = time;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof DateTimeBoxSaveState)) {
            super.onRestoreInstanceState(state);
        } else {
            DateTimeBoxSaveState savedState = (DateTimeBoxSaveState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            // A null time was written as 0, so 0 or negative values are treated as unset and keep
            // the current time; the text is not redrawn here.
            if (savedState.time != null && savedState.time > 0) {
                this.time = savedState.time;
            }
        }
    }

    // Properties
    public void setCallbackListener(OnTimeChangeListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    private static class DateTimeBoxSaveState extends BaseSavedState {
        private Long time;

        public DateTimeBoxSaveState(Parcel source) {
            super(source);

            if (source != null) {
                // Reads the one long that writeToParcel appends after the superclass fields, in
                // the same order.
                time = source.readLong();
            }
        }

        public DateTimeBoxSaveState(Parcelable parcelable) {
            super(parcelable);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            if (out != null) {
                // Null is written as 0, which onRestoreInstanceState ignores.
                out.writeLong(time == null ? 0 : time);
            }
        }

        /**
         * Used by the Parcelable machinery to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<DateTimeBoxSaveState> CREATOR
                = new Parcelable.Creator<DateTimeBoxSaveState>() {
            public DateTimeBoxSaveState createFromParcel(Parcel in) {
                return new DateTimeBoxSaveState(in);
            }

            public DateTimeBoxSaveState[] newArray(int size) {
                return new DateTimeBoxSaveState[size];
            }
        };
    }

}
