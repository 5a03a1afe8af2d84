package com.beldetec.budget.widget.datetimepicker;

import java.util.Date;

/**
 * Receives the result of a DateTimePicker: the chosen date and time, or a cancel.
 */
public interface DateTimeListener {

    /**
     * Called with the picked moment. For a date-only picker the time of day is the one of the
     * initial date.
     */
    void onDateTimeSet(Date date);

    /**
     * Called when the picker is closed without a choice.
     */
    void onDateTimeCancel();
}
