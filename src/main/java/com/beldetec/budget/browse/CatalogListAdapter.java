/*
 * Supplies rows for a document list from SummaryRow objects, recycling views through
 * DocumentRowHolder. Non-separator rows show a padded title, date text, amount text and an
 * optional small left icon. Each row view takes the int part of the row id as its view id. The
 * DragStartListener from DocumentListController goes on each non-separator row's date text, and
 * setAnimate decides whether those rows play an entry animation.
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
import com.beldetec.budget.document.DocumentListFragment;

import java.util.ArrayList;

/**
 * A list adapter for document summaries, where rows with isSeparator set are drawn as date separator
 * rows.
 */
public class CatalogListAdapter extends BaseAdapter {
    private final DocumentListFragment host;
    private final ArrayList<SummaryRow> items;
    private final int layoutRes;
    private final DocumentListController.DragStartListener touchListener;
    private final DocumentListController.TrashDragListener dragListener;
    /**
     * Set through setAnimate; it affects only non-separator rows.
     */
    private boolean animateNext = false;

    public CatalogListAdapter(DocumentListFragment host, int resource, ArrayList<SummaryRow> items, DocumentListController.DragStartListener touchListener, DocumentListController.TrashDragListener dragListener) {
        this.host = host;
        this.items = items;
        layoutRes = resource;
        this.touchListener = touchListener;
        this.dragListener = dragListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is used as the item id, and its int part as the view id.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = host.getMainActivity().getLayoutInflater();

        DocumentRowHolder holder;
        // A recycled view is reused only if its tag is a DocumentRowHolder; otherwise the layout
        // is inflated again.
        if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof DocumentRowHolder)
            holder = (DocumentRowHolder) convertView.getTag();
        else {
            convertView = inflater.inflate(layoutRes, null);
            holder = new DocumentRowHolder();
            holder.titleView = convertView.findViewById(R.id.item_text);
            holder.subtitleView = convertView.findViewById(R.id.date_text);
            holder.detailView = convertView.findViewById(R.id.details);
            holder.dateView = convertView.findViewById(R.id.separator_text);
            convertView.setTag(holder);
        }

        SummaryRow currentItem = items.get(position);
        // Every row, separators included, takes the int part of its id as view id.
        convertView.setId(currentItem.id.intValue());

        // One layout serves both kinds of row; both visibilities are set on each bind because a
        // recycled view may have shown the other kind.
        holder.isSeparator = currentItem.isSeparator;
        if(currentItem.isSeparator) {
            convertView.findViewById(R.id.separator_text).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.item_root).setVisibility(View.GONE);
            holder.dateView.setText(currentItem.title);
        }
        else {
            convertView.findViewById(R.id.separator_text).setVisibility(View.GONE);
            convertView.findViewById(R.id.item_root).setVisibility(View.VISIBLE);

            // The two &nbsp; entities pad the title text away from its left icon.
            holder.titleView.setText(Html.fromHtml("&nbsp;&nbsp;" + currentItem.title), TextView.BufferType.SPANNABLE);
            holder.subtitleView.setText(currentItem.dateText);
            holder.detailView.setText(currentItem.amountText);

            holder.rowId = currentItem.id;
            // An iconRes of 0 means no icon, and the drawable is then cleared so a recycled row
            // does not keep an old one.
            if (currentItem.iconRes != 0) {
                Drawable drawImg = BaseBudgetFragment.loadDrawable(currentItem.iconRes);
                // setCompoundDrawables draws with the drawable's own bounds, so they are set to 28
                // by 28 first.
                drawImg.setBounds(0, 0, 28, 28);
                holder.titleView.setCompoundDrawables(drawImg, null, null, null);
            } else
                holder.titleView.setCompoundDrawables(null, null, null, null);

            // Drags start from a row's date text.
            if (touchListener != null)
                convertView.findViewById(R.id.date_text).setOnTouchListener(touchListener);

            if (host.isListAnimationEnabled() && animateNext) {
                Animation enterAnimation = AnimationUtils.loadAnimation(host.getMainActivity(), R.anim.fly_out_from_middle_center);
                convertView.setAnimation(enterAnimation);
                enterAnimation.start();
            }
        }
        return convertView;
    }

    public void setAnimate(boolean animateNext) {
        this.animateNext = animateNext;
    }
}
