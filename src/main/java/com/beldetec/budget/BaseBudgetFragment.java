/*
 * Shared base for the app's screens. It caches three boolean preferences in static fields and
 * formats and parses money with BigDecimal and DecimalFormat. It converts currencies using rates
 * from currency_rate_history and walks parent_id trees in SQLite tables. It turns document-list
 * cursor rows into one-line descriptions and indicator icon ids. Through the hosting MainActivity
 * it handles action bar titles, screen-open statistics, snackbars, the keyboard and pager dots.
 * onStart copies the activity's restart and orientation flags into toolbarHidden and
 * compactLayout, and onResume clears them, so subclasses see them only between those two
 * callbacks.
 */
package com.beldetec.budget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldetec.budget.catalog.TaskType;
import com.beldetec.budget.document.DocumentStatus;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.document.Repetition;
import com.beldetec.budget.document.TaskFragment;
import com.beldetec.budget.document.TaskPriority;
import com.beldetec.budget.drawer.DrawerFragment;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.organizer.OrganizerFragment;
import com.beldetec.budget.widget.ColorPickerBox;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public abstract class BaseBudgetFragment extends Fragment implements Navigator {
    protected static final int positiveColor = Color.rgb(25, 171, 15);
    protected static final int warningColor = Color.rgb(255, 148, 124);
    protected static final int dangerColor = Color.rgb(250, 0, 11);
    /**
     * Scale factor used by toCents, centsToAmount and formatCentsAmount to move between whole
     * units and cents.
     */
    protected static final BigDecimal hundred = new BigDecimal(100);
    /**
     * Null means the preference has not been read yet. The field is static, so the value is shared
     * by every fragment instance until clearPreferenceCache resets it.
     */
    private static Boolean cachedCategoryHierarchy;
    private static Boolean cachedAscendingOrder;
    private static Boolean cachedActivateAmountOnStart;
    protected ProgressDialog progressDialog;
    /**
     * Only ever changed through setDataChanged, and reported back by isSwipeable.
     */
    private boolean dataChanged = false;
    /**
     * Set through setUserVisible. When true, onResume and onHiddenChanged skip the title refresh
     * and the open-screen log, and setUserVisibleHint refreshes the title instead.
     */
    private boolean mainScreen = false;
    /**
     * True only between onStart and onResume, copied from MainActivity.isRestarted.
     */
    private boolean toolbarHidden = false;
    /**
     * True only between onStart and onResume, copied from MainActivity.isOrientationChanged.
     */
    private boolean compactLayout = false;
    /**
     * Built on first use by getAmountFormat and then reused for every amount it formats.
     */
    private static DecimalFormat amountFormat;

    /**
     * The base answer is always true.
     */
    protected boolean canShowContent() {
        return true;
    }

    protected void openStartScreen() {
        getMainActivity().openScreen(DashboardFragment.class);
    }

    @Override
    public void attachActivity(Activity activity) {
    }

    /**
     * Checks against the hosting activity, so it needs the fragment to be attached.
     */
    public boolean hasPermission(String permission) {
        return isPermissionGranted(getMainActivity(), permission);
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        // Starts as true so that a check which throws on an old platform still reports granted,
        // since permissions there are granted at install time.
        boolean result = true;
        try {
            // Any result other than PERMISSION_GRANTED counts as denied.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        } catch (Exception ex) {
            //on error report 'true' only for versions before Android 6.0
            if (Build.VERSION.SDK_INT >= 23) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Reads ACTIVATE_AMOUNT_ON_START once, defaulting to false, and serves the cached value
     * afterwards. A changed preference is seen only after clearPreferenceCache.
     */
    protected boolean isActivateAmountOnStart() {
        if (cachedActivateAmountOnStart == null) {
            cachedActivateAmountOnStart = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext()).getBoolean("ACTIVATE_AMOUNT_ON_START", false);
        }
        return cachedActivateAmountOnStart;
    }

    /**
     * Defaults to true when the preference was never saved. It is read once per process until
     * clearPreferenceCache runs.
     */
    public boolean isAscendingListOrder() {
        if (cachedAscendingOrder == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
            cachedAscendingOrder = sharedPreferences.getBoolean("ASCENDING_LIST_ORDER", true);
        }
        return cachedAscendingOrder.booleanValue();
    }

    /**
     * Defaults to true. When false, collectDescendantIds returns only the starting id and never
     * queries child rows.
     */
    public boolean isCategoryHierarchyInLists() {

        if (cachedCategoryHierarchy == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
            cachedCategoryHierarchy = sharedPreferences.getBoolean("CATEGORY_HIERARCHY_IN_LISTS", true);
        }
        return cachedCategoryHierarchy.booleanValue();
    }

    /**
     * Call after preferences change so that the next read of each cached flag goes back to
     * SharedPreferences.
     */
    public static void clearPreferenceCache() {
        cachedAscendingOrder = null;
        cachedCategoryHierarchy = null;
        cachedActivateAmountOnStart = null;
    }

    public void hapticFeedback(View v) {
        // The null check lets click handlers fire after detach without a NullPointerException.
        if (getMainActivity() != null) {
            getMainActivity().hapticFeedback(v);
        }
    }

    /**
     * Separate entry points for click and long-click handlers that both delegate to the same
     * feedback.
     */
    public void hapticOnClick(View v) {
        hapticFeedback(v);
    }

    public void hapticOnLongClick(View v) {
        hapticFeedback(v);
    }

    /**
     * Combines three conditions: the activity exists, the activity is not closing, and the
     * fragment is added. Use it before touching the activity or views from delayed work.
     */
    public boolean isAttachedAndRunning() {
        boolean result = false;
        if (getMainActivity() != null && !getMainActivity().isClosing() && isAdded()) {
            result = true;
        }
        return result;
    }

    /**
     * Replaces every occurrence, for example "dd.MM.yyyy" becomes "dd.MM.yy".
     */
    public static String toShortYearPattern(String pattern) {
        return pattern.replace("yyyy", "yy");
    }

    /**
     * Removes a leading weekday token with its dash, for example "EEE-dd.MM.yyyy" becomes
     * "dd.MM.yyyy".
     */
    public static String stripWeekdayPrefix(String pattern) {
        return pattern.replace("EEE-", "");
    }

    /**
     * Resolves through the application context, so it works without an attached activity.
     */
    public static int getColor(int colorResource) {
        return ContextCompat.getColor(HandyApplication.getAppContext(), colorResource);
    }

    public Drawable getDrawable(int id) {
        return loadDrawable(id);
    }

    public static Drawable loadDrawable(int id) {
        return ContextCompat.getDrawable(HandyApplication.getAppContext(), id);
    }

    public static int resolveThemeColor(Resources.Theme theme, int attributeColor) {
        TypedValue typedValue = new TypedValue();
        // Passing true follows attribute references to the final value. For a colour attribute,
        // data then holds the packed ARGB int.
        theme.resolveAttribute(attributeColor, typedValue, true);
        return typedValue.data;
    }

    /**
     * Same lookup as resolveThemeColor. It returns the raw data word for non-colour attributes
     * such as integers or flags.
     */
    public static int resolveThemeValue(Resources.Theme theme, int attributeValue) {
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(attributeValue, typedValue, true);
        return typedValue.data;
    }

    public static int resolveThemeResourceId(Resources.Theme theme, int attributeResourceId) {
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(attributeResourceId, typedValue, true);
        // resourceId is filled only when the attribute resolves to a resource. For a literal value
        // it stays 0.
        return typedValue.resourceId;
    }

    protected Long toCents(BigDecimal amount) {
        // longValue drops whatever fraction remains after scaling. For example, 12.345 becomes
        // 1234.5 and then 1234.
        return amount.multiply(hundred).longValue();
    }

    protected String formatAmountShort(BigDecimal amount) {
        // "#0.##" prints at most two decimals and drops trailing zeros, so 5.50 gives "5.5".
        // Rounding is DecimalFormat's default HALF_EVEN, and the separator comes from the default
        // locale.
        DecimalFormat decimalFormat = new DecimalFormat("#0.##");
        return decimalFormat.format(amount);
    }

    public String formatAmountTwoDecimals(BigDecimal amount) {
        // "#0.00" always prints two decimals, so 5 gives "5.00".
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        return decimalFormat.format(amount);
    }

    protected HashSet<Long> collectPartyIds(long partyId, int maxLevel) {
        return collectDescendantIds(partyId, maxLevel, "party");
    }

    protected HashSet<Long> collectCategoryIds(long categoryId, int maxLevel) {
        return collectDescendantIds(categoryId, maxLevel, "category");
    }

    protected HashSet<Long> collectGoodsIds(long goodsId, int maxLevel) {
        return collectDescendantIds(goodsId, maxLevel, "goods");
    }

    /**
     * Each pass selects rows whose parent_id is in the set gathered so far, so the set only grows.
     * Ids from earlier levels are matched again on every pass. The loop stops after maxLevel
     * passes or when a pass matches no rows at all. For example, start id 5 with maxLevel 2: the
     * first pass adds children 7 and 8, and the second queries parent_id IN ('5','7','8') and adds
     * their children too.
     */
    protected HashSet<Long> collectDescendantIds(long categoryId, int maxLevel, String table) {
        HashSet<Long> result = new HashSet<>();
        // The starting id is always part of the result, even when the hierarchy preference is off
        // or maxLevel is 0.
        result.add(categoryId);

        if (isCategoryHierarchyInLists()) {
            for (int level = 0; level < maxLevel; level++) {
                String whereClause = "parent_id IN " + toInClause(result);
                //records marked as deletable are skipped
                whereClause += " AND (deletable != '1' OR deletable IS NULL )";
                SQLiteDatabase localDatabase = HandyApplication.getDatabase().getReadableDatabase();
                Cursor cursor = localDatabase.query(table, null, whereClause, null, null, null,
                        null);
                // A pass that matches only already-known ids still counts as non-empty, so the
                // loop continues until maxLevel.
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        result.add(cursor.getLong(cursor.getColumnIndex("id")));
                    }
                    cursor.close();
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Produces a quoted SQL list such as ('5','7'). A length above 1 means something follows the
     * opening parenthesis, so commas go only between items. A null or empty set gives "()", and
     * item order follows HashSet iteration.
     */
    protected String toInClause(HashSet<Long> categoryIds) {
        StringBuilder params = new StringBuilder();
        params.append("(");
        if (categoryIds != null) {
            Iterator<Long> iterator = categoryIds.iterator();
            while (iterator.hasNext()) {
                Long categoryId = iterator.next();
                if (params.length() > 1) {
                    params.append(",");
                }
                params.append("'").append(categoryId).append("'");
            }
        }
        params.append(")");
        return params.toString();
    }

    /**
     * Adds qty to sub_items_qty and sets folder to 1 on the given row, then repeats for its
     * parent, so every ancestor receives the same delta. Recursion ends at an id of 0 or less, or
     * at an id with no row. For example, row 9 with parent 4, whose parent is 0, and qty 1: rows 9
     * and 4 each gain 1. A negative qty lowers the counts but still sets folder to 1.
     */
    protected void updateSubItemsQty(String table, SQLiteDatabase localDatabase, long categoryId, int qty) {
        if (categoryId > 0) {

            // The caller's database handle is used, so the updates run within whatever transaction
            // the caller has open.
            Cursor cursor = localDatabase.query(table, null, "id = '" + categoryId + "'", null, null, null,
                    null);
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int originalSubItemsQty = cursor.getInt(cursor.getColumnIndex("sub_items_qty"));
                    long parentId = cursor.getLong(cursor.getColumnIndex("parent_id"));
                    final SQLiteStatement effectiveTemplate;
                    String updatedCategorySQL = "UPDATE " + table + " SET folder =?,sub_items_qty =? WHERE id = ? ";
                    effectiveTemplate = localDatabase.compileStatement(updatedCategorySQL);
                    effectiveTemplate.bindLong(1, 1);
                    effectiveTemplate.bindLong(2, (originalSubItemsQty + qty));
                    effectiveTemplate.bindLong(3, categoryId);
                    effectiveTemplate.execute();
                    // The parent is read from the row before the update, and the recursion follows
                    // it upward.
                    updateSubItemsQty(table, localDatabase, parentId, qty);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public static BigDecimal getExchangeRate(Long currencyId, Long documentDate) {
        // When no history row exists, findExchangeRate returns "1", giving a rate of 1. A null or
        // empty stored rate becomes zero through parseAmountOrZero.
        String rateStr = findExchangeRate(currencyId, documentDate);
        return parseAmountOrZero(rateStr);
    }

    /**
     * Picks the newest rate whose modified value is at or before the document date. It relies on
     * ORDER BY modified DESC combined with LIMIT 1.
     */
    public static String findExchangeRate(Long currencyId, Long documentDate) {
        String exchangeRate = "1";
        String docDateString = String.valueOf(documentDate);
        String currencyIdStr = String.valueOf(currencyId);
        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("SELECT * FROM ").append("currency_rate_history");
        sqlSB.append(" WHERE ").append("currency_id").append(" = '").append(currencyIdStr).append("' ");
        sqlSB.append(" AND ").append("modified").append(" <= '").append(docDateString).append("' ");
        sqlSB.append("ORDER BY ").append("modified").append("  DESC");
        sqlSB.append(" LIMIT 1 ");
        SQLiteDatabase localDatabase = HandyApplication.getDatabase().getReadableDatabase();
        Cursor cursor = localDatabase.rawQuery(sqlSB.toString(), new String[]{});
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                exchangeRate = cursor.getString(cursor.getColumnIndex("rate"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exchangeRate;
    }

    /**
     * A rate that the caller already knows skips the database lookup. The product is not rounded:
     * 10.5 × 2.25 gives 23.625.
     */
    protected BigDecimal convertAmount(Long docDate, BigDecimal amount, Long currencyId, BigDecimal exchangeRateNullable) {
        BigDecimal exchangeRate = exchangeRateNullable;
        if (exchangeRate == null) {
            exchangeRate = getExchangeRate(currencyId, docDate);
        }
        return amount.multiply(exchangeRate);
    }

    /**
     * Converts through the two rates as amount × (from ÷ to). The ratio is rounded HALF_UP to 10
     * places and the product to 2 places. For example, 100 with from 2 and to 3 gives
     * 0.6666666667, then 66.66666667, then 66.67. A to-rate of zero makes divide throw
     * ArithmeticException.
     */
    protected BigDecimal convertAmountWithRates(Long docDate, BigDecimal amount, Long fromCurrencyId, Long toCurrencyId
            , BigDecimal fromExchangeRateNullable, BigDecimal toExchangeRateNullable) {
        BigDecimal fromExchangeRate = fromExchangeRateNullable;
        if (fromExchangeRate == null) {
            fromExchangeRate = getExchangeRate(fromCurrencyId, docDate);
        }
        BigDecimal toExchangeRate = toExchangeRateNullable;
        if (toExchangeRate == null) {
            toExchangeRate = getExchangeRate(toCurrencyId, docDate);
        }
        return amount.multiply(fromExchangeRate.divide(toExchangeRate, 10, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Groups thousands with a space and shows exactly two decimals. The pattern caps the fraction
     * at two digits and setMinimumFractionDigits forces two, so 1234567.5 gives "1 234 567.50".
     * The decimal separator still comes from the default locale.
     */
    public static DecimalFormat getAmountFormat() {
        if (amountFormat == null) {
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setGroupingSeparator(' ');
            amountFormat = new DecimalFormat("#,###,###,###.##", otherSymbols);
            amountFormat.setMinimumFractionDigits(2);
        }
        return amountFormat;
    }

    public static long currentTimeMillis() {
        return new Date().getTime();
    }

    /**
     * Maps 0 to null so that zero and absence are handled alike by callers.
     */
    public static Long nullIfZero(Long value) {
        Long result = value;
        if (value == null || value.longValue() == 0) {
            result = null;
        }
        return result;
    }

    public static BigDecimal parseAmountOrZero(String amountStr) {
        BigDecimal result = BigDecimal.ZERO;
        // Only null and "" short-circuit to zero. Any other text that is not a number makes
        // parseAmount throw NumberFormatException.
        if (amountStr != null && !"".equals(amountStr)) {
            result = parseAmount(amountStr);
        }
        return result;
    }

    /**
     * Divides to scale 2 with HALF_UP, so 1234 gives 12.34. cents must be non-null because it is
     * unboxed.
     */
    protected BigDecimal centsToAmount(Long cents) {
        BigDecimal result = new BigDecimal(cents.longValue());
        result = result.divide(hundred, 2, RoundingMode.HALF_UP);
        return result;
    }

    protected String formatStoredAmount(String source) {
        String result = "0";
        // Null or empty input returns the plain text "0", not a five-decimal zero.
        if (source != null && !"".equals(source)) {
            result = formatAmountPrecise(parseAmount(source));
        }
        return result;
    }

    /**
     * The minimum of 5 exceeds the pattern's maximum of 2, so DecimalFormat raises the maximum to
     * 5 as well. The output then always has five decimals, so 12.3 gives "12.30000".
     */
    protected String formatAmountPrecise(BigDecimal amount) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setGroupingSeparator(' ');
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###,###.##", otherSymbols);
        decimalFormat.setMinimumFractionDigits(5);
        return decimalFormat.format(amount);
    }

    public static BigDecimal parseAmount(String source) {
        // Strips every space used as grouping and turns every comma into a dot, so "1 234,5"
        // parses as 1234.5. Text that has both a comma and a dot, such as "1,234.5", ends up with
        // two dots and throws NumberFormatException.
        return new BigDecimal(source.replaceAll(" ", "").replaceAll(",", "."));
    }

    public static String formatAmountString(String source) {
        // Starts from the formatted zero so that null or empty input still yields a formatted
        // amount.
        String result = getAmountFormat().format(BigDecimal.ZERO);
        if (source != null && !"".equals(source)) {
            BigDecimal amount = parseAmount(source);
            result = getAmountFormat().format(amount);
        }
        return result;
    }

    public static String formatBigDecimal(BigDecimal bd) {
        // Null is formatted exactly like zero.
        return bd == null ? getAmountFormat().format(BigDecimal.ZERO) : getAmountFormat().format(bd);
    }

    /**
     * Divides to 10 places and leaves the rounding to the shared two-decimal formatter, so 123456
     * gives "1 234.56". cents must be non-null.
     */
    public static String formatCentsAmount(Long cents) {
        BigDecimal amountBd = new BigDecimal(cents.longValue());
        amountBd = amountBd.divide(hundred, 10, RoundingMode.HALF_UP);
        return getAmountFormat().format(amountBd);
    }

    @Override
    public void setSheetListener(SyncRecord record) {
    }

    /**
     * Returns null when the fragment is not attached. Callers without a null check assume an
     * attached state.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    protected String getStringResource(String alias) {
        // Looks up a string resource by its name at runtime. An unknown name yields id 0, and
        // getString then throws Resources.NotFoundException.
        int aliasResId = getResources().getIdentifier(alias,
                "string", getActivity().getPackageName());
        return getString(aliasResId);
    }

    @Override
    public String getTitle() {
        // Falls back to the fully qualified class name.
        return this.getClass().getName();
    }

    @Override
    public boolean isSwipeable() {
        // Reports the dataChanged flag set through setDataChanged.
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public String getAppName() {
        return getActivity().getString(R.string.app_name);
    }

    @Override
    public int getMenuResId() {
        return R.string.app_name;
    }

    /**
     * Gives the drawer its pending title at once, then sets the toolbar title 300 ms later on the
     * current thread's Handler.
     */
    protected void updateActionBarTitle() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            DrawerFragment drawerFragment = getMainActivity().getDrawer();
            if (drawerFragment != null) {
                drawerFragment.setPendingTitle(getAppName());
            }
            final ActionBar titleBar = actionBar;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // The delayed task checks the activity and fragment again because the fragment
                    // may have been detached or the activity closed during the delay.
                    if (getMainActivity() != null && !getMainActivity().isClosing() && isFragmentAdded()) {
                        titleBar.setTitle(getAppName());
                    }
                }
            }, 300);
        }
    }

    /**
     * Wraps isAdded so that the delayed title task can call it.
     */
    protected boolean isFragmentAdded() {
        return isAdded();
    }

    protected ActionBar getActionBar() {
        return getMainActivity() == null ? null : getMainActivity().getSupportActionBar();
    }

    @Override
    public void setUserVisibleHint(boolean b) {
        super.setUserVisibleHint(b);
        // The title is refreshed only when the fragment becomes visible while it is marked as the
        // main screen.
        if (b && isMainScreen()) {
            updateActionBarTitle();
        }
    }

    @Override
    public void onHiddenChanged(boolean visible) {
        super.onHiddenChanged(visible);
        // The framework passes true when the fragment becomes hidden, so this branch runs when a
        // non-main screen is shown again.
        if (!visible && !isMainScreen()) {
            updateActionBarTitle();
            //log the opened screen
            if (!(this instanceof HomeFragment) && !(this instanceof DashboardFragment)
                    && !(this instanceof OrganizerFragment)) {
                MainActivity activity = getMainActivity();
                if (activity != null) {
                    // This is the title the bar shows at this moment, because updateActionBarTitle
                    // applies its own title only after 300 ms.
                    String title = getActionBar() == null ? "noTitle" : getActionBar().getTitle().toString();
                    activity.logStatistic(EventSource.MENU, MenuAction.OPEN, title + "_" + getClass().getName());
                }
            }
        }
    }

    protected boolean isToolbarHidden() {
        return toolbarHidden;
    }

    protected boolean isCompactLayout() {
        return compactLayout;
    }

    public static int parseColorOrDefault(String color) {
        return parseColorOrRandom(color, false);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for text it cannot parse. Null or blank
     * input returns R.color.task_priority_urgent unless a random colour is requested.
     */
    public static int parseColorOrRandom(String color, boolean randomIfEmptyOrNull) {
        int result = R.color.task_priority_urgent;
        if (color != null && !"".equals(color.trim())) {
            result = Color.parseColor(color);
        } else {
            if (randomIfEmptyOrNull) {
                result = Color.parseColor(randomColorHex());
            }
        }
        return result;
    }

    public static String randomColorHex() {
        // Each channel stays between 20 and 219, so random colours avoid both pure black and pure
        // white.
        final int color = Color.rgb(randomChannel(), randomChannel(), randomChannel());
        return ColorPickerBox.colorToString(color);
    }

    private static int randomChannel() {
        // Math.random is in [0, 1), so the product is below 200 and the cast truncates: 0.999
        // gives 20 + 199 = 219.
        return (int) (20 + 200 * Math.random());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Captured here and cleared in onResume, so these flags are true only in code that runs
        // between the two callbacks.
        toolbarHidden = getMainActivity().isRestarted();
        compactLayout = getMainActivity().isOrientationChanged();
    }

    /**
     * Fixed epoch-millisecond constant. getMigrationTimestamp returns the same value.
     */
    public static long getCutoverTimestamp() {
        //2019-03-08 23:15:00 UTC
        long cutoverTimestamp = 1552086900000L;
        return cutoverTimestamp;
    }

    @Override
    public void onResume() {
        // The title is refreshed before super.onResume, and only for screens that are not marked
        // as the main screen.
        if (!isMainScreen()) {
            updateActionBarTitle();
        }
        super.onResume();
        //log the opened screen
        if (!isMainScreen() && !(this instanceof HomeFragment) && !(this instanceof DashboardFragment)
                && !(this instanceof OrganizerFragment)) {
            getMainActivity().logStatistic(EventSource.MENU, MenuAction.OPEN,
                    getActionBar().getTitle() + "_" + getClass().getName());
        }
        // Clearing happens after the flags may have been used in this resume, so later resumes see
        // a normal start.
        getMainActivity().clearRestarted();
        toolbarHidden = false;
        compactLayout = false;
        // Runs on every resume. Whether anything is shown is decided inside MainActivity.
        getMainActivity().showPasswordScreen();
    }

    public void showActionMessage(String message, View.OnClickListener listener, String actionText) {
        // Messages asked for after detach are silently dropped.
        if (getActivity() != null) {
            getMainActivity().showSnackbarWithAction(message, listener, actionText);
        }
    }

    public void showShortToast(String message) {
        if (getActivity() != null) {
            getMainActivity().showSnackbar(message);
        }
    }

    /**
     * Posts to the UI thread so background work can call it. It does nothing if the fragment is
     * already detached.
     */
    protected void showMessageOnUiThread(final String message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    showShortToast(message);
                }
            });
        }
    }

    public void showDialogMessage(String message) {
        if (getActivity() != null) {
            getMainActivity().showMessage(message);
        }
    }

    protected void shakeView(View view) {
        // Loads the shake animation with the activity as context, so it needs an attached
        // fragment.
        view.startAnimation(AnimationUtils.loadAnimation(getMainActivity(), R.anim.shake));
    }

    public boolean isAnimationEnabled() {
        boolean result = false;
        // Reports false whenever the fragment is detached.
        if (getMainActivity() != null && getMainActivity().isAnimationEnabled()) {
            result = true;
        }
        return result;
    }

    public boolean isListAnimationEnabled() {
        boolean result = false;
        // Reports false whenever the fragment is detached.
        if (getMainActivity() != null && getMainActivity().isListAnimationEnabled()) {
            result = true;
        }
        return result;
    }

    /**
     * Uses the window token of the fragment's root view. It does nothing before the view exists or
     * after it is destroyed.
     */
    protected void hideKeyboard() {
        View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * SHOW_FORCED with HIDE_IMPLICIT_ONLY shows the keyboard when it is hidden and hides it when
     * it is shown.
     */
    protected void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public boolean isMainScreen() {
        return mainScreen;
    }

    @Override
    public void setUserVisible(boolean visible) {
        // This flag is what isMainScreen reports and what the title and logging logic branches on.
        mainScreen = visible;
    }

    /**
     * Counts as offline when there is no active network, or when its type is none of Wi-Fi,
     * Ethernet or mobile. It checks only the type, not isConnected.
     */
    public static boolean isOffline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo == null) || !(activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                || activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET
                || activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Shows the message through the activity's UI-thread helper, so it can run off the main
     * thread. It returns true when offline.
     */
    public static boolean warnIfOffline(MainActivity context) {
        boolean result = isOffline(context.getApplicationContext());
        if (result) {
            context.showMessageOnUiThread(context.getString(R.string.no_internet_connection));
        }
        return result;
    }

    /**
     * Returns 3 for Ethernet, 2 for Wi-Fi, 1 for mobile, and 0 for no connection, a disconnected
     * network or any other type.
     */
    protected int getConnectionType() {
        int result = 0;
        ConnectivityManager connectivityManager = (ConnectivityManager) getMainActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                result = 3;
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                result = 2;
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Shows a dialog while attached. Otherwise it falls back to a toast built from the application
     * context.
     */
    protected void showMessageOrQueue(String message) {
        if (getActivity() != null) {
            showDialogMessage(message);
        } else {
            BaseActivity.showCustomToast(HandyApplication.getAppContext(),
                    message, true);
        }
    }

    /**
     * Builds text of the form "Label. Account. c4 -> c3 -> c2 -> category." followed by an
     * optional tax suffix. category_name, account_name, direction and the three tax columns must
     * exist in the cursor. The category_2 to category_4 columns are optional, because
     * getColumnIndex returns -1 when a column is absent.
     */
    public String describeTransaction(Cursor cursor) {
        String category = cursor.getString(cursor.getColumnIndex("category_name"));
        String category2 = null;
        String category3 = null;
        String category4 = null;
        int colIndex = cursor.getColumnIndex("category_2_name");
        if (colIndex >= 0) {
            category2 = cursor.getString(colIndex);
        }
        colIndex = cursor.getColumnIndex("category_3_name");
        if (colIndex >= 0) {
            category3 = cursor.getString(colIndex);
        }
        colIndex = cursor.getColumnIndex("category_4_name");
        if (colIndex >= 0) {
            category4 = cursor.getString(colIndex);
        }
        String account = cursor.getString(cursor.getColumnIndex("account_name"));
        String direction = cursor.getString(cursor.getColumnIndex("direction"));
        String taxAmount = cursor.getString(cursor.getColumnIndex("tax_amount"));
        String taxCurrency = cursor.getString(cursor.getColumnIndex("tax_currency_name"));
        String taxCategory = cursor.getString(cursor.getColumnIndex("tax_category_name"));

        StringBuilder sb = new StringBuilder();
        sb.append(getString(DocumentType.labelResIdFromCode(direction)));
        sb.append(". ");
        if (account != null) {
            sb.append(account);
            sb.append(". ");
        }

        // Levels are joined in the fixed order 4, 3, 2 and then category_name. Missing or empty
        // levels are skipped, so only category_2_name "Food" and category "Bread" give "Food ->
        // Bread.".
        StringBuilder categoryBreadCrumb = new StringBuilder();

        if (category4 != null && !"".equals(category4)) {
            categoryBreadCrumb.append(category4);
            categoryBreadCrumb.append(" -> ");
        }

        if (category3 != null && !"".equals(category3)) {
            categoryBreadCrumb.append(category3);
            categoryBreadCrumb.append(" -> ");
        }

        if (category2 != null && !"".equals(category2)) {
            categoryBreadCrumb.append(category2);
            categoryBreadCrumb.append(" -> ");
        }
        if (category != null) {
            categoryBreadCrumb.append(category);
            categoryBreadCrumb.append(".");
        }
        sb.append(categoryBreadCrumb.toString());


        // The tax part is added only when tax_amount parses above zero, and the raw stored text is
        // appended without reformatting.
        if (BigDecimal.ZERO.compareTo(parseAmountOrZero(taxAmount)) < 0) {
            sb.append(" + ");
            sb.append(taxAmount);
            sb.append(" ");
            sb.append(taxCurrency);
            sb.append(" ");
            sb.append(taxCategory);
        }
        return sb.toString();
    }

    /**
     * Moves the date forward by one period of the repetition code. A null, empty or unknown code
     * returns the date unchanged. For example, WEEKLY adds 7 days and QUARTERLY adds 3 months.
     */
    protected long nextRecurringDate(String repetition, long originalDocDate) {
        long nextTimestamp = originalDocDate;
        if (repetition != null && !"".equals(repetition)) {
            if (Repetition.DAILY.getCode().equals(repetition)) {
                nextTimestamp = DateUtils.addDays(new Date(originalDocDate), 1).getTime();
            } else if (Repetition.WEEKLY.getCode().equals(repetition)) {
                nextTimestamp = DateUtils.addDays(new Date(originalDocDate), 7).getTime();
            } else if (Repetition.BIWEEKLY.getCode().equals(repetition)) {
                nextTimestamp = DateUtils.addDays(new Date(originalDocDate), 14).getTime();
            } else if (Repetition.MONTHLY.getCode().equals(repetition)) {
                nextTimestamp = DateUtils.addMonths(new Date(originalDocDate), 1).getTime();
            } else if (Repetition.QUARTERLY.getCode().equals(repetition)) {
                nextTimestamp = DateUtils.addMonths(new Date(originalDocDate), 3).getTime();
            } else if (Repetition.YEARLY.getCode().equals(repetition)) {
                nextTimestamp = DateUtils.addYears(new Date(originalDocDate), 1).getTime();
            }
        }
        return nextTimestamp;
    }

    /**
     * Advances both the payment date and the original document date by one period. The caller's
     * nextDate is stored as doc_date and the advanced payment date as next_date. reminder_date is
     * computed from the reminder type and both advanced dates. It returns the advanced payment
     * date.
     */
    protected long updatePaymentTemplateDates(SQLiteDatabase localDatabase, String repetition, String reminderType, long paymentDate, long originalDocDate, long templateId, long nextDate) {
        long nextPaymentDate = nextRecurringDate(repetition, paymentDate);
        // This advanced date is used only to compute the reminder time.
        long nextOriginalDocDate = nextRecurringDate(repetition, originalDocDate);
        String updatePaymentTemplateSQL = "UPDATE " + "payment_template" + " SET " + "doc_date" + " =?," + "next_date" + " =?," + "reminder_date" + " =?" + " WHERE " + "id" + " = ? ";
        SQLiteStatement effectiveTemplate = localDatabase.compileStatement(updatePaymentTemplateSQL);
        effectiveTemplate.bindLong(1, nextDate);
        effectiveTemplate.bindLong(2, nextPaymentDate);
        effectiveTemplate.bindLong(3, TaskFragment.computeReminderTime(reminderType, nextPaymentDate, nextOriginalDocDate));
        effectiveTemplate.bindLong(4, templateId);
        effectiveTemplate.execute();
        // Runs after the row is written, so anything HomeFragment rebuilds sees the new dates.
        HomeFragment.invalidateTemplates();
        return nextPaymentDate;
    }

    /**
     * Same constant as getCutoverTimestamp.
     */
    public static long getMigrationTimestamp() {
        return 1552086900000L;
    }

    /**
     * Gives "party -> amount currency". Each part is omitted when its column is null, and a null
     * or empty amount prints as the formatted zero.
     */
    public String describeParty(Cursor cursor) {
        String partyName = cursor.getString(cursor.getColumnIndex("party_name"));
        String amount = cursor.getString(cursor.getColumnIndex("amount"));
        String currency = cursor.getString(cursor.getColumnIndex("currency_name"));
        StringBuilder sb = new StringBuilder();
        if (partyName != null) {
            sb.append(partyName);
            sb.append(" -> ");
        }
        sb.append(formatAmountString(amount));
        if (currency != null) {
            sb.append(" ");
            sb.append(currency);
        }
        return sb.toString();
    }

    /**
     * Returns the same icon for every row, regardless of the cursor.
     */
    public int getDeviceIndicatorIcon(Cursor cursor) {
        return R.drawable.doc_list_indicator_device;
    }

    public int getDatabaseIndicatorIcon(Cursor cursor) {
        return R.drawable.doc_list_indicator_database;
    }

    /**
     * The transfer check comes before the incoming check. Any other type gets the minus icon.
     */
    public int getTypeIndicatorIcon(Cursor cursor) {
        String type = cursor.getString(cursor.getColumnIndex("type"));
        int result = R.drawable.doc_list_indicator_minus;
        if (DocumentType.isTransferCode(type)) {
            result = R.drawable.doc_list_indicator_transfer;
        } else if (DocumentType.isIncomingCode(type)) {
            result = R.drawable.doc_list_indicator_plus;
        }
        return result;
    }

    /**
     * Incoming direction codes get the plus icon, and everything else gets minus.
     */
    public int getDirectionIndicatorIcon(Cursor cursor) {
        String direction = cursor.getString(cursor.getColumnIndex("direction"));
        int result = R.drawable.doc_list_indicator_minus;
        if (DocumentType.isIncomingCode(direction)) {
            result = R.drawable.doc_list_indicator_plus;
        }
        return result;
    }

    /**
     * Amount goes through the space-grouped two-decimal formatter, and the currency name is
     * appended when present.
     */
    public String describeAmount(Cursor cursor) {
        String amount = cursor.getString(cursor.getColumnIndex("amount"));
        String currency = cursor.getString(cursor.getColumnIndex("currency_name"));
        StringBuilder sb = new StringBuilder();
        sb.append(formatAmountString(amount));
        if (currency != null) {
            sb.append(" ");
            sb.append(currency);
        }
        return sb.toString();
    }

    public int getTransferIndicatorIcon(Cursor cursor) {
        return R.drawable.doc_list_indicator_transfer;
    }

    /**
     * Gives "from -> to." plus the same tax suffix rule as describeTransaction. The destination
     * account is always appended.
     */
    public String describeAccountTransfer(Cursor cursor) {
        String accountTo = cursor.getString(cursor.getColumnIndex("account_to_name"));
        String accountFrom = cursor.getString(cursor.getColumnIndex("account_name"));
        String taxAmount = cursor.getString(cursor.getColumnIndex("tax_amount"));
        String taxCurrency = cursor.getString(cursor.getColumnIndex("tax_currency_name"));
        String taxCategory = cursor.getString(cursor.getColumnIndex("tax_category_name"));

        StringBuilder sb = new StringBuilder();
        if (accountFrom != null) {
            sb.append(accountFrom);
            sb.append(" -> ");
        }
        sb.append(accountTo);
        sb.append(".");
        if (BigDecimal.ZERO.compareTo(parseAmountOrZero(taxAmount)) < 0) {
            sb.append(" + ");
            sb.append(taxAmount);
            sb.append(" ");
            sb.append(taxCurrency);
            sb.append(" ");
            sb.append(taxCategory);
        }
        return sb.toString();
    }

    /**
     * A blank or whitespace-only amount is replaced with "0" before formatting, so parseAmount is
     * never handed an empty string. The text always ends with a period.
     */
    public String describeStorePurchase(Cursor cursor) {
        String partyName = cursor.getString(cursor.getColumnIndex("store_name"));
        String amount = cursor.getString(cursor.getColumnIndex("amount"));
        String currency = cursor.getString(cursor.getColumnIndex("currency_name"));
        StringBuilder sb = new StringBuilder();
        if (partyName != null) {
            sb.append(partyName);
            sb.append(" -> ");
        }
        if (amount == null || "".equals(amount.trim())) {
            amount = "0";
        }
        sb.append(formatAmountString(amount));
        if (currency != null) {
            sb.append(" ");
            sb.append(currency);
        }
        sb.append(".");
        return sb.toString();
    }

    public int getMinusIndicatorIcon(Cursor cursor) {
        return R.drawable.doc_list_indicator_minus;
    }

    /**
     * Joins the account label, account name and comment.
     */
    public String describeAccountNote(Cursor cursor) {
        String note = cursor.getString(cursor.getColumnIndex("comment"));
        String accountName = cursor.getString(cursor.getColumnIndex("account_name"));
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.account_lbl)).append(" ").append(accountName).append(". ").append(note);
        return sb.toString();
    }

    /**
     * Same layout as describeParty, but it reads borrower_name.
     */
    public String describeBorrower(Cursor cursor) {
        String borrowerName = cursor.getString(cursor.getColumnIndex("borrower_name"));
        String amount = cursor.getString(cursor.getColumnIndex("amount"));
        String currency = cursor.getString(cursor.getColumnIndex("currency_name"));
        StringBuilder sb = new StringBuilder();
        if (borrowerName != null) {
            sb.append(borrowerName);
            sb.append(" -> ");
        }
        sb.append(formatAmountString(amount));
        if (currency != null) {
            sb.append(" ");
            sb.append(currency);
        }
        return sb.toString();
    }

    public String describeName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("name"));
    }

    /**
     * Maps the EMAIL, SHOPPING and CALL task codes to their icons. Any other type, including null,
     * gets the note icon.
     */
    public int getNoteTypeIcon(Cursor cursor) {
        String type = cursor.getString(cursor.getColumnIndex("type"));
        int result = R.drawable.doc_list_indicator_note;
        if (TaskType.EMAIL.getCode().equals(type)) {
            result = R.drawable.doc_list_indicator_email;
        } else if (TaskType.SHOPPING.getCode().equals(type)) {
            result = R.drawable.doc_list_indicator_shopping;
        } else if (TaskType.CALL.getCode().equals(type)) {
            result = R.drawable.doc_list_indicator_call;
        }
        return result;
    }

    /**
     * Same mapping as getDirectionIndicatorIcon.
     */
    public int getDirectionIcon(Cursor cursor) {
        String type = cursor.getString(cursor.getColumnIndex("direction"));
        return DocumentType.isIncomingCode(type) ? R.drawable.doc_list_indicator_plus : R.drawable.doc_list_indicator_minus;
    }

    /**
     * return_date holds epoch milliseconds and is formatted with the caller's SimpleDateFormat.
     */
    public String describeReturn(Cursor cursor, SimpleDateFormat dateFormat) {
        Long documentDate = cursor.getLong(cursor.getColumnIndex("return_date"));
        String type = cursor.getString(cursor.getColumnIndex("direction"));
        StringBuilder sb = new StringBuilder();
        sb.append(getString(DocumentType.labelResIdFromCode(type)));
        sb.append(". ");
        sb.append(getString(R.string.return_date_lbl)).append(" ").append(dateFormat.format(new Date(documentDate)));
        return sb.toString();
    }

    /**
     * Gives "status. priority. party. due date". The party is skipped when it is null or empty,
     * and due_date is read as epoch milliseconds.
     */
    public String describeTask(Cursor cursor, SimpleDateFormat dateFormat) {
        String status = cursor.getString(cursor.getColumnIndex("status"));
        String priority = cursor.getString(cursor.getColumnIndex("priority"));
        String borrowerName = cursor.getString(cursor.getColumnIndex("party_name"));
        Long dueDate = cursor.getLong(cursor.getColumnIndex("due_date"));
        StringBuilder sb = new StringBuilder();
        sb.append(getString(DocumentStatus.fromCode(status).getLabelResId()));
        sb.append(". ");
        sb.append(getString(TaskPriority.fromCode(priority).getLabelResId()));
        sb.append(". ");
        if (borrowerName != null && !"".equals(borrowerName)) {
            sb.append(borrowerName);
            sb.append(". ");
        }
        sb.append(getString(R.string.due_date_lbl)).append(" ").append(dateFormat.format(new Date(dueDate)));
        return sb.toString();
    }

    /**
     * Produces the same text as describeAmount for the same row.
     */
    public String describeAmountWithCurrency(Cursor cursor) {
        String amount = cursor.getString(cursor.getColumnIndex("amount"));
        String currency = cursor.getString(cursor.getColumnIndex("currency_name"));
        StringBuilder sb = new StringBuilder();
        sb.append(formatAmountString(amount));
        if (currency != null) {
            sb.append(" ");
            sb.append(currency);
        }
        return sb.toString();
    }

    public int getExchangeIndicatorIcon(Cursor cursor) {
        return R.drawable.doc_list_indicator_exchange;
    }

    /**
     * Shows only the receiving side, meaning amount_to and currency_to_name, after the "from ->
     * to" accounts. The tax suffix follows the same rule as describeTransaction.
     */
    public String describeExchange(Cursor cursor) {
        String accountName = cursor.getString(cursor.getColumnIndex("account_name"));
        String accountToName = cursor.getString(cursor.getColumnIndex("account_to_name"));
        String amountTo = cursor.getString(cursor.getColumnIndex("amount_to"));
        String currencyTo = cursor.getString(cursor.getColumnIndex("currency_to_name"));

        String taxAmount = cursor.getString(cursor.getColumnIndex("tax_amount"));
        String taxCurrency = cursor.getString(cursor.getColumnIndex("tax_currency_name"));
        String taxCategory = cursor.getString(cursor.getColumnIndex("tax_category_name"));


        StringBuilder sb = new StringBuilder();
        if (accountName != null) {
            sb.append(accountName);
            sb.append(" -> ");
        }
        if (accountToName != null) {
            sb.append(accountToName);
            sb.append(" ");
        }
        sb.append(formatAmountString(amountTo));
        if (currencyTo != null) {
            sb.append(" ");
            sb.append(currencyTo);
        }


        if (BigDecimal.ZERO.compareTo(parseAmountOrZero(taxAmount)) < 0) {
            sb.append(" + ");
            sb.append(taxAmount);
            sb.append(" ");
            sb.append(taxCurrency);
            sb.append(" ");
            sb.append(taxCategory);
        }
        return sb.toString();
    }

    /**
     * Reads the private CONFIGURATION_VALUES preferences. It returns the text "ERROR" when
     * currency_name was never stored.
     */
    public static String getDefaultCurrencyName(MainActivity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        String currencyName = sharedPreferences.getString("currency_name", "ERROR");
        return currencyName;
    }

    /**
     * Looks up literal_code for the stored currency_id. If no currency row matches, moveToFirst
     * fails and getString throws CursorIndexOutOfBoundsException.
     */
    public static String getDefaultCurrencyCode(MainActivity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        long currencyId = sharedPreferences.getLong("currency_id", 0L);
        SQLiteDatabase localDatabase = HandyApplication.getDatabase().getReadableDatabase();
        Cursor cursor = localDatabase.query("currency", null, "id = '" + currencyId + "'", null, null, null,
                null);
        cursor.moveToFirst();
        String currencyCode = cursor.getString(cursor.getColumnIndex("literal_code"));
        cursor.close();
        return currencyCode;
    }

    /**
     * Maps currency id to code for every currency whose code is exactly three characters and
     * differs from defaultCurrencyCode. Rows with deletable = '1' are excluded.
     * defaultCurrencyCode must be non-null.
     */
    public static HashMap<Long, String> getCurrencyCodesExcept(String defaultCurrencyCode) {
        HashMap<Long, String> result = new HashMap<Long, String>();
        final SQLiteDatabase localDatabase = HandyApplication.getDatabase().getReadableDatabase();
        Cursor cursor = localDatabase.query("currency", null, " (deletable != '1' OR deletable is null )", null, null, null,
                null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String currencyCode = cursor.getString(cursor.getColumnIndex("literal_code"));
                    Long currencyId = cursor.getLong(cursor.getColumnIndex("id"));
                    if (!defaultCurrencyCode.equals(currencyCode)) {
                        if(currencyCode!=null && currencyCode.length()==3) {
                            result.put(currencyId, currencyCode);
                        }
                    }
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Appends exactly two dots to the layout with id R.id.dots, so each call adds two more views.
     * The tint comes from the FAB background attribute when floating is true, and from the toolbar
     * colour otherwise. Margins are 5 pixels on the left and right.
     */
    protected ArrayList<ImageView> createPagerDots(View rootView, boolean floating) {
        final ArrayList<ImageView> dots = new ArrayList<ImageView>();
        LinearLayout dotsLayout = (LinearLayout) rootView.findViewById(R.id.dots);
        for (int i = 0; i < 2; i++) {
            ImageView imageView = new ImageView(getMainActivity().getApplicationContext());
            imageView.setImageDrawable(getDrawable(R.drawable.pager_dot_not_selected));
            if (floating) {
                imageView.setColorFilter(resolveThemeColor(getMainActivity().getTheme(),
                        R.attr.handyFabBackground));
            } else {
                imageView.setColorFilter(resolveThemeColor(getMainActivity().getTheme(),
                        R.attr.handyToolBarColor));
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 0, 5, 0);
            dotsLayout.addView(imageView, layoutParams);
            dots.add(imageView);
        }
        return dots;
    }

    /**
     * Expects at least two dots. A pageIndex outside 0 and 1 leaves both dots unselected.
     */
    protected void selectPagerDot(final ArrayList<ImageView> dots, int pageIndex) {
        for (int i = 0; i < 2; i++) {
            int resourceId = R.drawable.pager_dot_not_selected;
            if (i == pageIndex) {
                resourceId = R.drawable.pager_dot_selected;
            }
            Drawable dotDrawable = getDrawable(resourceId);
            dots.get(i).setImageDrawable(dotDrawable);
        }
    }
}
