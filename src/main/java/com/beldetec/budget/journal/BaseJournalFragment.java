/*
 * Base fragment for journal list screens. It keeps the report filter in the fragment's argument
 * Bundle, owns a JournalListView that renders the list, and sends per-entry actions to document
 * fragments chosen by an entry type string. initViews must run first: it reads preferences, wires
 * the filter panel's OK button, creates the list controller and fills in default from and to dates
 * when they are absent. Filter values arrive through setSheetListener and are written into the
 * arguments, and a later reload of the controller follows from OK, the refresh item, resume or
 * unhide. JournalItemMenu and NewDocumentMenu call back into this fragment's entry methods.
 */
package com.beldetec.budget.journal;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.JournalListView;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.document.DocumentEditFragment;
import com.beldetec.budget.document.DocumentListFragment2;
import com.beldetec.budget.document.ExchangeDocumentFragment;
import com.beldetec.budget.document.PurchaseFragment;
import com.beldetec.budget.document.TransactionFragment;
import com.beldetec.budget.document.TransferFragment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;

/**
 * Arguments bundle keys:
 * <p/>
 * <pre>
 *		REPORT_FILTER_FROM_DATE      - 'from' date from period filter.
 *      REPORT_FILTER_TO_DATE        - 'to' date from period filter.
 *      REPORT_FILTER_TYPE	         - 'type' filter value.
 *      REPORT_FILTER_CURRENCY_ID    - 'Currency' currency id.
 *      REPORT_FILTER_CURRENCY_NAME  - 'Currency' currency name.
 *      REPORT_FILTER_EVENT_ID       - 'Event' event id.
 *      REPORT_FILTER_EVENT_NAME     - 'Event' event name.
 *      REPORT_FILTER_CATEGORY_ID    - 'Category' category id.
 *      REPORT_FILTER_CATEGORY_NAME  - 'Category' category name.
 *      REPORT_FILTER_ACCOUNT_ID     - 'Account' account id.
 *      REPORT_FILTER_ACCOUNT_NAME   - 'Account' account name.
 *      REPORT_FILTER_PARTY_ID       - 'Party' party id.
 *      REPORT_FILTER_PARTY_NAME     - 'Party' party name.
 * </pre>
 * <p/>
 */
public abstract class BaseJournalFragment extends BaseBudgetFragment implements BaseActivity.OutsideTouchListener {

    /**
     * Built once in initViews from the DEFAULT_DATE_FORMAT preference, with dd/MM/yyyy as the
     * default. It is only created while null, so later calls keep the first format.
     */
    protected SimpleDateFormat dateFormat;
    protected View mainContentView;
    protected View filterView;

    private JournalListView listController;
    /**
     * Number of past days shown by default, parsed from the ACTION_LIST_VISIBILITY preference. A
     * value of 0 or less makes the default period start at the beginning of the month.
     */
    private int listVisibility = 0;
    /**
     * Icon inside the trash action view. It stays null unless the menu was built with animations
     * enabled, so toggleTrashMode checks it before tinting.
     */
    private ImageView trashIcon = null;

    /**
     * Default start of the period when the arguments hold no from date. With listVisibility 7 it
     * moves now back seven days via addDays and passes that to startOfDay; with 0 it uses
     * startOfMonth of now. It depends on initViews having read listVisibility first.
     */
    protected long defaultFromDate() {
        if (listVisibility > 0) {
            return DateUtils.startOfDay(DateUtils.addDays(System.currentTimeMillis(), -listVisibility));
        }
        return DateUtils.startOfMonth(System.currentTimeMillis());
    }

    protected long defaultToDate() {
        // Default end of the period: endOfDayPlusTwo applied to the current time.
        return DateUtils.endOfDayPlusTwo(System.currentTimeMillis());
    }

    /**
     * Sets up shared state for a subclass's inflated view. The order matters because
     * listVisibility is read before defaultFromDate is used at the end. getArguments() must be
     * non-null here, since the Bundle is used without a check.
     */
    protected View initViews(final View view) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
        try {
            // A non-numeric preference value throws here. The exception is printed and
            // listVisibility keeps its previous value, which is 0 on first use.
            listVisibility = Integer.valueOf(preferences.getString("ACTION_LIST_VISIBILITY", "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dateFormat == null) {
            String dateFormatString = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("DEFAULT_DATE_FORMAT", "dd/MM/yyyy");
            dateFormat = new SimpleDateFormat(dateFormatString);
        }

        mainContentView = view.findViewById(R.id.main_content);
        filterView = view.findViewById(R.id.filter);

        // The OK button gives haptic feedback, then hides the keyboard and panel and reloads the
        // list after a delay.
        Button okBtn = (Button) filterView.findViewById(R.id.okButton);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hapticOnLongClick(v);
                applyFilterAndReload();
            }
        });

        createController(view);

        Bundle b = getArguments();
        // Dates are only filled in when missing, so a from or to date set earlier by
        // setSheetListener or by the caller survives re-initialization.
        if (b.get("REPORT_FILTER_FROM_DATE") == null) {
            b.putLong("REPORT_FILTER_FROM_DATE", defaultFromDate());
        }

        if (b.get("REPORT_FILTER_TO_DATE") == null) {
            b.putLong("REPORT_FILTER_TO_DATE", defaultToDate());
        }

        return view;
    }

    /**
     * Abstract hooks a subclass supplies for row titles, subtitles, icons and query text; this
     * class does not call them itself.
     */
    public abstract String getTitle(Cursor cursor);

    public abstract String getSubtitle(Cursor cursor);

    public abstract int getEntryIcon(Cursor cursor);

    public abstract String buildQuery(String condition);

    /**
     * Copies the selected filter values into the arguments bundle.
     */
    @Override
    public void setSheetListener(final SyncRecord filter) {
        // Each field maps to one key: amount to the from date, accountId to the to date, note to
        // the type, version and description to the currency, parentId and color to the event,
        // sortOrder and icon to the category, startDate and endDate to the account, categoryId and
        // tag to the party. A null field removes its key, so the new filter replaces the old one
        // instead of merging with it. A removed date gets its default again the next time
        // initViews runs. A null filter changes nothing.
        if (filter != null) {
            Bundle args = getArguments();
            // Creates and attaches a Bundle if the fragment had no arguments yet.
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }

            if (filter.amount != null) {
                args.putLong("REPORT_FILTER_FROM_DATE", filter.amount);
            } else {
                args.remove("REPORT_FILTER_FROM_DATE");
            }

            if (filter.accountId != null) {
                args.putLong("REPORT_FILTER_TO_DATE", filter.accountId);
            } else {
                args.remove("REPORT_FILTER_TO_DATE");
            }

            if (filter.note != null) {
                args.putString("REPORT_FILTER_TYPE", filter.note);
            } else {
                args.remove("REPORT_FILTER_TYPE");
            }

            if (filter.version != null) {
                args.putLong("REPORT_FILTER_CURRENCY_ID", filter.version);
            } else {
                args.remove("REPORT_FILTER_CURRENCY_ID");
            }

            if (filter.description != null) {
                args.putString("REPORT_FILTER_CURRENCY_NAME", filter.description);
            } else {
                args.remove("REPORT_FILTER_CURRENCY_NAME");
            }

            if (filter.parentId != null) {
                args.putLong("REPORT_FILTER_EVENT_ID", filter.parentId);
            } else {
                args.remove("REPORT_FILTER_EVENT_ID");
            }

            if (filter.color != null) {
                args.putString("REPORT_FILTER_EVENT_NAME", filter.color);
            } else {
                args.remove("REPORT_FILTER_EVENT_NAME");
            }

            if (filter.sortOrder != null) {
                args.putLong("REPORT_FILTER_CATEGORY_ID", filter.sortOrder);
            } else {
                args.remove("REPORT_FILTER_CATEGORY_ID");
            }

            if (filter.icon != null) {
                args.putString("REPORT_FILTER_CATEGORY_NAME", filter.icon);
            } else {
                args.remove("REPORT_FILTER_CATEGORY_NAME");
            }

            if (filter.startDate != null) {
                args.putLong("REPORT_FILTER_ACCOUNT_ID", filter.startDate);
            } else {
                args.remove("REPORT_FILTER_ACCOUNT_ID");
            }

            if (filter.endDate != null) {
                args.putString("REPORT_FILTER_ACCOUNT_NAME", filter.endDate);
            } else {
                args.remove("REPORT_FILTER_ACCOUNT_NAME");
            }

            if (filter.categoryId != null) {
                args.putLong("REPORT_FILTER_PARTY_ID", filter.categoryId);
            } else {
                args.remove("REPORT_FILTER_PARTY_ID");
            }

            if (filter.tag != null) {
                args.putString("REPORT_FILTER_PARTY_NAME", filter.tag);
            } else {
                args.remove("REPORT_FILTER_PARTY_NAME");
            }
        }
    }

    /**
     * Binds a new JournalListView to this fragment and the given root view. reload also calls it
     * lazily when the controller is missing.
     */
    private void createController(View view) {
        listController = new JournalListView(this, view);
    }

    /**
     * Shows the filter panel if it is hidden, otherwise hides it.
     *
     * @return true if the panel was shown
     */
    protected boolean toggleFilterPanel() {
        // Returns true only when the panel goes from GONE to VISIBLE. A VISIBLE or INVISIBLE panel
        // is hidden instead, and the method returns false.
        boolean ret = false;
        if (filterView.getVisibility() == View.GONE) {
            if (isAnimationEnabled()) {
                Animation show = AnimationUtils.loadAnimation(getActivity(), R.anim.fly_out_from_top);
                filterView.setAnimation(show);
            }
            filterView.setVisibility(View.VISIBLE);
            // Registers the panel with the activity so that a touch outside it calls
            // onTouchOutside, which closes the panel again.
            getMainActivity().setTouchOutsideTarget(filterView, this);
            ret = true;
        } else {
            hideFilterPanel();
        }
        return ret;
    }

    @Override
    public void onTouchOutside(final View v, final MotionEvent event) {
        // Runs when the user touches outside the registered panel. It closes the panel, dismisses
        // the keyboard, then calls the subclass's restoreListOpacity.
        hideFilterPanel();
        hideKeyboard();
        restoreListOpacity();
    }

    private void hideFilterPanel() {
        // The target is cleared first, so outside touches stop reaching this fragment once the
        // panel is gone.
        getMainActivity().clearTouchOutsideTarget();
        if (isAnimationEnabled()) {
            Animation hide = AnimationUtils.loadAnimation(getActivity(), R.anim.fly_in_to_top);
            filterView.setAnimation(hide);
        }
        filterView.setVisibility(View.GONE);
    }

    protected void applyFilterAndReload() {
        hideKeyboard();
        hideFilterPanel();

        // Reload shortly after the panel is hidden
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed task can run after the activity has begun closing, and this check
                // skips the reload in that case. The reload passes init true.
                if (getMainActivity() != null && !getMainActivity().isClosing()) {
                    reload(getView(), true);
                }
            }
        }, 500);
    }

    /**
     * When the controller is missing it is created and only reload runs. Otherwise reload is
     * followed by populate(init). User actions pass init true; onResume and onHiddenChanged pass
     * false.
     */
    private void reload(View f, boolean init) {
        if (listController == null) {
            createController(f);
            listController.reload();
        } else {
            listController.reload();
            listController.populate(init);
        }
    }

    /**
     * Picks a document fragment by entry type and has it unpost the entry, returning true on
     * success. An unrecognized type leaves controller null, so the next call throws. That
     * exception, like any unposting failure, is printed and shown in an error dialog, and the
     * method returns false.
     */
    public boolean unpostEntry(long entryId, String entryType) {
        boolean ok;
        try {
            DocumentEditFragment controller = null;
            if ("cash_transaction".equals(entryType)) {
                controller = new TransactionFragment();
            } else if ("cash_transfer".equals(entryType)) {
                controller = new TransferFragment();
            } else if ("cash_exchange".equals(entryType)) {
                controller = new ExchangeDocumentFragment();
            } else if ("loan".equals(entryType)) {
                controller = new DocumentListFragment2();
            } else if ("purchase".equals(entryType)) {
                controller = new PurchaseFragment();
            }

            // The fragment is only constructed here, never shown, so it gets its table name and
            // activity directly before it is used.
            controller.setTableName(entryType);
            controller.setActivity(getMainActivity());
            controller.unpostDocument(entryId);

            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
            showDialogMessage("ERROR: " + e.getMessage());
            ok = false;
        }
        return ok;
    }

    /**
     * Opens the per-entry dialog with this fragment as parent. Its buttons call back into
     * openEditor, saveEntry, unpostAndReload or deleteEntry.
     */
    public void showContextMenu(Long entryId, String entryTitle, String entryType) {
        new JournalItemMenu().setArguments(entryId, entryTitle, entryType).setParent(this).show(getMainActivity().getSupportFragmentManager());
    }

    /**
     * Hands the entry to the list controller through setDeletable. No reload happens here.
     */
    public void deleteEntry(Long entryId, String entryType) {
        listController.setDeletable(entryId, entryType);
    }

    public void unpostAndReload(Long entryId, String entryType) {
        // The result of unpostEntry is ignored. The list reloads whether or not the unpost
        // succeeded.
        unpostEntry(entryId, entryType);
        reload(getView(), true);
    }

    /**
     * Posts the entry only if it is not already posted, then reloads. The reload sits inside the
     * try, so a failure skips it and shows an error dialog instead. An unrecognized type, which
     * leaves controller null, fails the same way.
     */
    public void saveEntry(Long entryId, String entryType) {
        try {
            DocumentEditFragment controller = null;
            if ("cash_transaction".equals(entryType)) {
                controller = new TransactionFragment();
            } else if ("cash_transfer".equals(entryType)) {
                controller = new TransferFragment();
            } else if ("cash_exchange".equals(entryType)) {
                controller = new ExchangeDocumentFragment();
            } else if ("loan".equals(entryType)) {
                controller = new DocumentListFragment2();
            } else if ("purchase".equals(entryType)) {
                controller = new PurchaseFragment();
            }

            controller.setTableName(entryType);
            controller.setActivity(getMainActivity());
            if (!controller.isPosted(entryId)) {
                controller.postDocument(entryId, false);
            }

            reload(getView(), true);
        } catch (Exception e) {
            e.printStackTrace();
            showDialogMessage("ERROR: " + e.getMessage());
        }
    }

    /**
     * Maps the entry type to an editor fragment class in the same way as unpostEntry, then opens
     * that screen without parameters.
     */
    public void openNewEntry(String entryType) {
        Class<? extends BaseBudgetFragment> controller = null;
        if ("cash_transaction".equals(entryType)) {
            controller = TransactionFragment.class;
        } else if ("cash_transfer".equals(entryType)) {
            controller = TransferFragment.class;
        } else if ("cash_exchange".equals(entryType)) {
            controller = ExchangeDocumentFragment.class;
        } else if ("loan".equals(entryType)) {
            controller = DocumentListFragment2.class;
        } else if ("purchase".equals(entryType)) {
            controller = PurchaseFragment.class;
        }
        // The data-changed flag is set before navigating. onResume() resets it to false when this
        // fragment resumes.
        setDataChanged(true);
        getMainActivity().openScreenWithParams(controller, true, null);
    }

    /**
     * @param copy true to open the editor on a copy of the entry
     */
    public void openEditor(Long entryId, String entryType, boolean copy) {
        // Uses the same type-to-class mapping as openNewEntry. The entry id travels in
        // SyncRecord.recordId. A copy request is signalled by setting the record's deleted field
        // to true; with copy false that field is left unset.
        Class<? extends BaseBudgetFragment> controller = null;
        if ("cash_transaction".equals(entryType)) {
            controller = TransactionFragment.class;
        } else if ("cash_transfer".equals(entryType)) {
            controller = TransferFragment.class;
        } else if ("cash_exchange".equals(entryType)) {
            controller = ExchangeDocumentFragment.class;
        } else if ("loan".equals(entryType)) {
            controller = DocumentListFragment2.class;
        } else if ("purchase".equals(entryType)) {
            controller = PurchaseFragment.class;
        }
        setDataChanged(true);
        SyncRecord data = new SyncRecord();
        data.recordId = entryId;
        if (copy) {
            data.deleted = true;
        }
        getMainActivity().openScreenWithParams(controller, true, data);
    }

    @Override
    public void onHiddenChanged(final boolean visible) {
        // The framework passes true when the fragment becomes hidden. So the list reloads with
        // init false when the fragment is shown again, and hiding clears the outside-touch target.
        super.onHiddenChanged(visible);
        if (!visible) {
            reload(getView(), false);
        } else {
            getMainActivity().clearTouchOutsideTarget();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the outside-touch target so the activity stops routing touches to this fragment's
        // panel while it is paused.
        getMainActivity().clearTouchOutsideTarget();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads with init false after the flag is cleared.
        setDataChanged(false);
        reload(getView(), false);
    }

    /**
     * Flips the controller's trash mode. The trash icon is tinted with the theme's handyTodayColor
     * while the mode is on and untinted when it is off, then the list reloads with init true.
     */
    private void toggleTrashMode() {
        listController.toggleTrashMode();
        if (trashIcon != null) {
            if (listController.isTrashMode()) {
                int handyToday = resolveThemeColor(getActivity().getTheme(), R.attr.handyTodayColor);
                trashIcon.setColorFilter(handyToday);
            } else {
                trashIcon.clearColorFilter();
            }
        }
        reload(getView(), true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is requested here and again in onActivityCreated.
        setHasOptionsMenu(true);
    }

    /**
     * Opens the new-entry dialog, whose choices call back into openNewEntry.
     */
    protected void showNewEntryMenu() {
        new NewDocumentMenu().setParent(this).show(getMainActivity().getSupportFragmentManager());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is only rebuilt while the drawer is closed. When the drawer is open nothing
        // here runs, including the super call.
        if (!getMainActivity().isDrawerOpen()) {
            // Clearing first stops items from piling up when the menu is recreated.
            menu.clear();
            inflater.inflate(R.menu.journal_list, menu);

            // When isAnimationEnabled is true, custom action views replace the plain items. Their
            // clicks are handled by these listeners, not by onOptionsItemSelected.
            if (isAnimationEnabled()) {
                LayoutInflater minflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View refreshActionBtn = minflater.inflate(R.layout.menu_refresh_btn, null);
                menu.findItem(R.id.refresh).setActionView(refreshActionBtn);
                refreshActionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hapticOnClick(v);
                        reload(getView(), true);
                    }
                });

                View filterActionBtn = minflater.inflate(R.layout.menu_filter_btn, null);
                menu.findItem(R.id.filter).setActionView(filterActionBtn);
                filterActionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hapticOnClick(v);
                        toggleFilterPanel();
                    }
                });

                View newItemActionBtn = minflater.inflate(R.layout.menu_new_item_btn, null);
                menu.findItem(R.id.new_item).setActionView(newItemActionBtn);
                newItemActionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hapticOnClick(v);
                        showNewEntryMenu();
                    }
                });

                View trashActionBtn = minflater.inflate(R.layout.menu_trash_btn, null);
                MenuItem trashItem = menu.findItem(R.id.trash);
                // The trash layout's first child is taken as the icon so that toggleTrashMode can
                // tint it. This is the only place trashIcon is assigned.
                trashIcon = (ImageView) ((ViewGroup) trashActionBtn).getChildAt(0);
                trashItem.setActionView(trashActionBtn);
                trashActionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hapticOnClick(v);
                        toggleTrashMode();
                    }
                });
            }

            // Make menu item icons visible in the overflow menu
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                // This is only tried when the menu's class is named MenuBuilder. If the field is
                // missing or not accessible, the exception is swallowed and the menu shows as
                // usual.
                try {
                    Field field = menu.getClass().getDeclaredField("mOptionalIconsVisible");
                    field.setAccessible(true);
                    field.setBoolean(menu, true);
                } catch (IllegalArgumentException e) {
                    // NOOP
                } catch (Exception e) {
                    // NOOP
                }
            }

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Haptic feedback is given for every selection before dispatch.
        hapticFeedback(null);

        boolean result = true;
        // Refresh and trash act here in both modes, while filter and new-item act here only
        // without animations. Handled ids return true. Other ids go to super and return false if
        // super does not handle them.
        if (menuItem.getItemId() == R.id.refresh) {
            reload(getView(), true);
        } else if (menuItem.getItemId() == R.id.filter) {
            // Filter and new-item are handled here only when isAnimationEnabled is false. Otherwise
            // their action views already handle the click.
            if (!isAnimationEnabled())
                toggleFilterPanel();
        } else if (menuItem.getItemId() == R.id.new_item) {
            if (!isAnimationEnabled()) {
                showNewEntryMenu();
            }
        } else if (menuItem.getItemId() == R.id.trash) {
            toggleTrashMode();
        } else if (!super.onOptionsItemSelected(menuItem)) {
            result = false;
        }
        return result;
    }

    /**
     * Called from onTouchOutside after the filter panel closes.
     */
    protected abstract void restoreListOpacity();
}
