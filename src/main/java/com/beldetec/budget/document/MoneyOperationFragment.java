/*
 * Shows three entry pages (transaction, transfer and currency exchange) in a ViewPager with
 * sliding tabs. The pages are created anew whenever the view is created. Each page receives the
 * account id and name stored in the arguments, which setSheetListener fills in. Because of this,
 * setSheetListener affects the pages only if it is called before onViewCreated. Voice commands are
 * passed on to whichever page is currently shown.
 */
package com.beldetec.budget.document;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.BaseFragment;
import com.beldetec.budget.R;
import com.beldetec.budget.TitledScreen;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.widget.ReportPagerAdapter;
import com.beldetec.budget.widget.SlidingTabLayout;

import java.util.ArrayList;

public class MoneyOperationFragment extends BaseBudgetFragment {
    /**
     * The tabs are held in pager order, and forwardVoiceCommand indexes this list by the pager's
     * current position.
     */
    private final ArrayList<TitledScreen> tabs = new ArrayList<>();
    private SlidingTabLayout tabLayout;

    public MoneyOperationFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_money_operation, container, false);
		return view;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupTabs(view);

        setupTabColorizer();
    }

	private void setupTabs(View view) {
        Bundle ag = getArguments();

        // The list is cleared so that recreating the view does not keep adding pages.
        tabs.clear();
        TransactionFragment tab1 = new TransactionFragment();
        TransferFragment tab2 = new TransferFragment();
        ExchangeDocumentFragment tab3 = new ExchangeDocumentFragment();
        // When the keys are absent, each page gets account id 0 and a null name.
        if (ag != null) {
            tab1.setPresetAccount(ag.getLong("REPORT_FILTER_ACCOUNT_ID", 0), ag.getString("REPORT_FILTER_ACCOUNT_NAME"));
            tab2.setPreset(ag.getLong("REPORT_FILTER_ACCOUNT_ID", 0), ag.getString("REPORT_FILTER_ACCOUNT_NAME"));
            tab3.setPresetAccount(ag.getLong("REPORT_FILTER_ACCOUNT_ID", 0), ag.getString("REPORT_FILTER_ACCOUNT_NAME"));
        }
        tabs.add(tab1);
        tabs.add(tab2);
        tabs.add(tab3);

		ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager);
		pager.setAdapter(new ReportPagerAdapter(MoneyOperationFragment.this, getChildFragmentManager(), tabs));

        tabLayout = (SlidingTabLayout) view.findViewById(R.id.slidingTabLayout);
        tabLayout.setViewPager(pager);
		pager.setCurrentItem(0);
	}

	public void forwardVoiceCommand(String command) {
		// This requires the view to exist. getCurrentItem() indexes the same list that was given
		// to the adapter.
		ViewPager pager = (ViewPager) getView().findViewById(R.id.viewpager);
		BaseFragment fragment = (BaseFragment)(tabs.get(pager.getCurrentItem()));
		fragment.onVoiceCommand(command);
	}

    private void setupTabColorizer() {
		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				// The indicator and the divider both use the toolbar color from the activity's
				// current theme, resolved on every call.
				return resolveThemeColor(getMainActivity().getTheme(), R.attr.handyToolBarColor);
			}

			@Override
			public int getDividerColor(int position) {
				return resolveThemeColor(getMainActivity().getTheme(), R.attr.handyToolBarColor);
			}
		});
	}

	@Override
	public String getAppName() {
		return getActivity().getString(R.string.new_money_document);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * startDate is stored as the account id and endDate as the account name. A null field removes
	 * its key, a null record changes nothing, and a missing arguments bundle is created first.
	 */
	@Override public void setSheetListener(SyncRecord week) {
		if (week != null) {
			Bundle args = getArguments();
			if (args == null) {
				args = new Bundle();
				setArguments(args);
			}

			if (week.startDate != null) {
				args.putLong("REPORT_FILTER_ACCOUNT_ID", week.startDate);
			} else {
				args.remove("REPORT_FILTER_ACCOUNT_ID");
			}

			if (week.endDate != null) {
				args.putString("REPORT_FILTER_ACCOUNT_NAME", week.endDate);
			} else {
				args.remove("REPORT_FILTER_ACCOUNT_NAME");
			}
		}
	}
}
