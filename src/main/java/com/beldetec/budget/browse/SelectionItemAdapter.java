/*
 * ArrayAdapter that draws ItemEntry cells for FolderSelector's grid. getView reuses a recycled row
 * only when its tag is an ItemViewHolder, and otherwise inflates a new row and tints its icon with
 * the theme button color. It then copies the entry's folder flag, id and label into the holder,
 * where FolderSelector's click handlers read them. getItemId returns the entry's database id.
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
import android.widget.TextView;

import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.BaseBudgetFragment;

import java.util.ArrayList;

public class SelectionItemAdapter extends ArrayAdapter<ItemEntry> {

    private final Activity activity;
    private ArrayList<ItemEntry> items = new ArrayList<>();
    private final int layoutResId;

    public SelectionItemAdapter(Activity activity, int layoutResourceId,
                                ArrayList<ItemEntry> items) {
        super(activity, layoutResourceId, items);
        this.layoutResId = layoutResourceId;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemEntry current = items.get(position);

        View row = convertView;
        ItemViewHolder holder;
        // The tag type check keeps a recycled view that carries another holder type from being
        // cast and reused.
        if (row == null || row.getTag() == null || !(row.getTag() instanceof ItemViewHolder)) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(layoutResId, null, false);
            holder = new ItemViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.item_text);
            holder.iconView = (ImageView) row.findViewById(R.id.item_image);
            holder.subQtyView = (TextView) row.findViewById(R.id.sub_qty);
            holder.iconView.setColorFilter(BaseBudgetFragment.resolveThemeColor(activity.getTheme(), R.attr.handyButtonColor), PorterDuff.Mode.SRC_ATOP);
            row.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        // A badge count of 0 shows an empty badge rather than "0".
        if (current.badgeCount == 0) {
            holder.subQtyView.setText("");
        } else {
            holder.subQtyView.setText(current.badgeCount + "");
        }

        // The subtitle, when set, replaces the label on screen, but holder.text keeps the label
        // that is reported when the entry is picked.
        holder.nameView.setText(current.subtitle == null ? current.label : current.subtitle);
        holder.text = current.label;
       // Entries built with a bitmap, such as the "..." up entry, have no positive resource id and
       // use their bitmap instead.
       if (current.iconRes > 0) {
            holder.iconView.setImageResource(current.iconRes);
        } else {
            holder.iconView.setImageBitmap(current.icon);
        }
        holder.folder = current.folder;
        holder.itemId = current.itemId;
        // The row's view id mirrors the item id, narrowed to int.
        row.setId(current.itemId.intValue());
        // Animation defaults to on when the activity is not a MainActivity.
        boolean isAnimated = true;
        if (activity instanceof MainActivity) {
            isAnimated = ((MainActivity) activity).isListAnimationEnabled();
        }
        if (isAnimated) {
            final Animation flyOut = AnimationUtils.loadAnimation(activity, R.anim.fly_out_from_center);
            row.setAnimation(flyOut);
            flyOut.start();
        }
        return row;
    }

    @Override
    public long getItemId(int position) {
        // Returning the database id makes the id argument of the grid's click listeners equal to
        // the entry's id, which lets FolderSelector recognise 0 as the up entry.
        return items.get(position).itemId;
    }
}
