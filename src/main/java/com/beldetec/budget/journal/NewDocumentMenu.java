/*
 * Dialog for choosing which kind of new document to create. Each of its five document buttons
 * dismisses the dialog and calls the parent's openNewEntry with a fixed type string:
 * cash_transaction, cash_transfer, cash_exchange, loan or purchase. setParent must be called
 * before show, since onClick and onCreateDialog both use the parent. Like JournalItemMenu it
 * caches the animation preference, but in its own static field.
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

import com.beldetec.budget.R;

public class NewDocumentMenu extends DialogFragment implements View.OnClickListener {
    /**
     * Null until the first dialog reads PERFORM_ANIMATION, which defaults to true. It is shared by
     * all instances and is independent of JournalItemMenu's cache.
     */
    private static Boolean animationEnabled = null;

    private BaseJournalFragment parentFragment;

    public NewDocumentMenu setParent(BaseJournalFragment parentFragment) {
        this.parentFragment = parentFragment;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.journal_list_new_doc_menu, null);

        view.findViewById(R.id.cancelButton).setOnClickListener(this);
        view.findViewById(R.id.transaction).setOnClickListener(this);
        view.findViewById(R.id.transfer).setOnClickListener(this);
        view.findViewById(R.id.exchange).setOnClickListener(this);
        view.findViewById(R.id.loan).setOnClickListener(this);
        view.findViewById(R.id.purchase).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every branch calls dismiss() before acting, including cancel and unknown ids.
        parentFragment.hapticOnLongClick(v);
        // These type strings must match the ones BaseJournalFragment.openNewEntry maps to editor
        // classes.
        if (v.getId() == R.id.transaction) {
            dismiss();
            parentFragment.openNewEntry("cash_transaction");
        } else if (v.getId() == R.id.transfer) {
            dismiss();
            parentFragment.openNewEntry("cash_transfer");
        } else if (v.getId() == R.id.exchange) {
            dismiss();
            parentFragment.openNewEntry("cash_exchange");
        } else if (v.getId() == R.id.loan) {
            dismiss();
            parentFragment.openNewEntry("loan");
        } else if (v.getId() == R.id.purchase) {
            dismiss();
            parentFragment.openNewEntry("purchase");
        } else {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);

        // The preference is read once per cache reset, through the parent's activity.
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

    public static void resetAnimationFlag() {
        // Makes the next dialog re-read PERFORM_ANIMATION.
        NewDocumentMenu.animationEnabled = null;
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
