/*
 * Hosts every screen of the app as fragments inside one container and routes navigation drawer
 * choices, toolbar menu items, launch intents and back presses to them. onCreate reads launch
 * extras such as a widget id or a task or template id. When none are set, the drawer is wired up
 * and the dashboard or setup wizard opens; otherwise a single target screen opens and the back key
 * closes the activity. Screen switches go through showFragment and replaceFragment, which hide the
 * current fragment, add or reuse the new one tagged by its title, and remember it in the navigator
 * field. Resume and pause read preference flags to start rate updates, SMS parsing, device sync,
 * auto backup and widget refreshes, while a blocked flag set with the password screen suppresses
 * navigation until unlock is called.
 */
package com.beldetec.budget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.beldetec.budget.calendar.CalendarScreen;
import com.beldetec.budget.catalog.AccountListFragment;
import com.beldetec.budget.catalog.CategoryListFragment;
import com.beldetec.budget.catalog.CurrencyListFragment;
import com.beldetec.budget.catalog.GoodsListFragment;
import com.beldetec.budget.catalog.LifeEventListFragment;
import com.beldetec.budget.catalog.PartyListFragment;
import com.beldetec.budget.catalog.TaskTypeList;
import com.beldetec.budget.document.BudgetDocumentFragment;
import com.beldetec.budget.document.CashExchangeFragment;
import com.beldetec.budget.document.CashTransactionFragment;
import com.beldetec.budget.document.CashTransferListFragment;
import com.beldetec.budget.document.ContactScreen;
import com.beldetec.budget.document.DocumentKind;
import com.beldetec.budget.document.DocumentListFragment2;
import com.beldetec.budget.document.DocumentListFragment3;
import com.beldetec.budget.document.ExchangeDocumentFragment;
import com.beldetec.budget.document.LoanReportFragment;
import com.beldetec.budget.document.MoneyOperationFragment;
import com.beldetec.budget.document.PaymentTemplateFragment;
import com.beldetec.budget.document.PurchaseFragment;
import com.beldetec.budget.document.TaskFragment;
import com.beldetec.budget.document.TaskScreen;
import com.beldetec.budget.document.TransactionFragment;
import com.beldetec.budget.document.TransferFragment;
import com.beldetec.budget.drawer.DrawerFragment;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.journal.JournalFragment;
import com.beldetec.budget.rates.RateUpdater;
import com.beldetec.budget.report.BaseReportFragment;
import com.beldetec.budget.report.DebtsDynamicsFragment;
import com.beldetec.budget.report.DebtsReportFragment;
import com.beldetec.budget.report.FilterScreen;
import com.beldetec.budget.report.MoneyBalanceFragment;
import com.beldetec.budget.report.PurchaseReportFragment;
import com.beldetec.budget.report.ReportFragment;
import com.beldetec.budget.sale.SaleFragment;
import com.beldetec.budget.screen.MainWidget;
import com.beldetec.budget.settings.SettingsFragment;
import com.beldetec.budget.roster.DeviceListFragment;
import com.beldetec.budget.roster.SmsListScreen;
import com.beldetec.budget.roster.SmsParser;
import com.beldetec.budget.roster.SmsRulesScreen;
import com.beldetec.budget.sync.DeviceSyncTask;
import com.beldetec.budget.sync.DriveBackupTask;
import com.beldetec.budget.sync.SyncFragment;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.wizard.WizardGreetingFragment;

import java.util.ArrayList;

/**
 * Implements the drawer callback so DrawerFragment can call onItemSelected with a position and a
 * flag. The navigator and closing fields and themeId used here are not declared in this class, so
 * they come from BaseActivity.
 */
public class MainActivity extends BaseActivity implements DrawerFragment.NavigationDrawerCallbacks {

    private int period;
    /**
     * Set while the password screen is shown; when true, drawer selections, menu items and the
     * delayed return-home pop are ignored until unlock clears it.
     */
    private boolean blocked = false;
    /**
     * Filled from launch extras. getLongExtra returns 0 when an extra is absent, so after any
     * launch intent these hold 0 rather than null, and every check here treats null and 0 alike as
     * no id.
     */
    private Long taskIdToOpen, templateIdToOpen, templateIdToProceed;
    /**
     * Code handed to DocumentKind.fromCode to pick the editor screen for templateIdToProceed.
     */
    private String templateDocType;
    /**
     * Set only when the launch intent carries a widget id above 0; a non-null value marks a widget
     * launch, which skips drawer setup and limits which screen opens first.
     */
    private Integer appWidgetId = null;
    /**
     * True when the saved instance state recorded a different orientation; it stops onCreate and
     * onItemSelected from opening the first screen again, and onResume resets it.
     */
    private boolean orientationChanged = false;
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private boolean restarted = false;
    /**
     * Raised in onResume when a non-blank password preference exists, and consumed by
     * showPasswordScreen.
     */
    private boolean passwordRequired = false;
    private boolean resetting = false;
    /**
     * Stays null on widget, task and template launches, which is why every use of the drawer here
     * checks for null first.
     */
    private DrawerFragment drawer;
    /**
     * Lazily loaded preference values where null means not read yet. resetPreferenceCache clears
     * all of them except initialSetupCache, which clearInitialSetupCache resets separately;
     * updateWidgetOnClose is instead filled from the launch intent.
     */
    private Boolean initialSetupCache, animationEnabled, listAnimationEnabled, vibrateOnTouch,
            backButtonReturnsHome, forceNotificationOnStart, updateWidgetOnClose;
    private Vibrator vibrator;
    /**
     * Holds the two back-press tasks so cancelPendingCallbacks can remove them; screen opens are
     * posted on separate Handler instances instead.
     */
    private final Handler handler = new Handler();
    /**
     * Time of the last back press in milliseconds. 0 means no press yet, and -1 marks the activity
     * as exiting, so onBackPressed ignores further presses.
     */
    private long lastBackPressTime = 0;
    /**
     * Posted after a single back press on the last screen to show the exit hint; it runs only if
     * no second press inside the window cancels it first.
     */
    private final Runnable exitMessageTask = new Runnable() {
        @Override
        public void run() {
            showShortToast(getString(R.string.exit_msg));
        }
    };
    /**
     * Posted after a single back press when more than one back-stack entry exists; it pops one
     * screen unless the password screen has blocked navigation or the activity is closing.
     */
    private final Runnable returnHomeTask = new Runnable() {
        @Override
        public void run() {
            if (!blocked && !isClosing()) {
                popBack();
            }
        }
    };

    /**
     * Builds the toolbar and decides the first screen. A plain launch sets up the drawer and
     * selects the wizard at -1 or the dashboard at 0, while any launch id routes through
     * onItemSelected(0, 0) to its target screen. After an orientation change nothing is opened,
     * because the fragments already shown come back with the saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings migration and locale refresh run before super.onCreate so the migrated
        // preferences and the locale are in place before any view or fragment is built.
        migrateSettings();
        refreshLocale();
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // INVALID_APPWIDGET_ID is the default, so only a real id greater than 0 switches the
            // activity into widget mode.
            final int intentAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (intentAppWidgetId > 0) {
                appWidgetId = intentAppWidgetId;
                updateWidgetOnClose = intent.getBooleanExtra("UPDATE_WIDGET_ON_CLOSE", false);
            }
            // Each id defaults to 0 when its extra is missing, which isPlainLaunch treats the same
            // as no id.
            taskIdToOpen = intent.getLongExtra("TASK_ID_TO_OPEN", 0);
            templateIdToOpen = intent.getLongExtra("TEMPLATE_ID_TO_OPEN", 0);
            templateIdToProceed = intent.getLongExtra("TEMPLATE_ID_TO_PROCEED", 0);
            templateDocType = intent.getStringExtra("TEMPLATE_DOC_TYPE_TO_PROCEED");
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.actionBar);
        toolbar.setPopupTheme(themeId);
        if (appWidgetId != null) {
            // Widget launches have no drawer; the toolbar content gets a fixed 20-pixel left inset
            // instead.
            toolbar.setContentInsetsAbsolute(20, 0);
        }
        setSupportActionBar(toolbar);
        orientation = getResources().getConfiguration().orientation;
        // Only plain launches get the drawer, so drawer stays null in widget, task and template
        // mode.
        if (isPlainLaunch()) {
            drawer = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            drawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), this);
        }
        // When getThemeSelectionColor returns 0, the title and icon keep their default colors;
        // otherwise both are tinted, the icon through SRC_ATOP so only its visible pixels take the
        // color.
        int selectionColor = getThemeSelectionColor();
        if (selectionColor != 0) {
            toolbar.setTitleTextColor(selectionColor);
            Drawable navigationIcon = toolbar.getNavigationIcon();
            if (navigationIcon != null) {
                navigationIcon.setColorFilter(selectionColor, PorterDuff.Mode.SRC_ATOP);
                toolbar.setNavigationIcon(navigationIcon);
            }
        }
        // Compares the orientation stored by onSaveInstanceState with the current one and removes
        // the key after reading it. Example: a saved portrait value with the device now in
        // landscape sets orientationChanged to true.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("CURRENT_ORIENTATION")) {
                int currentOrientation = savedInstanceState.getInt("CURRENT_ORIENTATION");
                savedInstanceState.remove("CURRENT_ORIENTATION");
                if (currentOrientation != orientation) {
                    orientationChanged = true;
                }
            }
        }
        if (isPlainLaunch()) {
            if (!orientationChanged) {
                // Pending setup sends the user to the wizard at position -1, the only position
                // onItemSelected accepts in that state.
                if (isInitialSetupNeeded()) {
                    drawer.selectItem(-1, 0);
                } else {
                    drawer.selectItem(0, 0);
                }
                updatePermissionNotification();
            }
        } else {
            // Non-plain launches ignore the position here; onItemSelected picks the widget, task
            // or template screen from the launch fields.
            onItemSelected(0, 0);
        }
    }

    /**
     * Runs only when the old-format key DB5 holds a value above 0. It keeps two old values, wipes
     * both preference files, writes the kept values under the new keys, resets the database and
     * loads configuration and databases through BackupFragment. Finally it writes the new keys
     * again while removing DB5, DB4 and DB3, so the migration does not repeat on the next start.
     */
    private void migrateSettings() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        long oldFormatDb = defaultPrefs.getLong("DB5", 0);
        if (oldFormatDb > 0) {
            String oldFormatDropboxToken = defaultPrefs.getString("DB4", null);
            String oldFormatLastBackupDate = defaultPrefs.getString("DB3", null);
            // commit writes synchronously, so each preference step finishes before the reset and
            // restore calls below begin.
            defaultPrefs.edit().clear().commit();
            getSharedPreferences("CONFIGURATION_VALUES", 0).edit().clear().commit();
            defaultPrefs.edit()
                    .putString("DB2", oldFormatDropboxToken)
                    .putLong("DB1", clampByExpiry(oldFormatDb)).commit();
            HandyApplication.resetDatabase();
            BackupFragment.loadDeviceConfiguration(this);
            BackupFragment.loadConfiguration(this);
            BackupFragment.restoreDatabases(this, oldFormatLastBackupDate);
            defaultPrefs.edit()
                    .putString("DB2", oldFormatDropboxToken)
                    .putLong("DB1", clampByExpiry(oldFormatDb))
                    .remove("DB5").remove("DB4").remove("DB3").commit();
        }
    }

    /**
     * Returns true only when no widget id and no nonzero task or template id is set;
     * templateDocType plays no part in the decision.
     */
    public boolean isPlainLaunch() {
        return appWidgetId == null && (taskIdToOpen == null || taskIdToOpen == 0) &&
                (templateIdToProceed == null || templateIdToProceed == 0) &&
                (templateIdToOpen == null || templateIdToOpen == 0);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        savedInstanceState.getInt("CURRENT_ORIENTATION");
    }

    /**
     * Clears the remembered navigator so later lookups ask the fragment manager for the top
     * back-stack entry, and saves the orientation that onCreate compares on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        navigator = null;
        super.onSaveInstanceState(outState);
        outState.putInt("CURRENT_ORIENTATION", orientation);
    }

    /**
     * The locale is applied to the new configuration before super handles it, and resources are
     * updated afterwards so later resource lookups use the adjusted configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        applyLocale(newConfig);
        super.onConfigurationChanged(newConfig);
        getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
    }

    public View getToolbar() {
        return findViewById(R.id.actionBar);
    }

    public void lockDrawer() {
        if (drawer != null) {
            drawer.lockDrawer();
        }
    }

    public void unlockDrawer() {
        if (drawer != null) {
            drawer.unlockDrawer();
        }
    }

    /**
     * Forwards the event to the application object, which does the actual sending.
     */
    public void logStatistic(EventSource source, MenuAction menuAction, String details) {
        HandyApplication handyApplication = getHandyApplication();
        handyApplication.sendEvent(source, menuAction, details);
    }

    /**
     * Opens the editor matching the document kind immediately, with createdAt in the parameters.
     * EXCHANGE, TRANSFER and LOAN have their own screens, and any other kind goes to
     * TransactionFragment; a null kind also falls through there, since equals is called on the
     * constant.
     */
    public void openTransactionScreen(Long createdAt, DocumentKind kind) {
        SyncRecord parameters = new SyncRecord();
        parameters.createdAt = createdAt;
        if (DocumentKind.EXCHANGE.equals(kind)) {
            openScreenWithParamsNoDelay(ExchangeDocumentFragment.class, true, parameters);
        } else if (DocumentKind.TRANSFER.equals(kind)) {
            openScreenWithParamsNoDelay(TransferFragment.class, true, parameters);
        } else if (DocumentKind.LOAN.equals(kind)) {
            openScreenWithParamsNoDelay(DocumentListFragment2.class, true, parameters);
        } else {
            openScreenWithParamsNoDelay(TransactionFragment.class, true, parameters);
        }
    }

    /**
     * Called when an item in the navigation drawer is selected
     *
     * @param position
     */
    @Override
    public void onItemSelected(int position, long flag) {
        // After an orientation change the whole call does nothing. While initial setup is pending,
        // any position other than -1 only shows a message.
        if (!orientationChanged) {
            if (isInitialSetupNeeded() && position != -1) {
                showMessage(getString(R.string.initial_setup_needed_msg));
            } else {
                // Selections are ignored while the password screen has set blocked.
                if (!blocked) {
                    hapticFeedback(null);
                    // update the main content by replacing fragments
                    if (appWidgetId != null) {
                        if (getIntent().getBooleanExtra("OPEN_ORGANIZER", false)) {
                            openScreenOnce(TaskFragment.class, false);
                        } else if (getIntent().getBooleanExtra("OPEN_PURCHASE", false)) {
                            openScreenOnce(PurchaseFragment.class, false);
                        } else {
                            openScreenOnce(MoneyOperationFragment.class, false);
                        }
                    } else {
                        // Task and template launches open their record by id, checked in this
                        // order, so a task id wins when several are present.
                        if (taskIdToOpen != null && taskIdToOpen > 0) {
                            SyncRecord parameters = new SyncRecord();
                            parameters.recordId = taskIdToOpen;
                            openScreenWithParams(TaskFragment.class, true, parameters);
                        } else if (templateIdToOpen != null && templateIdToOpen > 0) {
                            SyncRecord parameters = new SyncRecord();
                            parameters.recordId = templateIdToOpen;
                            openScreenWithParams(PaymentTemplateFragment.class, true, parameters);
                        } else if (templateIdToProceed != null && templateIdToProceed > 0) {
                            // The template id is passed on as createdAt, and the doc type extra
                            // picks which editor opens.
                            openTransactionScreen(templateIdToProceed, DocumentKind.fromCode(templateDocType));
                        } else {
                            SyncRecord parameters = new SyncRecord();
                            // A positive flag is stored in parameters.flags; for report screens,
                            // showFragment uses it as the settings id when the same report is
                            // already showing.
                            if (flag > 0) {
                                parameters.flags = flag;
                            }
                            // Positions not listed here, such as 1, 3 or 4, open nothing.
                            switch (position) {

                                case -1:
                                    openScreenOnce(WizardGreetingFragment.class, false);
                                    break;
                                case 0:
                                    openScreen(DashboardFragment.class);
                                    break;
                                case 2:
                                    openScreen(JournalFragment.class);
                                    break;
                                case 5:
                                    openScreen(CurrencyListFragment.class);
                                    break;
                                case 6:
                                    openScreen(AccountListFragment.class);
                                    break;
                                case 7:
                                    openScreen(CategoryListFragment.class);
                                    break;
                                case 8:
                                    openScreen(GoodsListFragment.class);
                                    break;
                                case 9:
                                    openScreen(PartyListFragment.class);
                                    break;
                                case 10:
                                    openScreen(LifeEventListFragment.class);
                                    break;
                                case 11:
                                    openScreen(TaskTypeList.class);
                                    break;
                                case 13:
                                    openScreen(TaskScreen.class);
                                    break;
                                case 14:
                                    openScreen(LoanReportFragment.class);
                                    break;
                                case 15:
                                    openScreen(CashTransactionFragment.class);
                                    break;
                                case 16:
                                    openScreen(CashTransferListFragment.class);
                                    break;
                                case 17:
                                    openScreen(CashExchangeFragment.class);
                                    break;
                                case 18:
                                    openScreen(ContactScreen.class);
                                    break;
                                case 19:
                                    openScreen(BudgetDocumentFragment.class);
                                    break;
                                case 20:
                                    openScreen(DocumentListFragment3.class);
                                    break;
                                case 22:
                                    openScreenWithParams(MoneyBalanceFragment.class, true, parameters);
                                    break;
                                case 100:
                                    openScreenWithParams(ReportFragment.class, true, parameters);
                                    break;
                                case 200:
                                    openScreenWithParams(FilterScreen.class, true, parameters);
                                    break;
                                case 300:
                                    openScreenWithParams(PurchaseReportFragment.class, true, parameters);
                                    break;
                                case 400:
                                    openScreenWithParams(DebtsReportFragment.class, true, parameters);
                                    break;
                                case 500:
                                    openScreenWithParams(DebtsDynamicsFragment.class, true, parameters);
                                    break;
                                case 1002:
                                    openScreen(CalendarScreen.class);
                                    break;
                                case 1003:
                                    openScreen(SmsListScreen.class);
                                    break;
                                case 1004:
                                    openScreen(SmsRulesScreen.class);
                                    break;
                                case 1005:
                                    openScreen(DeviceListFragment.class);
                                    break;

                            }

                        }
                    }
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 942 carries speech recognizer results. Only the first match is forwarded,
        // either to a BaseFragment through onVoiceCommand or to MoneyOperationFragment through
        // forwardVoiceCommand.
        if (942 == requestCode) {
            if (intent != null) {
                ArrayList<String> voiceResults = intent
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if ((null != voiceResults) && voiceResults.size() > 0) {
                    Navigator fragment = getCurrentFragment();
                    if (fragment != null) {
                        if (fragment instanceof BaseFragment) {
                            BaseFragment baseFragment = (BaseFragment) fragment;
                            baseFragment.onVoiceCommand(
                                    voiceResults.get(0));
                        } else if (fragment instanceof MoneyOperationFragment) {
                            MoneyOperationFragment moneyOperationFragment = (MoneyOperationFragment) fragment;
                            moneyOperationFragment.forwardVoiceCommand(voiceResults.get(0));
                        }
                    }
                }
            }
            super.onActivityResult(requestCode, resultCode, intent);
        } else {
            // Other results go to the superclass first, then to the fragment on top of the back
            // stack if it is the sale or the settings screen.
            super.onActivityResult(requestCode, resultCode, intent);
            Navigator fragment = getCurrentFragment();
            if (fragment != null) {
                if (fragment instanceof SaleFragment) {
                    SaleFragment saleFragment = (SaleFragment) fragment;
                    saleFragment.handleActivityResult(requestCode, resultCode, intent);
                }
            }
            if (fragment != null) {
                if (fragment instanceof SettingsFragment) {
                    SettingsFragment settingsFragment = (SettingsFragment) fragment;
                    settingsFragment.processActivityResult(requestCode, resultCode, intent);
                }
            }
        }
    }

    public DrawerFragment getDrawer() {
        return drawer;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        // With no drawer, as in a special launch, or with the drawer open, the superclass builds
        // the menu; otherwise the main menu replaces any current items.
        if (drawer != null && !drawer.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            menu.clear();
            getMenuInflater().inflate(R.menu.main, menu);
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    public boolean isDrawerOpen() {
        return drawer != null && drawer.isDrawerOpen();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // While blocked, no item acts, yet handled stays true, so the event still counts as
        // consumed.
        if (!blocked) {
            hapticFeedback(null);
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.backup:
                    openScreenNoParams(BackupFragment.class, true);
                    break;
                case R.id.upload:
                    // Passes the root view reached from the bottom_sheet view to the dashboard's
                    // static helper.
                    DashboardFragment.showBottomSheet(this, findViewById(R.id.bottom_sheet).getRootView());
                    break;
                case R.id.rate_app:
                    openStoreListing();
                    break;
                case R.id.send_feedback:
                    sendFeedback();
                    break;
                case R.id.maintenance:
                    openScreenNoParams(MaintenanceFragment.class, true);
                    break;
                case R.id.sync:
                    openScreenNoParams(SyncFragment.class, true);
                    break;
                case R.id.sale:
                    openScreenNoParams(SaleFragment.class, true);
                    break;
                case R.id.action_settings:
                    openScreenNoParams(SettingsFragment.class, true);
                    break;
                case R.id.configuration:
                    openScreenNoParams(ConfigurationFragment.class, true);
                    break;
                case R.id.faq:
                    openScreenNoParams(FaqFragment.class, true);
                    break;
                case R.id.about:
                    openScreenNoParams(AboutScreen.class, true);
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * Drops and recreates all tables, passing importTestData on to the database. Clearing
     * CONFIGURATION_VALUES removes INITIAL_SETUP, and dropping the cache makes the next
     * isInitialSetupNeeded call read it again and report setup as needed. The SelectBox and
     * DateTimeBox caches are reset as well.
     */
    public void clearAllData(boolean importTestData) {
        HandyApplication.getDatabase().dropAndRecreateAll(importTestData);
        showSnackbar(getResources().getString(R.string.all_data_removed));
        getSharedPreferences("CONFIGURATION_VALUES", 0).edit().clear().apply();
        clearInitialSetupCache();
        SelectBox.resetPreferenceCache();
        DateTimeBox.clearFormatCache();
    }

    /**
     * Reads INITIAL_SETUP once and caches it. A missing key counts as false, so a fresh install
     * reports setup as needed until the flag is stored.
     */
    public boolean isInitialSetupNeeded() {
        if (initialSetupCache == null) {
            initialSetupCache = getSharedPreferences("CONFIGURATION_VALUES", 0).getBoolean("INITIAL_SETUP", false);
        }
        return !initialSetupCache;
    }

    /**
     * Like the other preference getters below, this reads its key on first use and keeps the value
     * until resetPreferenceCache; FORCE_NOTIFICATION_ON_START defaults to false.
     */
    public boolean isForceNotification() {
        if (forceNotificationOnStart == null) {
            forceNotificationOnStart = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext()).
                    getBoolean("FORCE_NOTIFICATION_ON_START", false);
        }
        return forceNotificationOnStart;
    }

    public void clearInitialSetupCache() {
        initialSetupCache = null;
    }

    /**
     * Records that all data is being reset (maintenance "clean all") before the setup wizard is
     * opened again.
     */
    public void setResetting(boolean resetting) {
        this.resetting = resetting;
    }

    public boolean isAnimationEnabled() {
        if (animationEnabled == null) {
            animationEnabled = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext()).
                    getBoolean("PERFORM_ANIMATION", true);
        }
        return animationEnabled;
    }

    /**
     * List animation needs both its own preference and global animation, so either one being false
     * turns it off.
     */
    public boolean isListAnimationEnabled() {
        if (listAnimationEnabled == null) {
            listAnimationEnabled = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext()).
                    getBoolean("PERFORM_LIST_ANIMATION", true);
        }
        return listAnimationEnabled && isAnimationEnabled();
    }

    public boolean isBackButtonReturnsHome() {
        if (backButtonReturnsHome == null) {
            backButtonReturnsHome = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext()).
                    getBoolean("BACK_BUTTON_RETURN_TO_HOME", false);
        }
        return backButtonReturnsHome;
    }

    /**
     * Finishes this instance and starts a fresh one with a bare intent, so the new instance is
     * always a plain launch.
     */
    public void restartActivity() {
        this.finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Forces the next getter calls to read the preferences again, for example after the settings
     * screen changes them.
     */
    public void resetPreferenceCache() {
        animationEnabled = null;
        listAnimationEnabled = null;
        vibrateOnTouch = null;
        forceNotificationOnStart = null;
        backButtonReturnsHome = null;
    }

    public boolean isVibrateOnTouch() {
        if (vibrateOnTouch == null) {
            vibrateOnTouch = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext()).
                    getBoolean("VIBRATE_ON_TOUCH", true);
        }
        return vibrateOnTouch;
    }

    /**
     * Does nothing when VIBRATE_ON_TOUCH is off. With a view it uses that view's LONG_PRESS
     * haptic; with null it vibrates for 50 ms through a Vibrator fetched once. Any failure is
     * swallowed and only shown as a toast when developer trace is on.
     */
    public void hapticFeedback(View view) {
        if (isVibrateOnTouch()) {
            try {
                if (view != null) {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                } else {
                    if (vibrator == null) {
                        vibrator = (Vibrator) getApplicationContext()
                                .getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    vibrator.vibrate(50);
                }
            } catch (Exception e) {
                if (isDeveloperTrace()) {
                    showToastOnMainThread(getApplicationContext(), "VIBRO ERROR: " + e.getMessage(), true);
                }
            }
        }
    }

    /**
     * Default entry point: the screen goes on the back stack and opens after the 300 ms delay.
     */
    public void openScreen(Class<? extends Navigator> newScreen) {
        openScreenOnce(newScreen, true);
    }

    public void openScreenOnce(Class<? extends Navigator> newScreen, boolean addToBackStack) {
        openScreenWithParams(newScreen, true, null);
    }

    /**
     * Opens after a fixed 300 ms delay through openScreenDelayed.
     */
    public void openScreenWithParams(final Class<? extends Navigator> newScreen, final boolean addToBackStack, final SyncRecord parameters) {
        openScreenDelayed(newScreen, addToBackStack, parameters, 300);
    }

    /**
     * Posts on a new Handler, so cancelPendingCallbacks does not remove it; instead the isClosing
     * check at run time drops the open when the activity is going away.
     */
    public void openScreenDelayed(final Class<? extends Navigator> newScreen, final boolean addToBackStack, final SyncRecord parameters, int delay) {
        new Handler().postDelayed(new Runnable() {

            public void run() {
                if (!isClosing()) {
                    openScreenWithParamsNoDelay(newScreen, addToBackStack, parameters);
                }
            }
        }, delay);
    }

    /**
     * Opens at once without parameters; the menu items use this so their screens appear without
     * delay.
     */
    public void openScreenNoParams(Class<? extends Navigator> newScreen, boolean addToBackStack) {
        openScreenWithParamsNoDelay(newScreen, addToBackStack, null);
    }

    public void openScreenWithParamsNoDelay(Class<? extends Navigator> newScreen, boolean addToBackStack, SyncRecord parameters) {
        showFragment(newScreen, addToBackStack, parameters, false);
    }

    /**
     * Finds the current screen from the navigator field, or from the top back-stack entry when
     * that field is null. If its title equals the requested class name, the call does nothing,
     * except that a report screen given parameters takes their flags as its settings id and
     * reloads. Otherwise a fragment already registered under the class name is reused, or a new
     * one is created, and replaceFragment swaps it in.
     */
    public void showFragment(Class<? extends Navigator> newScreen, boolean addToBackStack, SyncRecord parameters, boolean reverseAnimation) {
        String screenName = newScreen.getName();
        Navigator currentNavigator;
        if (navigator == null) {
            currentNavigator = getCurrentFragment();
        } else {
            currentNavigator = navigator;
        }
        // Titles double as fragment tags and back-stack names, so this match and the tag lookup
        // below rely on getTitle returning the class's full name.
        if (currentNavigator != null && currentNavigator.getTitle().equals(screenName)) {
            if (currentNavigator instanceof BaseReportFragment) {
                if (parameters != null) {
                    ((BaseReportFragment) currentNavigator).setSettingsId(parameters.flags);
                    ((BaseReportFragment) currentNavigator).refreshReport();
                }
            }
            return;
        }
        Navigator existingNavigator = findFragmentByTag(screenName);
        if (currentNavigator == null) {
            if (existingNavigator == null) {
                replaceFragment(false, instantiateFragment(newScreen), currentNavigator, addToBackStack, parameters, reverseAnimation);
            } else {
                replaceFragment(false, existingNavigator, currentNavigator, addToBackStack, parameters, reverseAnimation);
            }
        } else {
            if (existingNavigator != null) {
                replaceFragment(false, existingNavigator, currentNavigator, addToBackStack, parameters, reverseAnimation);
            } else {
                replaceFragment(false, instantiateFragment(newScreen), currentNavigator, addToBackStack, parameters, reverseAnimation);
            }
        }
    }

    /**
     * Callers in this class always pass false for replaceWithSameFragment, so the hide-and-show
     * path runs: an added fragment is shown again, a new one is attached and added, and the
     * current one is hidden rather than removed, keeping its view state.
     */
    private void replaceFragment(boolean replaceWithSameFragment, Navigator navigator, Navigator currentNavigator, boolean addToBackStack, SyncRecord parameters, boolean reverseAnimation) {
        FragmentTransaction transaction = withTransitionAnimation(getSupportFragmentManager().beginTransaction(), reverseAnimation);
        // Parameters reach the fragment before the transaction commits.
        navigator.setSheetListener(parameters);
        Fragment fragment = (Fragment) navigator;
        if (replaceWithSameFragment) {
            transaction.replace(R.id.container, fragment, navigator.getTitle());
            transaction.addToBackStack(navigator.getTitle());
        } else {
            if (fragment.isAdded()) {
                transaction.show(fragment);
            } else {
                navigator.attachActivity(this);
                // A swipeable screen opened without back stack goes through addFragment's own
                // transaction, which always adds a back-stack entry and commits at once; this
                // transaction then only hides the current screen.
                if (!addToBackStack && navigator.isSwipeable()) {
                    addFragment(navigator, reverseAnimation);
                } else {
                    transaction.add(R.id.container, fragment, navigator.getTitle());
                }
            }
            if (currentNavigator != null) {
                if (currentNavigator.isSwipeable()) {
                    transaction.hide((Fragment) currentNavigator);
                } else {
                    transaction.hide((Fragment) currentNavigator);
                }

            }
            // The back-stack entry is named after the title, which getCurrentFragment later reads
            // back as a tag.
            if (addToBackStack) {
                transaction.addToBackStack(navigator.getTitle());
            }
        }
        // commitAllowingStateLoss lets the switch run even after onSaveInstanceState; while
        // closing, nothing is committed.
        if (!isClosing()) {
            transaction.commitAllowingStateLoss();
        }
        this.navigator = navigator;
    }

    /**
     * Forward switches fly out from the center against a held background, and reverse switches
     * pull out to the left; the four ids are enter, exit, pop-enter and pop-exit. With animation
     * off, the transaction is returned unchanged.
     */
    private FragmentTransaction withTransitionAnimation(FragmentTransaction transaction, boolean reverseAnimation) {
        if (isAnimationEnabled()) {
            if (reverseAnimation) {
                transaction.setCustomAnimations(R.anim.pull_out_to_left, R.anim.pull_out_to_left_bg, R.anim.pull_in_from_left, R.anim.pull_in_from_left_bg);
            } else {
                transaction.setCustomAnimations(R.anim.fly_out_from_center, R.anim.hold, R.anim.hold, R.anim.fly_in_from_center);
            }
        }
        return transaction;
    }

    /**
     * Uses commit rather than commitAllowingStateLoss, so it must run before the activity state is
     * saved, or the fragment manager throws.
     */
    private void addFragment(Navigator newNavigator, boolean reverseAnimation) {
        FragmentTransaction transaction = withTransitionAnimation(getSupportFragmentManager().beginTransaction(), reverseAnimation);
        transaction.add(R.id.container, (Fragment) newNavigator, newNavigator.getTitle());
        transaction.addToBackStack(newNavigator.getTitle());
        transaction.commit();
    }

    /**
     * Creates the screen by reflection, so each screen class needs a public no-argument
     * constructor; any failure is rethrown unchecked.
     */
    private Navigator instantiateFragment(Class<? extends Navigator> title) {
        Navigator result = null;
        try {
            result = title.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    private Navigator findFragmentByTag(String title) {
        return (Navigator) getSupportFragmentManager().findFragmentByTag(title);
    }

    /**
     * Uses the name of the top back-stack entry as the tag. With an empty back stack it looks for
     * a tag equal to ConfigurationFragment's simple name, and returns null if nothing matches.
     */
    private Navigator getCurrentFragment() {
        Navigator result;
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            result = findFragmentByTag(tag);
        } else {
            result = findFragmentByTag(ConfigurationFragment.class.getSimpleName());
        }
        return result;
    }

    public boolean isRestarted() {
        return restarted;
    }

    public boolean isOrientationChanged() {
        return orientationChanged;
    }

    public void clearRestarted() {
        this.restarted = false;
    }

    /**
     * Marks a return from the stopped state; clearRestarted resets the flag once it has been
     * handled.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        this.restarted = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Checks the password preference again unless the activity was just recreated by rotation.
     * Example: a PASSWORD_PROTECTION value of two spaces trims to empty and leaves
     * passwordRequired false.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!orientationChanged) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
            String password = prefs.getString("PASSWORD_PROTECTION", "");
            password = password.trim();
            if (password.length() > 0) {
                passwordRequired = true;
            }
        }
        // Rotation suppression lasts only until this first resume after recreation.
        orientationChanged = false;
        if (isForceNotification()) {
            startAlarmService();
        }
        // Only plain launches start background work: rate updates, SMS parsing, device sync, daily
        // statistics and auto backup.
        if (isPlainLaunch() && !orientationChanged) {
            autoUpdateCurrencyRates();
            parseSmsOnStart();

            syncOnStart();
            updateUserStatistic();
            scheduleAutoBackup();
        }
    }

    /**
     * Logs one OPEN event per day. The stored day start is compared with today's, so a second
     * resume on the same day logs nothing.
     */
    private void updateUserStatistic() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        long day = DateUtils.startOfDay(System.currentTimeMillis());
        long uap = prefs.getLong("USER_STATISTIC_PER_DAY", 0);
        if (uap != day) {
            logStatistic(EventSource.USER, MenuAction.OPEN, null);
            prefs.edit().putLong("USER_STATISTIC_PER_DAY", day).apply();
        }
    }

    /**
     * Starts the sync service in the background if enabled, asks widgets to refresh on a plain
     * launch, and closes the database, all before super.onPause.
     */
    @Override
    protected void onPause() {
        syncInBackground();
        if (isPlainLaunch()) {
            Intent intent = new Intent("AUTOUPDATE_ALL_WIDGETS_ACTION", null, this, MainWidget.class);
            sendBroadcast(intent);
        }
        if (HandyApplication.getDatabase() != null) {
            HandyApplication.getDatabase().close();
        }
        super.onPause();
    }

    /**
     * Starts the sync service from a new thread when SYNC_ON_START is set, the same key that gates
     * syncOnStart.
     */
    private void syncInBackground() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        if (prefs.getBoolean("SYNC_ON_START", false)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    startSyncService();
                }
            }).start();
        }
    }


    /**
     * Runs DeviceSyncTask off the main thread, with this activity passed in, when SYNC_ON_START is
     * set.
     */
    private void syncOnStart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        if (prefs.getBoolean("SYNC_ON_START", false)) {
            final MainActivity activity = this;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    new DeviceSyncTask().init(getApplicationContext(), true, true, false, activity);
                }
            }).start();
        }
    }


    /**
     * Runs SmsParser off the main thread with this activity when PARSE_SMS_ON_START is set.
     */
    private void parseSmsOnStart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        if (prefs.getBoolean("PARSE_SMS_ON_START", false)) {
            final MainActivity activity = this;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    new SmsParser().start(activity);
                }
            }).start();
        }
    }

    /**
     * Waits 1999 ms on the main thread, then runs DriveBackupTask with this activity on a new
     * thread.
     */
    private void scheduleAutoBackupTask(final MainActivity activity, final long day) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        DriveBackupTask driveBackupTask = new DriveBackupTask();
                        driveBackupTask.start(activity, true);
                    }
                }).start();
            }
        }, 1999);
    }

    /**
     * The value "1", also the default, turns auto backup off. "2" to "10" each set a minimum
     * number of whole hours since the day start: 6, 8, 9, 10, 12, 14, 16, 18 and 20. Example: "4"
     * at 9.5 hours gives hours 9, which passes and schedules the backup; at 8.9 hours, hours is 8
     * and nothing runs.
     */
    private void scheduleAutoBackup() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        String autoUpdateTime = prefs.getString("AUTOBACKUP_TIME", "1");
        if (!"1".equals(autoUpdateTime)) {
            long timestamp = System.currentTimeMillis();
            long day = DateUtils.startOfDay(timestamp);
            long hours = (timestamp - day) / 3600000L;
            // A stored last-run value equal to today's day start skips the whole check.
            long lastAttempt = prefs.getLong("AUTOBACKUP_LAST_RUN", 0);
            //prevent from running twice or more a day
            if (lastAttempt != day) {
                if ("2".equals(autoUpdateTime) && hours >= 6) {
                    scheduleAutoBackupTask(this, day);
                } else if ("3".equals(autoUpdateTime) && hours >= 8) {
                    scheduleAutoBackupTask(this, day);
                } else if ("4".equals(autoUpdateTime) && hours >= 9) {
                    scheduleAutoBackupTask(this, day);
                } else if ("5".equals(autoUpdateTime) && hours >= 10) {
                    scheduleAutoBackupTask(this, day);
                } else if ("6".equals(autoUpdateTime) && hours >= 12) {
                    scheduleAutoBackupTask(this, day);
                } else if ("7".equals(autoUpdateTime) && hours >= 14) {
                    scheduleAutoBackupTask(this, day);
                } else if ("8".equals(autoUpdateTime) && hours >= 16) {
                    scheduleAutoBackupTask(this, day);
                } else if ("9".equals(autoUpdateTime) && hours >= 18) {
                    scheduleAutoBackupTask(this, day);
                } else if ("10".equals(autoUpdateTime) && hours >= 20) {
                    scheduleAutoBackupTask(this, day);
                }
            }
        }
    }

    private void runRateUpdate(MainActivity activity, long day) {
        new RateUpdater().startRateUpdate(activity);
    }

    /**
     * Uses the same hour table as auto backup, read from AUTOUPDATE_CURRENCY_RATES_TIME, but the
     * whole check runs on a new thread.
     */
    private void autoUpdateCurrencyRates() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        final String runningTime = preferences.getString("AUTOUPDATE_CURRENCY_RATES_TIME", "1");
        if (!"1".equals(runningTime)) {
            final MainActivity activity = this;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    long timestamp = System.currentTimeMillis();
                    long day = DateUtils.startOfDay(timestamp);
                    long hours = (timestamp - day) / 3600000L;
                    long lastAttempt = preferences.getLong("AUTOUPDATE_CURRENCY_RATES_LAST_RUN", 0);
                    //prevent from running twice or more a day
                    if (lastAttempt != day) {
                        // SKIP_RATES_UPDATE_ON_WEEKENDS defaults to true, so weekends are skipped
                        // unless the user turns that setting off.
                        if (!preferences.getBoolean("SKIP_RATES_UPDATE_ON_WEEKENDS", true) || !DateUtils.isWeekend()) {
                            if ("2".equals(runningTime) && hours >= 6) {
                                runRateUpdate(activity, day);
                            } else if ("3".equals(runningTime) && hours >= 8) {
                                runRateUpdate(activity, day);
                            } else if ("4".equals(runningTime) && hours >= 9) {
                                runRateUpdate(activity, day);
                            } else if ("5".equals(runningTime) && hours >= 10) {
                                runRateUpdate(activity, day);
                            } else if ("6".equals(runningTime) && hours >= 12) {
                                runRateUpdate(activity, day);
                            } else if ("7".equals(runningTime) && hours >= 14) {
                                runRateUpdate(activity, day);
                            } else if ("8".equals(runningTime) && hours >= 16) {
                                runRateUpdate(activity, day);
                            } else if ("9".equals(runningTime) && hours >= 18) {
                                runRateUpdate(activity, day);
                            } else if ("10".equals(runningTime) && hours >= 20) {
                                runRateUpdate(activity, day);
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Acts only once per raised flag: passwordRequired is cleared and blocked is set as the
     * password screen opens, so drawer and menu actions stay off until unlock runs.
     */
    public void showPasswordScreen() {
        if (passwordRequired) {
            passwordRequired = false;
            blocked = true;
            openScreenOnce(PasswordFragment.class, true);
        }
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    public void unlock() {
        blocked = false;
    }

    private long divideViewId(int period) {
        long time = System.currentTimeMillis();
        time = DateUtils.addDays(time, period);
        time = time / period;
        return time;
    }

    public void startPeriodicUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                divideViewId(period);
            }
        }).start();
    }

    /**
     * Lets the superclass handle the back press first, then finishes the activity 100 ms later.
     */
    private void closeApp() {
        super.onBackPressed();
        new Handler().postDelayed(new Runnable() {

            public void run() {
                finish();
            }
        }, 100);
    }

    /**
     * Sets the closing flag and removes the callbacks queued on handler before the superclass
     * tears the activity down.
     */
    @Override
    public void onDestroy() {
        closing = true;
        cancelPendingCallbacks();
        super.onDestroy();
    }

    /**
     * Drops the remembered navigator so the next lookup reads the back stack. With
     * BACK_BUTTON_RETURN_TO_HOME set, it pops every entry above the one named after
     * DashboardFragment and keeps the dashboard; otherwise it pops one entry unless the activity
     * is closing.
     */
    public void popBack() {
        navigator = null;
        if (isBackButtonReturnsHome()) {
            getSupportFragmentManager().popBackStack(DashboardFragment.class.getName(), 0);
        } else if (!isClosing()) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Returns true when it has closed a widget, task or template launch. It returns false on a
     * plain launch, or while the password screen is the current navigator, leaving the back press
     * to onBackPressed.
     */
    public boolean finishSpecialMode() {
        boolean result = true;
        if ((templateIdToOpen != null && templateIdToOpen > 0) || (templateIdToProceed != null && templateIdToProceed > 0) ||
                (taskIdToOpen != null && taskIdToOpen > 0) || appWidgetId != null) {
            if (navigator == null || !(navigator instanceof PasswordFragment)) {
                // Setting -1 stops onBackPressed from processing further presses during shutdown.
                lastBackPressTime = -1;
                //finish current activity
                if (updateWidgetOnClose != null && updateWidgetOnClose) {
                    // Asks MainWidget to redraw just the launching widget when
                    // UPDATE_WIDGET_ON_CLOSE was set.
                    Intent updateMyWidgets = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE,
                            null, this, MainWidget.class);
                    updateMyWidgets.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{
                            appWidgetId
                    });
                    sendBroadcast(updateMyWidgets);
                }
                // Clearing the launch ids makes isPlainLaunch return true from here on.
                updateWidgetOnClose = null;
                appWidgetId = null;
                taskIdToOpen = null;
                templateIdToOpen = null;
                templateIdToProceed = null;
                closeApp();
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * removeCallbacksAndMessages(null) clears everything queued on handler; the two named removals
     * cover the back-press tasks explicitly.
     */
    private void cancelPendingCallbacks() {
        handler.removeCallbacks(exitMessageTask);
        handler.removeCallbacks(returnHomeTask);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Order matters: special launches close first, then an open drawer closes, then the home or
     * dashboard screen may consume the press, and only then does the double-press logic run.
     */
    @Override
    public void onBackPressed() {
        if (lastBackPressTime != -1 && !isClosing()) {
            if (finishSpecialMode()) {
                return;
            }
            if (drawer != null && drawer.isDrawerOpen()) {
                drawer.closeDrawer();
            } else {
                Navigator fragment;
                if (navigator == null) {
                    fragment = getCurrentFragment();
                } else {
                    fragment = navigator;
                }
                if (fragment != null) {
                    if ((fragment instanceof HomeFragment &&
                            ((HomeFragment) fragment).collapseFabMenu()) ||
                            (fragment instanceof DashboardFragment &&
                                    ((DashboardFragment) fragment).consumeBackPress())) {
                        return;
                    }
                    // Billing is released when the user leaves the sale screen with a back press.
                    if (fragment instanceof SaleFragment) {
                        SaleFragment saleFragment = (SaleFragment) fragment;
                        saleFragment.releaseBilling();
                    }
                }
                // Two presses within 700 ms exit. Example: a first press at t=1000 stores 1000 and
                // posts a task for t=1701; a second press at t=1500 sees 1000+700 > 1500, cancels
                // the task and closes. A second press at t=1800 counts as a new first press
                // instead, and by then the posted task has already run.
                long timestamp = System.currentTimeMillis();
                if (lastBackPressTime + 700 > timestamp) {
                    lastBackPressTime = -1;
                    cancelPendingCallbacks();
                    // The database is closed on a separate thread while closeApp waits 300 ms on
                    // the main thread.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (HandyApplication.getDatabase() != null) {
                                    HandyApplication.closeDatabase();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    new Handler().postDelayed(new Runnable() {

                        public void run() {
                            closeApp();
                        }
                    }, 300);
                } else {
                    lastBackPressTime = System.currentTimeMillis();
                    // With more than one back-stack entry, the delayed task pops one screen; on
                    // the last screen it only shows the exit hint. 701 ms is one past the
                    // double-press window, so the task runs only once a second press can no longer
                    // cancel it.
                    if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                        handler.postDelayed(returnHomeTask, 701);
                    } else {
                        handler.postDelayed(exitMessageTask, 701);
                    }
                }
            }
        }
    }
}
