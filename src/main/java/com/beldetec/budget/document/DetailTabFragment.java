/*
 * Tab that shows the repetition layout of a payment template and reports its view and its
 * visibility to the PaymentTemplateFragment given through setListener.
 */
package com.beldetec.budget.document;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

public class DetailTabFragment extends BaseBudgetFragment
{
	/**
	 * Null until setListener is called. While it is null, resume and visibility changes are not
	 * forwarded.
	 */
	private PaymentTemplateFragment listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		final View view = inflater.inflate(R.layout.fragment_payment_template_repetition, container, false);
		
		return view;
	}

	@Override
	public String getAppName()
	{
		return getString(R.string.payment_template);
	}
	
	@Override
	public int getMenuResId()
	{
		return R.string.repetition_tab;
	}
	
	@Override 
	public void onResume()
	{
		super.onResume();
		// Each resume sends the current root view to the listener again, with the flag false.
		if(listener != null)
			listener.setPanelView(false, getView());
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisible)
	{
		super.setUserVisibleHint(isVisible);
		// Forwards every visibility change, with the same false flag that onResume uses.
		if(listener != null)
			listener.onPanelToggle(false, isVisible);
	}
	
	public void setListener(PaymentTemplateFragment listener)
	{
		this.listener = listener;
	}
}
