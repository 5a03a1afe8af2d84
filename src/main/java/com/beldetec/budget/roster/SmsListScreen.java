/*
 * Lists rows of the sms_templates table through QueryListFragment, and initList opens an item in
 * SmsTemplateFragment. The list query and the title, subtitle and icon of each row are all built
 * from cursor columns. A process action in the menu, whether tapped through its custom view or
 * picked as an item, runs a new SmsParser over the main activity.
 */
package com.beldetec.budget.roster;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.R;

public class SmsListScreen extends QueryListFragment implements View.OnClickListener {

    public SmsListScreen() {
        // Gives the fragment an empty arguments bundle from the start, so getArguments() is not
        // null.
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The table name is set before initList and before buildQuery reads it back.
        setTableName("sms_templates");

        View view = inflater.inflate(R.layout.fragment_roster_list, container, false);
        initList(view, SmsTemplateFragment.class);

        return view;
    }

    @Override
    public String buildQuery(String search) {
        StringBuilder sb = new StringBuilder("SELECT a.* ");

        sb.append(" FROM ").append(getTableName()).append(" a ");

        if (search != null) {
            sb.append(" WHERE ").append(search);
        }

        sb.append(" ORDER BY ").append("account_id").append(", ").append("priority");

        return sb.toString();
    }

    @Override
    public String getRowTitle(Cursor cursor) {
        // Only a value of exactly 1 adds the active prefix before the name.
        int active = cursor.getInt(cursor.getColumnIndex("active"));
        return (active == 1 ? getString(R.string.template_active) + ". " : "") + cursor.getString(cursor.getColumnIndex("name"));
    }

    @Override
    public int getRowIcon(Cursor cursor) {
        return getTypeIndicatorIcon(cursor);
    }

    @Override
    public String getRowSubtitle(Cursor cursor) {
        StringBuilder sb = new StringBuilder();

        // StringBuilder appends a null String as the text null, so these four columns have no
        // guard; only required_part is checked, and it is dropped when null. For example BANK,
        // acc, cat, cur with no required part gives "BANK. acc. cat. cur. ".
        sb.append(cursor.getString(cursor.getColumnIndex("from_col"))).append(". ");
        sb.append(cursor.getString(cursor.getColumnIndex("account_part"))).append(". ");
        sb.append(cursor.getString(cursor.getColumnIndex("category_part"))).append(". ");
        sb.append(cursor.getString(cursor.getColumnIndex("currency_part"))).append(". ");

        String setting = cursor.getString(cursor.getColumnIndex("required_part"));

        return sb.append(setting == null ? "" : setting + ".").toString();
    }


    @Override
    public String getAppName() {
        return getString(R.string.drawer_sms_templates);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_sms_templates;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Builds a new parser for each run; it works on the main activity, not on this list's cursor.
     */
    private void processTemplates() {
        SmsParser parser = new SmsParser();

        parser.parseFromActivity(getMainActivity());

    }

    @Override
    protected int getMenuResource() {
        return R.menu.catalog_list_with_process;
    }

    /**
     * The custom action view takes the item's taps, so its own listener must start processing as
     * well; onOptionsItemSelected handles the menu-item path.
     */
    @Override
    protected void setupMenu(Menu menu) {
        Context ctx = getActivity();
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionView = inflater.inflate(R.layout.menu_process_btn, null);

        MenuItem submitItem = menu.findItem(R.id.process);
        submitItem.setActionView(actionView);

        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hapticOnClick(v);
                processTemplates();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Haptic feedback fires for every selected item, before the process check and the call to
        // super.
        hapticFeedback((View) null);

        if (item.getItemId() == R.id.process) {
            processTemplates();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
