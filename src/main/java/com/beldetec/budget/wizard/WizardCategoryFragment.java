/*
 * Wizard step that picks a category and a goods item. On creation, both selectors are preset to
 * the category and goods with id 3 when those rows exist. On Next, both selectors must validate.
 * It then reads the names of category 13 and task type 3, keeping built-in names when a row is
 * missing. Finally it writes four id/name pairs to CONFIGURATION_VALUES and opens
 * WizardBalanceFragment.
 */
package com.beldetec.budget.wizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.ui.NavigationButton;
import com.beldetec.budget.widget.SelectBox;

public class WizardCategoryFragment extends BaseBudgetFragment implements OnClickListener {

	private NavigationButton previousButton;	
	private NavigationButton nextButton;	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_wizard_category, container, false);

		// Views
		ImageView previousIcon = new ImageView(getActivity().getApplicationContext());
		previousIcon.setImageDrawable(loadDrawable(R.drawable.ic_action_previous));
		previousButton = new NavigationButton.Builder(getActivity()).setContentView(previousIcon).setParent((ViewGroup) view).setPosition(6).build();
		previousButton.setOnClickListener(this); 
		
		ImageView nextIcon = new ImageView(getActivity().getApplicationContext());
		nextIcon.setImageDrawable(loadDrawable(R.drawable.ic_action_next));
		nextButton = new NavigationButton.Builder(getActivity()).setContentView(nextIcon).setParent((ViewGroup) view).build();
		nextButton.setOnClickListener(this); 
		
		// Pre-populate with non-empty values
		SelectBox nodeCategory = (SelectBox) view.findViewById(R.id.category);
		SelectBox nodeGoods = (SelectBox) view.findViewById(R.id.goods);
		
		final SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
		Cursor cursor = null;

		// Goods
		cursor = db.query("goods", null,
				"id = '3'", null, null, null, null);
		// With no goods row of id 3 the selector is left as inflated.
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String name = cursor.getString(cursor.getColumnIndex("name"));
					nodeGoods.setEntity(3L, name);
					// Only the first matching row is used, and the id set is the fixed 3 rather
					// than a value read from the row.
					break; 
				}
			}
			cursor.close();
		}
		
		// Category
		cursor = db.query("category", null,
				"id = '3'", null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String name = cursor.getString(cursor.getColumnIndex("name"));
					nodeCategory.setEntity(3L, name);
					break; 
				}
			}
			cursor.close();
		}
		
		// Manage navigation menu
		getMainActivity().lockDrawer();
		
		return view;
	}
	   
	@Override
	public void onClick(View v) {
		hapticOnLongClick(v);
		
		if (v.equals(nextButton)) {
			
			hideKeyboard();
			
			SelectBox nodeCategory = (SelectBox) getView().findViewById(R.id.category);
			SelectBox nodeGoods = (SelectBox) getView().findViewById(R.id.goods);
			
			// Both validations run before the check, so each selector is validated even when the
			// other fails.
			boolean valid_1 = nodeCategory.validate();
			boolean valid_2 = nodeGoods.validate();
			
			if (valid_1 && valid_2) {
				
				// Fallbacks for when no category row with id 13 exists; only the name is looked
				// up, so the stored id is always 13.
				long taxCategoryId = 13L;
				String taxCategoryName = "BankService";

				final SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
				Cursor cursor = null;

				// Tax category
				cursor = db.query("category", null,
						"id = '13'", null, null, null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						// With no break here, the last matching row's name wins.
						while (cursor.moveToNext()) {
							taxCategoryName = cursor.getString(cursor.getColumnIndex("name"));
						}
					}
					cursor.close();
				}
				
				// The same pattern for task type 3, which keeps the name note when no such row
				// exists.
				long taskTypeId = 3L;
				String taskTypeName = "note";
				
				// Task type
				cursor = db.query("task_type", null,
						"id = '3'", null, null, null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						while (cursor.moveToNext()) {
							taskTypeName = cursor.getString(cursor.getColumnIndex("name"));
						}
					}
					cursor.close();
				}
				
				// Check the values and populate the fields
				SharedPreferences settings = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				editor.putLong("category_id", nodeCategory.getEntityId());
				editor.putString("category_name", nodeCategory.getEntityName());
				
				editor.putLong("tax_category_id", taxCategoryId);
				editor.putString("tax_category_name", taxCategoryName);
				
				editor.putLong("goods_id", nodeGoods.getEntityId());
				// The goods name comes from the box's visible text, while the category name uses
				// getEntityName.
				editor.putString("goods_name", nodeGoods.getText().toString());
				
				editor.putLong("default_task_type_id", taskTypeId);
				editor.putString("default_task_type_name", taskTypeName);
				
				// apply updates the in-memory preferences at once and writes to disk in the
				// background, so later steps can read these values straight away.
				editor.apply();
				
				
				((MainActivity)getActivity()).showFragment(WizardBalanceFragment.class, true, null, true);
			}
			
		} else if (v.equals(previousButton)) {	
			((MainActivity)getActivity()).popBack();
		}
	}
 
	/**
	 * This call and the one in onActivityCreated enable options menu callbacks, so
	 * onCreateOptionsMenu can clear the menu.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true); 
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {  
	  super.onActivityCreated(savedInstanceState);
	  setHasOptionsMenu(true);
	}
	
	/**
	 * Clearing the menu leaves only the navigation buttons to move through the wizard.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}
}
