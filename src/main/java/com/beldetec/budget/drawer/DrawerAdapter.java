/*
 * Feeds DrawerItem rows to a ListView using three row layouts: spacer (no title), group header
 * (has children, position 0) and entry. Each row's content view is shown, kept invisible or
 * removed according to item.visibility, so a collapsed item keeps its list position. Only shown,
 * titled rows take clicks. Entry rows also get an icon, details and a left indent that grows with
 * nesting and is scaled by screen density.
 */
package com.beldetec.budget.drawer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.budget.R;

import java.util.ArrayList;

/**
 * Shows the drawer items in a ListView. A collapsed item keeps its row but with nothing in it, so
 * the positions of the list stay those of the item list.
 */
public class DrawerAdapter extends BaseAdapter {

    /**
     * Values returned by getItemViewType; ListView needs them to stay within 0 to
     * getViewTypeCount() - 1.
     */
    private static final int TYPE_ENTRY = 0;
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_SPACER = 2;

    private final Context context;
    private final ArrayList<DrawerItem> items;
    private final boolean darkTheme;
    private final DrawerFragment owner;

    /**
     * The given list itself is kept, not copied, and getItems returns it, so changes made to it
     * show after notifyDataSetChanged.
     */
    public DrawerAdapter(Context context, ArrayList<DrawerItem> items, boolean darkTheme, DrawerFragment owner) {
        this.context = context;
        this.items = items;
        this.darkTheme = darkTheme;
        this.owner = owner;
    }

    public ArrayList<DrawerItem> getItems() {
        return items;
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
        return items.get(position).id;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three TYPE_ values. ListView recycles a row only into a position of the
        // same type, so getView can reuse convertView without checking its layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        DrawerItem item = items.get(position);
        // The null title is tested first, so an untitled item is always a spacer whatever its
        // other fields hold.
        if (item.title == null) {
            return TYPE_SPACER;
        } else if (item.hasChildren && item.position == 0) {
            return TYPE_GROUP;
        }
        return TYPE_ENTRY;
    }

    /**
     * Only rows that are shown take clicks; the spacer never does.
     */
    @Override
    public boolean isEnabled(int position) {
        DrawerItem item = items.get(position);
        // A row with visibility 1 is laid out while it waits for the expand animation, but it
        // cannot be clicked yet.
        return item.title != null && item.visibility == 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerItem item = items.get(position);
        int type = getItemViewType(position);
        View row = convertView;
        if (row == null) {
            // Uses the attached fragment's inflater when there is one; otherwise falls back to an
            // inflater built from the context.
            LayoutInflater inflater = owner.isAdded() ? owner.getLayoutInflater() : LayoutInflater.from(context);
            int layout = type == TYPE_GROUP ? R.layout.drawer_list_group
                    : type == TYPE_SPACER ? R.layout.drawer_list_spacer : R.layout.drawer_list_item;
            row = inflater.inflate(layout, parent, false);
        }
        View content = row.findViewById(R.id.drawer_row_content);
        // Visibility 2 maps to VISIBLE, 1 to INVISIBLE (the row keeps its space for the
        // animation), and 0 or any other value to GONE.
        content.setVisibility(item.visibility == 2 ? View.VISIBLE : item.visibility == 1 ? View.INVISIBLE : View.GONE);
        if (type == TYPE_SPACER) {
            return row;
        }

        TextView title = (TextView) row.findViewById(R.id.title);
        title.setText(item.title);
        TextView indicator = (TextView) row.findViewById(R.id.indicator);
        if (item.hasChildren) {
            indicator.setVisibility(View.VISIBLE);
            // A minus sign marks an expanded item and a plus sign a collapsed one.
            indicator.setText(item.expanded ? "\u2212" : "+");
            indicator.setTextColor(darkTheme ? Color.LTGRAY : Color.DKGRAY);
        } else {
            indicator.setVisibility(View.GONE);
        }
        // Group rows end here, so icon, details and indent are set only on entry rows.
        if (type == TYPE_GROUP) {
            return row;
        }

        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        icon.setImageDrawable(item.icon);
        icon.setVisibility(item.icon != null ? View.VISIBLE : View.GONE);
        TextView details = (TextView) row.findViewById(R.id.details);
        details.setText(item.details);
        // Details are hidden when they are null or empty.
        details.setVisibility(item.details != null && item.details.length() > 0 ? View.VISIBLE : View.GONE);
        // Saved reports sit one step further in than their report parent.
        int indent = (int) (context.getResources().getDisplayMetrics().density
                * (8 + (item.position > 0 && !item.hasChildren ? 40 : item.parentId > 0 ? 16 : 0)));
        // The indent is in dp: 8, plus 40 for a saved report (position above zero, no children),
        // otherwise plus 16 for an item with a parent. For example, a saved report at density 2.0
        // gets (8 + 40) × 2 = 96 px of left padding; the other paddings are kept.
        content.setPadding(indent, content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom());
        return row;
    }
}
