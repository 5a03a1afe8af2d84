/*
 * Shows a dialog of actions for one document in a DocumentListFragment and routes the chosen
 * action back to that fragment. Callers configure it with the chainable setItem and setListener
 * and then call show(fm). onCreateView puts the item title in the header and registers the menu as
 * click listener on each button. onClick dismisses the dialog and then calls the matching listener
 * method with the stored item id. Whether the dialog animates depends on the PERFORM_ANIMATION
 * preference, which is read once into a static cache shared by all instances until
 * resetAnimationCache() clears it.
 */
package com.beldetec.budget.document;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;

public class DocumentContextMenu extends DialogFragment implements View.OnClickListener {

    // Cached animation preference, cleared by resetAnimationCache()
    private static Boolean animationEnabled = null;

    /**
     * Must be set with setListener before the user taps a button, since onClick calls it directly.
     */
    private DocumentListFragment listener;
    private Long itemId;
    private String itemTitle;

    /**
     * Returns this so the call can be chained with setListener and show. It must run before
     * onCreateView, which reads itemTitle for the header.
     */
    public DocumentContextMenu setItem(Long itemId, String itemTitle) {
        this.itemId = itemId;
        this.itemTitle = itemTitle;
        return this;
    }

    public DocumentContextMenu setListener(DocumentListFragment listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.document_list_context_menu, null);

        view.findViewById(R.id.cancelButton).setOnClickListener(this);
        view.findViewById(R.id.element_edit_btn).setOnClickListener(this);
        view.findViewById(R.id.element_copy_btn).setOnClickListener(this);
        view.findViewById(R.id.element_delete_btn).setOnClickListener(this);
        view.findViewById(R.id.element_save_btn).setOnClickListener(this);
        view.findViewById(R.id.element_draft_btn).setOnClickListener(this);
        TextView titleView = (TextView) view.findViewById(R.id.menu_title);
        titleView.setText(itemTitle);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Haptic feedback is given for every button, cancel included, before any action.
        listener.hapticOnLongClick(view);
        // Each action dismisses the dialog first and then hands itemId to the listener. Any other
        // view, such as the cancel button, only dismisses it.
        if (view.getId() == R.id.element_edit_btn) { dismiss(); listener.editDocument(itemId);
        } else if (view.getId() == R.id.element_copy_btn) { dismiss(); listener.copyDocument(itemId);
        } else if (view.getId() == R.id.element_save_btn) { dismiss(); listener.postDocument(itemId);
        } else if (view.getId() == R.id.element_draft_btn) { dismiss(); listener.unpostDocument(itemId);
        } else if (view.getId() == R.id.element_delete_btn) { dismiss(); listener.markDeleted(itemId);
        } else { dismiss(); }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The preference is read lazily when the first dialog is created, and defaults to
        // animating when it was never set.
        if (animationEnabled == null) {
            animationEnabled = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext()).getBoolean("PERFORM_ANIMATION", true);
        }

        // The transparent window background lets the menu layout provide its own look.
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        if (!animationEnabled) {
            // A value of 0 turns window animations off; otherwise ContextMenuStyle supplies them.
            dialog.getWindow().getAttributes().windowAnimations = 0;
        } else {
            dialog.getWindow().getAttributes().windowAnimations = R.style.ContextMenuStyle;
        }
        return dialog;
    }

    /**
     * Call this after the PERFORM_ANIMATION setting changes, or dialogs keep using the cached
     * value.
     */
    public static void resetAnimationCache() {
        animationEnabled = null;
    }

    @Override
    public void onActivityCreated(Bundle instanceState) {
        super.onActivityCreated(instanceState);
    }

    public void show(FragmentManager fm) {
        // The style must be set before show(fm, tag) shows the dialog. The class name is used as the
        // fragment tag.
        setStyle(0, R.style.ContextMenuDialog);
        show(fm, getClass().getName());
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
