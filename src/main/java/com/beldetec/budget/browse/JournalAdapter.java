/*
 * Binds an ArrayList of ListItemData to list rows. getView either reuses a recycled row whose tag
 * holds an ItemViewHolder2 or inflates the given layout, then fills the title, date and details
 * text, an optional left icon and the row id. When a touch listener is given, it goes on the date
 * view of every bound row. Rows play an entry animation only after setAnimateRows(true) and only
 * while the owner allows animation. The list is kept by reference, so count and items follow its
 * current contents.
 */
package com.beldetec.budget.browse;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;
import com.beldetec.budget.roster.QueryListFragment;

import java.util.ArrayList;

public class JournalAdapter extends BaseAdapter {

    private final ArrayList<ListItemData> rows;
    private final int itemLayout;
    private final QueryListFragment owner;
    private final DocumentListController2.DragStartTouchListener touchListener;
    private final DocumentListController2.TrashDragListener dragListener;

    private boolean animateRows = false;

    public JournalAdapter(QueryListFragment owner, int listItemLayout, ArrayList<ListItemData> rows,
                                    DocumentListController2.DragStartTouchListener touchListener,
                                    DocumentListController2.TrashDragListener dragListener) {
        this.owner = owner;
        this.rows = rows;
        this.itemLayout = listItemLayout;
        this.touchListener = touchListener;
        this.dragListener = dragListener;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The Long id is unboxed here, so every ListItemData in the list needs a non-null id; both
        // constructors set one.
        return rows.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = owner.getActivity().getLayoutInflater();

        ItemViewHolder2 holder;
        // A recycled view is reused only when its tag is an ItemViewHolder2; any other view is
        // dropped and a new row is inflated and tagged.
        if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ItemViewHolder2)) {
            convertView = inflater.inflate(itemLayout, null);
            holder = new ItemViewHolder2();
            holder.titleView = (TextView) convertView.findViewById(R.id.item_text);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.date_text);
            holder.detailView = (TextView) convertView.findViewById(R.id.details);

            convertView.setTag(holder);

        } else {
            holder = (ItemViewHolder2) convertView.getTag();
        }
        final ListItemData item = rows.get(position);

        // The title is parsed as HTML after two leading non-breaking spaces, so markup characters
        // in a title are interpreted rather than shown.
        holder.titleView.setText(Html.fromHtml("&nbsp;&nbsp;" + item.title), TextView.BufferType.SPANNABLE);
        holder.subtitleView.setText(item.dateText);
        holder.detailView.setText(item.details);
        holder.itemId = item.id;


        // intValue keeps only the low 32 bits, so an id of 4294967301 (2^32 + 5) gives the view id
        // 5.
        convertView.setId(item.id.intValue());

        // An iconRes of 0 means no icon. The else branch clears the drawable so a recycled row
        // does not keep the previous item's icon. Icon bounds are a fixed 28 by 28 pixels.
        if (item.iconRes != 0) {
            final Drawable drawable = BaseBudgetFragment.loadDrawable(item.iconRes);
            drawable.setBounds(0, 0, 28, 28);
            holder.titleView.setCompoundDrawables(drawable, null, null, null);
        } else {
            holder.titleView.setCompoundDrawables(null, null, null, null);
        }

        if (touchListener != null) {
            convertView.findViewById(R.id.date_text).setOnTouchListener(touchListener);
        }

        // Rows animate only while the owner has animation enabled and animation was asked for.
        if (owner.isAnimationEnabled() && animateRows) {
            // The animation is loaded and started on every bind, so while it is on, each row that
            // scrolls into view animates.
            Animation overridePendingTransitionAnimation = AnimationUtils.loadAnimation(owner.getActivity(), R.anim.fly_out_from_middle_center);
            convertView.setAnimation(overridePendingTransitionAnimation);
            overridePendingTransitionAnimation.start();
        }

        return convertView;
    }

    /**
     * Affects only rows bound after the call; rows already on screen are not rebound here.
     */
    public void setAnimateRows(boolean animateRows) {
        this.animateRows = animateRows;
    }
}
