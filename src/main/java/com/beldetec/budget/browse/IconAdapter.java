/*
 * Fills an icon grid from IconItem entries. Each cell shows the item's drawable, tinted with the
 * theme's icon color when the item asks for it, and keeps the item's name in its IconViewHolder
 * tag for click handling. Each cell also plays an entry animation unless a MainActivity has list
 * animation turned off.
 */
package com.beldetec.budget.browse;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;

import java.util.ArrayList;

public class IconAdapter extends ArrayAdapter<IconItem> {

  private final Activity activity;
  private ArrayList<IconItem> items = new ArrayList<IconItem>();

  public IconAdapter(Activity activity, int layoutRes, ArrayList<IconItem> items) {
    super(activity, layoutRes, items);

    this.layoutRes = layoutRes;
    this.activity = activity;
    this.items = items;
  }

  @Override
  public long getItemId(int position) {

    // The item id is just the position.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    IconItem entry = items.get(position);
    View rowView = convertView;
    IconViewHolder h = null;
    // A recycled view is reused only when its tag is an IconViewHolder; otherwise a new cell is
    // inflated.
    if (rowView == null || rowView.getTag() == null || !(rowView.getTag() instanceof IconViewHolder)) {
      LayoutInflater inflater = activity.getLayoutInflater();
      rowView = inflater.inflate(layoutRes, null, false);
      h = new IconViewHolder();
      h.iconView = (ImageView) rowView.findViewById(R.id.item_image);
      rowView.setTag(h);
    } else {
      h = (IconViewHolder) rowView.getTag();
    }
    h.iconView.setImageResource(entry.iconRes);
    if (entry.tinted) {
      h.iconView.setColorFilter(BaseBudgetFragment.resolveThemeColor(activity.getTheme(), R.attr.handyIconColor),
          PorterDuff.Mode.SRC_ATOP);
    }
    h.iconName = entry.name;

    // Activities other than MainActivity always animate.
    boolean animate = true;
    if (activity instanceof MainActivity) {
      animate = ((MainActivity) activity).isListAnimationEnabled();
    }
    if (animate) {
      Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fly_out_from_center);
      rowView.setAnimation(animation);
      // The animation plays each time a cell is bound, recycled cells included.
      animation.start();
    }
    return rowView;
  }

  private final int layoutRes;

}
