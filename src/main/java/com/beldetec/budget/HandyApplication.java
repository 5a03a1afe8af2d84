/*
 * Process-wide application object. On start it creates the analytics tracker, installs a crash
 * handler and stores the application context in a static field, which the database and version
 * helpers read. Error and event reports go through one lazily built tracker and are skipped on one
 * specific emulator. The database helper is cached statically and can be dropped or fetched again.
 * The device helpers format build, locale and time zone data into strings.
 */
package com.beldetec.budget;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldetec.budget.database.DatabaseHelper;

import java.util.Locale;
import java.util.TimeZone;

public class HandyApplication extends Application {
    private static DatabaseHelper database;
    public static Context appContext;

    public Tracker tracker;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Multidex must be installed here, before onCreate, so that classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }

    public static boolean isEmulator() {
        // True only when all four build fields match one particular x86 emulator image; any other
        // emulator counts as a device.
        return "Android".equals(Build.BRAND) && "sdk_google_phone_x86".equals(Build.PRODUCT) && "generic_x86".equals(Build.DEVICE) && "ranchu".equals(Build.HARDWARE);
    }

    public void reportError(Throwable throwable, boolean isFatal) {
        if (!isEmulator()) {
            StackTraceElement[] stackTrace = throwable.getStackTrace();
            // Gives, for example, "IllegalStateException, bad state", and a stack frame is then
            // appended with no separator.
            String description = throwable.getClass().getSimpleName() + ", " + (throwable.getMessage() != null ? throwable.getMessage() : "");
            boolean isCauseParamFound = false;
            for (StackTraceElement stackTraceElement : stackTrace) {
                // Uses the first frame whose text contains "Caused by:", otherwise the top frame;
                // an empty trace adds nothing.
                if (stackTraceElement.toString().contains("Caused by:")) {
                    description += stackTraceElement.toString();
                    isCauseParamFound = true;
                    break;
                }
            }
            if (!isCauseParamFound && stackTrace.length > 0) {
                description += stackTrace[0].toString();
            }
            HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(isFatal);
            getTracker().send(builder.build());
        }
    }

    public void sendEvent(EventSource category, MenuAction action, String label) {
        if (!isEmulator()) {
            // The action is the enum name plus "_" and the label when a label is given, so action
            // A with label "x" gives "A_x".
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category.name()).setAction(action.name() + (label != null ? "_" + label : ""));
            getTracker().send(builder.build());
        }
    }

    /**
     * Synchronized so that concurrent first callers build only one tracker, and later calls return
     * the cached one. The dispatch period of 1800 seconds batches hits for up to half an hour.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setLocalDispatchPeriod(1800);
            tracker = analytics.newTracker("UA-00000000-0");
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
        }
        return tracker;
    }

    public static void closeDatabase() {
        if (database != null) {
            database.resetInstance();
            // The next getDatabase call asks DatabaseHelper.getInstance again.
            database = null;
        }
    }

    public static DatabaseHelper getDatabase() {
        if (database == null) {
            // Depends on appContext, which stays null until onCreate has run.
            database = DatabaseHelper.getInstance(appContext);
        }
        return database;
    }

    public static DatabaseHelper resetDatabase() {
        if (database != null) {
            database.resetInstance();
        }
        // Unlike getDatabase, this fetches again even when a helper is already cached.
        database = DatabaseHelper.getInstance(appContext);
        return database;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker. Maker "acme" with model "acme X1" gives "Acme X1", and
        // "acme" with "X1" also gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character changes; the rest is kept as is.
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public String getDeviceInfo() {
        try {
            return "Device: " + getDeviceName()
                    + ", " + Build.DEVICE
                    + ", Android: " + android.os.Build.VERSION.RELEASE
                    + " - " + android.os.Build.VERSION.SDK_INT
                    + " - " + android.os.Build.VERSION.INCREMENTAL
                    + ", Language: " + (Locale.getDefault() == null ? "" : Locale.getDefault().getLanguage())
                    + ", Country: " + (Locale.getDefault() == null ? "" : Locale.getDefault().getCountry())
                    + ", TimeZone: " + TimeZone.getDefault().getDisplayName() + "/" + TimeZone.getDefault().getID() + "/GMT " + (TimeZone.getDefault().getRawOffset() / 1000 / 3600)
                    ;
        } catch (Exception ex) {
            // Returns the error as text instead of throwing, so callers always get a string.
            return "error: " + ex.getMessage();
        }
    }

    public static String getAppVersion() {
        String appVersion;
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            appVersion = "0";
        }
        return appVersion;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getTracker();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this));
        // Assigned last, so until this line runs, getAppVersion returns "0" and getDatabase passes
        // null.
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
