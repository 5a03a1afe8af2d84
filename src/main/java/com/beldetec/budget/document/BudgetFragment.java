/*
 * Edits a budget document kept in the "budget" table: header fields (currency, end date, total
 * amount, life event, comment) plus one amount row for each category whose deletable flag is not
 * '1', drawn as a tree up to four levels deep. Category rows come from the category table for a
 * new document, or from category left-joined with budget_rows for a stored one; buildCategoryTree
 * turns either cursor into CategoryNode trees, sorts them by name, and renderRows inflates them
 * into the content layout. Any row edit runs updateTotal, which writes the sum of the top-level
 * rows into the header amount. Saving recomputes that total, then onBeforeSave stores each
 * positive row amount in budget_rows. A fill panel can prefill the rows from money_motion sums
 * over a date range.
 */
package com.beldetec.budget.document;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Serves as the click listener for the save and bottom-menu buttons and as the result and focus
 * listener of every row CalculatorBox, so any change to a row amount recomputes the header total.
 */
public class BudgetFragment extends DocumentEditFragment implements View.OnClickListener, CalculatorBox.ResultCallback, CalculatorBox.FocusCallback {

    /**
     * One category row in the tree. amount is the text shown in the row, read from the query or
     * set by applyFill. total adds up fill sums for the node and its descendants and is only used
     * by applyFill. parent is set only once the node has been attached under another node.
     */
    public static class CategoryNode{
        public String name;
        public long id;
        public String amount;
        public BigDecimal total = BigDecimal.ZERO;
        /**
         * 0 marks a root row; any other value must match the id of a node already in the tree
         * before this node can be attached.
         */
        public long parentId;
        public CategoryNode parent;
        public final ArrayList<CategoryNode> children = new ArrayList<CategoryNode>();
    }

    /**
     * Panel in the fragment layout that holds the fill range dates and the OK button.
     * fillDateRange and applyFill read its children, so it must be assigned here before either of
     * them runs.
     */
    private View fillDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_budget, container, false);

        // queryDocument reads this name back through getTableName, so it has to be set before any
        // document is loaded.
        setTableName("budget");

        // Passes this fragment as the listener; onClick recognises the returned button by
        // comparing it with saveButton.
        this.saveButton = initSaveButton(ret, this,false);

        ret.findViewById(R.id.bottom_menu_note).setOnClickListener(this);
        ret.findViewById(R.id.bottom_menu_event).setOnClickListener(this);

        this.fillDialog = ret.findViewById(R.id.fill_dialog);
        // The OK button of the fill panel rebuilds every row from money_motion sums (applyFill)
        // rather than saving.
        final Button btnFill = (Button) fillDialog.findViewById(R.id.okButton);

        btnFill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hapticOnClick(view);
                applyFill();
            }
        });

        return ret;
    }

    /**
     * Sets defaults for a new document. The currency comes from the "CONFIGURATION_VALUES"
     * preferences; if currency_id was never stored there, a null id and name are passed to
     * setEntity.
     */
    @Override
    protected void showEmptyState(View ret)
    {
        HashMap<String, ?> cfg = (HashMap<String, ?>)getContext().
                getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE).
                getAll();

        SelectBox currency = ((SelectBox) ret.findViewById(R.id.currency));
        final Long currencyId = (Long)cfg.get("currency_id");
        final String currencyName = (String)cfg.get("currency_name");
        currency.setEntity(currencyId, currencyName);

        DateTimeBox docDate = (DateTimeBox) ret.findViewById(R.id.doc_date);
        // The document date becomes the start of the current month. The end date is derived from
        // docDate.getTime(), so the document date must be set first.
        final long startOfMonth = DateUtils.startOfMonth(System.currentTimeMillis());
        docDate.setTimeAndRefresh(startOfMonth);

        final DateTimeBox toDate = (DateTimeBox) ret.findViewById(R.id.to_date);
        toDate.setTimeAndRefresh(DateUtils.endOfNextMonth(docDate.getTime()));

        // Every category is shown with a blank amount, because queryCategories returns NULL in the
        // amount column.
        loadCategoryRows(ret);

        // fillDateRange reads doc_date, so it runs only after the document date has been set
        // above.
        fillDateRange(ret);

        hideEmptyFields(ret);
    }

    @Override
    protected void onViewShown(View view)
    {
        hideEmptyFields(view);
    }

    /**
     * Selects every category whose deletable flag is not '1', with a NULL amount column added.
     * buildCategoryTree can then read "amount" the same way it does from
     * queryBudgetRowsForDocument. The ORDER BY only decides the reading order; the final order is
     * set by sortTree.
     */
    private Cursor queryCategories(){
        StringBuilder qb = new StringBuilder();
        qb.append("SELECT a.*, NULL ").
                append(" AS ").
                append("amount");
        qb.append(" FROM ");
        qb.append("category");
        qb.append(" a WHERE ( ");
        qb.append("deletable");
        qb.append(" != '1' OR ");
        qb.append("deletable");
        qb.append(" IS NULL )");
        qb.append(" ORDER BY ").
                append("folder").
                append(" DESC, ").
                append("name");

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        return db.rawQuery(qb.toString(), new String[]{});
    }

    private void loadCategoryRows(View root){
        final ArrayList<CategoryNode> root_rows = buildCategoryTree(queryCategories());
        renderRows(root_rows, root);
    }

    /**
     * Consumes the cursor and always closes it. In the first pass a row becomes a root when
     * parentId is 0, or is attached to a parent already in the tree; otherwise it is deferred to
     * other_rows. For example, if a child C is read before its parent P, C waits in other_rows
     * until the loop below finds P.
     */
    private ArrayList<CategoryNode> buildCategoryTree(Cursor cursor){
        final ArrayList<CategoryNode> root_rows = new ArrayList<CategoryNode>();
        final ArrayList<CategoryNode> other_rows = new ArrayList<CategoryNode>();
        try {
            if (cursor!=null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CategoryNode cn = new CategoryNode();
                    cn.id = cursor.getLong(cursor
                            .getColumnIndex("id"));
                    cn.name = cursor.getString(cursor
                            .getColumnIndex("name"));
                    cn.amount = cursor.getString(cursor
                            .getColumnIndex("amount"));
                    cn.parentId = cursor.getLong(cursor
                            .getColumnIndex("parent_id"));
                    if (cn.parentId == 0){
                        root_rows.add(cn);
                    }else{
                        CategoryNode parent = findCategory(root_rows, cn.parentId);
                        if (parent == null){
                            other_rows.add(cn);
                        }else{
                            parent.children.add(cn);
                            cn.parent = parent;
                        }
                    }
                }
            }
        } finally {
            if(cursor!=null)cursor.close();
        }
        // attach rows whose parent was not yet in the tree when they were read
        boolean anyMoved = true;
        // Repeats full passes until one attaches nothing, so chains of deferred rows resolve one
        // level per pass. Every pass that sets anyMoved attaches at least one new node, so the
        // loop ends. Rows whose parent is never found stay out of the returned tree.
        while (anyMoved){
            anyMoved = false;
            for (CategoryNode cn : other_rows){
                if (cn.parent == null){
                    CategoryNode parent = findCategory(root_rows, cn.parentId);
                    if (parent != null){
                        parent.children.add(cn);
                        cn.parent = parent;
                        anyMoved = true;
                    }
                }
            }
        }
        // Orders every level by name alone with String.compareTo, which is case-sensitive. The SQL
        // folder-first order therefore does not survive in the rendered rows.
        sortTree(root_rows, new Comparator(){
            @Override
            public int compare(Object o, Object o2){
                return compareNames((CategoryNode)o, (CategoryNode)o2);
            }

            public int compareNames(CategoryNode first, CategoryNode second) {
                return first.name.compareTo(second.name);
            }
        });
        return root_rows;
    }

    /**
     * Clears the content layout, then adds the rows depth-first, each parent followed by its
     * subtree, down to three levels below the roots. onBeforeSave and updateTotal walk the layout
     * by index and rely on this being the only content.
     */
    private void renderRows(ArrayList<CategoryNode> root_rows, View root){
        LinearLayout rows = ((LinearLayout) root.findViewById(R.id.content));
        rows.removeAllViews();
        for (CategoryNode cn : root_rows) {
            addRow(rows, cn, 0);
            for (CategoryNode child : cn.children) {
                addRow(rows, child, 1);
                for (CategoryNode grandChild : child.children) {
                    addRow(rows, grandChild, 2);
                    for (CategoryNode greatGrandChild : grandChild.children) {
                        addRow(rows, greatGrandChild, 3);
                    }
                }
            }
        }
    }

    /**
     * updateTotal and onBeforeSave read a row's children by position: 0 as the prefix text, 1 as
     * the category box and 2 as the amount box. The row layout must keep that order.
     */
    private void addRow(LinearLayout rows, CategoryNode cn, int level) {
        View inflatedView = getLayoutInflater(null).inflate(R.layout.fragment_budget_row, null);
        SelectBox category = ((SelectBox) inflatedView.findViewById(R.id.category));
        category.setEntity(cn.id, cn.name);

        CalculatorBox sum = ((CalculatorBox) inflatedView.findViewById(R.id.sum));
        sum.setCallbackListener(this);
        sum.setFocusListener(this);
        // Rows without a stored or filled amount stay blank instead of showing "0".
        if (cn.amount!=null && cn.amount.length()>0)
            sum.setText(cn.amount);

        // The prefix marks the depth. Level 0 gets no prefix here, and updateTotal counts a row
        // only when its prefix is blank, which is how top-level rows are told apart from nested
        // ones.
        if (level == 1)
        {
            ((TextView) inflatedView.findViewById(R.id.prefix)).setText(" -");
        }
        else if (level == 2)
        {
            ((TextView) inflatedView.findViewById(R.id.prefix)).setText("  --");
        }
        else if (level == 3)
        {
            ((TextView) inflatedView.findViewById(R.id.prefix)).setText("   --");
        }
        rows.addView(inflatedView);
    }

    /**
     * Sorts each children list on its own, from the deepest level shown up to the roots.
     * Reordering a list does not touch the children of its members.
     */
    private void sortTree(final ArrayList<CategoryNode> root_rows, final Comparator compare){

        for (CategoryNode node : root_rows)
        {
            for (CategoryNode child : node.children)
            {
                for (CategoryNode grandChild : child.children)
                {
                    Collections.sort(grandChild.children, compare);
                }
                Collections.sort(child.children, compare);
            }
            Collections.sort(node.children, compare);
        }
        Collections.sort(root_rows, compare);
    }

    /**
     * Depth-first search over at most four levels that returns the first node with the id, or
     * null. With duplicate ids, the one met first in traversal order wins.
     */
    private CategoryNode findCategory(final ArrayList<CategoryNode> list, final long id)
    {
        for (CategoryNode node : list)
        {
            if (node.id == id)
                return node;
            for (CategoryNode child : node.children)
            {
                if (child.id == id)
                    return child;
                for (CategoryNode grandChild : child.children)
                {
                    if (grandChild.id == id)
                        return grandChild;
                    for (CategoryNode greatGrandChild : grandChild.children)
                    {
                        if (greatGrandChild.id == id)
                            return greatGrandChild;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected Cursor queryDocument(long documentId) {
        return queryDocumentById(documentId, getTableName());
    }

    /**
     * The LEFT JOINs keep the budget row even when its currency or life event id matches nothing;
     * currency_name or life_event_name is then null.
     */
    private Cursor queryDocumentById(long id, String tableName){
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        StringBuilder query = new StringBuilder(
                "SELECT a.* ")
                .append(
                        ",b.name AS currency_name"
                )
                .append(
                        ",e.name AS life_event_name"
                )
                .append(" FROM ")
                .append(tableName).append(" a ")
                .append(" LEFT JOIN currency b")
                .append(" ON a.currency_id = b.id")
                .append(" LEFT JOIN life_event e")
                .append(" ON a.life_event_id = e.id")
                .append(" WHERE a.id = '")
                .append(id)
                .append("'");
        return db.rawQuery(query.toString(), new String[]{});
    }

    @Override
    protected void onCursorLoaded(final View root, final Cursor cursor, final long id)
    {
        // The deletable flag is copied into the fragment arguments only when arguments exist.
        int deletable = cursor.getInt(cursor.getColumnIndex("deletable"));
        final Bundle args = this.getArguments();
        if (args != null)
            args.putInt("BUNDLE_DELETABLE", deletable);
        final SelectBox currency = ((SelectBox) root.findViewById(R.id.currency));
        Long currencyId = cursor.getLong(cursor.getColumnIndex("currency_id"));
        final String currencyName = cursor.getString(cursor.getColumnIndex("currency_name"));
        currency.setEntity(currencyId, currencyName);

        // The stored header amount is shown as is; updateTotal overwrites it on the next row edit
        // and always before a save.
        final String sBudgetSum = cursor.getString(cursor.getColumnIndex("amount"));

        CalculatorBox sum = ((CalculatorBox) root.findViewById(R.id.amount));
        sum.setText(sBudgetSum);

        final SelectBox event = ((SelectBox) root.findViewById(R.id.event));
        Long eventId = cursor.getLong(cursor.getColumnIndex("life_event_id"));
        final String eventName = cursor.getString(cursor.getColumnIndex("life_event_name"));
        event.setEntity(eventId, eventName);
        // Called after the event box is filled, so an event that was stored stays visible.
        hideEmptyFields(root);

        final DateTimeBox toDate = (DateTimeBox) root.findViewById(R.id.to_date);
        toDate.setTimeAndRefresh(cursor.getLong(cursor.getColumnIndex("to_date")));

        // fillDateRange reads doc_date, so the fill range follows the loaded document's date.
        fillDateRange(root);

        loadBudgetRows(root, id);


    }

    /**
     * The fill range starts at DateUtils.startOfMonth of the document date moved back one month by
     * addMonths(-1), and ends at DateUtils.endOfNextMonth of that start.
     */
    private void fillDateRange(View root) {
        DateTimeBox docDate = (DateTimeBox) root.findViewById(R.id.doc_date);
        final Date actTime = new Date(docDate.getTime());
        final long biggerDate = DateUtils.addMonths(actTime, -1).getTime();
        final long startOfPrevMonth = DateUtils.startOfMonth(biggerDate);
        final DateTimeBox fillFrom = (DateTimeBox) fillDialog.findViewById(R.id.fill_from_date);
        fillFrom.setTimeAndRefresh(startOfPrevMonth);

        final DateTimeBox fillTo = (DateTimeBox) fillDialog.findViewById(R.id.fill_to_date);
        fillTo.setTimeAndRefresh(DateUtils.endOfNextMonth(startOfPrevMonth));
    }

    /**
     * The ancestor_id test sits in the ON clause rather than in WHERE. Every eligible category
     * therefore stays in the result, with a NULL amount when it has no matching budget_rows
     * record. The document id is bound as the single "?" parameter.
     */
    private Cursor queryBudgetRowsForDocument(long id){
        StringBuilder qb = new StringBuilder();
        qb.append("SELECT a.*, ");
        qb.append("k. ");
        qb.append("amount");
        qb.append(" AS ");
        qb.append("amount");
        qb.append(" FROM ");
        qb.append("category");
        qb.append(" a LEFT JOIN ");
        qb.append("budget_rows");
        qb.append(" k ON a.");
        qb.append("id");
        qb.append(" = k.");
        qb.append("category_id");
        qb.append(" AND (k.").append("ancestor_id").append(" =? OR ")
                .append("ancestor_id").append(" IS NULL ) ");
        qb.append(" WHERE ( ");
        qb.append("deletable");
        qb.append(" != '1' OR ");
        qb.append("deletable");
        qb.append(" IS NULL ) ");
        qb.append(" ORDER BY ").
                append("folder").
                append(" DESC, ").
                append("name");

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        String[] params = new String[]{ String.valueOf(id)};
        return db.rawQuery(qb.toString(), params);
    }

    private void loadBudgetRows(View root, long id){
        ArrayList<CategoryNode> root_rows = buildCategoryTree(queryBudgetRowsForDocument(id));
        renderRows(root_rows, root);
    }

    @Override
    public String getAppName() {
        return getString(R.string.new_budget_document);
    }

    @Override
    public int getMenuResId() {
        return R.string.new_budget_document;
    }

    /**
     * All three checks run before their results are combined, so a failure in the first does not
     * skip the others.
     */
    @Override
    protected boolean validateFields(){
        final CalculatorBox sum = (CalculatorBox) getView().findViewById(R.id.amount);
        boolean valid = sum.validateInput();
        SelectBox currency = ((SelectBox) getView().findViewById(R.id.currency));
        boolean currencyValid = currency.validate();
        boolean toDateValid = ((DateTimeBox) getView().findViewById(R.id.to_date)).validate();
        return valid && currencyValid && toDateValid;
    }

    @Override
    protected void fillValues(ContentValues values){
        values.put("currency_id", ((SelectBox) getView().findViewById(R.id.currency)).getEntityId());
        values.put("to_date", ((DateTimeBox) getView().findViewById(R.id.to_date)).getTime());
        CalculatorBox sum = (CalculatorBox) getView().findViewById(R.id.amount);
        // When save() is used, updateTotal has just rewritten this box, so the stored amount is
        // the sum of the top-level rows.
        values.put("amount", sum.getDigitalValue());
        final SelectBox event = ((SelectBox) getView().findViewById(R.id.event));
        values.put("life_event_id", event.getEntityId());
        // Runs each time values are filled, that is, on every save that reaches this step.
        HomeFragment.invalidateSections();
    }

    /**
     * For a preliminary save the document's existing budget_rows are deleted first. Then one
     * record is inserted for each rendered row, nested rows included, whose parsed amount is above
     * zero. For example, rows showing 120.50, 0 and blank insert one record; the raw text from
     * getDigitalValue is what gets stored.
     */
    @Override
    protected void onBeforeSave(SQLiteDatabase db, long id, boolean isFinal){
        if (!isFinal)
            db.execSQL("DELETE FROM budget_rows WHERE ancestor_id = '" + id + "' ");
        LinearLayout tblRows = (LinearLayout) getView().findViewById(R.id.content);
        for (int i = 0; i < tblRows.getChildCount(); i++){
            LinearLayout row = (LinearLayout) tblRows.getChildAt(i);
            SelectBox category = (SelectBox) row.getChildAt(1);
            CalculatorBox amount = (CalculatorBox) row.getChildAt(2);
            BigDecimal bdSum = parseAmountOrZero(amount.getDigitalValue());
            if (BigDecimal.ZERO.compareTo(bdSum) < 0) {
                ContentValues values = new ContentValues();
                values.put("ancestor_id", id);
                values.put("category_id", category.getEntityId());
                values.put("amount", amount.getDigitalValue());
                db.insert("budget_rows", (String) null, values);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The bottom bar stays hidden while the editor is in front and is shown again in onPause.
        hideBottomBar(getView());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        showBottomBar(getView());
    }

    /**
     * Only hides: an empty event or comment is hidden together with its label. Showing them again
     * is left to the bottom-menu toggles in onClick.
     */
    private void hideEmptyFields(View root)
    {
        SelectBox event = (SelectBox) root.findViewById(R.id.event);
        if (!event.hasMatchedText())
        {
            event.setVisibility(View.GONE);
            root.findViewById(R.id.event_lbl).setVisibility(View.GONE);
        }
        EditText comment = (EditText) root.findViewById(R.id.comment);
        if (comment.getText() == null || "".equals(comment.getText().toString()))
        {
            comment.setVisibility(View.GONE);
            root.findViewById(R.id.comment_lbl).setVisibility(View.GONE);
        }
    }

    /**
     * Adds only the rows with a blank prefix, which are the top-level rows, so nested amounts are
     * not counted twice. For example, roots Food 100 and Transport 40 with child Fuel 25 give a
     * header total of 140.
     */
    private void updateTotal(){
        LinearLayout tblRows = (LinearLayout) getView().findViewById(R.id.content);
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < tblRows.getChildCount(); i++){
            LinearLayout row = (LinearLayout) tblRows.getChildAt(i);
            TextView rowType = (TextView) row.getChildAt(0);
            CharSequence cs = rowType.getText();
            if (cs == null || "".equals(cs.toString().trim())) {
                CalculatorBox amount = (CalculatorBox) row.getChildAt(2);
                BigDecimal bdSum = parseAmountOrZero(amount.getDigitalValue());
                total = total.add(bdSum);
            }
        }
        final CalculatorBox sum = (CalculatorBox) getView().findViewById(R.id.amount);
        sum.setText(formatBigDecimal(total));
    }

    @Override
    public void onResult(long fieldId, String result)
    {
        updateTotal();
    }

    @Override
    public void onFocusLost(long fieldId, String result) {
        updateTotal();
    }

    /**
     * Recomputes the total first, so the header amount saved matches the rows even if the last
     * edit never fired a result or focus callback.
     */
    @Override
    protected void save(boolean isFinal)
    {
        updateTotal();
        super.save(isFinal);
    }

    @Override
    public void onClick(View btn) {
        hapticOnClick(btn);
        // The save button from initSaveButton and R.id.save both do a final save.
        // R.id.preliminary_save does a non-final save, which makes onBeforeSave replace the
        // document's rows.
        if (btn.equals(saveButton))
        {
            save(true);
        }
        else if (btn.getId() == R.id.save) {
            save(true);
        }
        else if (btn.getId() == R.id.preliminary_save)
        {
            save(false);
        }
        else if (btn.getId() == R.id.bottom_menu_note) {
            // The comment box and its label switch together, based on the box's current
            // visibility.
            boolean isVisible = (getView().findViewById(R.id.comment).getVisibility() == View.VISIBLE);
            getView().findViewById(R.id.comment).setVisibility(isVisible ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.comment_lbl).setVisibility(isVisible ? View.GONE : View.VISIBLE);
            shakeView(btn);
        }
        else if (btn.getId() == R.id.bottom_menu_event)
        {
            // The same toggle as for the comment, applied to the life event box and its label.
            boolean isVisible = (getView().findViewById(R.id.event).getVisibility() == View.VISIBLE);
            getView().findViewById(R.id.event).setVisibility(isVisible ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.event_lbl).setVisibility(isVisible ? View.GONE : View.VISIBLE);
            shakeView(btn);
        }
    }

    /**
     * Discards the current row entries and rebuilds the tree from categories. For each category it
     * reads the money_motion sum over the fill range, sets the node's own amount, and adds the sum
     * to the totals of the node and up to three ancestors. For example, Food with its own motions
     * of 10 and child Groceries with 50 ends up showing Groceries 50 and Food 60.
     */
    private void applyFill(){
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.content);
        layout.removeAllViews();
        final ArrayList<CategoryNode> root_rows = buildCategoryTree(queryCategories());

        final DateTimeBox fillFrom = (DateTimeBox) fillDialog.findViewById(R.id.fill_from_date);
        final DateTimeBox fillTo = (DateTimeBox) fillDialog.findViewById(R.id.fill_to_date);
        // Passing 0 as the life event id leaves out the event filter.
        Cursor cursor = queryMoneyMotions(fillFrom.getTime(), fillTo.getTime(), 0);
        try {
            if (cursor!=null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    long categoryId = cursor.getLong(cursor
                            .getColumnIndex("category_id"));
                    // Motions grouped under category id 0 or below are skipped, as are categories
                    // not found in the tree.
                    if (categoryId > 0) {
                        CategoryNode cn = findCategory(root_rows, categoryId);
                        if (cn!=null){
                            // The summed base_amount is read as a long and turned into a decimal
                            // by centsToAmount before it is shown.
                            long sum = cursor.getLong(cursor
                                    .getColumnIndex("amount"));
                            final BigDecimal bdSum = centsToAmount(sum);
                            cn.amount = formatBigDecimal(bdSum);
                            cn.total = cn.total.add(bdSum);
                            if (cn.parent != null) {
                                cn.parent.total = cn.parent.total.add(bdSum);
                                if (cn.parent.parent != null) {
                                    cn.parent.parent.total = cn.parent.parent.total.add(bdSum);
                                    if (cn.parent.parent.parent != null) {
                                        cn.parent.parent.parent.total = cn.parent.parent.parent.total.add(bdSum);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            if(cursor!=null)cursor.close();
        }
        // From level 0 to level 2, a positive total replaces the node's own amount, so a parent
        // shows itself plus its descendants. A total of zero or less leaves the amount as set
        // above, or null when nothing matched.
        for (CategoryNode cn : root_rows){
            if (cn.total.compareTo(BigDecimal.ZERO) > 0) {
                cn.amount = formatBigDecimal(cn.total);
            }
            for (CategoryNode child : cn.children){
                if (child.total.compareTo(BigDecimal.ZERO) > 0) {
                    child.amount = formatBigDecimal(child.total);
                }
                for (CategoryNode grandChild : child.children){
                    if (grandChild.total.compareTo(BigDecimal.ZERO) > 0) {
                        grandChild.amount = formatBigDecimal(grandChild.total);
                    }
                }
            }
        }
        // Re-renders from the updated nodes, closes the panel, then sets the header total from the
        // new top-level rows.
        renderRows(root_rows, getView());
        hideFillDialog();
        this.updateTotal();
    }

    /**
     * The animation is attached before the visibility changes, so it plays as the panel appears;
     * it is skipped when animations are disabled.
     */
    private void toggleFillDialog(){
        if (fillDialog.getVisibility() == View.GONE) {
            if (isAnimationEnabled()){
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fly_out_from_top);
                fillDialog.setAnimation(anim);
            }
            fillDialog.setVisibility(View.VISIBLE);
        } else {
            hideFillDialog();
        }
    }

    private void hideFillDialog(){
        if (isAnimationEnabled()) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fly_in_to_top);
            fillDialog.setAnimation(anim);
        }
        fillDialog.setVisibility(View.GONE);
    }

    /**
     * Groups the money_motion rows whose date_period lies between the two bounds, inclusive, and
     * whose direction is in DocumentType's lend, borrow and expense set. The groups are by
     * category_id, summing base_amount, and groups with a zero sum are dropped. In SQLite the
     * other a.* columns of a group come from an arbitrary row, so only category_id and amount are
     * read from the result.
     */
    private Cursor queryMoneyMotions(long dateFrom, long dateTo, long lifeEventId){
        StringBuilder qb = new StringBuilder();
        qb.append("SELECT a.* ");
        qb.append(
                String.format(",SUM(%1s) AS  %2s", "base_amount", "amount")
        );
        qb.append(" FROM ");
        qb.append("money_motion");
        qb.append(" a ");
        qb.append(" WHERE a.").append("date_period").append(" >= '").append(dateFrom).append("'");
        qb.append(" AND a.").append("date_period").append(" <= '").append(dateTo).append("' ");
        qb.append(" AND a." + "direction" + " IN (")
                .append(DocumentType.getLendBorrowExpenseTypesSql())
                .append(") ");
        // A life event id of 0 or below leaves the query unfiltered by event.
        if (lifeEventId > 0) {
            qb.append(" AND a.").append("life_event_id").append(" = '").append(lifeEventId).append("' ");
        }
        qb.append(" GROUP BY ");
        qb.append("category_id");
        qb.append(" HAVING SUM(");
        qb.append("base_amount");
        qb.append(") <> 0  ");

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        return db.rawQuery(qb.toString(), new String[]{});
    }

    @Override
    protected int getMenuResource() {
        return R.menu.save_and_history;
    }

    @Override
    protected void setupMenu(final Menu menu){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The history item gets an inflated action view, and clicks on that view open or close the
        // fill panel.
        View expandMenu = inflater.inflate(R.layout.menu_history_btn, null);
        menu.findItem(R.id.history).setActionView(expandMenu);

        expandMenu.setOnClickListener(new View.OnClickListener() {
            // When the action view is clicked, the fill dialog is toggled here.
            // onOptionsItemSelected only toggles it when animations are off, so the two paths do
            // not both toggle it.
            @Override public void onClick(View v) {
                hapticOnClick(v);
                toggleFillDialog();
            }
        });
    }

    /**
     * Hides the keyboard for any item. The history item is consumed here, returning true, and
     * toggles the panel only when animations are off; every other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        hideKeyboard();

        boolean ret = true;
        if (item.getItemId() == R.id.history) {
            if (!isAnimationEnabled()) {
                toggleFillDialog();
            }
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

}
