/*
 * Lists purchase documents in a date-ordered list whose rows open in PurchaseFragment; titles,
 * subtitles and icons come from inherited helpers. The filter lives in the argument bundle under
 * REPORT_FILTER_* keys. confirmFilter writes date, goods, currency and account values from the
 * panel widgets, toggleFilterPanel loads them back, and buildQuery turns them into SQL. Unlike
 * ContactScreen, it also filters by goods, which joins purchase rows and goods into the query.
 */
package com.beldetec.budget.document;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.R;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;

public class TaskScreen extends DocumentListFragment implements View.OnClickListener
{
	public TaskScreen()
	{
		// An empty bundle is attached up front, so the filter code always has arguments to read
		// and write.
		Bundle args = new Bundle();
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// buildQuery uses this type as the main table name.
		setDocumentType("purchase");
		final View view = inflater.inflate(R.layout.fragment_document_list, container, false);
		setupView(view, PurchaseFragment.class);
		return view;
	}
	
	@Override
	public String buildQuery(String query)
	{
		final Bundle bundle = getArguments();
		
		// Unset dates fall back to the inherited default window, and unset ids fall back to 0,
		// which means no filter.
		long fromDate = 	bundle.getLong("REPORT_FILTER_FROM_DATE", defaultFromDate());
	    long toDate = 		bundle.getLong("REPORT_FILTER_TO_DATE", defaultToDate());
	    long currencyId = 	bundle.getLong("REPORT_FILTER_CURRENCY_ID", 0);
	    long accountId = 	bundle.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
	    long goodsId = 		bundle.getLong("REPORT_FILTER_GOODS_ID", 0);
	    
	    StringBuilder builder = new StringBuilder();
		
		builder.append("SELECT ");
		// With a goods filter, each purchase is joined to its rows, so a purchase with several
		// matching rows would appear several times. DISTINCT collapses those to one.
		if(goodsId > 0)
			builder.append(" DISTINCT ");
		builder.append(" a.* ")
				.append(",b.").append("name").append(" AS ").append("currency_name")
				.append(",z.").append("name").append(" AS ").append("account_name")
				.append(",c.").append("name").append(" AS ").append("store_name")
				.append(" FROM ").append(getDocumentType()).append(" a ");
				if(goodsId > 0)
				{
					// Purchase rows link to the purchase through ancestor_id and to goods through
					// goods_id. These joins exist only while a goods filter is active.
					builder.append(" LEFT JOIN ").append("purchase_rows").append(" y ON a.").append("id").append(" = y.").append("ancestor_id")
							.append(" LEFT JOIN ").append("goods").append(" w ON y.").append("goods_id").append(" = w.").append("id");
				}
				// Currency, account and party names are LEFT JOINed, the party through store_id as
				// store_name, so purchases missing any of them still appear with a null name. The
				// caller's query always follows WHERE, then the inclusive doc_date range.
				builder.append(" LEFT JOIN ").append("currency").append(" b ON a.").append("currency_id").append(" = b.").append("id")
					.append(" LEFT JOIN ").append("account").append(" z ON a.").append("account_id").append(" = z.").append("id")
					.append(" LEFT JOIN ").append("party").append(" c ON a.").append("store_id").append(" = c.").append("id")
				.append(" WHERE ").append(query)
				.append(" AND a.").append("doc_date").append(" >= '").append(fromDate).append("' AND a.").append("doc_date").append(" <= '").append(toDate).append("' ");
				if(accountId > 0)
					builder.append(" AND a.").append("account_id").append(" = '").append(accountId).append("' ");
				if(currencyId > 0)
					builder.append(" AND a.").append("currency_id").append(" = '").append(currencyId).append("' ");
				if(goodsId > 0)
				{
					// collectGoodsIds expands the chosen goods id, with argument 3, and the
					// resulting ids become an IN list matched against w.id.
					String goodsList = toInClause(collectGoodsIds(goodsId, 3));
					builder.append(" AND w.").append("id").append(" IN ").append(goodsList);
				}
		// The inherited order flag decides ascending or descending doc_date.
		builder.append(" ORDER BY ").append("doc_date").append(isAscendingListOrder() ? "" : " DESC");
	    
		return builder.toString();
	}
	
	@Override
	public String getRowTitle(Cursor cursor)
	{
		// Row text and the icon come from inherited purchase describers.
		return describeStorePurchase(cursor);
	}

	@Override
	public int getRowIcon(Cursor cursor)
	{
		return getMinusIndicatorIcon(cursor); 
	}
	
	@Override
	public String getRowSubtitle(Cursor cursor)
	{	
		return describeAccountNote(cursor);
	}
	
	@Override
	public String getAppName() 
	{
		return getString(R.string.drawer_purchase);
	}
	
	@Override
	public int getMenuResId()
	{
		return R.string.drawer_purchase;
	}
	
	@Override
	public void onClick(View v)
	{

		
	}
	
	@Override
	protected boolean toggleFilterPanel()
	{
		boolean r = super.toggleFilterPanel();
		if(r)
		{
			// Only when the inherited toggle returns true is the list dimmed to 30% and each
			// stored positive filter value copied into its widget. The method returns true in
			// either case.
			contentView.setAlpha(0.30f);
			final Bundle bundle = getArguments();
			
			long fromDate = bundle.getLong("REPORT_FILTER_FROM_DATE", 0);
			if(fromDate > 0)
				((DateTimeBox) filterView.findViewById(R.id.from_date)).setTimeAndRefresh(fromDate);
			long toDate = bundle.getLong("REPORT_FILTER_TO_DATE", 0);
			if(toDate > 0)
				((DateTimeBox) filterView.findViewById(R.id.to_date)).setTimeAndRefresh(toDate);
			
			long currencyId = bundle.getLong("REPORT_FILTER_CURRENCY_ID", 0);
			if(currencyId > 0)
				((SelectBox) getView().findViewById(R.id.currency)).setEntity(currencyId, bundle.getString("REPORT_FILTER_CURRENCY_NAME", "ERROR"));
			
			long accountId = bundle.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
			if(accountId > 0)
				((SelectBox) getView().findViewById(R.id.account)).setEntity(accountId, bundle.getString("REPORT_FILTER_ACCOUNT_NAME", "ERROR"));
			
			// The goods box and its label are made visible on every load. A stored goods id
			// restores its name, or ERROR if the name key is missing.
			long goodsId = bundle.getLong("REPORT_FILTER_GOODS_ID", 0);
			final SelectBox goodsBox = (SelectBox) getView().findViewById(R.id.goods);
			goodsBox.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.goods_lbl).setVisibility(View.VISIBLE);
			if(goodsId > 0)
				goodsBox.setEntity(goodsId, bundle.getString("REPORT_FILTER_GOODS_NAME", "ERROR"));
		}
		else
		{
			contentView.setAlpha(1.0f);
			
		}
		return true;
	}
	
	@Override
	protected void confirmFilter()
	{
		Bundle bundle = getArguments();
		DateTimeBox fromBox = (DateTimeBox) filterView.findViewById(R.id.from_date);
		// Dates are always saved, and from then on they replace the default window.
		bundle.putLong("REPORT_FILTER_FROM_DATE", fromBox.getTime());
		DateTimeBox toBox = (DateTimeBox) filterView.findViewById(R.id.to_date);
		bundle.putLong("REPORT_FILTER_TO_DATE", toBox.getTime());
		
		SelectBox goodsBox = (SelectBox) getView().findViewById(R.id.goods);
		// For each select box that matches no entity, the id and name keys are removed, which
		// switches that filter off.
		if(goodsBox.hasMatchedText())
		{
			bundle.putLong("REPORT_FILTER_GOODS_ID", goodsBox.getEntityId());
			bundle.putString("REPORT_FILTER_GOODS_NAME", goodsBox.getEntityName());
		}
		else
		{
			bundle.remove("REPORT_FILTER_GOODS_ID");
			bundle.remove("REPORT_FILTER_GOODS_NAME");
		}
		
		SelectBox currencyBox = (SelectBox) getView().findViewById(R.id.currency);
		if(currencyBox.hasMatchedText())
		{
			bundle.putLong("REPORT_FILTER_CURRENCY_ID", currencyBox.getEntityId());
			bundle.putString("REPORT_FILTER_CURRENCY_NAME", currencyBox.getEntityName());
		}
		else
		{
			bundle.remove("REPORT_FILTER_CURRENCY_ID");
			bundle.remove("REPORT_FILTER_CURRENCY_NAME");
		}
		
		SelectBox accountBox = (SelectBox) getView().findViewById(R.id.account);
		if(accountBox.hasMatchedText())
		{
			bundle.putLong("REPORT_FILTER_ACCOUNT_ID", accountBox.getEntityId());
			bundle.putString("REPORT_FILTER_ACCOUNT_NAME", accountBox.getEntityName());
		}
		else
		{
			bundle.remove("REPORT_FILTER_ACCOUNT_ID");
			bundle.remove("REPORT_FILTER_ACCOUNT_NAME");
		}
		
		// Full opacity is restored before the inherited confirm step runs with the updated bundle.
		resetFilterAppearance();
		super.confirmFilter();
	}
	
	@Override
	protected void resetFilterAppearance()
	{
		// Reverses the 30% dimming set when the panel loads.
		contentView.setAlpha(1.0f);
	}
}
