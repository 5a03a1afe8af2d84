package com.beldetec.budget;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Test support: starts MainActivity as the launcher does and drives it as a user would.
 */
public final class StartedApp {

    private StartedApp() {
    }

    /** A later start: the setup wizard has been finished, so the dashboard opens. */
    public static MainActivity startSetUp() {
        RuntimeEnvironment.getApplication().getSharedPreferences("CONFIGURATION_VALUES", 0)
                .edit().putBoolean("INITIAL_SETUP", true).commit();
        return start();
    }

    /** A start as the launcher makes it; a fresh install opens the setup wizard. */
    public static MainActivity start() {
        // The database helper is static and would outlive the test before; each test is a new install.
        HandyApplication.closeDatabase();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs what the main thread has queued, delayed tasks included (screens open after 300 ms). */
    public static void idle() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Selects a drawer position and returns the screen it opened. */
    public static <T> T open(MainActivity activity, int position, Class<T> screen) {
        activity.getDrawer().selectItem(position, 0);
        idle();
        return screen.cast(activity.getNavigator());
    }

    public static SQLiteDatabase db() {
        return HandyApplication.getDatabase().getWritableDatabase();
    }
}
