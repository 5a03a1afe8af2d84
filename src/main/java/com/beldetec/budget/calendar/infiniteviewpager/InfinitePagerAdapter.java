/*
 * Wraps another pager adapter so the pager reports Integer.MAX_VALUE pages. Each position maps
 * onto the wrapped adapter by taking it modulo the wrapped count. Update, state-saving and
 * view-matching calls pass straight through to the wrapped adapter.
 */
package com.beldetec.budget.calendar.infiniteviewpager;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class InfinitePagerAdapter extends PagerAdapter {
	private final PagerAdapter delegate;

	public InfinitePagerAdapter(PagerAdapter delegate) {
		this.delegate = delegate;
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	/**
	 * @return the {@link #getCount()} result of the wrapped adapter
	 */
	public int getRealCount() {
		// The pager never sees this count directly; it is used to map positions onto the wrapped
		// pages.
		return delegate.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With four real pages, position 9 maps to 9 % 4 = 1. If the wrapped adapter is empty,
		// this divides by zero and throws ArithmeticException.
		position = position % getRealCount();
		return delegate.instantiateItem(container, position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Uses the same mapping, so the wrapped adapter destroys the item it created for that real
		// position.
		position = position % getRealCount();
		delegate.destroyItem(container, position, object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		delegate.finishUpdate(container);
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		return delegate.isViewFromObject(view, o);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		delegate.restoreState(state, loader);
	}

	@Override
	public Parcelable saveState() {
		return delegate.saveState();
	}

	@Override
	public void startUpdate(ViewGroup container) {
		delegate.startUpdate(container);
	}

}
