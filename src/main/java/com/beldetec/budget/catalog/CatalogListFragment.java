/*
 * Base for list screens over a catalog table. It hands the table to a CatalogController, which
 * loads and shows the rows, and it opens the editor class given to attachEditor for new, edited
 * and copied items. setTableName has to be called before attachEditor, because the controller is
 * built with the table name at that point. The options menu offers refresh, new item and a trash
 * toggle that switches the controller to its deletable filter. The list is reloaded whenever the
 * fragment resumes or is shown again.
 */
package com.beldetec.budget.catalog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.CatalogController;
import com.beldetec.budget.browse.SyncRecord;

import java.lang.reflect.Method;
import java.util.HashSet;

public abstract class CatalogListFragment extends BaseBudgetFragment {

    /**
     * Shared by all list screens and loaded lazily from the default preferences. The trash hint
     * keeps appearing until the user confirms it once, in any of these screens.
     */
    private static Boolean trashLearned;

    private CatalogController navigator;
    private Class<? extends CatalogItemEditor> editorClass;
    private String tableName;
    /**
     * Set only when the menu is built with animation enabled. Otherwise it stays null, and
     * trashSelected skips tinting.
     */
    private ImageView trashIcon = null;

    protected View attachEditor(View view, Class<? extends CatalogItemEditor> editorClass) {
        this.editorClass = editorClass;
        initNavigator(view);
        return view;
    }

    /**
     * Hook for subclasses to change the text shown for a row; the base keeps the display name.
     */
    public String formatItemText(String displayName, Cursor cursor) {
        return displayName;
    }

    /**
     * Hook telling whether a row takes part in sync; by default every row does.
     */
    public boolean isSyncable(Cursor cursor) {
        return true;
    }

    private void initNavigator(View view) {
        navigator = new CatalogController(this, tableName, view);
    }

    /**
     * If attachEditor has not created the controller yet, the first call creates it and only loads
     * items. Later calls also refresh the grid, including sub-folders when asked.
     */
    private void refreshList(View view, boolean refreshSubFolders) {
        if (navigator == null) {
            initNavigator(view);
            navigator.loadItems();
        }
        else {
            navigator.loadItems();
            navigator.refreshGrid(refreshSubFolders);
        }
    }

    protected int getContextMenuLayoutRes() {
        return R.layout.catalog_list_context_menu;
    }

    protected HashSet<Integer> getHiddenMenuIds() {
        return null;
    }

    /**
     * Opens a menu dialog for one entity, built from the subclass's layout and hidden-button ids,
     * with this fragment as its listener.
     */
    public void showContextMenu(Long entityId, Long parentId, String name) {
        new ContextMenuDialogFragment()
                .setLayoutRes(getContextMenuLayoutRes())
                .setExtraButtonIds(getHiddenMenuIds())
                .setEntity(entityId, name, parentId)
                .setListener(this)
                .showMenu(getMainActivity().getSupportFragmentManager());
    }

    /**
     * Passes the ids to the editor through a SyncRecord: serverId carries the parent and recordId
     * the row, and the editor's setSheetListener turns these into its arguments.
     * setDataChanged(true) flags a change, which onResume clears again.
     */
    public void openEditor(Long entityId, Long parentId) {
        if (editorClass != null) {
            setDataChanged(true);
            SyncRecord record = new SyncRecord();
            record.serverId = parentId;
            record.recordId = entityId;
            getMainActivity().showFragment(editorClass, true, record, false);
        }
    }

    public void openCopy(Long entityId, Long parentId) {
        if (editorClass != null) {
            setDataChanged(true);
            SyncRecord record = new SyncRecord();
            record.serverId = parentId;
            record.recordId = entityId;
            // Setting deleted to true becomes the editor's copying flag, so the editor shows this
            // row's values but saves them as a new row.
            record.deleted = true;
            getMainActivity().showFragment(editorClass, true, record, false);
        }
    }

    public void toggleTrashed(Long recordId, Long parentId) {
        navigator.toggleTrashed(recordId);
    }

    protected void onContextMenuAction(int listPosition, Long recordId, String name,
                                       Long parentId) {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshList(getView(), false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setDataChanged(false);
        refreshList(getView(), false);
    }

    /**
     * New items are not offered while the trash filter is on. Otherwise the editor opens with no
     * row id and the current folder as parent.
     */
    private void addNewItem() {
        if (!navigator.isDeletableFilter()) {
            SyncRecord editRecord = new SyncRecord();
            editRecord.serverId = navigator.currentFolderId();
            getMainActivity().showFragment(editorClass, true, editRecord, false);
        }
    }

    /**
     * Reads the preference only once per process; later calls use the cached value.
     */
    private boolean isTrashLearned() {
        if (trashLearned == null) {
            trashLearned = PreferenceManager.getDefaultSharedPreferences(
                    HandyApplication.getAppContext()).getBoolean("TRASH_LEARNED", false);
        }
        return trashLearned;
    }

    private void showTrashHint() {
        if (!isTrashLearned()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getMainActivity());
            alertDialog
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("  " + getMainActivity().getString(R.string.confirm_msg))
                    .setMessage(R.string.trash_learned_notification)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        // Yes stores the flag and updates the cache, so the hint stops at once. No
                        // leaves the flag unset, and the hint appears again next time.
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext()).edit()
                                    .putBoolean("TRASH_LEARNED", true).apply();
                            trashLearned = true;
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    /**
     * The hint is shown before the toggle. The icon is then tinted with the theme's
     * handyTodayColor while the filter is on, and the list is refreshed with sub-folders so the
     * new filter applies.
     */
    private void trashSelected() {
        showTrashHint();
        navigator.toggleDeletableFilter();
        if (trashIcon != null) {
            if (navigator.isDeletableFilter()) {
                trashIcon.setColorFilter(resolveThemeColor(getActivity().getTheme(), R.attr.handyTodayColor));
            }
            else {
                trashIcon.clearColorFilter();
            }
        }
        refreshList(getView(), true);
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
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

    protected int getMenuResource() {
        return R.menu.catalog_list;
    }

    protected void addExtraMenuItems(Menu menu) {}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Nothing is built while the drawer is open, which leaves the drawer's own menu alone.
        if (!getMainActivity().isDrawerOpen()) {
            // Clears first so that items from an earlier build are not duplicated.
            menu.clear();
            inflater.inflate(getMenuResource(), menu);
            // With animation on, refresh, new item and trash get custom action views. Their clicks
            // give haptic feedback and then call the same actions as the menu items.
            if (isAnimationEnabled()) {
                LayoutInflater menuInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View refreshButton = menuInflater.inflate(R.layout.menu_refresh_btn, null);
                menu.findItem(R.id.refresh).setActionView(refreshButton);
                refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        hapticOnClick(v);
                        refreshList(getView(), true);
                    }
                });
                View newItemButton = menuInflater.inflate(R.layout.menu_new_item_btn, null);
                menu.findItem(R.id.new_item).setActionView(newItemButton);
                newItemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        hapticOnClick(v);
                        addNewItem();
                    }
                });
                View trashButton = menuInflater.inflate(R.layout.menu_trash_btn, null);
                menu.findItem(R.id.trash).setActionView(trashButton);
                // The first child of the trash layout is taken as its icon so that trashSelected
                // can tint it.
                trashIcon = (ImageView) ((ViewGroup) trashButton).getChildAt(0);
                trashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        hapticOnClick(v);
                        trashSelected();
                    }
                });
                addExtraMenuItems(menu);
            }
            // make the menu show item icons
            if ("MenuBuilder".equals(menu.getClass().getSimpleName())) {
                try {
                    Method m = ((MenuBuilder) menu).getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", boolean.class);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                } catch (Exception e) {
                }
            }
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Every selection gives haptic feedback, including those passed on to the base class.
        hapticFeedback((View) null);
        if (item.getItemId() == R.id.refresh) {
            refreshList(getView(), true);
            result = true;
        }
        else if (item.getItemId() == R.id.new_item) {
            // Unlike the action-view button, the plain menu item adds an item only with
            // animation off.
            if (!isAnimationEnabled()) {
                addNewItem();
            }
            result = true;
        }
        else if (item.getItemId() == R.id.trash) {
            trashSelected();
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
