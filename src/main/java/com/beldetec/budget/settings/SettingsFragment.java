/*
 * Builds the settings screen from a preference resource and, at creation, fills three lists:
 * date-format previews, device calendars and Google accounts. On each resume it walks the
 * preference tree to write summaries, registers itself as a change listener and records baseline
 * values for the theme, language and alarm settings; onPause unregisters it. On stop it resets
 * static state in several other classes and compares current values with the baseline: an
 * alarm-related change starts the alarm service, and a theme or language change restarts the
 * activity, otherwise only the drawer is reloaded. updatePreferenceSummary is the shared routine
 * used both by the resume walk and by each change callback.
 */
package com.beldetec.budget.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.catalog.ContextMenuDialogFragment;
import com.beldetec.budget.document.DocumentContextMenu;
import com.beldetec.budget.document.PurchaseFragment;
import com.beldetec.budget.home.FieldDefaults;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.journal.JournalItemMenu;
import com.beldetec.budget.journal.NewDocumentMenu;
import com.beldetec.budget.organizer.OrganizerFragment;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.IconBox;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.datetimepicker.DateTimePickerHelper;
import com.beldetec.budget.widget.datetimepicker.DateTimePickerDefaults;
import com.beldetec.budget.widget.datetimepicker.DateTimePickerSetup;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Settings screen that keeps each summary in step with its value. Values read in onResume() are
 * compared in onStop() to decide whether to reschedule alarms and whether to restart the activity
 * or only refresh the drawer.
 */
public class SettingsFragment extends BaseSettingsFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These stay null until onResume() reads them, and onStop() compares against them.
     */
    private String colorThemeValue = null;
    private String languageValue = null;
    private String themeValue = null;

    /**
     * Boxed so they stay null until onResume() finds the check boxes; Boolean.equals against null
     * is false, so onStop() then treats the setting as changed.
     */
    private Boolean wakeUpDevice;
    private Boolean stopIrritatingAtNight;
    /**
     * Text of the period preference as read in onResume(); null until then, or when the preference
     * holds no text.
     */
    private String irritatePeriod;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before the superclass call so the fragment takes part in the options menu;
        // onActivityCreated sets it again.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // The preferences must exist before the three loaders below, since each looks up its
        // preference by key.
        addPreferencesFromResource(R.xml.user_settings);

        // The calendar and account lists are filled only here, so they reflect permissions and
        // accounts as they were at creation and are not refreshed on resume.
        loadCalendarAccounts();
        setDateFormatSummaries();
        loadGoogleAccounts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        // Passing false leaves attaching the returned view to the container.
        View root = inflater.inflate(R.layout.fragment_settings, container,
                false);
        return root;
    }

    /**
     * Replaces the visible entries of both date-format lists with the current date rendered in
     * each pattern, while the entry values, the patterns themselves, stay as stored. For example,
     * a value "dd/MM/yyyy" is shown as today's date in that form. SimpleDateFormat uses the
     * default locale, and an invalid pattern throws IllegalArgumentException.
     */
    public void setDateFormatSummaries() {
        ListPreference formattedDateFormat = (ListPreference)findPreference("DEFAULT_DATE_FORMAT");
        if (formattedDateFormat != null) {
            CharSequence[] formats = formattedDateFormat.getEntryValues();
            // One rendered string per pattern, index-aligned with the entry values, so choosing
            // entry i still stores pattern i.
            String dateFormats[] = new String[formats.length];

            for (int i = 0; i < formats.length; i++) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        formats[i].toString());
                dateFormats[i] = dateFormat.format(new Date());
            }
            formattedDateFormat.setEntries(dateFormats);
        }

        // Same rendering for the date-time list, which keeps its own patterns.
        ListPreference defaultDatetimeFormat = (ListPreference)findPreference("DEFAULT_DATETIME_FORMAT");
        if (defaultDatetimeFormat != null) {
            CharSequence[] formats = defaultDatetimeFormat.getEntryValues();
            String dateFormats[] = new String[formats.length];

            for (int i = 0; i < formats.length; i++) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        formats[i].toString());
                dateFormats[i] = dateFormat.format(new Date());
            }
            defaultDatetimeFormat.setEntries(dateFormats);
        }
    }

    /**
     * Loads the list of Google accounts
     */
    public void loadGoogleAccounts() {
        // Entries and stored values are both the account name, so the stored choice is the name
        // itself.
        ListPreference googleAccounts = (ListPreference)findPreference("DEFAULT_GOOGLE_ACCOUNT");

        // Without GET_ACCOUNTS the list is set to empty arrays instead of keeping the entries from
        // the resource.
        if (isPermissionGranted(getMainActivity(), "android.permission.GET_ACCOUNTS")) {
            // Only accounts of type com.google are listed, in the order AccountManager returns
            // them.
            Account[] accounts =
                    AccountManager.get(getMainActivity()).getAccountsByType("com.google");

            CharSequence[] entries = new CharSequence[accounts.length];
            CharSequence[] entryValues = new CharSequence[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                entries[i] = accounts[i].name;
                entryValues[i] = accounts[i].name;
            }

            googleAccounts.setEntries(entries);
            googleAccounts.setEntryValues(entryValues);
        } else {
            googleAccounts.setEntries(new CharSequence[0]);
            googleAccounts.setEntryValues(new CharSequence[0]);
        }
    }

    /**
     * Loads the list of system calendars
     */
    public void loadCalendarAccounts() {
        MultiSelectListPreference sysAccounts = (MultiSelectListPreference)findPreference(
                "CALENDAR_SYS_ACCOUNTS");
        if (sysAccounts != null) {
            // Stays false unless the query returned a cursor, so a missing permission and a null
            // cursor both fall through to the empty lists below.
            boolean isLoaded = false;

            if (hasPermission("android.permission.READ_CALENDAR")) {
                // Query system calendars
                String[] projection = new String[]{
                        CalendarContract.Calendars._ID, // 0
                        CalendarContract.Calendars.NAME,  // 1
                        CalendarContract.Calendars.ACCOUNT_NAME, // 2
                        CalendarContract.Calendars.ACCOUNT_TYPE // 3
                };
                Uri uri = CalendarContract.Calendars.CONTENT_URI;
                // Rows are ordered by ID ascending, so the list keeps the same order from one load
                // to the next.
                Cursor calendarsCur = getActivity().getContentResolver().query(
                        uri, projection, null, null, CalendarContract.Calendars._ID
                                + " ASC");

                if (calendarsCur != null) {
                    // Calendar options
                    int size = calendarsCur.moveToFirst() ?
                            calendarsCur.getCount() : 0;
                    // size is zero when moveToFirst fails on an empty cursor, so both arrays are
                    // empty and the do-while is skipped; otherwise the cursor already sits on the
                    // first row.
                    String calendarNames[] = new String[size];
                    String calendarIds[] = new String[size];
                    if (size > 0) {
                        // Loop and fill the list of calendars
                        int i = 0;
                        do {
                            // Columns follow the projection order. A calendar with no NAME falls
                            // back to its account name in column 2.
                            calendarNames[i] = calendarsCur.getString(1) == null ?
                                    calendarsCur.getString(2) :
                                    calendarsCur.getString(1);

                            // IDs are stored as strings because list values are strings; for
                            // example, ID 3 is stored as "3".
                            calendarIds[i] = String.valueOf(calendarsCur.getLong(0));

                            i++;
                        } while (calendarsCur.moveToNext());
                    }
                    // Set calendars to preference
                    sysAccounts.setEntries(calendarNames);
                    sysAccounts.setEntryValues(calendarIds);

                    // Close cursor
                    calendarsCur.close();
                    // An empty cursor still counts as loaded, so the empty arrays set above
                    // remain.
                    isLoaded = true;
                }
            }

            // Reached with no permission or a null cursor; the list is emptied rather than keeping
            // any choices from the resource.
            if (!isLoaded) {
                sysAccounts.setEntries(new CharSequence[0]);
                sysAccounts.setEntryValues(new CharSequence[0]);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show the current value in the settings screen
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            // The walk goes three levels deep at most: top-level items, the children of a nested
            // screen, and the children of categories inside a nested screen. Anything nested
            // deeper gets no summary here.
            Preference p = getPreferenceScreen().getPreference(i);
            // PreferenceScreen is itself a PreferenceGroup, so this test must come before the
            // general group branch.
            if (p instanceof PreferenceScreen) {
                for (int j = 0; j < ((PreferenceScreen) p).getPreferenceCount(); j++) {
                    Preference c =
                            ((PreferenceScreen) p).getPreference(j);
                    if (c instanceof PreferenceCategory) {
                        for (int k = 0; k < ((PreferenceCategory) c).getPreferenceCount(); k++) {
                            Preference child =
                                    ((PreferenceCategory) c).getPreference(k);
                            updatePreferenceSummary(child);
                        }
                    } else {
                        updatePreferenceSummary(c);
                    }
                }
            } else if (p instanceof PreferenceGroup) {
                // A top-level category gets summaries only for its direct children.
                for (int j = 0; j < ((PreferenceGroup) p).getPreferenceCount(); j++) {
                    Preference c = ((PreferenceGroup) p).getPreference(j);
                    updatePreferenceSummary(c);
                }
            } else {
                updatePreferenceSummary(p);
            }
        }

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(
                this);

        // Read after the listener is registered. These values are the baseline that onStop()
        // compares against.
        ListPreference listPreference = (ListPreference)findPreference("DEFAULT_COLOR_THEME_SETTINGS");
        // Each baseline is set only when its preference is found; otherwise it stays null.
        if (listPreference != null) {
            colorThemeValue = listPreference.getValue();
        }
        listPreference = (ListPreference)findPreference("DEFAULT_LANGUAGE_SETTINGS");
        if (listPreference != null) {
            languageValue = listPreference.getValue();
        }
        listPreference = (ListPreference)findPreference("DEFAULT_THEME_SETTINGS");
        if (listPreference != null) {
            themeValue = listPreference.getValue();
        }

        CheckBoxPreference wakeUpDevicePreference =
                (CheckBoxPreference)findPreference("WAKE_UP_DEVICE");
        if (wakeUpDevicePreference != null) {
            // Baselines for the alarm settings, compared in onStop() to decide whether the alarm
            // service is started again.
            wakeUpDevice = wakeUpDevicePreference.isChecked();
        }
        CheckBoxPreference stopIrritating =
                (CheckBoxPreference)findPreference("STOP_IRRITATING_AT_NIGHT");
        if (wakeUpDevicePreference != null) {
            stopIrritatingAtNight = stopIrritating.isChecked();
        }

        EditTextPreference irritatePeriodPreference =
                (EditTextPreference)findPreference("IRRITATE_PERIOD");
        if (irritatePeriodPreference != null) {
            // onStop() calls equals on the new text with this value as the argument, so a null
            // baseline counts as a change.
            irritatePeriod = irritatePeriodPreference.getText();
        }
    }

    /**
     * Public and static so that it can be called without a fragment instance. It calls reset and
     * clear methods on other screens and widgets, and onStop() runs it on every stop.
     */
    public static void initStatics() {
        // Reset static fields
        ContextMenuDialogFragment.resetAnimationCache();
        DocumentContextMenu.resetAnimationCache();
        JournalItemMenu.resetAnimationFlag();
        NewDocumentMenu.resetAnimationFlag();
        FieldDefaults.resetStatics();
        DateTimePickerDefaults.resetStatics();
        CalculatorBox.resetAnimationCache();
        SelectBox.resetPreferenceCache();
        IconBox.clearAnimationCache();
        DateTimeBox.clearFormatCache();
        OrganizerFragment.resetStatics();
        HomeFragment.resetPreferenceCache();
        BaseBudgetFragment.clearPreferenceCache();
        PurchaseFragment.resetCommentAutofillCache();
        DateTimePickerHelper.resetStatics();
        DateTimePickerSetup.resetStatics();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs on every stop, whether or not any value changed.
        initStatics();
        ((MainActivity) getActivity()).resetPreferenceCache();
        ((MainActivity) getActivity()).clearDeveloperTraceCache();

        // Read at stop time, so these values include any edits made while the screen was shown.
        Boolean isWakeUpDevice =
                ((CheckBoxPreference)findPreference("WAKE_UP_DEVICE")).isChecked();
        Boolean isStopIrritatingAtNight =
                ((CheckBoxPreference)findPreference("STOP_IRRITATING_AT_NIGHT")).isChecked();
        String irritatePeriodValue =
                ((EditTextPreference)findPreference("IRRITATE_PERIOD")).getText();

        // Alarms are rescheduled only when the period text or either check box differs from the
        // value read in onResume(). A field that onResume() left null never equals the new value,
        // so it counts as changed.
        if (!irritatePeriodValue.equals(irritatePeriod) ||
                !isWakeUpDevice.equals(wakeUpDevice) ||
                !isStopIrritatingAtNight.equals(stopIrritatingAtNight)) {
            // A single call covers all three changes. For example, a period changed from "5" to
            // "10" with both boxes unchanged still starts the service.
            getMainActivity().startAlarmService();
        }

        // A language, color theme or theme that differs from its value in onResume() forces a
        // full activity restart. A null new value never triggers one. Otherwise only the drawer is
        // refreshed.
        boolean restart = false;
        // Each of the three checks can set restart, but the activity restarts at most once even
        // when all three changed.
        String languageValueN =
                ((ListPreference)findPreference("DEFAULT_LANGUAGE_SETTINGS")).getValue();
        // For example, a baseline of "en" and a new value of "de" gives a restart, and a null
        // baseline with any non-null new value also restarts.
        if (languageValueN != null && !languageValueN.equals(languageValue)) {
            restart = true;
        }
        String colorThemeValueN =
                ((ListPreference)findPreference("DEFAULT_COLOR_THEME_SETTINGS")).getValue();
        if (colorThemeValueN != null && !colorThemeValueN.equals(colorThemeValue)) {
            restart = true;
        }
        String themeValueN =
                ((ListPreference)findPreference("DEFAULT_THEME_SETTINGS")).getValue();
        if (themeValueN != null && !themeValueN.equals(themeValue)) {
            restart = true;
        }
        // The two outcomes are exclusive: restarting the activity replaces the drawer reload.
        if (restart) {
            ((MainActivity) getActivity()).restartActivity();
        } else {
            ((MainActivity) getActivity()).getDrawer().reload();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // The key may belong to no preference on this screen; findPreference then returns null,
        // which updatePreferenceSummary ignores.
        Preference updatedPref = findPreference(key);
        updatePreferenceSummary(updatedPref);

        // After a language change, checks whether the default locale's language code is among the
        // app's language values and, if it is not, shows an information dialog whose only button
        // closes it.
        if ("DEFAULT_LANGUAGE_SETTINGS".equals(key)) {
            List<String> iso = Arrays.asList(
                    this.getResources().getStringArray(R.array.languageValueList));
            // For example, if the default language is "fr" and "fr" is not in languageValueList,
            // the dialog is shown.
            if (!iso.contains(Locale.getDefault().getLanguage())) {
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("  Notification")

                        .setMessage("Would you like to be a volunteer for " +
                                "translation to your language ? " +
                                Locale.getDefault().getDisplayLanguage() +
                                "  Please send us email to " +
                                "translations@mail.example . Thank you for your " +
                                "cooperation.")
                        .setNegativeButton(R.string.close, null)
                        .show();
            }
        }
    }

    /**
     * Chooses a summary or title by preference type and key, and ignores null. The branch order
     * matters: lists, text fields and ringtones are handled before the key test on
     * NEXT_ALARM_TIME, which also skips multi-select lists.
     */
    private void updatePreferenceSummary(Preference pref) {
        if (pref != null) {
            if (pref instanceof ListPreference) {
                // The summary is the current date in the chosen pattern, matching the entries that
                // setDateFormatSummaries renders.
                if ("DEFAULT_DATE_FORMAT".equals(pref.getKey()) ||
                        "DEFAULT_DATETIME_FORMAT".equals(pref.getKey())) {
                    pref.setSummary(new SimpleDateFormat(
                            ((ListPreference) pref).getValue())
                            .format(new Date()));
                } else if ("AUTOBACKUP_TIME".equals(pref.getKey()) ||
                        "AUTOUPDATE_CURRENCY_RATES_TIME".equals(pref.getKey())) {
                    // Set last iteration time
                    if ("1".equals(((ListPreference) pref).getValue())) {
                        // A stored value of "1" means no scheduled run.
                        pref.setSummary(getString(R.string.do_not_process));
                    } else {
                        // Otherwise the summary is a fixed phrase followed by the label of the
                        // selected entry.
                        String title =
                                getString(R.string.process_on_open_at_time) + " " +
                                ((ListPreference) pref).getEntry();

                        // With developer trace on, the stored last-run time is appended, formatted
                        // with the user's date-time pattern, or "dd/MM/yyyy HH:mm" when none is
                        // set. A missing last-run value of 0 formats as the start of the epoch.
                        if (MainActivity.isDeveloperTrace()) {
                            // Get date format
                            SharedPreferences sharedPref = PreferenceManager
                                    .getDefaultSharedPreferences(getMainActivity());
                            String dateFormat = sharedPref.getString(
                                    "DEFAULT_DATETIME_FORMAT",
                                    "dd/MM/yyyy HH:mm");
                            SimpleDateFormat checkedDateFormat =
                                    new SimpleDateFormat(dateFormat);

                            if ("AUTOBACKUP_TIME".equals(pref.getKey())) {
                                title += ". Last call - " +
                                        checkedDateFormat.format(sharedPref.getLong(
                                                "AUTOBACKUP_LAST_RUN",
                                                0));
                            } else {
                                title += ". Last call - " +
                                        checkedDateFormat.format(
                                                sharedPref.getLong(
                                                        "AUTOUPDATE_CURRENCY_RATES_LAST_RUN",
                                                        0));
                            }
                        }
                        pref.setSummary(title);
                    }
                } else {
                    // For the remaining lists the summary shows the selected entry's label; with
                    // no selection or an empty label, the summary is left unchanged.
                    ListPreference listPreference = (ListPreference) pref;
                    if (listPreference.getEntry() != null &&
                            !"".equals(listPreference.getEntry().toString())) {
                        listPreference.setSummary(listPreference.getEntry());
                    }
                }
            } else if (pref instanceof EditTextPreference) {
                // Any key that contains PASSWORD_PROTECTION shows its text masked as "****", and
                // blank or whitespace-only text shows the standard password summary instead.
                if (pref.getKey().contains("PASSWORD_PROTECTION")) {
                    if (((EditTextPreference) pref).getText() != null &&
                            !"".equals(((EditTextPreference) pref).getText()
                                    .trim())) {
                        pref.setSummary("****");
                    } else {
                        pref.setSummary(R.string.password_summary);
                    }
                } else {
                    // Other text fields show their raw text, and null text clears the summary.
                    pref.setSummary(((EditTextPreference) pref).getText());
                }

            } else if (pref instanceof RingtonePreference) {
                // Reads NOTIFICATION_RINGTONE from the default shared preferences, not the
                // preference's own key, falling back to the system default notification URI. If no
                // ringtone resolves from that URI, the summary is left unchanged.
                SharedPreferences sharedPref = PreferenceManager
                        .getDefaultSharedPreferences(getMainActivity());
                Uri defaultNoteUri =
                        Uri.parse(sharedPref.getString("NOTIFICATION_RINGTONE",
                                Settings.System.DEFAULT_NOTIFICATION_URI
                                        .toString()));
                Ringtone ringtone =
                        RingtoneManager.getRingtone(getMainActivity(), defaultNoteUri);
                if (ringtone != null) {
                    pref.setSummary(ringtone.getTitle(getMainActivity()));
                }
            } else if (!(pref instanceof MultiSelectListPreference)
                    && pref.getKey().contains("NEXT_ALARM_TIME")) {
                // Get preference
                SharedPreferences sharedPref = PreferenceManager
                        .getDefaultSharedPreferences(getMainActivity());
                // This branch sets the title rather than the summary; 0, or any value not above
                // zero, is shown as "none".
                long nextAlarm = sharedPref.getLong("NEXT_ALARM_TIME", 0);

                if (nextAlarm > 0) {
                    // Create format
                    String dateFormat = sharedPref.getString(
                            "DEFAULT_DATETIME_FORMAT",
                            "dd/MM/yyyy HH:mm");
                    // Uses the user's date-time pattern, falling back to "dd/MM/yyyy HH:mm" like
                    // the last-run text above.
                    SimpleDateFormat checkedDateFormat =
                            new SimpleDateFormat(dateFormat);
                    // Create title
                    String title =
                            getString(R.string.next_alarm) + " " +
                                    checkedDateFormat
                                            .format(new Date(nextAlarm));
                    // Set title
                    pref.setTitle(title);
                } else {
                    pref.setTitle(getString(R.string.next_alarm) + " " +
                            getString(R.string.none));
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume(). Without it, changes made elsewhere would
        // still reach this fragment.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set again here, after the activity exists, alongside the call in onCreate.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open the menu is left as it is; when the drawer is closed it is
        // cleared first and the superclass may then add its items.
        boolean b = getMainActivity().isDrawerOpen();
        if (!b) {
            menu.clear();
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are passed straight to the superclass, and none are handled here.
        return super.onOptionsItemSelected(item);
    }
}
