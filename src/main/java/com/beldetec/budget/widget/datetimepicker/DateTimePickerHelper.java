package com.beldetec.budget.widget.datetimepicker;

/**
 * Helper state of the date and time picker that is built from the settings.
 * SettingsFragment calls resetStatics() with the other static caches whenever the settings
 * change. DateTimePicker takes all of its settings through DateTimePickerBuilder for each picker,
 * so nothing is kept here between pickers and the reset has nothing to clear.
 */
public final class DateTimePickerHelper {

    /**
     * Holds only static members, so the private constructor keeps any instance from being made.
     */
    private DateTimePickerHelper() {
    }

    /**
     * Forgets the settings read for earlier pickers.
     */
    public static void resetStatics() {
        // nothing is kept between pickers
    }
}
