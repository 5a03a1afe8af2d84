/*
 * Base for report screens that share a slide-down filter panel, a save-settings panel shown over
 * it, and a refresh and filter options menu. Subclasses supply the chart reset, the report
 * refresh, the filter loading and the extra columns written when settings are saved, and this
 * class calls them at fixed points. setupViews must run first, because every panel method
 * dereferences filterView and settingsView. Each show or hide step clears or moves the activity's
 * outside-touch registration, so a touch outside closes the panel on top. Saved settings become
 * rows in report_settings and are read back through querySettings.
 */
package com.beldetec.budget.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.view.menu.MenuBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.widget.SpinnerBox;
import com.beldetec.budget.widget.TextBox;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public abstract class BaseReportFragment extends BaseBudgetFragment implements BaseActivity.OutsideTouchListener{
    public static final BigDecimal HUNDRED = new BigDecimal(100);
    protected View filterView;

    protected View settingsView;
    private DecimalFormat decimalFormat;

    /**
     * 30 * 60 = 1800. The field is static and mutable, so a change reaches every report fragment.
     */
    protected static int refreshInterval = 30 * 60;

    /**
     * Length of the charts' opening animation, in milliseconds.
     */
    protected static int animationDuration = 1000;

    /**
     * Called when a touch outside closes the filter panel, right after hideFilter.
     */
    protected abstract void resetChart();

    /**
     * Called by the filter OK button, the refresh action view and the refresh menu item.
     */
    public abstract void refreshReport();

    /**
     * Adds the subclass's own filter columns to values. The common columns are already set, and
     * the row is inserted right after this returns.
     */
    protected abstract void saveSettings(ContentValues values);

    /**
     * Its code is stored as report_code in each saved settings row.
     */
    public abstract ReportType2 getReportType();

    /**
     * Requires existing arguments. Clears every argument, so only the settings id remains, or
     * nothing when id is null, then has the subclass reload its filter from them.
     */
    public void setSettingsId(Long id){
        Bundle b = getArguments();
        b.clear();
        if(id != null){
            b.putLong("BUNDLE_ARGUMENT_SETTINGS_ID", id);
        }else{
            b.remove("BUNDLE_ARGUMENT_SETTINGS_ID");
        }
        loadFilterArguments();
    }

    /**
     * Reads the filter state from the arguments. It runs after each setSettingsId.
     */
    protected abstract void loadFilterArguments();

    /**
     * Builds the format once, on first use. US symbols fix the decimal mark to '.', with a space
     * between thousand groups: 1234567.891 gives "1 234 567.89" (rounded half-even) and 0 gives
     * "0.00".
     */
    protected String formatAmount(BigDecimal amount){
        if(decimalFormat == null){
            decimalFormat = new DecimalFormat("#,##0.00");
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
            symbols.setGroupingSeparator(' ');
            decimalFormat.setDecimalFormatSymbols(symbols);
        }
        return decimalFormat.format(amount);
    }

    /**
     * Joins ids with commas and no spaces: {3, 7, 12} gives "3,7,12", and an empty array gives an
     * empty string.
     */
    protected String joinIds(long[] ids){
        StringBuilder res = new StringBuilder();
        boolean isFirst = true;
        for(long id : ids){
            if(isFirst){
                isFirst = false;
            }else{
                res.append(",");
            }
            res.append(id);
        }
        return res.toString();
    }

    /**
     * When isTodayVsCurrent is true, the period spinner gets the range choices from
     * getCurrentPeriods; otherwise it gets the end-date choices from getTodayPeriods.
     */
    protected void setupViews(View view, boolean isTodayVsCurrent) {
        filterView = view.findViewById(R.id.filter);
        ((Button) filterView.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hapticOnLongClick(v);
                // OK applies the filter: it closes both panels and then refreshes the report.
                saveFilterState();
            }
        });
        ImageView saveButton = (ImageView) filterView.findViewById(R.id.saveButton);
        saveButton.setColorFilter(BaseBudgetFragment.resolveThemeColor(getContext().getTheme(),  R.attr.handyButtonColor ), PorterDuff.Mode.SRC_ATOP);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hapticOnLongClick(v);
                showSaveSettings();
            }
        });

        settingsView = view.findViewById(R.id.save_settings);
        ((SpinnerBox) settingsView.findViewById(R.id.date_type)).populate(
                isTodayVsCurrent? getCurrentPeriods() : getTodayPeriods(), null);

        Button saveCompletelyButton = (Button) settingsView.findViewById(R.id.saveCompletelyButton);
        saveCompletelyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hapticOnLongClick(v);
                saveReportSettings();
            }
        });
        ImageView closeSaveButton = (ImageView) settingsView.findViewById(R.id.closeSave);
        closeSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hapticOnLongClick(v);
                closeSaveSettings();
            }
        });

    }

    /**
     * End-date choices, resolved with DatePeriod.resolveEnd. FIXED_DATE keeps the stored date, and
     * the list order is the spinner order.
     */
    public ArrayList<SpinnerBox.Data> getTodayPeriods() {
        ArrayList<SpinnerBox.Data> dates = new ArrayList<>();
        dates.add(new SpinnerBox.Data(DatePeriod.TODAY_END.getCode(), getString(DatePeriod.TODAY_END.getLabelResId())));
        dates.add(new SpinnerBox.Data(DatePeriod.YESTERDAY_END.getCode(), getString(DatePeriod.YESTERDAY_END.getLabelResId())));
        dates.add(new SpinnerBox.Data(DatePeriod.PREVIOUS_MONTH_END.getCode(), getString(DatePeriod.PREVIOUS_MONTH_END.getLabelResId())));
        dates.add(new SpinnerBox.Data(DatePeriod.FIXED_DATE.getCode(), getString(DatePeriod.FIXED_DATE.getLabelResId())));
        return dates;
    }

    /**
     * Range choices, resolved with DatePeriod.resolveStart and resolveEndOfPeriod. FIXED_DATE
     * keeps the stored dates.
     */
    public ArrayList<SpinnerBox.Data> getCurrentPeriods() {
        ArrayList<SpinnerBox.Data> dates = new ArrayList<>();
        dates.add(new SpinnerBox.Data(DatePeriod.CURRENT_MONTH.getCode(), getString(DatePeriod.CURRENT_MONTH.getLabelResId())));
        dates.add(new SpinnerBox.Data(DatePeriod.CURRENT_AND_NEXT_MONTHS.getCode(), getString(DatePeriod.CURRENT_AND_NEXT_MONTHS.getLabelResId())));
        dates.add(new SpinnerBox.Data(DatePeriod.CURRENT_WEEK.getCode(), getString(DatePeriod.CURRENT_WEEK.getLabelResId())));
        dates.add(new SpinnerBox.Data(DatePeriod.CURRENT_DAY.getCode(), getString(DatePeriod.CURRENT_DAY.getLabelResId())));
        dates.add(new SpinnerBox.Data(DatePeriod.PREVIOUS_MONTH.getCode(), getString(DatePeriod.PREVIOUS_MONTH.getLabelResId())));
        dates.add(new SpinnerBox.Data(DatePeriod.PREVIOUS_WEEK.getCode(), getString(DatePeriod.PREVIOUS_WEEK.getLabelResId())));
        dates.add(new SpinnerBox.Data(DatePeriod.YESTERDAY.getCode(), getString(DatePeriod.YESTERDAY.getLabelResId())));
        dates.add(new SpinnerBox.Data(DatePeriod.FIXED_DATE.getCode(), getString(DatePeriod.FIXED_DATE.getLabelResId())));
        return dates;
    }

    public void showSaveSettings(){
        // Does nothing when the panel is already shown. The filter's outside-touch registration is
        // dropped first and the save panel is registered instead, so a touch outside closes only
        // this panel.
        if(settingsView.getVisibility() == View.GONE) {
            getMainActivity().clearTouchOutsideTarget();
            if(isAnimationEnabled()) {
                Animation flyIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fly_out_from_top);
                // The animation is attached before the view turns visible, so it plays as the
                // panel appears.
                settingsView.setAnimation(flyIn);
            }
            settingsView.setVisibility(View.VISIBLE);
            getMainActivity().setTouchOutsideTarget(settingsView, this);
        }
    }

    /**
     * Gives outside-touch handling back to the filter panel, which stays open beneath the save
     * panel.
     */
    protected void closeSaveSettings(){
        getMainActivity().clearTouchOutsideTarget();
        hideSaveSettings();
        getMainActivity().setTouchOutsideTarget(filterView, this);
    }

    protected void saveReportSettings(){
        TextBox name = (TextBox) settingsView.findViewById(R.id.name);
        // With an invalid name nothing is saved; the keyboard is toggled and the name field takes
        // focus so it can be corrected.
        if(name.validate()) {
            hideKeyboard();
            closeSaveSettings();
            // The common columns go in first. saveSettings then adds the subclass columns, so it
            // must run before the insert. active is stored as "1".
            ContentValues values = new ContentValues();
            values.put("report_code", getReportType().getCode());
            values.put("name", ((TextBox) settingsView.findViewById(R.id.name)).getTextValue());
            values.put("comment", ((TextBox) settingsView.findViewById(R.id.comment)).getTextValue());
            values.put("date_type", ((SpinnerBox) settingsView.findViewById(R.id.date_type)).getEntityKey());
            values.put("active", "1");
            saveSettings(values);
            // The row goes into report_settings, the same table querySettings reads back by id.
            HandyApplication.getDatabase().getWritableDatabase().insert("report_settings", null, values);
            showDialogMessage(getString(R.string.new_report_created));
            // The drawer reloads only after the insert, so anything it reads from the database
            // already includes the new row.
            getMainActivity().getDrawer().reload();
        }else {
            toggleKeyboard();
            name.setFocusableInTouchMode(true);
            name.setFocusable(true);
            name.requestFocus();
        }
    }

    /**
     * Returns true when this call opened the filter panel and false when it closed it.
     */
    protected boolean toggleFilter() {
        boolean result;
        if(filterView.getVisibility() == View.GONE){
            if(isAnimationEnabled()) {
                Animation flyIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fly_out_from_top);
                filterView.setAnimation(flyIn);
            }
            filterView.setVisibility(View.VISIBLE);
            // Registered so that a touch outside the panel reaches onTouchOutside.
            getMainActivity().setTouchOutsideTarget(filterView, this);

            result = true;
        }else {
            hideFilter();
            result = false;
        }
        return result;

    }

    /**
     * With the save panel hidden, an outside touch closes the filter and resets the chart. With
     * the save panel shown, only that panel closes and the filter stays open.
     */
    @Override
    public void onTouchOutside(View view, MotionEvent event) {
        hideKeyboard();
        if(settingsView.getVisibility() == View.GONE) {
            hideFilter();
            resetChart();
        }else {
            closeSaveSettings();
        }
    }

    /**
     * Unlike hideSaveSettings, this has no visibility check: it always clears the outside-touch
     * target and hides the panel.
     */
    private void hideFilter(){
        getMainActivity().clearTouchOutsideTarget();
        if(isAnimationEnabled()) {
            Animation flyIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fly_in_to_top);
            filterView.setAnimation(flyIn);
        }
        filterView.setVisibility(View.GONE);
    }

    protected void hideSaveSettings(){
        // Does nothing when the panel is already hidden, so saveFilterState can call it whether or
        // not the save panel was open.
        if(settingsView.getVisibility() == View.VISIBLE) {
            getMainActivity().clearTouchOutsideTarget();
            if(isAnimationEnabled()) {
                Animation flyIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fly_in_to_top);
                settingsView.setAnimation(flyIn);
            }
            settingsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the target so outside touches stop reaching this fragment while it is paused.
        getMainActivity().clearTouchOutsideTarget();
    }

    protected void saveFilterState(){
        hideKeyboard();
        hideSaveSettings();
        // Both panels close before refreshReport runs; hideFilter also clears the outside-touch
        // target.
        hideFilter();
        refreshReport();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Subclasses may return another menu. With animation enabled it must still contain the refresh
     * and filter items, because those are looked up by id and given action views.
     */
    protected int getFilterMenuResId(){
        return R.menu.filter_and_refresh;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // While the drawer is open, the menu is left untouched and super is not called.
        if (getMainActivity().isDrawerOpen()) return;
        menu.clear();
        inflater.inflate(getFilterMenuResId(), menu);
        // With animation on, refresh and filter get custom action views whose own listeners do the
        // work. onOptionsItemSelected skips those ids in that case, so no action runs twice.
        if(isAnimationEnabled()) {
            final MenuItem miRefresh = menu.findItem(R.id.refresh);
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View refreshButton = layoutInflater.inflate(R.layout.menu_refresh_btn, null);
            miRefresh.setActionView(refreshButton);
            refreshButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hapticOnClick(v);
                    refreshReport();
                }
            });

            MenuItem miFilter = menu.findItem(R.id.filter);
            View filterButton = layoutInflater.inflate(R.layout.menu_filter_btn, null);
            miFilter.setActionView(filterButton);
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hapticOnClick(v);
                    toggleFilter();
                }
            });

            // setupMenu is reached only when animation is enabled.
            setupMenu(menu);
        }

        // Show icons in the overflow menu
        if(menu.getClass().getSimpleName().equals("MenuBuilder")){
            // If the method is missing or the call fails, the exception is swallowed and the
            // overflow menu shows without icons.
            try{
                Method m = ((MenuBuilder)menu).getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            }
            catch(NoSuchMethodException e){
            }
            catch(Exception e){
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void setupMenu(final Menu menu){
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh and filter always report the item as handled, even when the action views did the
        // work; other ids go to super.
        boolean result = true;
        hapticFeedback(null);
        switch(item.getItemId()){
            case R.id.refresh:
                if(!isAnimationEnabled()) {
                    refreshReport();
                }
                break;
            case R.id.filter:
                if(!isAnimationEnabled()) {
                    toggleFilter();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void setSheetListener(SyncRecord r){
        // A null record changes nothing. The record's flags value is used as the settings id, and
        // a null flags value removes the id.
        if (r != null) {
            Bundle b = getArguments();
            if(b == null){
                b = new Bundle();
                setArguments(b);
            }
            if (r.flags != null) {
                b.putLong("BUNDLE_ARGUMENT_SETTINGS_ID", r.flags);
            } else {
                b.remove("BUNDLE_ARGUMENT_SETTINGS_ID");
            }
            // A screen shown again keeps its view and its last filter, so the settings are read
            // anew here, as for the screen already on top.
            if (getView() != null) {
                setSettingsId(r.flags);
            }
        }
    }

    /**
     * Joins the saved row with currency, life event, party, account, category and goods to add
     * their names as *_name columns; the LEFT JOINs keep the row when a reference is null. The id
     * is a long, embedded as a quoted literal. The caller owns the returned cursor and must close
     * it.
     */
    protected Cursor querySettings(long settingsId){
        String selectQuery = "SELECT a.* ,b.name AS currency_name,c.name AS party_name,f.name AS goods_name,d.name AS account_name,e.name AS category_name,l.name AS life_event_name FROM report_settings a  LEFT JOIN currency b ON a.currency_id = b.id LEFT JOIN life_event l ON a.life_event_id = l.id LEFT JOIN party c ON a.party_id = c.id LEFT JOIN account d ON a.account_id = d.id LEFT JOIN category e ON a.category_id = e.id LEFT JOIN goods f ON a.goods_id = f.id WHERE a.id = '"
                + settingsId + "'";
        return HandyApplication.getDatabase().getReadableDatabase().rawQuery(selectQuery, new String[]{});
    }
}
