/*
 * Feeds an animated expandable list in which each RuleItem of a shared list is one group with a
 * single child. The group row shows a one-line summary built by getGroupTitle, and the child row
 * is an editor. That editor shows only the selectors for the rule's type, and each focus change on
 * its text field goes to the owning fragment's applySelection along with that type. Group and
 * child lookups both index the same list by group position, and group ids come from the rules' own
 * ids.
 */
package com.beldetec.budget.roster;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.beldetec.budget.R;
import com.beldetec.budget.roster.RuleItem.RuleType;
import com.beldetec.budget.widget.AnimatedExpandableListView;
import com.beldetec.budget.widget.SelectBox;

import java.util.ArrayList;

public class RowAdapter extends AnimatedExpandableListView.AnimatedBaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Held by reference, not copied, so group positions are list indices and changes to the list
     * appear after notifyDataSetChanged.
     */
    private ArrayList<RuleItem> rules;
    /**
     * Supplies the activity for inflation, the strings for titles, and the applySelection target
     * for the editor's focus changes.
     */
    private final SmsTemplateFragment fragment;

    private static class ChildViewHolder {
        SelectBox categoryBox;
        SelectBox accountBox;
        SelectBox currencyBox;
        EditText smsPart;
        TextView categoryLabel;
        TextView accountLabel;
        TextView currencyLabel;
    }

    private static class GroupViewHolder {
        TextView label;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildRule(groupPosition, childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupRule(groupPosition);
    }

    /**
     * Reads fragment.getActivity() at once, so the fragment must already be attached when the
     * adapter is built.
     */
    public RowAdapter(SmsTemplateFragment fragment, ArrayList<RuleItem> rules) {
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());
        this.rules = rules;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    // Each group has a single child that edits the group's own rule.
    public RuleItem getChildRule(int groupPosition, int childPosition) {
        return rules.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // countChildren is always 1, so this is always 0 and ids repeat across groups; only
        // getGroupId tells rules apart.
        return childPosition;
    }

    @Override
    public View getRealChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        // The incoming view is never reused: each call inflates a fresh editor and builds a new
        // holder.
        RuleItem rule = getChildRule(groupPosition, childPosition);

        LayoutInflater childInflater = fragment.getActivity().getLayoutInflater();
        final ChildViewHolder holder = new ChildViewHolder();

        view = childInflater.inflate(R.layout.sms_template_rule_data, null);

        holder.categoryBox = view.findViewById(R.id.category);
        holder.accountBox = view.findViewById(R.id.account);
        holder.currencyBox = view.findViewById(R.id.currency);
        holder.smsPart = view.findViewById(R.id.sms_part);
        holder.categoryLabel = view.findViewById(R.id.category_lbl);
        holder.accountLabel = view.findViewById(R.id.account_lbl);
        holder.currencyLabel = view.findViewById(R.id.currency_lbl);

        view.setTag(holder);
        // Encodes the position into the view id, for example group 3, child 0 gives 3000.
        view.setId(groupPosition * 1000 + childPosition);

        // Looks up the same sms_part field already held in holder.smsPart.
        EditText partView = view.findViewById(R.id.sms_part);

        // Each branch shows only the selector and label for its type and hides the rest; REQUIRED
        // and TERMINATE hide all three selectors, which leaves just the text field. Every branch
        // reports focus changes on the text field to applySelection with its own type. A rule
        // whose type is null matches no branch, so its editor keeps the layout's default
        // visibility and gets no listener.
        if (RuleType.CATEGORY.equals(rule.getType())) {
            holder.categoryBox.setVisibility(View.VISIBLE);
            holder.categoryLabel.setVisibility(View.VISIBLE);

            partView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText textView = (EditText) v;

                    fragment.applySelection(textView, hasFocus, RuleType.CATEGORY);
                }
            });
            holder.accountBox.setVisibility(View.GONE);
            holder.accountLabel.setVisibility(View.GONE);
            holder.currencyBox.setVisibility(View.GONE);
            holder.currencyLabel.setVisibility(View.GONE);
        } else if (RuleType.CURRENCY.equals(rule.getType())) {
            holder.currencyBox.setVisibility(View.VISIBLE);
            holder.currencyLabel.setVisibility(View.VISIBLE);

            holder.accountBox.setVisibility(View.GONE);
            holder.accountLabel.setVisibility(View.GONE);
            holder.categoryBox.setVisibility(View.GONE);
            holder.categoryLabel.setVisibility(View.GONE);

            partView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText textView = (EditText) v;

                    fragment.applySelection(textView, hasFocus, RuleType.CURRENCY);
                }
            });
        } else if (RuleType.ACCOUNT.equals(rule.getType())) {
            holder.accountBox.setVisibility(View.VISIBLE);
            holder.accountLabel.setVisibility(View.VISIBLE);
            holder.categoryBox.setVisibility(View.GONE);
            holder.categoryLabel.setVisibility(View.GONE);
            holder.currencyBox.setVisibility(View.GONE);
            holder.currencyLabel.setVisibility(View.GONE);

            partView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText textView = (EditText) v;

                    fragment.applySelection(textView, hasFocus, RuleType.ACCOUNT);
                }
            });
        } else if (RuleType.REQUIRED.equals(rule.getType())) {
            holder.accountBox.setVisibility(View.GONE);
            holder.accountLabel.setVisibility(View.GONE);
            holder.categoryBox.setVisibility(View.GONE);
            holder.categoryLabel.setVisibility(View.GONE);
            holder.currencyBox.setVisibility(View.GONE);
            holder.currencyLabel.setVisibility(View.GONE);

            partView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText textView = (EditText) v;

                    fragment.applySelection(textView, hasFocus, RuleType.REQUIRED);
                }
            });
        } else if (RuleType.TERMINATE.equals(rule.getType())) {
            holder.accountBox.setVisibility(View.GONE);
            holder.accountLabel.setVisibility(View.GONE);
            holder.categoryBox.setVisibility(View.GONE);
            holder.categoryLabel.setVisibility(View.GONE);
            holder.currencyBox.setVisibility(View.GONE);
            holder.currencyLabel.setVisibility(View.GONE);

            partView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText textView = (EditText) v;

                    fragment.applySelection(textView, hasFocus, RuleType.TERMINATE);
                }
            });
        }

        // Stored values are copied into the widgets only after some setter has marked the rule
        // modified, so a new rule shows the layout defaults. All three selectors are filled,
        // including the hidden ones.
        if (rule.isModified()) {
            holder.categoryBox.setEntityQuietly(rule.getCategoryId(), rule.getCategoryName());
            holder.currencyBox.setEntityQuietly(rule.getCurrencyId(), rule.getCurrencyName());
            holder.accountBox.setEntityQuietly(rule.getAccountId(), rule.getAccountName());
            holder.smsPart.setText(rule.getText());
        }

        return view;
    }

    @Override
    public int countChildren(int groupPosition) {
        // Every group has exactly one child, the editor of its rule.
        return 1;
    }

    public RuleItem getGroupRule(int groupPosition) {
        return rules.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return rules.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Taken from the rule rather than the position, and hasStableIds reports these ids as
        // stable.
        return rules.get(groupPosition).getId();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;

        // A recycled group row is reused only when its tag is a GroupViewHolder; otherwise a new
        // row is inflated and tagged.
        if (null != convertView && convertView.getTag() != null && convertView.getTag() instanceof GroupViewHolder) {
            holder = (GroupViewHolder) convertView.getTag();
        } else {
            holder = new GroupViewHolder();

            convertView = inflater.inflate(R.layout.sms_template_rule, null);
            final TextView textView = convertView.findViewById(R.id.rowPresentation);
            holder.label = textView;
            convertView.setTag(holder);
        }

        // Applied on every bind, not only at inflation, so a reused row stays bold.
        holder.label.setTypeface(null, Typeface.BOLD);

        holder.label.setText(getGroupTitle(groupPosition));
        return convertView;
    }

    /**
     * Builds the group summary for the rule's type. It shows a prompt string until the rule's text
     * and, for the three selector types, the chosen id are present. For example, a CATEGORY rule
     * with text CARD and category Food gives "CARD -> Food". A CURRENCY rule with text $, no name
     * and code USD gives "$ ->  USD", with two spaces, because the missing name becomes an empty
     * string.
     */
    public String getGroupTitle(int groupPosition) {

        RuleItem rule = getGroupRule(groupPosition);

        if (RuleType.CATEGORY.equals(rule.getType())) {
            if (null == rule.getText() || "".equals(rule.getText()) || null == rule.getCategoryId()) {
                return fragment.getString(R.string.please_specify_category_rule);
            }

            return rule.getText() + " -> " + rule.getCategoryName();
        }

        if (RuleType.CURRENCY.equals(rule.getType())) {
            if (null == rule.getText() || "".equals(rule.getText()) || null == rule.getCurrencyId()) {
                return fragment.getString(R.string.please_specify_currency_rule);
            }

            String name = rule.getCurrencyName() == null ? "" : rule.getCurrencyName();
            return rule.getText() + " -> " + name + " " + rule.getCurrencyCode();
        }

        if (RuleType.ACCOUNT.equals(rule.getType())) {
            if (null == rule.getText() || "".equals(rule.getText()) || null == rule.getAccountId()) {
                return fragment.getString(R.string.please_specify_account_rule);
            }

            return rule.getText() + " -> " + rule.getAccountName();
        }

        // REQUIRED and TERMINATE need only the text; each adds a fixed suffix string after one
        // space.
        if (RuleType.REQUIRED.equals(rule.getType())) {
            if (null == rule.getText() || "".equals(rule.getText())) {
                return fragment.getString(R.string.please_specify_required_rule);
            }

            return rule.getText() + " " + fragment.getString(R.string.required_txt);
        }

        if (RuleType.TERMINATE.equals(rule.getType())) {
            if (null == rule.getText() || "".equals(rule.getText())) {
                return fragment.getString(R.string.please_specify_terminate_rule);
            }

            return rule.getText() + " " + fragment.getString(R.string.to_skip_transaction);
        }

        // RuleType has only the five values handled above, so only a rule with a null type gets
        // here.
        return "ERROR";
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Must return true so that the editor child can take focus and clicks.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
