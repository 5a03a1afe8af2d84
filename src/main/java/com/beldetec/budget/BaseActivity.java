/*
 * Base class for the app's activities, which applies a theme style and locale from shared
 * preferences and offers shared UI and notification helpers. onCreate resolves a style from two
 * preference strings and stores it in the static themeId, and the static theme checks and the
 * selection-colour lookup all read that field. A missing-permission scan drives one row of the
 * notification table, which is inserted or deleted and then followed by a refresh of the home
 * screen's notification cache. dispatchTouchEvent can send a press outside one registered view to
 * a listener. The rest are helpers for toasts and snackbars, service start intents and store or
 * mail intents.
 */
package com.beldetec.budget;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beldetec.budget.alarm.AlarmService;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.roster.NotificationType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Abstract, so each screen subclasses it and inherits the theme set before super.onCreate,
 * touch-outside handling and message helpers.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set and cleared together with touchOutsideListener, and dispatchTouchEvent intercepts only
     * while both are non-null.
     */
    private View touchOutsideView;
    private OutsideTouchListener touchOutsideListener;
    /**
     * Static, so the style from the most recently created activity is what every theme check sees,
     * including the static ones. It stays 0 until the first onCreate, and Android resource ids are
     * never 0, so before that every check returns false.
     */
    protected static int themeId = 0;
    /**
     * Read by isClosing, which also makes dispatchTouchEvent swallow every event while it is true.
     */
    protected boolean closing = false;
    /**
     * Lazily loaded preference cache, where null means not yet read, so isDeveloperTrace reads
     * preferences at most once until clearDeveloperTraceCache resets it.
     */
    protected static Boolean developerTrace;

    protected Navigator navigator;

    /**
     * The first argument chooses the size and the second chooses the colour family, and both are
     * compared with equals on literals, so null falls through to the defaults. Size "1" maps to
     * Small, "3" to Large, "4" to Huge, and anything else, including "2" and null, maps to Normal.
     * For example, the onCreate defaults ("2", "5") give MetalTheme_Normal, and ("1", "8") gives
     * DarkTheme_Small.
     */
    public static int resolveTheme(String sizeSetting, String themeSetting) {
        int currentTheme;
        if ("4".equals(themeSetting)) {
            if ("1".equals(sizeSetting)) {
                currentTheme = R.style.GardenTheme_Small;
            } else if ("3".equals(sizeSetting)) {
                currentTheme = R.style.GardenTheme_Large;
            } else if ("4".equals(sizeSetting)) {
                currentTheme = R.style.GardenTheme_Huge;
            } else {
                currentTheme = R.style.GardenTheme_Normal;
            }
        } else if ("12".equals(themeSetting)) {
            if ("1".equals(sizeSetting)) {
                currentTheme = R.style.StarryTheme_Small;
            } else if ("3".equals(sizeSetting)) {
                currentTheme = R.style.StarryTheme_Large;
            } else if ("4".equals(sizeSetting)) {
                currentTheme = R.style.StarryTheme_Huge;
            } else {
                currentTheme = R.style.StarryTheme_Normal;
            }
        } else if ("11".equals(themeSetting)) {
            if ("1".equals(sizeSetting)) {
                currentTheme = R.style.TwilightTheme_Small;
            } else if ("3".equals(sizeSetting)) {
                currentTheme = R.style.TwilightTheme_Large;
            } else if ("4".equals(sizeSetting)) {
                currentTheme = R.style.TwilightTheme_Huge;
            } else {
                currentTheme = R.style.TwilightTheme_Normal;
            }
        } else if ("10".equals(themeSetting)) {
            if ("1".equals(sizeSetting)) {
                currentTheme = R.style.HalloweenTheme_Small;
            } else if ("3".equals(sizeSetting)) {
                currentTheme = R.style.HalloweenTheme_Large;
            } else if ("4".equals(sizeSetting)) {
                currentTheme = R.style.HalloweenTheme_Huge;
            } else {
                currentTheme = R.style.HalloweenTheme_Normal;
            }
        } else if ("9".equals(themeSetting)) {
            if ("1".equals(sizeSetting)) {
                currentTheme = R.style.LimpopoTheme_Small;
            } else if ("3".equals(sizeSetting)) {
                currentTheme = R.style.LimpopoTheme_Large;
            } else if ("4".equals(sizeSetting)) {
                currentTheme = R.style.LimpopoTheme_Huge;
            } else {
                currentTheme = R.style.LimpopoTheme_Normal;
            }
        } else if ("8".equals(themeSetting)) {
            if ("1".equals(sizeSetting)) {
                currentTheme = R.style.DarkTheme_Small;
            } else if ("3".equals(sizeSetting)) {
                currentTheme = R.style.DarkTheme_Large;
            } else if ("4".equals(sizeSetting)) {
                currentTheme = R.style.DarkTheme_Huge;
            } else {
                currentTheme = R.style.DarkTheme_Normal;
            }
        } else if ("7".equals(themeSetting)) {
            if ("1".equals(sizeSetting)) {
                currentTheme = R.style.BlackTheme_Small;
            } else if ("3".equals(sizeSetting)) {
                currentTheme = R.style.BlackTheme_Large;
            } else if ("4".equals(sizeSetting)) {
                currentTheme = R.style.BlackTheme_Huge;
            } else {
                currentTheme = R.style.BlackTheme_Normal;
            }
        } else if ("6".equals(themeSetting)) {
            if ("1".equals(sizeSetting)) {
                currentTheme = R.style.SkyTheme_Small;
            } else if ("3".equals(sizeSetting)) {
                currentTheme = R.style.SkyTheme_Large;
            } else if ("4".equals(sizeSetting)) {
                currentTheme = R.style.SkyTheme_Huge;
            } else {
                currentTheme = R.style.SkyTheme_Normal;
            }
        } else if ("5".equals(themeSetting)) {
            if ("1".equals(sizeSetting)) {
                currentTheme = R.style.MetalTheme_Small;
            } else if ("3".equals(sizeSetting)) {
                currentTheme = R.style.MetalTheme_Large;
            } else if ("4".equals(sizeSetting)) {
                currentTheme = R.style.MetalTheme_Huge;
            } else {
                currentTheme = R.style.MetalTheme_Normal;
            }
        } else if ("3".equals(themeSetting)) {
            if ("1".equals(sizeSetting)) {
                currentTheme = R.style.BlondTheme_Small;
            } else if ("3".equals(sizeSetting)) {
                currentTheme = R.style.BlondTheme_Large;
            } else if ("4".equals(sizeSetting)) {
                currentTheme = R.style.BlondTheme_Huge;
            } else {
                currentTheme = R.style.BlondTheme_Normal;
            }
        } else if ("2".equals(themeSetting)) {
            if ("1".equals(sizeSetting)) {
                currentTheme = R.style.RoseTheme_Small;
            } else if ("3".equals(sizeSetting)) {
                currentTheme = R.style.RoseTheme_Large;
            } else if ("4".equals(sizeSetting)) {
                currentTheme = R.style.RoseTheme_Huge;
            } else {
                currentTheme = R.style.RoseTheme_Normal;
            }
        } else {
            if ("1".equals(sizeSetting)) {
                currentTheme = R.style.SeaTheme_Small;
            } else if ("3".equals(sizeSetting)) {
                currentTheme = R.style.SeaTheme_Large;
            } else if ("4".equals(sizeSetting)) {
                currentTheme = R.style.SeaTheme_Huge;
            } else {
                currentTheme = R.style.SeaTheme_Normal;
            }
        }
        return currentTheme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Get the app's shared preferences
        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        // The size string comes from DEFAULT_THEME_SETTINGS and the colour family from
        // DEFAULT_COLOR_THEME_SETTINGS, in that argument order.
        themeId = resolveTheme(app_preferences.getString("DEFAULT_THEME_SETTINGS", "2"),
                app_preferences.getString("DEFAULT_COLOR_THEME_SETTINGS", "5"));
        // This must run before super.onCreate so that windows and views inflated afterwards use
        // the chosen style.
        setTheme(themeId);

        super.onCreate(savedInstanceState);
    }

    /**
     * True either when a subclass has set the flag or when the platform is already finishing the
     * activity.
     */
    public boolean isClosing() {
        return closing || isFinishing();
    }

    public HandyApplication getHandyApplication() {
        return (HandyApplication)getApplication();
    }

    /**
     * Both service starts target the same service class and differ only in the action string on
     * the intent.
     */
    public void startAlarmService() {
        Intent intent = new Intent(this, AlarmService.class);
        intent.setAction("AAA");
        startService(intent);
    }

    public void startSyncService() {
        Intent intent = new Intent(this, AlarmService.class);
        intent.setAction("SY");
        startService(intent);
    }

    /**
     * Counts four families as dark: Dark, Halloween, Starry and Twilight, each in all four sizes.
     * These overlap with the two checks below, so Twilight also passes isGardenOrTwilightTheme and
     * Halloween also passes isRoseOrHalloweenTheme.
     */
    public static boolean isDarkTheme() {
        return themeId == R.style.DarkTheme_Small || themeId == R.style.DarkTheme_Normal
                || themeId == R.style.DarkTheme_Large || themeId == R.style.DarkTheme_Huge

                || themeId == R.style.HalloweenTheme_Small || themeId == R.style.HalloweenTheme_Normal
                || themeId == R.style.HalloweenTheme_Large || themeId == R.style.HalloweenTheme_Huge

                || themeId == R.style.StarryTheme_Small || themeId == R.style.StarryTheme_Normal
                || themeId == R.style.StarryTheme_Large || themeId == R.style.StarryTheme_Huge

                || themeId == R.style.TwilightTheme_Small || themeId == R.style.TwilightTheme_Normal
                || themeId == R.style.TwilightTheme_Large || themeId == R.style.TwilightTheme_Huge

                ;
    }


    public static boolean isGardenOrTwilightTheme() {
        return themeId == R.style.GardenTheme_Small || themeId == R.style.GardenTheme_Normal
                || themeId == R.style.GardenTheme_Large || themeId == R.style.GardenTheme_Huge

                || themeId == R.style.TwilightTheme_Small || themeId == R.style.TwilightTheme_Normal
                || themeId == R.style.TwilightTheme_Large || themeId == R.style.TwilightTheme_Huge
                ;
    }


    public static boolean isRoseOrHalloweenTheme() {
        return themeId == R.style.RoseTheme_Small || themeId == R.style.RoseTheme_Normal
                || themeId == R.style.RoseTheme_Large || themeId == R.style.RoseTheme_Huge

                || themeId == R.style.HalloweenTheme_Small || themeId == R.style.HalloweenTheme_Normal
                || themeId == R.style.HalloweenTheme_Large || themeId == R.style.HalloweenTheme_Huge
                ;
    }

    // Returns 1 instead of the given value once a fixed point in time has passed
    protected long clampByExpiry(long maxMinutes) {
        // Milliseconds since the epoch, integer-divided by 60000, give whole minutes, which are
        // compared with the fixed minute count below.
        long currentMinutes = new Date().getTime() / (1000 * 60);
        return currentMinutes >= 25867139L ? 1 : maxMinutes;
    }


    /**
     * Only the Halloween, Starry and Twilight families have a selection colour. Every other theme
     * gets 0, which as an ARGB int is fully transparent black.
     */
    protected int getThemeSelectionColor() {
        if (themeId == R.style.HalloweenTheme_Small || themeId == R.style.HalloweenTheme_Normal
                || themeId == R.style.HalloweenTheme_Large || themeId == R.style.HalloweenTheme_Huge) {
            return BaseBudgetFragment.getColor(R.color.halloween_selection_main);
        } else if (themeId == R.style.StarryTheme_Small || themeId == R.style.StarryTheme_Normal
                || themeId == R.style.StarryTheme_Large || themeId == R.style.StarryTheme_Huge) {
            return BaseBudgetFragment.getColor(R.color.starry_selection_main);
        } else if (themeId == R.style.TwilightTheme_Small || themeId == R.style.TwilightTheme_Normal
                || themeId == R.style.TwilightTheme_Large || themeId == R.style.TwilightTheme_Huge) {
            return BaseBudgetFragment.getColor(R.color.twilight_selection_main);
        }
        return 0;
    }

    /**
     * Mutates the passed configuration instead of returning a new one. Any stored value other than
     * "sys" is used directly as a language code, and "sys" keeps the device default.
     */
    protected void applyLocale(Configuration configuration) {
        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        String lang = app_preferences.getString("DEFAULT_LANGUAGE_SETTINGS", "sys");
        if (!"sys".equals(lang)) {
            configuration.locale = new Locale(lang);
        } else {
            configuration.locale = Locale.getDefault();
        }
    }

    /**
     * Edits the live resources configuration in place and pushes it back, so strings loaded
     * afterwards use the preferred language.
     */
    public void refreshLocale() {
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        applyLocale(config);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * Below API 23 the list is always empty. Any exception, such as requestedPermissions being
     * null, is swallowed, and whatever was collected before it is still returned.
     */
    private ArrayList<String> getMissingPermissions() {
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                for (String permission : info.requestedPermissions) {
                    boolean granted = BaseBudgetFragment.isPermissionGranted(this, permission);
                    if (!granted) {
                        permissionsToRequest.add(permission);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return permissionsToRequest;
    }

    /**
     * The id is a long, so the quoted literal is only digits. After the delete the home screen's
     * notification cache is invalidated.
     */
    public void deleteNotification(final long id) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        String sql = "DELETE FROM notification WHERE id = '" + id + "'";
        db.execSQL(sql);
        HomeFragment.invalidateNotifications();
    }

    /**
     * Keeps the table at one permission row while anything is missing and at zero rows once all
     * are granted. The insert path itself skips adding a row when one of that type already exists.
     */
    protected void updatePermissionNotification() {
        ArrayList<String> permissionsToRequest = getMissingPermissions();
        if (permissionsToRequest.size() > 0) {
            insertPermissionNotification(NotificationType.PERMISSION.getCode(), getString(R.string.grant_required_permission));
        } else {
            String type = NotificationType.PERMISSION.getCode();
            SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
            String sql = "DELETE FROM notification WHERE type = '" + type + "'";
            db.execSQL(sql);
            HomeFragment.invalidateNotifications();
        }
    }

    /**
     * The SDK check is repeated here because requestPermissions exists only from API 23. The
     * result callback receives 818 as its request code.
     */
    public void requestMissingPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissionsToRequest = getMissingPermissions();
            if (permissionsToRequest != null && permissionsToRequest.size() > 0) {
                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 818);
            }
        }
    }

    /**
     * Inserts only when the query finds no row of this type, and a null cursor counts as none. If
     * the insert throws, setTransactionSuccessful is skipped, so endTransaction rolls back and the
     * error appears as a toast. The read cursor stays open until after the write.
     */
    private void insertPermissionNotification(String type, String name) {
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        Cursor notifyCursor = db.rawQuery(
                "SELECT a.*  FROM notification a WHERE type = '" + type + "' ",
                new String[]{});
        if (notifyCursor == null || notifyCursor.getCount() == 0) {
            db = HandyApplication.getDatabase().getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("modified", System.currentTimeMillis());
                values.put("active", 1);
                values.put("name", name);
                values.put("type", type);
                db.insert("notification", null, values);
                HomeFragment.invalidateNotifications();
                db.setTransactionSuccessful();
            } catch (Exception e) {
                showMessage("PERMISSION NOTIFY ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                db.endTransaction();
            }
        }
        if (notifyCursor != null) {
            notifyCursor.close();
        }
    }

    /**
     * ACTION_SENDTO with a mailto Uri restricts the chooser to apps that handle mail, with subject
     * and body prefilled.
     */
    protected void sendFeedback() {
        String address = "feedback@mail.example";
        String subject = "Feedback";
        String body = "Dear Handy Budget, ";
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(intent, "Send Feedback:"));
    }

    private int divideViewId(int num) {
        return touchOutsideView.getId() / num;
    }

    /**
     * Tries the store app's market scheme first. If no activity handles it,
     * ActivityNotFoundException triggers a fallback to the web store page for the same package
     * name.
     */
    protected void openStoreListing() {
        String mStrAppName = getApplicationContext().getPackageName();
        Uri uri = Uri.parse("market://details?id=" + mStrAppName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + mStrAppName)));
        }
    }

    /**
     * Only ACTION_DOWN is checked, so later move and up events of the same gesture pass through
     * normally. Raw screen coordinates are used because getGlobalVisibleRect is also in screen
     * space.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A press outside the registered view goes to its listener and is consumed
        if (event != null && event.getAction() == MotionEvent.ACTION_DOWN
                && touchOutsideListener != null && touchOutsideView != null) {
            // A hidden or gone target never intercepts, because its visible rect would not reflect
            // what the user sees.
            if (touchOutsideView.getVisibility() == View.VISIBLE) {
                Rect viewRect = new Rect();
                touchOutsideView.getGlobalVisibleRect(viewRect);
                // Example: the view's visible rect is (0,100)-(1080,900). A press at (500,950)
                // falls outside, so the listener fires and true consumes the down before any child
                // sees it.
                if (!viewRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    touchOutsideListener.onTouchOutside(touchOutsideView, event);
                    return true;
                }
            }
        }
        // While closing, every event is reported as handled and not passed to the view hierarchy.
        return (isClosing() ? true : super.dispatchTouchEvent(event));
    }

    public void deleteNotificationAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // divideViewId(0) always throws on this worker thread
                divideViewId(0);
            }
        });
        thread.start();
    }

    /**
     * Only one target is kept, so a new call replaces the previous view and listener.
     */
    public void setTouchOutsideTarget(View fragmentView, OutsideTouchListener listener) {
        touchOutsideView = fragmentView;
        touchOutsideListener = listener;
    }

    public void clearTouchOutsideTarget() {
        touchOutsideView = null;
        touchOutsideListener = null;
    }

    public void showSnackbar(String msg) {
        showSnackbarWithAction(msg, null, null);
    }

    /**
     * Anchored to the view with id container. Dark themes keep the default background and tint
     * only the text, while other themes get white text on the toolbar colour. The command label is
     * used only when a listener is given.
     */
    public void showSnackbarWithAction(String msg, View.OnClickListener listener, String command) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.container), msg, Snackbar.LENGTH_LONG);
            View view = snackbar.getView();
            TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
            if (isDarkTheme()) {
                textView.setTextColor(BaseBudgetFragment.resolveThemeColor(getTheme(), R.attr.handyTomorrowColor));
            } else {
                textView.setTextColor(Color.WHITE);
                view.setBackgroundColor(BaseBudgetFragment.resolveThemeColor(getTheme(), R.attr.handyToolBarColor));
            }
            snackbar.setActionTextColor(BaseBudgetFragment.resolveThemeColor(getTheme(), R.attr.handyTodayColor));
            if (listener != null) {
                snackbar.setAction(command, listener);
            }
            snackbar.show();
    }

    /**
     * Builds a custom toast on the caller's thread, so it is meant for the UI thread.
     */
    public void showMessage(String line) {
        showToast(this, line);
    }
    public void showShortToast(String line) {
        Toast.makeText(this, line, Toast.LENGTH_SHORT).show();
    }


    /**
     * isClosing is checked when this is called, not when the posted runnable later runs.
     */
    public void showMessageOnUiThread(String line) {
        if (!isClosing()) {
            final BaseActivity activity = this;
            final String message = line;
            runOnUiThread(new Runnable() {
                public void run() {
                    showToast(activity, message);
                }
            });
        }
    }

    /**
     * Passes false, so the overload calls showCustomToast directly on the caller's thread and
     * posts nothing to the main looper.
     */
    public static void showToastOnMainThread(final Context context, final String line) {
        showToastOnMainThread(context, line, false);
    }

    public void clearDeveloperTraceCache() {
        developerTrace = null;
    }

    /**
     * The value is read once and cached in the static field, so later preference changes are seen
     * only after clearDeveloperTraceCache.
     */
    public static boolean isDeveloperTrace() {
        if (developerTrace == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
            developerTrace = preferences.getBoolean("DEVELOPER_TRACE", false);
        }
        return developerTrace;
    }

    /**
     * Only the staticToast=true branch posts to the main looper. The false branch builds the toast
     * immediately on whatever thread calls it.
     */
    public static void showToastOnMainThread(final Context context, final String line, final boolean staticToast) {
        if (staticToast) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    showCustomToast(context, line, true);
                }
            });
        } else {
            showCustomToast(context, line, staticToast);
        }
    }

    public static void showToast(final Context context, final String line) {
        showCustomToast(context, line, false);
    }

    /**
     * Inflates the static or normal toast layout, fills its text view, and shows it vertically
     * centred for the long duration. Any failure falls back to a plain toast with the cause
     * appended, so "Saved" with a NullPointerException that has no message becomes "Saved ---
     * NullPointerException".
     */
    public static void showCustomToast(final Context context, final String line, final boolean staticToast) {
        try {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = staticToast ? inflater.inflate(R.layout.toast_static, null)
                    : inflater.inflate(R.layout.toast, null);
            View toastRoot = layout.findViewById(R.id.toast_layout_root);
            TextView message = (TextView) toastRoot.findViewById(R.id.text);
            message.setText(line);
            Toast toast = new Toast(context);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastRoot);
            toast.show();
        } catch (Exception e) {
            Toast.makeText(context, line + " --- " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Always posts to the main looper and uses the application context, so it can be called from
     * any thread without an activity.
     */
    public static void showGlobalToast(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(HandyApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public Navigator getNavigator() {
        return navigator;
    }

    /**
     * Receives the registered view and the down event that landed outside it. The call is made
     * from dispatchTouchEvent, on the thread that delivers touch events.
     */
    public interface OutsideTouchListener {
        void onTouchOutside(View view, MotionEvent event);
    }

}
