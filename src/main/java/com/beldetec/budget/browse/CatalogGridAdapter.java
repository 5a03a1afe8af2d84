/*
 * Binds ItemEntry rows to grid cells for CatalogController, reusing a cell's ItemViewHolder when
 * the recycled view carries one. Each bound cell takes the item's id as its view id and as
 * holder.itemId, and the controller's click and drag handlers read those back. The controller's
 * touch and drag listeners are attached on every bind, and setAnimate decides whether cells play
 * an entry animation as they are drawn.
 */
package com.beldetec.budget.browse;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;
import com.beldetec.budget.catalog.CatalogListFragment;

import java.util.ArrayList;

public class CatalogGridAdapter extends ArrayAdapter<ItemEntry> {
    private final int layoutRes;
    private final CatalogListFragment host;
    /**
     * The same list object handed to the superclass; getView and getItemId index it directly.
     */
    private ArrayList<ItemEntry> items = new ArrayList<>();
    private final CatalogController.ItemTouchListener touchListener;
    private final CatalogController.ItemDragListener dragListener;
    /**
     * Set by CatalogController.refreshGrid through setAnimate before the adapter is attached.
     */
    private boolean animateNext = false;

    public CatalogGridAdapter(CatalogListFragment fragment, int resource, ArrayList<ItemEntry> items, CatalogController.ItemTouchListener touchListener, CatalogController.ItemDragListener dragListener) {
        super(fragment.getMainActivity(), resource, items);
        layoutRes = resource;
        host = fragment;
        this.items = items;
        this.touchListener = touchListener;
        this.dragListener = dragListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemEntry currentItem = items.get(position);
        ItemViewHolder holder;
        // A recycled cell is reused only if its tag is an ItemViewHolder; otherwise a new cell is
        // inflated.
        if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ItemViewHolder)
            holder = (ItemViewHolder) convertView.getTag();
        else {
            convertView = host.getMainActivity().getLayoutInflater().inflate(layoutRes, null, false);
            holder = new ItemViewHolder();
            holder.nameView = convertView.findViewById(R.id.item_text);
            holder.iconView = convertView.findViewById(R.id.item_image);
            holder.warningView = convertView.findViewById(R.id.warning);
            holder.subQtyView = convertView.findViewById(R.id.sub_qty);
            // The theme's handyButtonColor tint is set once per inflated cell, not on each bind.
            holder.iconView.setColorFilter(BaseBudgetFragment.resolveThemeColor(host.getMainActivity().getTheme(), R.attr.handyButtonColor),PorterDuff.Mode.SRC_ATOP);
            convertView.setTag(holder);
        }

        holder.nameView.setText(currentItem.label);
        // A positive resource id wins; otherwise the bitmap is shown, as for the '...' entry.
        if (currentItem.iconRes > 0)
            holder.iconView.setImageResource(currentItem.iconRes);
        else
            holder.iconView.setImageBitmap(currentItem.icon);

        // Copied to the holder because the click and drag handlers read the folder flag and id
        // back from the view tag.
        holder.folder = currentItem.folder;
        holder.itemId = currentItem.itemId;
        // The view id is the int part of the item id; the drag listener passes it back as the
        // dragged or target id.
        convertView.setId(currentItem.itemId.intValue());
        // A zero count shows an empty badge.
        if(currentItem.badgeCount == 0)
            holder.subQtyView.setText("");
        else
            holder.subQtyView.setText("" + currentItem.badgeCount);

        // The warning icon shows for entries that are not enabled.
        if (currentItem.enabled)
            holder.warningView.setVisibility(View.GONE);
        else
            holder.warningView.setVisibility(View.VISIBLE);

        if (touchListener != null)
            holder.iconView.setOnTouchListener(this.touchListener);
        if (dragListener != null)
            convertView.setOnDragListener(dragListener);

        // Cells animate only while list animation is enabled and refreshGrid asked for it.
        if (host.isListAnimationEnabled() && animateNext) {
            Animation enterAnimation = AnimationUtils.loadAnimation(host.getMainActivity(), R.anim.fly_out_from_center);
            convertView.setAnimation(enterAnimation);
            enterAnimation.start();
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).itemId;
    }

    public void setAnimate(boolean animateNext) {
        this.animateNext = animateNext;
    }
}
