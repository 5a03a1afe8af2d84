/*
 * Dialog offering actions for one journal entry: edit, copy, save, draft, delete or cancel. The
 * caller must call setArguments and setParent before show, because onCreateView reads the title
 * and both onClick and onCreateDialog use the parent. Each button dismisses the dialog and then
 * calls the matching BaseJournalFragment method. The animation preference is cached in a static
 * field shared by all instances.
 */
package com.beldetec.budget.journal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldetec.budget.R;

public class JournalItemMenu extends DialogFragment implements View.OnClickListener {
    /**
     * Null until the first dialog reads PERFORM_ANIMATION, which defaults to true. Every later
     * instance reuses that value until resetAnimationFlag clears it.
     */
    private static Boolean animationEnabled = null;

    private Long entryId;
    private String entryTitle;
    private String entryType;
    private BaseJournalFragment parentFragment;

    /**
     * Stores the entry in plain fields rather than the fragment's argument Bundle, and returns
     * this for chaining.
     */
    public JournalItemMenu setArguments(Long entryId, String entryTitle, String entryType) {
        this.entryId = entryId;
        this.entryTitle = entryTitle;
        this.entryType = entryType;
        return this;
    }

    public JournalItemMenu setParent(BaseJournalFragment parentFragment) {
        this.parentFragment = parentFragment;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.journal_list_context_menu, null);

        view.findViewById(R.id.cancelButton).setOnClickListener(this);
        view.findViewById(R.id.element_edit_btn).setOnClickListener(this);
        view.findViewById(R.id.element_copy_btn).setOnClickListener(this);
        view.findViewById(R.id.element_delete_btn).setOnClickListener(this);
        view.findViewById(R.id.element_save_btn).setOnClickListener(this);
        view.findViewById(R.id.element_draft_btn).setOnClickListener(this);

        ((TextView) view.findViewById(R.id.menu_title)).setText(entryTitle);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every branch calls dismiss() before delegating to the parent, including unknown ids and
        // cancel.
        parentFragment.hapticOnLongClick(v);

        // Edit and copy both go to openEditor, differing only in the copy flag. Save goes to
        // saveEntry and draft goes to unpostAndReload.
        if (v.getId() == R.id.element_edit_btn) {
            dismiss();
            parentFragment.openEditor(entryId, entryType, false);
        } else if (v.getId() == R.id.element_copy_btn) {
            dismiss();
            parentFragment.openEditor(entryId, entryType, true);
        } else if (v.getId() == R.id.element_save_btn) {
            dismiss();
            parentFragment.saveEntry(entryId, entryType);
        } else if (v.getId() == R.id.element_draft_btn) {
            dismiss();
            parentFragment.unpostAndReload(entryId, entryType);
        } else if (v.getId() == R.id.element_delete_btn) {
            dismiss();
            parentFragment.deleteEntry(entryId, entryType);
        } else {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);

        // The preference is read once per cache reset. parentFragment must already be set, since
        // its activity supplies the preferences.
        if (animationEnabled == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(parentFragment.getMainActivity());
            animationEnabled = preferences.getBoolean("PERFORM_ANIMATION", true);
        }

        result.getWindow().setBackgroundDrawableResource(R.color.transparent);
        if (!animationEnabled) {
            // A windowAnimations value of 0 turns off the dialog's enter and exit animation.
            result.getWindow().getAttributes().windowAnimations = 0;
        } else {
            result.getWindow().getAttributes().windowAnimations = R.style.ContextMenuStyle;
        }
        return result;
    }

    /**
     * Makes the next dialog re-read PERFORM_ANIMATION.
     */
    public static void resetAnimationFlag() {
        JournalItemMenu.animationEnabled = null;
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    public void show(FragmentManager manager) {
        // The style is set before show, and the class name serves as the fragment tag.
        setStyle(STYLE_NORMAL, R.style.ContextMenuDialog);
        show(manager, getClass().getName());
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
