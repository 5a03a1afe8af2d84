package com.beldetec.budget.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.beldetec.budget.BaseBudgetFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A screen of the app that shows a preference hierarchy (android.preference) inside a support
 * fragment, the way the platform's PreferenceFragment does for its own fragments. The hierarchy is
 * inflated from an XML resource into the default shared preferences and bound to the ListView with
 * the id android.R.id.list in the screen's layout. Results of activities started by preferences
 * (the ringtone picker) reach the activity, which hands them on through processActivityResult.
 */
public abstract class BaseSettingsFragment extends BaseBudgetFragment {

    /**
     * Request codes of activities that preferences start begin here (kept below 0xffff, as a
     * FragmentActivity requires).
     */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses call addPreferencesFromResource after super.onCreate. Before this line the
        // manager is null, and every invokeManager call ends in an IllegalStateException.
        preferenceManager = createPreferenceManager(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null) {
            // By onActivityCreated the view exists. The layout must hold a ListView with the id
            // android.R.id.list. When nothing was added yet, there is no screen and nothing is
            // bound.
            screen.bind((ListView) getView().findViewById(android.R.id.list));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Forwards the lifecycle to the manager, as the platform does for its own preference
        // screens.
        invokeManager("dispatchActivityStop", new Class[0]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        invokeManager("dispatchActivityDestroy", new Class[0]);
    }

    /**
     * Hands the result of an activity that a preference started (e.g. the ringtone picker) to
     * the preferences that wait for it.
     */
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is compared with the codes the manager hands out from
        // FIRST_REQUEST_CODE up.
        invokeManager("dispatchActivityResult", new Class[]{int.class, int.class, Intent.class},
                requestCode, resultCode, data);
    }

    /**
     * Inflates the preferences of the XML resource and adds them to the current hierarchy (from
     * onCreate: onActivityCreated binds them to the list).
     */
    public void addPreferencesFromResource(int preferencesResId) {
        // The current screen is passed in, so repeated calls add to one hierarchy. The first call
        // gets null and a new screen comes back.
        PreferenceScreen screen = (PreferenceScreen) invokeManager("inflateFromResource",
                new Class[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        // Makes the returned screen the root that getPreferenceScreen reports.
        invokeManager("setPreferences", new Class[]{PreferenceScreen.class}, screen);
    }

    /**
     * The root of the preference hierarchy shown, or null before any was added.
     */
    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) invokeManager("getPreferenceScreen", new Class[0]);
    }

    /**
     * The preference with the key, or null when the hierarchy holds none.
     */
    public Preference findPreference(CharSequence key) {
        return preferenceManager.findPreference(key);
    }

    /**
     * The platform keeps the constructor and the hierarchy members of PreferenceManager for its
     * own PreferenceActivity and PreferenceFragment, so they are reached by reflection.
     */
    private static PreferenceManager createPreferenceManager(Activity activity) {
        try {
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            // Activities started by preferences get request codes counted from FIRST_REQUEST_CODE.
            return constructor.newInstance(activity, FIRST_REQUEST_CODE);
        } catch (Exception e) {
            throw new IllegalStateException("Preferences cannot be shown", e);
        }
    }

    /**
     * The method is looked up on every call. Any failure, from a missing method to a null manager,
     * becomes an IllegalStateException that carries the method name.
     */
    private Object invokeManager(String name, Class<?>[] types, Object... args) {
        try {
            // getDeclaredMethod needs the exact parameter types, so primitives must be given as
            // int.class, not Integer.class.
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(preferenceManager, args);
        } catch (Exception e) {
            throw new IllegalStateException("PreferenceManager." + name + " failed", e);
        }
    }
}
