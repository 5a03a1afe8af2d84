/*
 * Shows a popup menu for one catalog entry, configured through chained setters before showMenu.
 * onCreateView inflates layoutResId and wires cancel, edit, copy, delete and any extra button ids,
 * and onClick hands each tap to the CatalogListFragment listener with the entity id and parent id.
 * So setLayoutRes and setListener must be called before showing and tapping. Whether the popup
 * animates is read once from the PERFORM_ANIMATION preference and cached for all instances until
 * resetAnimationCache clears it.
 */
package com.beldetec.budget.catalog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;

import java.util.HashSet;

public class ContextMenuDialogFragment extends DialogFragment implements OnClickListener {

    private Long entityId;
    private String title;
    private Long parentId;

    /**
     * Stays 0 until setLayoutRes is called; onCreateView inflates this id.
     */
    private int layoutResId = 0;
    /**
     * Each id must name a view in the layout, because onCreateView calls setOnClickListener on
     * whatever findViewById returns.
     */
    private final HashSet<Integer> extraButtonIds = new HashSet<Integer>();

    private CatalogListFragment listener;

    public ContextMenuDialogFragment setLayoutRes(int resId) {
        this.layoutResId = resId;
        return this;
    }

    public ContextMenuDialogFragment setExtraButtonIds(HashSet<Integer> buttonIds) {
        // Replaces the previous ids with a copy of the given set; null leaves the current set as
        // it is.
        if (buttonIds != null) {
            this.extraButtonIds.clear();
            this.extraButtonIds.addAll(buttonIds);
        }
        return this;
    }

    public ContextMenuDialogFragment setEntity(Long entityId, String title, Long parentId) {
        this.parentId = parentId;
        this.entityId = entityId;
        this.title = title;
        return this;
    }

    public ContextMenuDialogFragment setListener(CatalogListFragment listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View fragmentView = inflater.inflate(layoutResId, null);

        // The cancel button's id matches none of edit, copy or delete, so its taps fall into the
        // last branch of onClick and reach onContextMenuAction before dismissal.
        View cancel = fragmentView.findViewById(R.id.cancelButton);
        cancel.setOnClickListener(this);

        View edit = fragmentView.findViewById(R.id.element_edit_btn);
        edit.setOnClickListener(this);

        View copy = fragmentView.findViewById(R.id.element_copy_btn);
        copy.setOnClickListener(this);

        View delete = fragmentView.findViewById(R.id.element_delete_btn);
        delete.setOnClickListener(this);

        if(extraButtonIds != null) {
            for(Integer buttonId: extraButtonIds) {
                View button = fragmentView.findViewById(buttonId);
                button.setOnClickListener(this);
            }
        }

        TextView menuTitleText = (TextView) fragmentView.findViewById(R.id.menu_title);
        menuTitleText.setText(title);

        return fragmentView;
    }

    @Override
    public void onClick(View v) {

        // The listener must already be set through setListener, since every branch uses it.
        listener.hapticOnClick(v);

        // Edit, copy and delete dismiss the menu first and then call the listener. Any other id,
        // including cancel and the extra buttons, goes to onContextMenuAction together with the
        // title, and dismissal follows.
        if (v.getId() == R.id.element_edit_btn) {
            ContextMenuDialogFragment.this.dismiss();
            listener.openEditor(entityId, parentId);
        } else if (v.getId() == R.id.element_copy_btn) {
            ContextMenuDialogFragment.this.dismiss();
            listener.openCopy(entityId, parentId);
        } else if (v.getId() == R.id.element_delete_btn) {
            ContextMenuDialogFragment.this.dismiss();
            listener.toggleTrashed(entityId, parentId);
        } else  {
            listener.onContextMenuAction(v.getId(), entityId, title, parentId);

            ContextMenuDialogFragment.this.dismiss();
        }
    }

    /**
     * Shared by all instances; null means the preference has not been read yet.
     */
    private static Boolean animationEnabled = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if(animationEnabled == null) {
            // Defaults to true when the preference is absent.
            animationEnabled = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext()).getBoolean("PERFORM_ANIMATION", true);
        }

        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        if(!animationEnabled) {
            // An animation value of 0 turns off window animation; otherwise ContextMenuStyle
            // supplies it.
            dialog.getWindow().getAttributes().windowAnimations = 0;
        } else {
            dialog.getWindow().getAttributes().windowAnimations = R.style.ContextMenuStyle;
        }
        return dialog;
    }

    /**
     * Clears the cached flag so the next dialog reads PERFORM_ANIMATION again, for example after
     * the setting changes.
     */
    public static void resetAnimationCache() {
        animationEnabled = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void showMenu(FragmentManager manager) {
        // The style must be set before show, because the dialog is created from it during showing.
        setStyle(0, R.style.ContextMenuDialog);

        // Every context menu uses the class name as its tag in the manager.
        String fragmentTag = this.getClass().getName();

        show(manager,fragmentTag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
}
