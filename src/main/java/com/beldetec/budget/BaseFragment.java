package com.beldetec.budget;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.beldetec.budget.ui.NavigationButton;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;

/**
 * Base of the editing screens (catalog item editors, document editors, the configuration screen):
 * a floating save button, an options menu of the screen's own that always offers R.id.save, and
 * the hooks for saving, clearing the form and voice commands.
 */
public abstract class BaseFragment extends BaseBudgetFragment {

    /**
     * The floating save button made by initSaveButton; screens compare a clicked view with it.
     */
    protected View saveButton;

    /**
     * Saves the form. complete is true for the save button and the save menu item (a document is
     * then also posted); a screen may call it with false for its lighter save.
     */
    protected abstract void save(boolean complete);

    /**
     * Puts a round save button into the bottom right corner of the root view (a FrameLayout) and
     * sends its clicks to the listener. aboveBottomBar lifts it over the bottom menu bar of the
     * screen. Returns the button.
     */
    protected View initSaveButton(View rootView, View.OnClickListener listener, boolean aboveBottomBar) {
        // The icon and button are built in code. rootView must be a ViewGroup, or the cast in
        // setParent fails.
        ImageView icon = new ImageView(getActivity());
        icon.setImageDrawable(loadDrawable(R.drawable.ic_action_save));
        NavigationButton button = new NavigationButton.Builder(getActivity())
                .setContentView(icon)
                .setParent((ViewGroup) rootView)
                .build();
        if (aboveBottomBar) {
            // The cast expects margin layout params on the button. The bar height is added to the
            // existing bottom margin rather than replacing it.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
            params.bottomMargin += getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
            // The params are set again so that the view applies the changed margin.
            button.setLayoutParams(params);
        }
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Every editing screen takes part in the options menu; one whose getMenuResource() is 0 (for
     * now) keeps the activity's menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    /**
     * The menu resource of the screen's options menu; 0 keeps the activity's menu.
     */
    protected int getMenuResource() {
        return 0;
    }

    /**
     * Called after the screen's menu is inflated, to add action views and the like.
     */
    protected void setupMenu(Menu menu) {
    }

    /**
     * While the drawer is closed, the screen's own menu replaces the activity's one.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With no menu resource, no activity or an open drawer, the activity's menu stays as it
        // is.
        if (getMenuResource() != 0 && getMainActivity() != null && !getMainActivity().isDrawerOpen()) {
            // Removes the activity's items so that only the screen's own menu shows.
            menu.clear();
            inflater.inflate(getMenuResource(), menu);
            setupMenu(menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // R.id.save may come from any screen's menu resource, and it always runs the complete
        // save.
        if (item.getItemId() == R.id.save) {
            save(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empties the input fields under the view before a new item's defaults are filled in: text
     * fields lose their text and select boxes their selection, through the box's own reset (its
     * long press), which serves single and multiple choice alike. Date fields keep their time.
     */
    protected void clearFields(View view) {
        // The box types are tested before EditText and ViewGroup, so a box is reset as a whole
        // whatever view class it extends.
        if (view instanceof SelectBox) {
            view.performLongClick();
        } else if (view instanceof DateTimeBox) {
            // a date field always holds a time
        } else if (view instanceof EditText) {
            ((EditText) view).setText("");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses into every child, so passing the root view clears the whole form.
            for (int i = 0; i < group.getChildCount(); i++) {
                clearFields(group.getChildAt(i));
            }
        }
    }

    /**
     * A recognised speech result (MainActivity, request 942) for this screen. Screens without
     * voice input ignore it.
     */
    public void onVoiceCommand(String command) {
    }
}
