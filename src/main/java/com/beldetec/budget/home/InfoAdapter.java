/*
 * Binds a list of InfoGroup headers and their InfoItem children to an animated expandable list.
 * Group rows are inflated from main_info_row and child rows from main_info_row_data, and recycled
 * rows are reused through holder objects kept in each view's tag. Because a recycled row keeps
 * whatever the previous item left on it, each bind sets or hides every visible part, every button
 * and every click listener again. Taps are passed to the owning HomeFragment with the group and
 * child positions, and each button handler calls onActionClicked first. Progress bars on both
 * kinds of row are drawn by showProgress with a gradient that is clipped from the left.
 */
package com.beldetec.budget.home;

import android.content.SharedPreferences;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.roster.NotificationType;
import com.beldetec.budget.widget.AnimatedExpandableListView;

import java.util.ArrayList;

public class InfoAdapter extends AnimatedExpandableListView.AnimatedBaseAdapter {

    /**
     * Same list object the constructor received, not a copy; getGroups hands it out, so changes
     * made through it appear on the next bind.
     */
    private ArrayList<InfoGroup> groups;
    private final LayoutInflater inflater;
    private final HomeFragment fragment;
    /**
     * Boxed so that null can mean the preference has not been read yet.
     */
    private Boolean accountOpen;

    public InfoAdapter(HomeFragment fragment, ArrayList<InfoGroup> groups) {
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());
        this.groups=groups;
    }

    public ArrayList<InfoGroup> getGroups(){
        return groups;
    }
    /**
     * Reads the preference once per adapter and caches it; later changes to the stored value are
     * not seen by this instance. A missing key counts as false.
     */
    public boolean isAccountOpen(){
        if(accountOpen==null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
            accountOpen = sharedPref.getBoolean("ACCOUNT_OPEN_OPERATION", false);
        }
        return accountOpen;
    }
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Throws for positions outside the lists; a group whose children were never set gives an empty
     * list rather than null.
     */
    public InfoItem getChildItem(int groupPosition, int childPosition) {
        InfoItem result=groups.get(groupPosition).getChildren().get(childPosition);
        return result;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The item's own id is used, which is what hasStableIds promises. The fallback to
        // childPosition only applies when the group has no children at all.
        return groups.get(groupPosition).getChildren().size() > 0
                ? groups.get(groupPosition).getChildren().get(childPosition).id
                : childPosition;
    }

    @Override
    public View getRealChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final InfoItem item = getChildItem(groupPosition, childPosition);
        ChildHolder holder;

        // Create the child view
        if (convertView == null) {
            // The holder caches the lookups so that a recycled row skips findViewById.
            holder = new ChildHolder();
            convertView = inflater.inflate(R.layout.main_info_row_data, parent, false);
            holder.prefixView = (TextView) convertView.findViewById(R.id.prefix);
            holder.infoView = (TextView) convertView.findViewById(R.id.info);
            holder.sumView = (TextView) convertView.findViewById(R.id.sum);
            holder.detailsView = (TextView) convertView.findViewById(R.id.details);
            holder.time1View = (TextView) convertView.findViewById(R.id.time1);
            holder.time2View = (TextView) convertView.findViewById(R.id.time2);
            holder.time3View = (TextView) convertView.findViewById(R.id.time3);
            holder.emptyView = (TextView) convertView.findViewById(R.id.empty);

            holder.actionAddView = (ImageView) convertView.findViewById(R.id.action_add);

            holder.picView = (ImageView) convertView.findViewById(R.id.pic);
            holder.picBox = (LinearLayout) convertView.findViewById(R.id.pic_box);

            holder.actionReturnView = (ImageView) convertView.findViewById(R.id.action_return);

            holder.actionRemoveView = (ImageView) convertView.findViewById(R.id.action_remove);

            holder.actionProcessView = (ImageView) convertView.findViewById(R.id.action_process);

            convertView.setTag(holder);
        } else
            holder = (ChildHolder) convertView.getTag();
        // An iconRes of 0, the default, means no icon, and the whole box is hidden.
        if (item.iconRes > 0) {
            holder.picBox.setVisibility(View.VISIBLE);
            holder.picView.setImageResource(item.iconRes);
            if (item.iconTinted) {
                holder.picView.setColorFilter(BaseBudgetFragment.resolveThemeColor(fragment.requireContext().getTheme(), R.attr.handyIconColor), PorterDuff.Mode.SRC_ATOP);
            } else {
                // Clearing the filter matters on a recycled row that showed a tinted icon.
                holder.picView.clearColorFilter();
            }
        }
        else
            holder.picBox.setVisibility(View.GONE);
        // A null or empty prefix hides the prefix view.
        if(item.prefix!=null && !"".equals(item.prefix)) {
            holder.prefixView.setVisibility(View.VISIBLE);
            holder.prefixView.setText(item.prefix);
            // The cast needs the prefix view's parent to be a RelativeLayout. Margins are reset to
            // zero first so that a recycled row loses its old indent.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.prefixView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            // The indent is 8dp × (prefixIndent − 1), applied from level 2 when the item has
            // sub-items, otherwise only from level 3. For example, level 3 without sub-items gives
            // 16dp, level 2 without sub-items gives 0, and level 2 with sub-items gives 8dp.
            if(item.prefixIndent>1) {
                if (item.subItems != null && item.subItems.size() > 0) {
                    params.setMargins(DateUtils.dpToPx(8) * (item.prefixIndent - 1), 0, 0, 0);
                } else if(item.prefixIndent>2){
                    params.setMargins(DateUtils.dpToPx(8) * (item.prefixIndent - 1), 0, 0, 0);
                }
            }
            holder.prefixView.setLayoutParams(params);
        }
        else
            holder.prefixView.setVisibility(View.GONE);
        // Null, empty or whitespace-only info shows the literal text "no info".
        if(item.info!=null &&!"".equals(item.info.trim()))
            holder.infoView.setText(Html.fromHtml(item.info));
        else
            holder.infoView.setText("no info");
        // The text is set even when it is whitespace-only, but the view is hidden in that case.
        holder.sumView.setText(item.sum == null ? null : Html.fromHtml(item.sum));
        if(item.sum!=null && !"".equals(item.sum.trim()))
            holder.sumView.setVisibility(View.VISIBLE);
        else
            holder.sumView.setVisibility(View.GONE);
        // An addId of 0 means the item has no add action. The listener is cleared so a recycled
        // row cannot fire the previous item's add.
        if (item.addId == 0)
        {
            holder.actionAddView.setVisibility(View.GONE);
            holder.actionAddView.setOnClickListener(null);
        }
        else
        {
            holder.actionAddView.setVisibility(View.VISIBLE);
            holder.actionAddView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onActionClicked(v);
                    fragment.onAddClicked(groupPosition,childPosition);
                }
            });
        }

        // Any non-null canReturn shows the button, false included. It is hidden by shrinking it to
        // zero size rather than by visibility; -2 is WRAP_CONTENT.
        if(item.canReturn==null)
        {
            holder.actionReturnView.getLayoutParams().width =0;
            holder.actionReturnView.getLayoutParams().height =0;
            holder.actionReturnView.setOnClickListener(null);
        }
        else
        {
            holder.actionReturnView.getLayoutParams().width =-2;
            holder.actionReturnView.getLayoutParams().height =-2;
            holder.actionReturnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onActionClicked(v);
                    fragment.onReturnClicked(groupPosition,childPosition);
                }
            });
        }
        // The process button appears only for items whose actionType equals the PERMISSION code.
        if (NotificationType.PERMISSION.getCode().equals(item.actionType)) {
            holder.actionProcessView.getLayoutParams().width = -2;
            holder.actionProcessView.getLayoutParams().height = -2;
            holder.actionProcessView.setVisibility(View.VISIBLE);

            holder.actionProcessView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onActionClicked(v);
                    fragment.onProcessClicked(groupPosition, childPosition);
                }
            });
        }
        else {
            holder.actionProcessView.getLayoutParams().width =0;
            holder.actionProcessView.getLayoutParams().height =0;
            holder.actionProcessView.setOnClickListener(null);
            holder.actionProcessView.setVisibility(View.GONE);
        }

        // The remove button appears only for the NEW_DOCUMENT, AUTOBACKUP and AUTOUPDATE_RATES
        // action types; any other type collapses and hides it.
        if (NotificationType.NEW_DOCUMENT.getCode().equals(item.actionType) ||
                NotificationType.AUTOBACKUP.getCode().equals(item.actionType) ||
                        NotificationType.AUTOUPDATE_RATES.getCode().equals(item.actionType)) {
            holder.actionRemoveView.getLayoutParams().width = -2;
            holder.actionRemoveView.getLayoutParams().height = -2;
            holder.actionRemoveView.setVisibility(View.VISIBLE);

            holder.actionRemoveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onActionClicked(v);
                    fragment.onRemoveClicked(v, groupPosition, childPosition);
                }
            });
        }
        else {
            holder.actionRemoveView.getLayoutParams().width =0;
            holder.actionRemoveView.getLayoutParams().height =0;
            holder.actionRemoveView.setOnClickListener(null);
            holder.actionRemoveView.setVisibility(View.GONE);
        }

        // Only null hides the details; an empty string still shows an empty view.
        if(item.details==null){
            holder.detailsView.setVisibility(View.GONE);
        }
        else {
            holder.detailsView.setVisibility(View.VISIBLE);
            holder.detailsView.setText(item.details);
        }
        // time1View and emptyView are shown in turn, never together, so a row without time1 shows
        // the placeholder in its place.
        if(item.time1==null){
            holder.time1View.setVisibility(View.GONE);
            holder.emptyView.setVisibility(View.VISIBLE);
        }
        else {
             holder.time1View.setVisibility(View.VISIBLE);
            holder.emptyView.setVisibility(View.GONE);
            holder.time1View.setText(Html.fromHtml(item.time1));
        }
        if(item.time2==null)
            holder.time2View.setVisibility(View.GONE);
        else {
            holder.time2View.setVisibility(View.VISIBLE);
            holder.time2View.setText(Html.fromHtml(item.time2));
        }
        if(item.time3==null)
            holder.time3View.setVisibility(View.GONE);
        else {
            holder.time3View.setVisibility(View.VISIBLE);
            holder.time3View.setText(Html.fromHtml(item.time3));
        }

        // The fragment's return value decides whether the long press is consumed.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return fragment.onChildLongClicked(groupPosition, childPosition, v);
            }
        });

        // Sub-items win over a link, so an item that has both opens its sub-items. A link is
        // clickable only while the account-open preference is true, and otherwise the row has no
        // click listener.
        if (item.subItems != null && item.subItems.size()>0) {
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fragment.onSubItemsClicked(v, groupPosition, childPosition);
                }
            });
        }
        else if (item.linkId != null && isAccountOpen()) {
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fragment.onLinkClicked(groupPosition, childPosition, v);
                }
            });
        } else {
            convertView.setOnClickListener(null);
        }
        // Looked up on every bind because the holder does not cache it. A progressValue of 0 or
        // less hides the bar.
        ProgressBar progressBar=(ProgressBar)convertView.findViewById(R.id.progressBar);
        if(item.progressValue>0) {
            showProgress(progressBar, item.progressValue);
            progressBar.setVisibility(View.VISIBLE);
        }
        else
            progressBar.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * A new drawable is built on each call. Its shader is recreated for every size change, so the
     * budget_start to budget_end gradient always spans the drawable's current bounds diagonally.
     * The ClipDrawable shows only the left part that matches the progress level.
     */
    private void showProgress(ProgressBar progressBar, int value){
        ShapeDrawable background = new ShapeDrawable();
        background.setShape(new RectShape());
        background.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(
                        0, 0, width, height,
                        BaseBudgetFragment.getColor(R.color.budget_start),
                        BaseBudgetFragment.getColor(R.color.budget_end), Shader.TileMode.REPEAT
                );
            }

        });
        progressBar.setProgressDrawable(new ClipDrawable(background, Gravity.LEFT, ClipDrawable.HORIZONTAL));
        // Resetting to 0 first makes the new drawable receive its level even when value equals the
        // bar's current progress, a case in which setProgress changes nothing.
        progressBar.setProgress(0);
        progressBar.setProgress(value);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list deliver clicks on every child row.
        return true;
    }

    @Override
    public int countChildren(int groupPosition) {
        // Goes through getChildren, so a group with no child list counts as 0 instead of throwing.
        return groups.get(groupPosition).getChildren().size();
    }

    public InfoGroup getGroupItem(int groupPosition) {

        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildItem(groupPosition,childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupItem(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The same id is also set as the group row's view id in getGroupView.
        return groups.get(groupPosition).id;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean expanded, View convertView, ViewGroup parent) {
        final InfoGroup item = getGroupItem(groupPosition);
        GroupHolder holder;

        // Create the group view

        if (convertView == null) {
            holder = new GroupHolder();
            convertView = inflater.inflate(R.layout.main_info_row, parent, false);
            holder.titleView = (TextView)convertView.findViewById(R.id.rowPresentation);

            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        holder.titleView.setText(item.title);
        // Looked up on every bind because GroupHolder caches only the title.
        ImageView refreshView=(ImageView) convertView.findViewById(R.id.refresh);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded){// only allow taps on refresh icon if group is expanded
                    fragment.onActionClicked(v);
                    fragment.onRefreshClicked(groupPosition,v);
                }
            }
        });
        refreshView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return fragment.onRefreshLongClicked(groupPosition, v, expanded);
            }
        });
        convertView.setId(item.id);
        ProgressBar progressBar=(ProgressBar)convertView.findViewById(R.id.progressBar);
        // A progress of 0 or less hides the group's bar.
        if(item.progress>0) {
            showProgress(progressBar, item.progress);
            progressBar.setVisibility(View.VISIBLE);
        }
        else
            progressBar.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Requires group ids and child ids to stay unique and unchanged for the same data across
        // binds.
        return true;
    }

    private static class GroupHolder {
        TextView titleView;
    }

    /**
     * Holds each view of a child row that is changed per item, filled once when the row is
     * inflated.
     */
    private static class ChildHolder {
        TextView prefixView;
        TextView infoView;
        TextView sumView;
        TextView detailsView;
        TextView time1View;
        TextView time2View;
        TextView time3View;
        TextView emptyView;
        ImageView actionAddView;
        ImageView picView;
        LinearLayout picBox;
        ImageView actionReturnView;
        ImageView actionRemoveView;
        ImageView actionProcessView;
    }
}
