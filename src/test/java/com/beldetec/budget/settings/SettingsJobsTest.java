/*
 * Tests change preferences through the dialogs of the settings list, then check the stored values
 * and what leaving the screen does. A changed language, theme, text size and PIN restart the
 * activity, while a date format change alone does not. tap finds a preference by key among the
 * adapter items, clicks it and returns the latest dialog, and choose picks a dialog entry by its
 * index.
 */
package com.beldetec.budget.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.beldetec.budget.MainActivity;
import com.beldetec.budget.PasswordFragment;
import com.beldetec.budget.R;
import com.beldetec.budget.StartedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** Taps the preference with the key in the settings list; returns the dialog it opens. */
    private static AlertDialog tap(SettingsFragment screen, String key) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every adapter item is cast to Preference, so the list is expected to hold only
            // preferences.
            if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                StartedApp.idle();
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        // Fails with the key as the message when no preference has that key.
        throw new AssertionError(key);
    }

    private static void choose(SettingsFragment screen, String key, int entry) {
        // clickOnItem selects the entry at that index, so the indexes follow the order of each
        // preference's entries.
        Shadows.shadowOf(tap(screen, key)).clickOnItem(entry);
        StartedApp.idle();
    }

    private static SettingsFragment openSettings(MainActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        StartedApp.idle();
        return (SettingsFragment) activity.getNavigator();
    }

    @Test
    public void changedLanguageThemeSizeAndPinAreStoredAndTakeEffectOnLeaving() {
        MainActivity activity = StartedApp.startSetUp();
        SettingsFragment screen = openSettings(activity);
        choose(screen, "DEFAULT_LANGUAGE_SETTINGS", 1);       // English
        choose(screen, "DEFAULT_COLOR_THEME_SETTINGS", 6);    // Dark
        choose(screen, "DEFAULT_THEME_SETTINGS", 2);          // large text
        AlertDialog pinDialog = tap(screen, "PASSWORD_PROTECTION");
        ((EditTextPreference) screen.findPreference("PASSWORD_PROTECTION")).getEditText().setText("4321");
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartedApp.idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("en", prefs.getString("DEFAULT_LANGUAGE_SETTINGS", null));
        // Entry index 6 stores "8" and index 2 stores "3", so the stored values are not the
        // indexes.
        assertEquals("8", prefs.getString("DEFAULT_COLOR_THEME_SETTINGS", null));
        assertEquals("3", prefs.getString("DEFAULT_THEME_SETTINGS", null));
        assertEquals("4321", prefs.getString("PASSWORD_PROTECTION", null));
        // The summary shows **** in place of the PIN.
        assertEquals("****", screen.findPreference("PASSWORD_PROTECTION").getSummary());

        // Leaving the screen restarts the activity, which starts in the new language and theme,
        // behind the lock of the new PIN.
        activity.onBackPressed();
        StartedApp.idle();
        assertTrue(activity.isFinishing());
        // The restart intent is taken from the shadow and started by hand with startSetUp.
        Intent restart = Shadows.shadowOf(activity).getNextStartedActivity();
        MainActivity restarted = StartedApp.startSetUp(restart);
        assertEquals(new Locale("en"), restarted.getResources().getConfiguration().locale);
        // The Dark colour theme and the large text size together give the DarkTheme_Large style.
        assertEquals(R.style.DarkTheme_Large, restarted.getThemeResId());
        assertTrue(restarted.getNavigator() instanceof PasswordFragment);
    }

    @Test
    public void leavingWithoutAChangeKeepsTheActivity() {
        MainActivity activity = StartedApp.startSetUp();
        SettingsFragment screen = openSettings(activity);
        choose(screen, "DEFAULT_DATE_FORMAT", 3);
        activity.onBackPressed();
        StartedApp.idle();
        assertEquals("yyyy-MM-dd", PreferenceManager.getDefaultSharedPreferences(activity).getString("DEFAULT_DATE_FORMAT", null));
        // The activity is not finishing, and no new activity has been started.
        assertTrue(!activity.isFinishing());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
