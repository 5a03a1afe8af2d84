package com.beldetec.budget;

import android.content.Intent;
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
        return startSetUp(null);
    }

    /** A later start by the intent of a widget, an alarm or a notification (null: the launcher's). */
    public static MainActivity startSetUp(Intent intent) {
        // commit() writes synchronously, so the activity built next already reads INITIAL_SETUP as
        // true.
        RuntimeEnvironment.getApplication().getSharedPreferences("CONFIGURATION_VALUES", 0)
                .edit().putBoolean("INITIAL_SETUP", true).commit();
        return start(intent);
    }

    /** A start as the launcher makes it; a fresh install opens the setup wizard. */
    public static MainActivity start() {
        return start(null);
    }

    private static MainActivity start(Intent intent) {
        // The database goes first, so the activity that is built next starts from a new install's
        // data.
        newDatabase();
        // setup() takes the activity through create, start, resume and visible; the idle after it
        // runs what those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Lets go of the database helper, which is static and would outlive the test before: each test
     * is a new install. Boxes take the helper from DatabaseHelper itself, so the application may
     * hold none while one is open; it is taken from the application first.
     */
    public static void newDatabase() {
        HandyApplication.getDatabase();
        HandyApplication.closeDatabase();
    }

    /** Runs what the main thread has queued, delayed tasks included (screens open after 300 ms). */
    public static void idle() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Selects a drawer position and returns the screen it opened. */
    public static <T> T open(MainActivity activity, int position, Class<T> screen) {
        activity.getDrawer().selectItem(position, 0);
        idle();
        // Throws ClassCastException when the position opened a different screen than the one
        // named.
        return screen.cast(activity.getNavigator());
    }

    public static SQLiteDatabase db() {
        return HandyApplication.getDatabase().getWritableDatabase();
    }
}
