/*
 * Feeds purchase rows to an animated expandable list. Each PurchaseRow is a group that shows its
 * label and a delete icon, and its single child is an edit form. The owning PurchaseFragment
 * receives the form widgets' callbacks and is told when a group collapses or expands. saveRow
 * copies form values back into the row. A row's values are written into the form only while its
 * dirty flag is set, so redraws do not overwrite text being edited.
 */
package com.beldetec.budget.document;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.widget.AnimatedExpandableListView;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.SelectBox;

import java.util.ArrayList;

public class PurchaseRowsAdapter extends AnimatedExpandableListView.AnimatedBaseAdapter
{
	private final PurchaseFragment owner;
	private final LayoutInflater inflater; 
	/**
	 * The list passed in, held directly: deletions made here and callers of getItems work on the
	 * same list.
	 */
	private ArrayList<PurchaseRow> items;
	/**
	 * Read once from the RECORD_PURCHASE_QTY preference, default true. When false, the price and
	 * quantity fields are hidden in every child view.
	 */
	private final Boolean showQuantity;
	
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return getChildItem(groupPosition, childPosition);
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return getGroupItem(groupPosition);
	}

	public PurchaseRowsAdapter(PurchaseFragment owner, ArrayList<PurchaseRow> items)
	{
		this.owner = owner;
		this.inflater = LayoutInflater.from(owner.getActivity());
		this.items = items;
		this.showQuantity = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext()).getBoolean("RECORD_PURCHASE_QTY", true);
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}

	@Override
	public void onGroupCollapsed(int i) 
	{
		super.onGroupCollapsed(i);
		// A collapse is reported to the owner as a row change, and an expand as a height change.
		owner.onRowChanged(i);
	}
	
	@Override
	public void onGroupExpanded(int i)
	{
		super.onGroupExpanded(i);
		owner.onRowHeightChanged(i);
	}
	
	public void saveRow(int ordinal)
	{
		// Copies the expanded form's values into the row at ordinal, and does nothing when the
		// owner has no expanded child view. The assortment box's entity id goes into goodsId, not
		// assortmentId. setAssortmentName, setQty and setPrice mark the row dirty, so the next
		// child bind rewrites the form from these saved values.
		PurchaseRow row = getChildItem(ordinal, 0);
		View rowView = owner.findExpandedChildView();
		if(rowView != null && row != null)
		{
			SelectBox assortmentBox = (SelectBox) rowView.findViewById(R.id.assortment);
			row.setGoodsId(assortmentBox.getEntityId());
			row.setAssortmentName(assortmentBox.getEntityName());
			row.setQty(((CalculatorBox) rowView.findViewById(R.id.qty)).getDigitalValue());
			row.setPrice(((CalculatorBox) rowView.findViewById(R.id.price)).getDigitalValue());
			row.setSum(((CalculatorBox) rowView.findViewById(R.id.sum)).getDigitalValue());
		}


	}
	
	public PurchaseRow getChildItem(int groupPosition, int childPosition)
	{
		// Each group has exactly one child, so childPosition is ignored and the group's own row is
		// returned.
		return items.get(groupPosition);
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public View getRealChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		final PurchaseRow item = getChildItem(groupPosition, childPosition);
		final LayoutInflater inf = owner.getActivity().getLayoutInflater();
		// Written into the view id to record which row the view last showed. The child is always
		// at position 0, so group 3 gives 3000.
		final int itemId = groupPosition*1000+childPosition;
		
		ChildHolder holder = null;

		if (convertView == null)
		{
			holder = new ChildHolder();
			convertView = inf.inflate(R.layout.purchase_list_row_data, null);
			holder.assortmentBox = (SelectBox) convertView.findViewById(R.id.assortment);
			holder.qtyBox = (CalculatorBox) convertView.findViewById(R.id.qty);
			holder.priceBox = (CalculatorBox) convertView.findViewById(R.id.price);
			holder.sumBox = (CalculatorBox) convertView.findViewById(R.id.sum);
		
			convertView.setTag(holder);
			// A newly inflated form is empty, so the row is marked dirty to force the bind below.
			item.setDirty(true);
		}
		else
		{
            holder = (ChildHolder) convertView.getTag();
            // A recycled view that last showed a different row must be rebound as well.
            if(itemId != convertView.getId())
            	item.setDirty(true);
		}		
		
		convertView.setId(itemId);
		
		// Values and owner listeners are applied only while the row is dirty, and then the flag is
		// cleared. A redraw of an unchanged row therefore keeps whatever is being typed.
		if(item.isDirty())
		{			
			holder.assortmentBox.setEntityQuietly(item.getGoodsId(), item.getAssortmentName());
			holder.assortmentBox.setCallbackListener(owner);
			holder.assortmentBox.setSaveListener(owner);
			holder.qtyBox.setTextSilently(item.getQty());
			holder.qtyBox.setCallbackListener(owner);
			holder.priceBox.setTextSilently(item.getPrice());
			holder.priceBox.setCallbackListener(owner);
			holder.sumBox.setTextSilently(item.getSum());
			holder.sumBox.setCallbackListener(owner);
			item.setDirty(false);
		}
		
		// Fields are only hidden here, never shown again. showQuantity is fixed for the adapter's
		// lifetime, so the views never need to become visible again.
		if(!showQuantity)
		{
			convertView.findViewById(R.id.price).setVisibility(View.GONE);
			convertView.findViewById(R.id.price_lbl).setVisibility(View.GONE);
			convertView.findViewById(R.id.qty).setVisibility(View.GONE);
			convertView.findViewById(R.id.qty_lbl).setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	@Override
	public int countChildren(int groupPosition)
	{
		return 1;
	}
	
	public PurchaseRow getGroupItem(int index)
	{
		return items.get(index);
	}

	@Override
	public int getGroupCount()
	{
		return items.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Group ids come from each row's id, to match hasStableIds returning true.
		return items.get(groupPosition).getId();
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		final String label = getGroupItem(groupPosition).getLabel();
		GroupHolder holder = null;
		if (convertView == null)
		{
			holder = new GroupHolder();
			convertView = inflater.inflate(R.layout.purchase_list_row, null);		
			holder.titleView = (TextView) convertView.findViewById(R.id.rowPresentation);
			convertView.setTag(holder);
		}
		else
			holder = (GroupHolder) convertView.getTag();
			
		holder.titleView.setTypeface(null, Typeface.BOLD);
		holder.titleView.setText(label);
		
		ImageView deleteIcon = (ImageView) convertView.findViewById(R.id.delete);
		
		// A new listener is attached on every bind, so it captures the groupPosition of the latest
		// bind.
		deleteIcon.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				owner.hapticOnClick(v);
				AlertDialog.Builder builder = new AlertDialog.Builder(owner.getActivity());
				
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle("  " + owner.getString(R.string.confirm_msg));
				builder.setMessage(owner.getString((R.string.confirm_delete_msg)));
				builder.setCancelable(false);
				
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{  
		               public void onClick(DialogInterface dialog, int id) 
		               {
		            	   // On confirm, the expanded form is saved first, so its edits reach a
		            	   // row before positions shift. The row is then removed, the list is
		            	   // refreshed, and the owner re-syncs its expanded group and total.
		            	   if(owner.getExpandedGroup() >= 0)
		            		   saveRow(owner.getExpandedGroup());
		            	   // remove(Object) drops the first element equal to this row. PurchaseRow
		            	   // does not override equals, so that element is this exact object.
		            	   items.remove(items.get(groupPosition));
		            	   notifyDataSetChanged();
		                   owner.refreshExpandedGroup();
		            	   owner.updateTotal();
		               }
				});
		            
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
				{  
		               public void onClick(DialogInterface dialog, int id) 
		               {
		                    // Cancelling leaves the list unchanged.
		                    dialog.cancel();
		               }
	            });
				
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		return convertView;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	public ArrayList<PurchaseRow> getItems() 
	{
		return items;
	}

	/**
	 * Caches the four form widgets of a child view, so rebinding skips findViewById.
	 */
	private static class ChildHolder
	{
        SelectBox assortmentBox;
        CalculatorBox qtyBox;
        CalculatorBox priceBox;
        CalculatorBox sumBox;
    }

	/**
	 * Caches the label view of a group row.
	 */
	private static class GroupHolder
	{
        TextView titleView;
    }
}
