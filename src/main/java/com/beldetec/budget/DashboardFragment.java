/*
 * Hosts a two-page ViewPager (a home page and an organizer page), three shortcut icons (SMS,
 * backup, sync) and a bottom sheet with one tile per listed database. onCreateView builds the tile
 * grid and invalidates cached home and organizer data. onViewCreated sets up the pager and chooses
 * the starting page. A downward swipe on the pager shows the sheet, while an upward swipe on it or
 * a back press hides it; tapping a tile for another database stores it and restarts the activity.
 * onHiddenChanged refreshes day-dependent data, rebuilds the grid on request and forwards
 * visibility to the current page.
 */
package com.beldetec.budget;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.SwipeListener;
import com.beldetec.budget.browse.SwipeTouchListener;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.organizer.OrganizerFragment;
import com.beldetec.budget.roster.SmsParser;
import com.beldetec.budget.settings.SettingsFragment;
import com.beldetec.budget.sync.DeviceSyncTask;
import com.beldetec.budget.sync.DriveBackupTask;
import com.beldetec.budget.widget.ReportPagerAdapter;
import com.beldetec.budget.widget.TopBottomSwipeTableLayout;

import java.util.ArrayList;

/**
 * Dashboard with two swipeable pages and a bottom sheet listing the available databases.
 */
public class DashboardFragment extends BaseBudgetFragment implements OnClickListener, SwipeListener, TopBottomSwipeTableLayout.TableSwipeListener {

    /**
     * This flag is static so other screens can ask for the database grid to be rebuilt through
     * requestReload. onHiddenChanged consumes it and resets it.
     */
    private static boolean reloadRequested = false;
    /**
     * Pages are handed to the adapter in order, firstPage at index 0 and secondPage at index 1,
     * and the getCurrentItem checks elsewhere rely on these positions.
     */
    private final ArrayList<TitledScreen> pages = new ArrayList<>();
    private final com.beldetec.budget.home.HomeFragment firstPage = new com.beldetec.budget.home.HomeFragment();
    private final com.beldetec.budget.organizer.OrganizerFragment secondPage = new com.beldetec.budget.organizer.OrganizerFragment();
    private ViewPager pager;
    private ArrayList<ImageView> dotIndicators;
    private boolean darkTheme = false;
    /**
     * Holds the end-of-day timestamp of the last refresh. Comparing it with today's end of day
     * shows that the date has changed while the fragment stayed alive.
     */
    private long lastRefreshDay = 0;

    @Override
    @Nullable
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        darkTheme = BaseActivity.isDarkTheme();
        lastRefreshDay = DateUtils.endOfDay(System.currentTimeMillis());

        view.findViewById(R.id.bottom_sheet).setOnTouchListener(new SwipeTouchListener(new BottomSheetListener()));
        tintShortcutIcons(view);
        view.findViewById(R.id.sms_image).setOnClickListener(this);
        view.findViewById(R.id.backup_image).setOnClickListener(this);
        view.findViewById(R.id.sync_image).setOnClickListener(this);

        TopBottomSwipeTableLayout bottomSheetGrid = view.findViewById(R.id.bottom_sheet_grid);
        // The grid's first row is a template. populateDatabaseList copies text styling from it,
        // and reloads keep it while removing every later row.
        populateDatabaseList(bottomSheetGrid);
        bottomSheetGrid.setListener(this);

        // These invalidations make the home and organizer pages load fresh data whenever the
        // dashboard view is created again.
        com.beldetec.budget.home.HomeFragment.invalidateCurrencyRates();
        com.beldetec.budget.home.HomeFragment.invalidateNotifications();
        com.beldetec.budget.home.HomeFragment.invalidateSections();
        com.beldetec.budget.home.HomeFragment.invalidateTemplates();
        com.beldetec.budget.home.HomeFragment.invalidateLoanBalances();
        com.beldetec.budget.organizer.OrganizerFragment.markNeedsReload();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupPager(view);
        // The dots are created after setupPager but before setCurrentItem, because setCurrentItem
        // can fire onPageSelected, which reads dotIndicators.
        dotIndicators = createPagerDots(view, darkTheme);

        // OPEN_ORGANIZER gives page 1 and OPEN_FINANCE gives page 0. With neither extra, the
        // stored LAST_DASHBOARD_FRAME (default 0) is used; for example, a stored 1 and no extras
        // reopens the organizer.
        int nextPageNumber = 0;
        // Checking if we should open specific page.
        if (getMainActivity().getIntent().getBooleanExtra("OPEN_ORGANIZER", false)) {
            nextPageNumber = 1;
        } else if (!getMainActivity().getIntent().getBooleanExtra("OPEN_FINANCE", false)) {
            // If not, we open a page user was on last time.
            nextPageNumber = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext())
                    .getInt("LAST_DASHBOARD_FRAME", 0);
        }
        pager.setCurrentItem(nextPageNumber);
        selectPagerDot(dotIndicators, nextPageNumber);

        // Pager swipes reach this fragment's SwipeListener methods, and only the downward swipe
        // does anything there.
        pager.setOnTouchListener(new SwipeTouchListener(this));
    }

    public static void requestReload() {
        reloadRequested = true;
    }

    /**
     * Building query for the database list.
     *
     * @return query string
     */
    private String buildDatabaseListQuery() {
        // The resulting SQL selects dbs rows whose deletable column is not '1' or is null and
        // whose active column is '1', ordered by id.
        StringBuilder builder = new StringBuilder();

        builder.append("SELECT a.* ")
                .append(" FROM ").append("dbs").append(" a ")
                .append(" WHERE ")
                .append(" (a.").append("deletable").append(" != '1' OR a.").append("deletable").append(" IS NULL ) ")
                .append(" AND a.").append("active").append(" = '1' ")
                .append(" ORDER BY ").append("id");

        return builder.toString();
    }

    /**
     * Appends rows of at most three database tiles after the template row, and adds nothing when
     * the query returns one row or fewer. When more than three rows come back, the current
     * database (stored under "DB1", default 1) is skipped. For example, five rows including the
     * current one give four tiles, laid out as one row of three and one row of one.
     */
    private void populateDatabaseList(TopBottomSwipeTableLayout table) {
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        Cursor cursor = db.rawQuery(buildDatabaseListQuery(), new String[]{});
        int padding = DateUtils.dpToPx(8);
        int textPadding = DateUtils.dpToPx(5);

        long currentDbId = PreferenceManager
                .getDefaultSharedPreferences(HandyApplication.getAppContext())
                .getLong("DB1", 1L);

        if (cursor != null && cursor.getCount() > 1) {

            // Each tile copies text size and colour from the title TextView in the first cell of
            // the template row, so the layout has to keep that structure for these casts to work.
            LinearLayout templateLayout = (LinearLayout) ((TableRow) table.getChildAt(0)).getChildAt(0);
            TextView titleView = (TextView) templateLayout.getChildAt(1);

            TableRow currentRow = new TableRow(HandyApplication.getAppContext());
            currentRow.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            currentRow.setPadding(0, padding, 0, 0);

            int count = 0;
            while (cursor.moveToNext()) {

                final long id = cursor.getLong(cursor.getColumnIndex("id"));
                final String databasePath = cursor.getString(cursor.getColumnIndex("db_file_name"));

                // The current database is hidden only when more than three exist. With two or
                // three it stays listed, and tapping it just hides the sheet through
                // switchDatabase.
                if (cursor.getCount() > 3 && currentDbId == id) {
                    // Skipping the current working database.
                    continue;
                }

                // Placing only three databases per row
                if (count >= 3) {
                    // When a fourth tile arrives, the filled row is attached and a new one is
                    // started, and count restarts from 0.
                    table.addView(currentRow);
                    currentRow = new TableRow(HandyApplication.getAppContext());
                    currentRow.setLayoutParams(new TableRow.LayoutParams(
                            TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    currentRow.setPadding(0, padding, 0, 0);
                    count = 0;
                }

                // Width 0 with weight 1 splits each row equally among its tiles.
                TableRow.LayoutParams rowParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                rowParams.weight = 1;

                LinearLayout templateView = new LinearLayout(getMainActivity().getApplicationContext());
                templateView.setLayoutParams(rowParams);
                templateView.setOrientation(LinearLayout.VERTICAL);

                currentRow.addView(templateView);

                ImageView imageView = new ImageView(getMainActivity().getApplicationContext());
                templateView.addView(imageView);

                // Adding an icon
                if (darkTheme) {
                    imageView.setImageDrawable(getDrawable(R.drawable.bottom_sheet_database_dark_theme));
                } else {
                    imageView.setImageDrawable(getDrawable(R.drawable.bottom_sheet_database));
                    // Only the light-theme icon is tinted with the toolbar colour; the dark theme
                    // has its own drawable.
                    tintImage(imageView);
                }

                TableRow.LayoutParams imageViewParams = new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                imageViewParams.gravity = Gravity.CENTER;
                imageView.setLayoutParams(imageViewParams);
                imageView.setPadding(padding, padding, padding, padding);

                TextView textView = new TextView(getMainActivity().getApplicationContext());
                templateView.addView(textView);
                textView.setText(cursor.getString(cursor.getColumnIndex("name")));

                TableRow.LayoutParams textViewParams = new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                textViewParams.gravity = Gravity.CENTER;
                textView.setLayoutParams(textViewParams);
                textView.setMaxLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setPadding(textPadding, 0, textPadding, 0);
                textView.setGravity(Gravity.CENTER);
                textView.setSingleLine();
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize());
                textView.setTextColor(titleView.getTextColors());

                // id and databasePath are final values taken from the current cursor row, so each
                // tile's listener keeps its own database after the cursor moves on.
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchDatabase(id, databasePath);
                    }
                });

                count++;
            }
            // The last row, full or partial, is added after the loop ends.
            table.addView(currentRow);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * For a different database, this stores the configuration, device configuration and database
     * list through BackupFragment. It writes the new id under "DB5" and the path under "DB4" with
     * a synchronous commit, resets the SettingsFragment statics and restarts the activity. commit
     * ensures the values are written before the restart begins.
     */
    private void switchDatabase(long id, String databasePath) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        long currentDbId = defaultPreferences.getLong("DB1", 1L);
        if (id != currentDbId) {
            BackupFragment.storeConfiguration(getMainActivity());
            BackupFragment.storeDeviceConfiguration();
            BackupFragment.saveDatabaseList(getMainActivity());
            defaultPreferences.edit().putLong("DB5", id).putString("DB4", databasePath).commit();
            SettingsFragment.initStatics();
            getMainActivity().restartActivity();
        } else {
            hideBottomSheet();
        }
    }

    /**
     * Tints shortcut icons when the light theme is used.
     *
     * @param view fragment view.
     */
    private void tintShortcutIcons(View view) {
        ImageView smsImage = view.findViewById(R.id.sms_image);
        ImageView backupImage = view.findViewById(R.id.backup_image);
        ImageView syncImage = view.findViewById(R.id.sync_image);
        if (!darkTheme) {
            tintImage(smsImage);
            tintImage(backupImage);
            tintImage(syncImage);
        }
    }

    private void tintImage(ImageView view) {
        // The colour comes from the theme's handyToolBarColor attribute, and SRC_ATOP paints it
        // only over the icon's non-transparent pixels.
        int color = BaseBudgetFragment.resolveThemeColor(getMainActivity().getTheme(), R.attr.handyToolBarColor);
        view.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onClick(@NonNull final View view) {
        hapticOnLongClick(view);
        if (view.getId() == R.id.sms_image) {
            int addedSmsRecords = new SmsParser().parseFromActivity(getMainActivity());
            // The home page caches are refreshed and its last group expanded only when the parse
            // added at least one record.
            if (addedSmsRecords > 0) {
                // Forcing UI refresh after sms processing.
                firstPage.invalidateNotifications();
                firstPage.invalidateSections();
                firstPage.reloadIfShown(false);
                firstPage.expandLastGroup();
            }
        } else if (view.getId() == R.id.sync_image) {
            new DeviceSyncTask().startDeviceSync(getMainActivity(), this);
        } else if (view.getId() == R.id.backup_image) {
            new DriveBackupTask().start(getMainActivity(), false);
        }
    }

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);

        // When this fragment becomes visible, collapsing the fab menu or hiding the bottom sheet.
        if (isVisibleToUser) {
            // When the flag is true, consumeBackPress collapses the fab menu or hides the sheet.
            consumeBackPress();
        } else {
            // When the flag is false and the day has changed since lastRefreshDay, the home
            // sections, home templates and organizer data are invalidated once, and the new day is
            // recorded.
            long currentDay = DateUtils.endOfDay(System.currentTimeMillis());
            if (lastRefreshDay != currentDay) {
                lastRefreshDay = currentDay;
                firstPage.invalidateSections();
                firstPage.invalidateTemplates();
                com.beldetec.budget.organizer.OrganizerFragment.markNeedsReload();
            }
        }

        // If database list has changed (like new database created), refreshing it.
        if (reloadRequested && getView() != null && !isVisibleToUser) {
            // The rebuild runs only when a reload was requested, a view exists and the flag is
            // false. It removes every row after the template at index 0, refills the grid and
            // clears the static flag.
            TopBottomSwipeTableLayout table = getView().findViewById(R.id.bottom_sheet_grid);
            while (table.getChildCount() > 1) {
                table.removeView(table.getChildAt(1));
            }
            populateDatabaseList(table);
            table.invalidate();

            reloadRequested = false;
        }

        notifyPageVisible(isVisibleToUser);
    }

    /**
     * Forwards the flag to the page the pager shows: index 1 gets refreshSelection, and any other
     * index gets reloadIfShown.
     */
    public void notifyPageVisible(boolean isVisibleToUser) {
        // Passing the visibility change to the page currently shown.
        if (pager.getCurrentItem() == 1) {
            secondPage.refreshSelection(isVisibleToUser);
        } else {
            firstPage.reloadIfShown(isVisibleToUser);
        }
    }

    public void refreshFirstPage() {
        // Rate updates are passed on only while the home page is the current item.
        if (pager.getCurrentItem() == 0) {
            firstPage.onRatesUpdated();
        }
    }

    @Override
    public boolean isSwipeable() {
        return true;
    }

    private void setupPager(View view) {
        // Filling pages list
        pages.clear();
        pages.add(firstPage);
        pages.add(secondPage);

        // Set up the pager.
        pager = view.findViewById(R.id.viewpager);
        // The adapter receives pages in list order, which fixes the index-to-page mapping that the
        // rest of the class uses.
        pager.setAdapter(new ReportPagerAdapter(this, getChildFragmentManager(), pages));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                     @Override
                     public void onPageScrolled(int position, float offset, int offsetPixels) {
                     }

                     /* Will be called if the page was changed */
                     @Override
                     public void onPageSelected(int position) {
                         // The saved position is what onViewCreated reads back as
                         // LAST_DASHBOARD_FRAME when neither intent extra is set.
                         DashboardFragment.this.selectPagerDot(dotIndicators, position);
                         // Remembering the current frame at shared preferences.
                         PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext())
                                 .edit().putInt("LAST_DASHBOARD_FRAME", position).apply();

                     }

                     @Override
                     public void onPageScrollStateChanged(int state) {
                     }
                 }
        );
    }

    @Override
    public void onHideBottomSheet() {
        hideBottomSheet();
    }

    /**
     * Returns true only when the sheet was visible: it starts move_down and sets GONE 500 ms
     * later. It returns false when there is no view or the sheet is already hidden, which lets
     * consumeBackPress report the back press as unused.
     */
    public boolean hideBottomSheet() {
        if (getView() != null) {
            final View bottomSheet = getView().findViewById(R.id.bottom_sheet);
            if (bottomSheet.getVisibility() == View.VISIBLE) {
                bottomSheet.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.move_down));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheet.setVisibility(View.GONE);
                    }
                }, 500);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSwipeDown(View view) {
        DashboardFragment.showBottomSheet(getMainActivity(), getView());
    }

    @Override
    public void onSwipeLeft(View view) {
    }

    @Override
    public void onSwipeRight(View view) {
    }

    @Override
    public void onSwipeUp(View view) {
    }

    /**
     * The method is static so callers holding only the activity and a view can open the sheet. It
     * starts move_up and makes the sheet visible 500 ms later without checking its current state.
     */
    public static void showBottomSheet(final MainActivity mainActivity, final View view) {
        final View bottomSheet = view.findViewById(R.id.bottom_sheet);
        bottomSheet.setAnimation(AnimationUtils.loadAnimation(mainActivity, R.anim.move_up));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomSheet.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    /**
     * Reports whether the back press was used. On the home page an expanded fab menu is collapsed
     * first, and because || short-circuits, the sheet is hidden only when nothing was collapsed.
     */
    public boolean consumeBackPress() {
        boolean expanded = false;
        if (pager.getCurrentItem() == 0) {
            expanded = firstPage.collapseFabMenu();
        }
        return expanded || hideBottomSheet();
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.app_name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * This listener is attached to the bottom sheet itself: an upward swipe hides the sheet, and
     * the other directions do nothing.
     */
    public class BottomSheetListener implements SwipeListener {

        @Override
        public void onSwipeUp(View view) {
            hideBottomSheet();
        }

        @Override
        public void onSwipeDown(View view) {
        }

        @Override
        public void onSwipeLeft(View view) {
        }

        @Override
        public void onSwipeRight(View view) {
        }

    }

}
