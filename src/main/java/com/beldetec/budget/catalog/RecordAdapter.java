/*
 * Feeds SettlementRow items into list rows for a PartyFragment, reusing rows through a view holder
 * kept in the view tag. Each row shows a title, a comment and an amount parsed as HTML. The holder
 * also stores the row's document id and type. The view's id is set from the row id, and an entry
 * animation plays only when both the fragment and setAnimateEnabled allow it.
 */
package com.beldetec.budget.catalog;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldetec.budget.R;

import java.util.ArrayList;

public class RecordAdapter extends BaseAdapter {
    private final PartyFragment fragment;
    private final ArrayList<SettlementRow> items;
    private final int layoutId;
    /**
     * This is off by default, so rows appear without animation until setAnimateEnabled(true) is
     * called.
     */
    private boolean animateEnabled = false;

    public RecordAdapter(PartyFragment fragment, int layoutId, ArrayList<SettlementRow> settlementRows) {
        this.fragment = fragment;
        this.items = settlementRows;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // rowId must be non-null, because it is unboxed here and again in getView.
        return items.get(i).rowId;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        RecordViewHolder holder;
        // The inflater comes from fragment.getActivity() on every call, so the fragment must still
        // return a usable object whenever the list is drawn.
        LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, null);
            holder = new RecordViewHolder();
            holder.mainView = (TextView) convertView.findViewById(R.id.main);
            holder.amountView = (TextView) convertView.findViewById(R.id.amount);
            holder.detailsView = (TextView) convertView.findViewById(R.id.details);
            convertView.setTag(holder);
        } else {
            holder = (RecordViewHolder) convertView.getTag();
        }
        SettlementRow row = items.get(i);
        // A null amount clears the text; any other value is parsed as HTML, so markup in it is
        // rendered.
        holder.amountView.setText(row.amount == null ? null : Html.fromHtml(row.amount));
        holder.mainView.setText(row.title);
        holder.detailsView.setText(row.comment);
        holder.linkedId = row.docId;
        holder.tag = row.docType;
        // intValue keeps only the low 32 bits of the row id for the view id.
        convertView.setId(row.rowId.intValue());
        // Animation plays only when both fragment.isAnimationEnabled() and the adapter flag are true,
        // and it replays each time a row is bound.
        if (fragment.isAnimationEnabled() && animateEnabled) {
            Animation animation = AnimationUtils.
                    loadAnimation(fragment.getActivity(), R.anim.fly_out_from_center);
            convertView.setAnimation(animation);
            animation.start();
        }
        return convertView;
    }

    public void setAnimateEnabled(boolean animateEnabled) {
        this.animateEnabled = animateEnabled;
    }

    /**
     * This is a non-static inner class, so each holder keeps a reference to its adapter. linkedId
     * and tag are set in getView but not read in this adapter.
     */
    public class RecordViewHolder {
        public TextView mainView;
        public TextView detailsView;
        public TextView amountView;
        public Long linkedId;
        public String tag;
    }
}
