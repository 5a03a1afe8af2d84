/*
 * Supplies the head page of the payment template pager. Each time it resumes it hands its root
 * view to the parent PaymentTemplateFragment as the header panel, and it passes visibility hints
 * to the parent. The parent must be set first through setParent, as setupPager does.
 */
package com.beldetec.budget.document;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

public class PaymentTemplateHeadFragment extends BaseBudgetFragment {

    private PaymentTemplateFragment parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_template_head, container, false);
    }

    @Override
    public String getAppName() {
        return getString(R.string.payment_template);
    }

    @Override
    public int getMenuResId() {
        return R.string.head_tab;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume re-registers the view, so the parent refreshes its fields again.
        if (parent != null) {
            parent.setPanelView(true, getView());
        }
    }

    /**
     * Forwards the hidden flag to the parent; it is skipped when no parent has been set.
     */
    @Override
    public void setUserVisibleHint(boolean hidden) {
        super.setUserVisibleHint(hidden);
        if (parent != null) {
            parent.onPanelToggle(true, hidden);
        }
    }


    public void setParent(PaymentTemplateFragment parent) {
        this.parent = parent;
    }
}
