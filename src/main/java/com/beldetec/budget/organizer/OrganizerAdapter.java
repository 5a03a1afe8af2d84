/*
 * Binds a list of OrganizerGroup headers and their OrganizerItem rows to an animated expandable
 * list, recycling views through holder objects stored in each view's tag. Headers show a title and
 * a row count. Each child row shows either task fields with a priority colour bar, or calendar
 * fields, along with a command bar and purchase rows that per-row flags switch on and off. A tap
 * flips those flags on the shared OrganizerItem and calls notifyDataSetChanged, so the list
 * rebinds. Every command passes its group position, child position and tapped view to the
 * fragment, which also receives the same groups list object, not a copy.
 */
package com.beldetec.budget.organizer;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;
import com.beldetec.budget.catalog.TaskType;
import com.beldetec.budget.widget.AnimatedExpandableListView;

import java.util.ArrayList;

/**
 * Adapter of the organizer list: each OrganizerGroup is a header, its OrganizerItems the rows.
 * A tap on a task row opens its command bar (and the purchase rows of a shopping task); the
 * commands call back into the OrganizerFragment. A long press opens the task editor, or the system
 * calendar for a calendar event.
 */
public class OrganizerAdapter extends AnimatedExpandableListView.AnimatedBaseAdapter {

    /**
     * Target of every row callback and source of the Activity for the inflater, which the
     * constructor takes from fragment.getActivity().
     */
    private final OrganizerFragment fragment;
    /**
     * Live model that all positions index into; the fragment and this adapter hold the same list
     * object.
     */
    private final ArrayList<OrganizerGroup> groups;
    private final boolean darkTheme;
    private final LayoutInflater inflater;

    public OrganizerAdapter(OrganizerFragment fragment, ArrayList<OrganizerGroup> groups, boolean darkTheme) {
        this.fragment = fragment;
        this.groups = groups;
        this.darkTheme = darkTheme;
        this.inflater = LayoutInflater.from(fragment.getActivity());
    }

    /**
     * Returns the stored list itself, so callers change rows in place and then refresh the
     * adapter.
     */
    public ArrayList<OrganizerGroup> getGroups() {
        return groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int countChildren(int groupPosition) {
        // Counts every row, including rows whose visible flag is false; those stay in the list and
        // are drawn 1 px high.
        return groups.get(groupPosition).getRows().size();
    }

    @Override
    public OrganizerGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public OrganizerItem getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getRows().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids come from the model's id fields; hasStableIds below promises the list that an item
        // keeps its id across refreshes.
        return groups.get(groupPosition).id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;
        // Inflates and looks up child views only when there is no view to recycle; otherwise the
        // holder cached in the tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.organizer_group, parent, false);
            holder = new GroupHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.count = (TextView) convertView.findViewById(R.id.count);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        OrganizerGroup group = groups.get(groupPosition);
        holder.title.setText(group.title);
        // The count includes hidden rows, because it is simply the size of the group's row list.
        holder.count.setText(String.valueOf(group.getRows().size()));
        return convertView;
    }

    @Override
    public View getRealChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ChildHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.organizer_row, parent, false);
            holder = new ChildHolder();
            holder.main = convertView.findViewById(R.id.row_main);
            holder.priorityMark = convertView.findViewById(R.id.priority_mark);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.details = (TextView) convertView.findViewById(R.id.details);
            holder.dateLabel = (TextView) convertView.findViewById(R.id.date_label);
            holder.startTime = (TextView) convertView.findViewById(R.id.start_time);
            holder.endTime = (TextView) convertView.findViewById(R.id.end_time);
            holder.commands = convertView.findViewById(R.id.commands_box);
            holder.done = (ImageView) convertView.findViewById(R.id.cmd_done);
            holder.time = (ImageView) convertView.findViewById(R.id.cmd_time);
            holder.priority = (ImageView) convertView.findViewById(R.id.cmd_priority);
            holder.purchase = (ImageView) convertView.findViewById(R.id.cmd_purchase);
            holder.edit = (ImageView) convertView.findViewById(R.id.cmd_edit);
            holder.delete = (ImageView) convertView.findViewById(R.id.cmd_delete);
            holder.purchaseRows = (LinearLayout) convertView.findViewById(R.id.purchase_rows);
            // Icons are set only at inflation, since darkTheme is final and cannot change for this
            // adapter's views.
            holder.done.setImageDrawable(icon(R.drawable.organizer_done, R.drawable.organizer_done_dark_theme));
            holder.time.setImageDrawable(icon(R.drawable.organizer_time, R.drawable.organizer_time_dark_theme));
            holder.priority.setImageDrawable(icon(R.drawable.organizer_priority, R.drawable.organizer_priority_dark_theme));
            holder.purchase.setImageDrawable(icon(R.drawable.organizer_purchase, R.drawable.organizer_purchase_dark_theme));
            holder.edit.setImageDrawable(icon(R.drawable.organizer_type, R.drawable.organizer_type_dark_theme));
            holder.delete.setImageDrawable(icon(R.drawable.organizer_delete, R.drawable.organizer_delete_dark_theme));
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        final View rowView = convertView;
        final OrganizerItem row = getChild(groupPosition, childPosition);

        // A recycled row may still carry the collapsed height and fade of a removed row.
        ViewGroup.LayoutParams params = rowView.getLayoutParams();
        // Falls back to list layout params of full width and wrapped height when the view carries
        // none.
        if (params == null) {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A list row of height 0 would be measured as wrap_content, so a hidden row gets 1 px.
        params.height = row.visible ? ViewGroup.LayoutParams.WRAP_CONTENT : 1;
        rowView.setLayoutParams(params);
        // Resets any partial fade left on a recycled view so a visible row is drawn fully opaque.
        rowView.setAlpha(1f);
        // INVISIBLE rather than GONE keeps the 1 px slot in place while drawing nothing.
        rowView.setVisibility(row.visible ? View.VISIBLE : View.INVISIBLE);

        holder.title.setText(row.title);
        // Details are rendered as HTML; a null value clears the view instead of leaving the
        // recycled view's old text.
        holder.details.setText(row.details == null ? "" : Html.fromHtml(row.details));
        // A row counts as a task exactly when it has a priority; every other row is treated as a
        // calendar event.
        boolean task = row.taskPriority != null;
        if (task) {
            holder.priorityMark.setBackgroundColor(BaseBudgetFragment.getColor(row.taskPriority.getColorResId()));
            holder.dateLabel.setVisibility(View.GONE);
            holder.startTime.setVisibility(View.GONE);
            holder.endTime.setVisibility(View.GONE);
        } else {
            // Colour 0 is fully transparent, so event rows show no priority bar. Each time field
            // appears only when it has text.
            holder.priorityMark.setBackgroundColor(0);
            setOptionalText(holder.dateLabel, row.dateLabel);
            setOptionalText(holder.startTime, row.startTime);
            setOptionalText(holder.endTime, row.endTime);
        }

        // Calling equals on the constant handles a null taskType as not shopping.
        boolean shopping = TaskType.SHOPPING.equals(row.taskType);
        // The command bar needs both conditions, so a stale commandsShown flag on an event row can
        // never show it.
        holder.commands.setVisibility(task && row.commandsShown ? View.VISIBLE : View.GONE);
        holder.purchase.setVisibility(shopping ? View.VISIBLE : View.GONE);
        // Clearing on every bind keeps a recycled view from showing another task's purchases, and
        // keeps repeated binds from adding duplicates.
        holder.purchaseRows.removeAllViews();
        if (shopping && row.purchasesShown) {
            holder.purchaseRows.setVisibility(View.VISIBLE);
            // The fragment fills the cleared container; it also receives the row view that hosts
            // it.
            fragment.addPurchaseRows(groupPosition, childPosition, rowView, holder.purchaseRows);
        } else {
            holder.purchaseRows.setVisibility(View.GONE);
        }

        holder.main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hapticOnClick(v);
                // On an event row, a tap goes to the calendar action and never touches the command
                // flags.
                if (row.taskPriority == null) {
                    fragment.openCalendarEvent(groupPosition, childPosition, v);
                    return;
                }
                row.commandsShown = !row.commandsShown;
                // Purchase rows follow the command bar. For example, a tap on a closed shopping
                // task sets both flags to true, and a second tap sets both to false. On other task
                // types, purchasesShown always ends up false.
                row.purchasesShown = row.commandsShown && TaskType.SHOPPING.equals(row.taskType);
                // Rebinding all visible rows is what applies the new flags; this listener does not
                // change any view directly.
                notifyDataSetChanged();
                if (row.commandsShown) {
                    // Scrolls only when opening, so the newly shown command bar is brought into
                    // view.
                    fragment.scrollToChild(rowView, groupPosition, childPosition);
                }
            }
        });
        holder.main.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fragment.hapticOnLongClick(v);
                // The fragment decides what a long press does for this row. Its return value tells
                // the view whether the press was consumed, which stops the ordinary click from
                // also firing.
                return fragment.openCalendarEvent(groupPosition, childPosition, v);
            }
        });
        // Command listeners capture the positions used at bind time. Every notifyDataSetChanged
        // binds them again, so they track the current layout of the list.
        holder.done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hapticOnClick(v);
                fragment.markTaskDone(groupPosition, childPosition, v);
            }
        });
        holder.time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hapticOnClick(v);
                fragment.showDateTimePicker(groupPosition, childPosition, v);
            }
        });
        // A tap on the time command picks a new due time; a long press moves the task to the next
        // day.
        holder.time.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fragment.hapticOnLongClick(v);
                // As with the row's long press, the fragment's result becomes the consumed flag
                // for this view.
                return fragment.confirmTimeCommand(groupPosition, childPosition, v);
            }
        });
        holder.priority.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hapticOnClick(v);
                fragment.changePriority(groupPosition, childPosition, v);
            }
        });
        holder.purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hapticOnClick(v);
                fragment.openPurchaseForTask(groupPosition, childPosition, v);
            }
        });
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hapticOnClick(v);
                fragment.openTaskDetails(groupPosition, childPosition, v);
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hapticOnClick(v);
                fragment.confirmDeleteTask(groupPosition, childPosition, v);
            }
        });
        // A long press on delete cancels the task instead, keeping it in the database.
        holder.delete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fragment.hapticOnLongClick(v);
                return fragment.confirmCancelTask(groupPosition, childPosition, v);
            }
        });
        return convertView;
    }

    private static void setOptionalText(TextView view, String text) {
        // Null and empty text both remove the view from the layout, so an event without that field
        // takes up no space.
        if (text == null || "".equals(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(Html.fromHtml(text));
        }
    }

    private android.graphics.drawable.Drawable icon(int lightRes, int darkRes) {
        // Picks the dark-theme variant of an icon when the adapter was created with darkTheme set.
        return BaseBudgetFragment.loadDrawable(darkTheme ? darkRes : lightRes);
    }

    /**
     * Caches the header's text views so a recycled header skips its findViewById lookups.
     */
    private static class GroupHolder {
        TextView title;
        TextView count;
    }

    /**
     * Caches every view a child row binds; it is created once per inflated row and read back
     * through the view tag.
     */
    private static class ChildHolder {
        View main;
        View priorityMark;
        TextView title;
        TextView details;
        TextView dateLabel;
        TextView startTime;
        TextView endTime;
        View commands;
        ImageView done;
        ImageView time;
        ImageView priority;
        ImageView purchase;
        ImageView edit;
        ImageView delete;
        LinearLayout purchaseRows;
    }
}
