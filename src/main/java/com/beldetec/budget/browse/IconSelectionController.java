/*
 * Binds an IconAdapter to a grid. On a tap it gives haptic feedback when the host is a
 * MainActivity, then passes the tapped icon's name to the IconBox.
 */
package com.beldetec.budget.browse;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.widget.IconBox;

import java.util.ArrayList;

public class IconSelectionController {
  private final Activity activity;
  private IconAdapter adapter;
  private final IconBox iconBox;
  private final GridView grid;
  private ArrayList<IconItem> items;

  public IconSelectionController(Activity activity, IconBox iconBox, GridView grid, ArrayList<IconItem> items) {

    this.activity = activity;
    this.iconBox = iconBox;
    this.grid = grid;

    this.items = items;
    adapter = new IconAdapter(this.activity, R.layout.icon_selection_dialog_item, items);
    this.grid.setAdapter(adapter);

    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (IconSelectionController.this.activity instanceof MainActivity) {
          ((MainActivity) IconSelectionController.this.activity).hapticFeedback(v);
        }
        // The name comes from the cell's IconViewHolder, which IconAdapter.getView fills, not from
        // the items list by position.
        IconViewHolder h = (IconViewHolder) v.getTag();

        IconSelectionController.this.iconBox.onCodeSelected(h.iconName);

      }
    });

  }

}
