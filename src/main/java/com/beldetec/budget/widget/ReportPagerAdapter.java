package com.beldetec.budget.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.beldetec.budget.TitledScreen;

import java.util.List;

/**
 * Pager adapter for a screen whose pages are its child fragments, given as a list in page order.
 * Each page is marked as shown inside a pager (setUserVisible(true)), so it leaves the action bar
 * title to the screen that holds it. A page's tab title is the string of its getMenuResId().
 */
public class ReportPagerAdapter extends FragmentPagerAdapter {

    private final Fragment owner;
    private final List<? extends TitledScreen> pages;

    /**
     * @param owner the screen that holds the pager; it resolves the tab titles
     * @param fragmentManager the owner's child fragment manager
     * @param pages the pages, each a Fragment
     */
    public ReportPagerAdapter(Fragment owner, FragmentManager fragmentManager, List<? extends TitledScreen> pages) {
        super(fragmentManager);
        this.owner = owner;
        this.pages = pages;
        for (TitledScreen page : pages) {
            // Every page is marked once, before the pager creates any of them.
            page.setUserVisible(true);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Each page must also be a Fragment, or this cast throws ClassCastException. The list
        // order must stay fixed, since the pager finds fragments it already made by position.
        return (Fragment) pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // owner.getString needs the owner attached to its activity when titles are read.
        return owner.getString(pages.get(position).getMenuResId());
    }
}
