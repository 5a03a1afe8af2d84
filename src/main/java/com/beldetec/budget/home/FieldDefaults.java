package com.beldetec.budget.home;

/**
 * The defaults that the dashboard's input fields take from the settings. SettingsFragment calls
 * resetStatics() with the other static caches whenever the settings change, so that defaults are
 * read again on next use. Nothing in this build keeps such a default between uses, so the reset
 * has nothing to clear.
 */
public final class FieldDefaults {

    /**
     * Forgets the defaults read from the settings.
     */
    public static void resetStatics() {
        // no default is kept between uses
    }
}
