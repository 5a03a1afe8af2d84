/*
 * Binds a text field to rows of one database table and keeps the chosen row id, or a list of ids
 * and names in multi-select mode. Each text change runs SearchWatcher, which queries the table and
 * rebuilds the suggestion adapter. A selection can come from three places: a dropdown suggestion,
 * a row picked in the folder dialog opened by the right icon, or a new row inserted from the typed
 * text through the left save icon. Each of these updates entityIds and entityNames, redraws the
 * text through setEntityTextInternally and notifies the listeners. Code that sets the text itself
 * raises suppressEvents around the change so the watcher does not clear the selection. Preference
 * flags are cached in static fields until resetPreferenceCache clears them.
 */
package com.beldetec.budget.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.budget.AppAttrs;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.FilteredCursor;
import com.beldetec.budget.browse.FolderSelector;
import com.beldetec.budget.database.DatabaseHelper;

import java.util.ArrayList;

/**
 * Implements SelectionCallback so that a row picked in the dialog from showSelectionDialog comes
 * back through onFolderItemPicked.
 */
public class SelectBox extends AutoCompleteTextView implements FolderSelector.SelectionCallback {

    protected final Context context;
    /**
     * Slot 0 holds the single selection. setSingleEntity, addEntityIfAbsent and setEntities keep
     * entityNames in the same order, but setEntityId changes only this list.
     */
    private final ArrayList<Long> entityIds = new ArrayList<>();
    private final ArrayList<String> entityNames = new ArrayList<>();
    /**
     * While true, onTextChanged only empties the suggestion list, so text set by code keeps the
     * current id and runs no query.
     */
    private boolean suppressEvents = false;
    private String title, tableName;
    private Drawable selectIcon, saveIcon, acceptIcon, defaultBackground;
    private DatabaseHelper dbHelper;
    private Dialog dialog;
    private boolean dropdownOnFocus = false, multiSelect = false, noSelectIcon = false;
    private SelectionListener callbackListener;
    private SaveListener saveListener;
    private SuggestionAdapter adapter;
    /**
     * Shared by every instance; null means the preference has not been read yet.
     * resetPreferenceCache sets all three back to null so the next use reads them again.
     */
    private static Boolean learned;
    private static Boolean smartSearch;
    private static Boolean performAnimation;
    /**
     * extraText is shown in parentheses after the name while the field is unfocused. displayName
     * then holds the plain name, and getEntityName prefers it over the decorated text.
     */
    private String extraText;
    private String displayName;

    public SelectBox(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SelectBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Attributes are read before init so that noSelectIcon and multiSelect are already known
        // when init picks icons and clears the text.
        readAttributes(attrs);
        init();
    }

    public SelectBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        readAttributes(attrs);
        init();
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.qb);
        this.title = a.getString(2);
        this.tableName = a.getString(3);
        this.dropdownOnFocus = a.getBoolean(8, false);
        this.noSelectIcon = a.getBoolean(9, false);

        this.multiSelect = a.getBoolean(10, false);
        // A TypedArray must be recycled after use; all values have been copied into fields by this
        // point.
        a.recycle();
    }

    private void init() {
        // Index 2 of getCompoundDrawables is the right-hand drawable. Its width, when one exists,
        // sets the square bounds used for all three icons.
        Drawable oldDrawable = getCompoundDrawables()[2];
        final int drawableSize = oldDrawable == null ? getHeight() - 4 : oldDrawable.getIntrinsicWidth();

        // In the layout editor preview the theme-based icon loading is skipped, and the icons stay
        // null.
        if (!isInEditMode()) {

            if (selectIcon == null) {
                if (noSelectIcon) {
                    selectIcon = BaseBudgetFragment.loadDrawable(R.drawable.empty_drawable);
                } else {
                    selectIcon = BaseBudgetFragment.loadDrawable(BaseBudgetFragment.resolveThemeResourceId(context.getTheme(), R.attr.handySelectIcon));
                }
                if (selectIcon != null)
                    selectIcon.setBounds(0, 0, drawableSize, drawableSize);
            }

            if (saveIcon == null) {
                saveIcon = BaseBudgetFragment.loadDrawable(BaseBudgetFragment.resolveThemeResourceId(context.getTheme(), R.attr.handySaveIcon));
                if (saveIcon != null)
                    saveIcon.setBounds(0, 0, drawableSize, drawableSize);
            }

            if (acceptIcon == null) {
                acceptIcon = BaseBudgetFragment.loadDrawable(BaseBudgetFragment.resolveThemeResourceId(context.getTheme(), R.attr.handyAcceptIcon));
                if (acceptIcon != null)
                    acceptIcon.setBounds(0, 0, drawableSize, drawableSize);
            }
        }

        // Starts with only the select icon on the right and nothing on the left.
        showSelectIcon();

        this.dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both DOWN and UP are consumed inside an icon zone so the text part does not
                // react, but the action runs only on UP. Example: width 400, paddingRight 10 and a
                // 48-wide right icon give a right zone of x >= 342, which opens the dialog.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    // right
                    if (event.getX() >= v.getWidth() - v.getPaddingRight()
                            - ((SelectBox) v).getCompoundDrawables()[2].getBounds().width()) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            showDialog();
                        }
                        return true;
                        // left
                    } else if (((SelectBox) v).getCompoundDrawables()[0] != null) {
                        // The left zone starts 8 pixels inside a positive left padding. With
                        // paddingLeft 16 and a 48-wide save or accept icon, taps at x <= 56 commit
                        // the typed text. There is a left drawable only while the save or accept
                        // icon is shown.
                        int left = v.getPaddingLeft() > 0 ? v.getPaddingLeft() - 8 : v.getPaddingLeft();
                        int right = left + ((SelectBox) v).getCompoundDrawables()[0].getBounds().width();
                        if (event.getX() <= right) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                confirmThenCommit();
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        SearchWatcher textChecker = new SearchWatcher();
        addTextChangedListener(textChecker);

        // Starts empty. updateAdapter replaces it on each text change, and the item listeners read
        // from whatever this field holds.
        this.adapter = new SuggestionAdapter(context, new ArrayList<Suggestion>());
        setAdapter(adapter);

        // reset on long press
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clearing both lists and the text under suppressEvents makes the box empty
                // without running a query. The listener then gets a null id and the now-empty text
                // as the name.
                suppressEvents = true;
                entityIds.clear();
                entityNames.clear();
                extraText = null;
                displayName = null;
                setEntityTextInternally("");
                showSelectIcon();
                restoreBackground();
                suppressEvents = false;
                if (callbackListener != null) {
                    callbackListener.onEntitySelected(getSelectBoxId(), getEntityId(), getEntityName());
                }
                return true;
            }
        });

        setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // AutoCompleteTextView puts the suggestion's label into the text while
                // isPerformingCompletion is true, so the watcher clears the id but runs no query.
                // This listener runs after that, so the id it stores here is kept. In single mode
                // only slot 0 of entityIds changes.
                if (!multiSelect)
                    selectItem(adapter.getItems().get(position));
                else
                    addEntityIfAbsent(adapter.getItems().get(position).entityId, adapter.getItems().get(position).label);
                extraText = null;
                displayName = null;
                suppressEvents = true;
                // displayName was just cleared, so getEntityName returns the label that completion
                // wrote. In multi-select mode the value is ignored and the "(n) names" summary is
                // drawn instead.
                setEntityTextInternally(getEntityName());
                suppressEvents = false;
                hideKeyboard();
                restoreBackground();
                showSelectIcon();
                if (callbackListener != null) {
                    callbackListener.onEntitySelected(getSelectBoxId(), getEntityId(), getEntityName());
                }
            }
        });

        // Repeats the click steps for selections made by moving through the dropdown list, so key
        // navigation records the entity in the same way.
        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {

                if (!multiSelect)
                    selectItem(adapter.getItems().get(position));
                else
                    addEntityIfAbsent(adapter.getItems().get(position).entityId, adapter.getItems().get(position).label);
                extraText = null;
                displayName = null;
                suppressEvents = true;
                setEntityTextInternally(getEntityName());
                suppressEvents = false;
                hideKeyboard();
                restoreBackground();
                showSelectIcon();
                if (callbackListener != null) {
                    callbackListener.onEntitySelected(getSelectBoxId(), getEntityId(), getEntityName());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Stores the background in place at construction so restoreBackground can undo
        // setErrorBackground.
        this.defaultBackground = defaultBackground == null ? getBackground() : defaultBackground;
        // In multi-select mode the text is drawn from the list, which is empty at this point, so
        // the field starts blank.
        if (this.multiSelect)
            this.setEntityTextInternally(null);
    }

    /**
     * Hook for subclasses. The base version stores only the id in slot 0 and leaves entityNames
     * unchanged.
     */
    protected void selectItem(Suggestion suggestion) {
        setEntityId(suggestion.entityId);
    }

    public void disable() {
        setEnabled(false);
        // Swaps the right icon for an empty drawable, so the box no longer shows the dialog icon.
        setCompoundDrawables(null, null, BaseBudgetFragment.loadDrawable(R.drawable.empty_drawable), null);
    }

    /**
     * The view's resource id, passed to the listeners so one listener can serve several boxes.
     */
    public int getSelectBoxId() {
        return getId();
    }

    private void restoreBackground() {
        setBackground(defaultBackground);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) (context
                .getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * In single mode the suffix is added only when extraText is non-empty, value is non-empty and
     * the field is unfocused; value must be non-null in that case. Example: value "Groceries" with
     * extraText "12.50" gives "Groceries (12.50)", length 17. The span runs from 17 - 2 - 5 = 10
     * to 17, which colours "(12.50)".
     */
    private void setEntityTextInternally(String value) {
        if (!multiSelect) {
            if (this.extraText != null && !"".equals(extraText) && value.length() > 0 && !isFocused()) {
                this.displayName = value;
                value += " (" + extraText + ")";

                SpannableString ss1 = new SpannableString(value);

                ss1.setSpan(new ForegroundColorSpan(BaseBudgetFragment.resolveThemeColor(context.getTheme(), R.attr.handySelectionExtraText)), value.length() - 2 - this.extraText.length(),
                        value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setText(ss1);
            } else if (displayName != null) {
                setText(displayName);
            } else {
                this.displayName = null;
                setText(value);
            }
        } else if (entityNames.size() > 0) {
            // Example: names ["Rent", "Food"] give "(2) Rent, Food"; an empty list gives an empty
            // field.
            StringBuilder text = new StringBuilder("(" + entityNames.size() + ") ");
            for (int i = 0; i < entityNames.size(); i++) {
                if (i > 0)
                    text.append(", ");
                text.append(entityNames.get(i));
            }
            setText(text.toString());
        } else {
            setText("");
        }
    }

    /**
     * Show and handle the dialog, regardless of the <code>SelectBox</code>.
     *
     * @param activity      context
     * @param title         dialog title
     * @param table         table/folder name
     * @param handleChoices listener callback
     */
    public static Dialog showSelectionDialog(final FragmentActivity activity, String title, final String table,
                                             final FolderSelector.SelectionCallback handleChoices) {

        // Read once and cached in the static field for later dialogs.
        if (SelectBox.performAnimation == null) {
            SelectBox.performAnimation = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PERFORM_ANIMATION", true);
        }

        LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = factory.inflate(R.layout.selection_dialog, null);

        ((TextView) dialogView.findViewById(R.id.selection_title)).setText(title);

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        // The transparent window background lets the inflated layout's own background show, and
        // WRAP_CONTENT sizes the window to that layout.
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        GridView lv = (GridView) dialogView.findViewById(R.id.item_list);

        // The dialog is passed in so the picked row can be reported together with it through
        // onFolderItemPicked. Deleted rows are excluded, and items are loaded before the adapter
        // is refreshed.
        FolderSelector folder = new FolderSelector(activity, handleChoices, table, lv, dialog);
        folder.setExcludeDeleted(true);
        folder.loadItems();
        folder.refreshAdapter();

        if (!SelectBox.performAnimation) {
            // Setting windowAnimations to 0 turns off the window's open and close animations.
            dialog.getWindow().getAttributes().windowAnimations = 0;
        }

        ((ImageView) dialogView.findViewById(R.id.close)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Returned without being shown; the caller is expected to call show().
        return dialog;
    }

    private void showDialog() {
        // Hides the soft keyboard first so it does not cover the dialog.
        hideKeyboard();
        // The view's context must be a FragmentActivity, or this cast throws.
        dialog = showSelectionDialog((FragmentActivity) getContext(), title, tableName, this);
        dialog.show();
    }

    /**
     * Overwrites slot 0 of both lists, or adds it when a list is empty; any later entries stay.
     */
    private void setSingleEntity(Long entityId, String name) {
        if (entityIds.size() > 0)
            entityIds.set(0, entityId);
        else
            entityIds.add(entityId);
        if (entityNames.size() > 0)
            entityNames.set(0, name);
        else
            entityNames.add(name);
    }

    /**
     * Linear scan with equals, so an id already present is ignored and its name is not added
     * twice. entityId must be non-null because equals is called on it.
     */
    private void addEntityIfAbsent(Long entityId, String name) {
        boolean present = false;
        for (Long id : entityIds) {
            if (entityId.equals(id)) {
                present = true;
                break;
            }
        }
        if (!present) {
            entityIds.add(entityId);
            entityNames.add(name);
        }
    }

    /**
     * In single mode the pick replaces the selection and closes the dialog. In multi-select mode
     * the dialog stays open so more rows can be added, and the text shows the updated summary.
     */
    @Override
    public void onFolderItemPicked(Dialog dialog, Long entityId, String name) {
        suppressEvents = true;
        extraText = null;
        displayName = null;
        if (!multiSelect) {
            setSingleEntity(entityId, name);
            setEntityTextInternally(name);
            dialog.dismiss();
        } else {
            addEntityIfAbsent(entityId, name);
            setEntityTextInternally(name);
        }
        this.suppressEvents = false;
        this.restoreBackground();
        this.hideKeyboard();
        this.showSelectIcon();
        if (this.callbackListener != null) {
            // Reports the picked id and name directly. In multi-select mode these can differ from
            // getEntityId, which returns the first entry.
            this.callbackListener.onEntitySelected(getSelectBoxId(), entityId, name);
        }
    }

    /**
     * Returns slot 0, or null when the list is empty; in multi-select mode that is the first
     * entity added.
     */
    public Long getEntityId() {
        return entityIds.size() > 0 ? entityIds.get(0) : null;
    }


    public String getEntityName() {
        // In multi-select mode displayName stays null, so this returns the summary text, for
        // example "(2) Rent, Food".
        return displayName == null ? getText().toString() : displayName;
    }

    public ArrayList<Long> getEntityIds() {
        // Returns the field itself, so changes made by a caller alter the selection directly.
        return entityIds;
    }

    public long[] getEntityIdsArray() {
        long[] ret = new long[entityIds.size()];
        for (int i = 0; i < entityIds.size(); i++)
            ret[i] = entityIds.get(i);
        return ret;
    }

    public String[] getEntityNamesArray() {
        String[] ret = new String[entityNames.size()];
        for (int i = 0; i < entityNames.size(); i++)
            ret[i] = entityNames.get(i);
        return ret;
    }

    public ArrayList<String> getEntityNames() {
        return entityNames;
    }


    /**
     * Writes only the id list. The watcher calls it with null in single mode, leaving a null in
     * slot 0, so getEntityId then returns null.
     */
    public void setEntityId(Long id) {
        if (entityIds.size() > 0)
            entityIds.set(0, id);
        else
            entityIds.add(id);
    }

    public void setCallbackListener(SelectionListener listener) {
        this.callbackListener = listener;
    }

    public void setSaveListener(SaveListener saveListener) {
        this.saveListener = saveListener;
    }

    public interface SaveListener {
        /**
         * Called when new entity is saved to DB, and set in <code>SelectBox</code>.
         *
         * @param selectBoxId      resource id of this <code>SelectBox</code>
         * @param entityId         entity id of selected item, or <code>null</code>
         * @param entityName       entity name
         */
        void onEntitySaved(long selectBoxId, Long entityId, String entityName);
    }

    public interface SelectionListener {
        /**
         * Called when an entity/item is selected in <code>SelectBox</code>.
         *
         * @param selectBoxId      resource id of this <code>SelectBox</code>
         * @param entityId         entity id of selected item, or <code>null</code>
         * @param entityName       entity name
         */
        void onEntitySelected(long selectBoxId, Long entityId, String entityName);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (!multiSelect) {
            if (dropdownOnFocus) {
                if (focused && hasUnmatchedText() && !isPopupShowing() && adapter.getItems().size() > 0) {
                    showDropDown();
                }
                if (focused)
                    setSelection(getEntityName().length());
            } else {
                suppressEvents = true;
                setEntityTextInternally(getEntityName());
                suppressEvents = false;

                // on focus lost
                if (!focused) {
                    if (hasUnmatchedText()) {
                        setErrorBackground();
                        showSaveIcon();
                        shake();
                    } else {
                        restoreBackground();
                        showSelectIcon();
                    }
                }
            }
        }
    }

    /**
     * True when text was typed but no row is selected, for example "  Rent " typed without picking
     * a suggestion; whitespace-only text does not count.
     */
    public boolean hasUnmatchedText() {
        return getEntityId() == null && getText().toString().trim().length() > 0;
    }

    public boolean hasMatchedText() {
        return getEntityId() != null && getText().toString().trim().length() > 0;
    }

    private void shake() {
        Animation shakeIt = AnimationUtils.loadAnimation(context, R.anim.shake);
        startAnimation(shakeIt);
    }

    /**
     * Checks only for an id. A box with an id passes even when its text is blank.
     */
    public boolean validate() {
        boolean valid = true;
        if (getEntityId() == null) {
            setErrorBackground();
            shake();
            valid = false;
        }
        return valid;
    }

    private void setErrorBackground() {
        setBackgroundResource(R.drawable.qb_edit_text_holo_light);
    }

    /**
     * Called after a new entity has been saved and its id set.
     */
    protected void onEntityReset() {

    }

    private void commitSelection() {
        // Inserts the typed text as a new row and stores the returned id in slot 0; entityNames is
        // not changed.
        String newName = getText().toString();
        setEntityId(dbHelper.insertItem(tableName, newName));
        onEntityReset();
        restoreBackground();
        extraText = null;
        displayName = null;
        // The accept icon stays on the left as confirmation until the delayed task below swaps
        // back to the select icon.
        setCompoundDrawables(acceptIcon, null, selectIcon, null);
        // The save listener is called first, then the selection listener, both with the new id.
        if (saveListener != null) {
            saveListener.onEntitySaved(getSelectBoxId(), getEntityId(), getEntityName());
        }
        if (callbackListener != null) {
            callbackListener.onEntitySelected(getSelectBoxId(), getEntityId(), getEntityName());
        }
        // A Handler created this way posts to the calling thread's looper, which is the UI thread
        // when this runs from the touch listener.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setSelection(getText().toString().length());
                showSelectIcon();
                hideKeyboard();
            }
        }, 1000);
    }

    /**
     * Cached after the first read; the confirm dialog also sets it to true.
     */
    private boolean isSelectLearned() {
        if (learned == null) {
            learned = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SELECT_BOX_LEARNED", false);
        }
        return learned;
    }

    private boolean isSmartSearch() {
        if (smartSearch == null) {
            smartSearch = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SMART_INLINE_SEARCH", true);
        }
        return smartSearch;
    }

    public static void resetPreferenceCache() {
        learned = null;
        performAnimation = null;
        smartSearch = null;
    }

    private void confirmThenCommit() {
        // The first commit asks for confirmation. "No" does nothing, while "yes" records the
        // preference and commits; later commits skip the dialog.
        if (!isSelectLearned()) {
            new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("  " + context.getString(R.string.confirm_msg))
                    .setMessage(R.string.select_box_notification)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            PreferenceManager.getDefaultSharedPreferences(context).edit()
                                    .putBoolean("SELECT_BOX_LEARNED", true)
                                    .apply();
                            // Updates the static cache as well, because a cached false would
                            // otherwise keep showing the dialog until the cache is reset.
                            learned = true;
                            commitSelection();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            commitSelection();
        }
    }

    public void setEntity(Long entityId, String entityName) {
        // A null id, or a null or empty name, leaves the current selection untouched.
        if (entityId != null && entityName != null && !"".equals(entityName)) {
            suppressEvents = true;
            setSingleEntity(entityId, entityName);
            displayName = null;
            setEntityTextInternally(entityName);
            suppressEvents = false;
        }
    }

    /**
     * Replaces both lists in the given order without checking that ids and names have the same
     * length. The text is then redrawn from the name list.
     */
    public void setEntities(long[] ids, String[] names) {
        suppressEvents = true;
        entityIds.clear();
        entityNames.clear();
        for (long id : ids)
            entityIds.add(id);
        for (String name : names)
            entityNames.add(name);
        setEntityTextInternally(null);
        suppressEvents = false;
    }

    /**
     * Unlike setEntity, this accepts a null id, which clears slot 0, and it leaves entityNames
     * unchanged.
     */
    public void setEntityQuietly(Long entityId, String entityName) {
        suppressEvents = true;
        setEntityId(entityId);
        displayName = null;
        setEntityTextInternally(entityName);
        suppressEvents = false;
    }

    public void setExtraTextAndRedraw(String text) {
        this.extraText = text;
        suppressEvents = true;
        // Passes the plain name when the text is already decorated so the suffix is not added
        // twice. Example: with displayName "Groceries", new text "3" gives "Groceries (3)".
        setEntityTextInternally(displayName == null ? getEntityName() : displayName);
        suppressEvents = false;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // The adapter already holds the watcher's results. An empty prefix makes ArrayAdapter's
        // filter keep every item, so the dropdown shows them all.
        super.performFiltering("", 0);
    }

    /**
     * Receives the query with single quotes doubled and the list that will feed the dropdown.
     */
    protected void onSearchResults(String query, ArrayList<Suggestion> results) {
        // Meant to be extended
    }

    public class SearchWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Text set by code shows no suggestions and keeps the current selection.
            if (suppressEvents) {
                updateAdapter(new ArrayList<Suggestion>());
                return;
            }
            // Any typed change drops the single selection, because the text no longer matches the
            // stored row.
            if (!multiSelect) {
                setEntityId(null);
                displayName = null;
            }
            // Skips the query while completion writes the chosen label into the field.
            if (!isCompleting()) {

                ArrayList<Suggestion> branchList = new ArrayList<>();
                if (s.toString().trim().length() > 0) {
                    // Doubles single quotes for the SQL literal, for example "Bob's" becomes
                    // "Bob''s".
                    String queryString = s.toString().replaceAll("'", "''");
                    // Smart search loads every non-deleted row ordered by name, filters it in
                    // memory with FilteredCursor and stops after 10 matches. The other path
                    // filters with an upper-case LIKE in SQL and a limit of "10".
                    String where = isSmartSearch() ? " (deletable != '1' OR deletable IS NULL ) "
                            : " (deletable != '1' OR deletable IS NULL )  AND UPPER(name) LIKE '%" + queryString.toUpperCase() + "%' ";
                    Cursor c = dbHelper.getReadableDatabase().query(tableName, null,
                            where, null, null, null, "name", isSmartSearch() ? null : "10");
                    if (c != null) {
                        if (c.getCount() > 0) {
                            if (isSmartSearch()) {
                                int i = 0;
                                // Column indices come from the wrapped cursor c, and the unescaped
                                // text is passed for matching.
                                FilteredCursor filteredCursor = new FilteredCursor(c, s.toString(), c.getColumnIndex("name"));
                                while (filteredCursor.moveToNext()) {
                                    branchList.add(new Suggestion(
                                            filteredCursor.getLong(c.getColumnIndex("id")),
                                            filteredCursor.getString(c.getColumnIndex("name"))));
                                    i++;
                                    if (i == 10) {
                                        break;
                                    }
                                }
                            } else {
                                while (c.moveToNext()) {
                                    branchList.add(new Suggestion(
                                            c.getLong(c.getColumnIndex("id")), c
                                            .getString(c.getColumnIndex("name"))));
                                }
                            }
                        }
                        // Closed only after all rows have been copied into Suggestions.
                        c.close();
                    }

                    onSearchResults(queryString, branchList);

                    // update save/select icon
                    if (!multiSelect)
                        updateIconForResults(branchList);
                } else {
                    if (!multiSelect)
                        showSelectIcon();
                }

                // Also runs for blank text, so the suggestion list is emptied then.
                updateAdapter(branchList);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private boolean isCompleting() {
        return isPerformingCompletion();
    }

    private void updateIconForResults(ArrayList<Suggestion> results) {
        if (results.size() == 0) {
            showSaveIcon();
        } else {
            showSelectIcon();
        }
    }

    private void showSaveIcon() {
        setCompoundDrawables(saveIcon, null, selectIcon, null);
    }

    private void showSelectIcon() {
        setCompoundDrawables(null, null, selectIcon, null);
    }

    /**
     * The field is updated as well as the view's adapter, so the item listeners look up positions
     * in the same list the dropdown shows.
     */
    private void updateAdapter(ArrayList<Suggestion> branchList) {
        this.adapter = new SuggestionAdapter(context, branchList);
        setAdapter(adapter);
    }

    /**
     * getCount and itemAt read the list given to the constructor rather than ArrayAdapter's own
     * copy.
     */
    public static class SuggestionAdapter extends ArrayAdapter {
        private ArrayList<Suggestion> items = new ArrayList<>();

        @Override
        public Object getItem(int position) {
            return itemAt(position);
        }

        public SuggestionAdapter(Context context, ArrayList<Suggestion> items) {
            super(context, android.R.layout.simple_dropdown_item_1line, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            Suggestion tag = items.get(position);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            // Kind 1 is drawn in the theme's handyTomorrowColor and other kinds in the default
            // text color; the two-argument constructor sets kind 0.
            if (tag.kind == 1) {
                textView.setTextColor(BaseBudgetFragment.resolveThemeColor(getContext().getTheme(),
                        R.attr.handyTomorrowColor));
            } else {
                textView.setTextColor(BaseBudgetFragment.resolveThemeColor(getContext().getTheme(),
                        android.R.attr.textColor));
            }

            return view;
        }

        public ArrayList<Suggestion> getItems() {
            // Returns an empty list instead of null, so callers can call size() on the result
            // without a check.
            if (items == null)
                items = new ArrayList<>();
            return items;
        }

        public Suggestion itemAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

    }

    /**
     * toString returns the label, which ArrayAdapter shows in each row and completion writes into
     * the field.
     */
    public class Suggestion {
        public final Long entityId;
        public final String label;
        public final int kind;

        public Suggestion(Long entityId, String label) {
            this(entityId, label, 0);
        }

        public Suggestion(Long entityId, String label, int kind) {
            this.entityId = entityId;
            this.label = label;
            this.kind = kind;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Saves only the entity id; names and text are left to the superclass state.
     */
    private static class SelectBoxSaveState extends BaseSavedState {
        public static final Parcelable.Creator<SelectBoxSaveState> CREATOR = new Parcelable.Creator<SelectBoxSaveState>() {

            @Override
            public SelectBoxSaveState createFromParcel(Parcel source) {
                return new SelectBoxSaveState(source);
            }

            @Override
            public SelectBoxSaveState[] newArray(int size) {
                return new SelectBoxSaveState[size];
            }

        };
        private Long entityId;

        public SelectBoxSaveState(Parcel source) {
            super(source);
            if (source != null) {
                entityId = source.readLong();
            }
        }

        public SelectBoxSaveState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            if (dest != null) {
                // A null id is written as 0, and the restore step treats values of 0 or less as no
                // selection.
                dest.writeLong(entityId == null ? 0 : entityId);
            }
        }

    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SelectBoxSaveState ss = new SelectBoxSaveState(superState);
        ss.entityId = getEntityId();
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SelectBoxSaveState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SelectBoxSaveState ss = (SelectBoxSaveState) state;
        // The superclass restore puts the saved text back. Without the flag, the watcher would
        // clear the id and run a query. The finally block resets the flag even if restoring
        // throws.
        suppressEvents = true;
        try {
            super.onRestoreInstanceState(ss.getSuperState());
            // Only a positive id is restored, and only into slot 0; entityNames is not restored.
            if (ss.entityId != null && ss.entityId > 0) {
                setEntityId(ss.entityId);
            }
        } finally {
            suppressEvents = false;
        }
    }
}
