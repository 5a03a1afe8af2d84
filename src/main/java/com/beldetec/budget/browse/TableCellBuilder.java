package com.beldetec.budget.browse;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

/**
 * Builds the text cells of the report and help tables. create() starts a new cell; the setters
 * change that cell and return the builder, so a cell is written as one chain ending in getView().
 */
public class TableCellBuilder {

    private final Context context;
    private final Resources.Theme theme;
    /**
     * Set only by create, so the setters are called on the builder that create returns.
     */
    private TextView cell;

    /**
     * The theme gives the cell text size (handyReportTableTextSize).
     */
    public TableCellBuilder(Context context, Resources.Theme theme) {
        this.context = context;
        this.theme = theme;
    }

    /**
     * A builder holding a new, empty cell.
     */
    public TableCellBuilder create() {
        // Returns a new builder instead of this, so one builder can start many cells and each
        // chain works on its own cell.
        TableCellBuilder builder = new TableCellBuilder(context, theme);
        builder.cell = new TextView(context);
        return builder;
    }

    /**
     * Wraps the cell to its content inside a table row, centred vertically.
     */
    public TableCellBuilder applyLayoutParams() {
        // Wraps content in both directions; the table's column widths still decide the final cell
        // width.
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        cell.setLayoutParams(params);
        return this;
    }

    public TableCellBuilder centerGravity() {
        cell.setGravity(Gravity.CENTER);
        return this;
    }

    /**
     * Right-aligned, as amounts are shown.
     */
    public TableCellBuilder alignRight() {
        // RIGHT rather than END keeps amounts on the right in right-to-left locales too.
        cell.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        return this;
    }

    public TableCellBuilder setId(int id) {
        cell.setId(id);
        return this;
    }

    public TableCellBuilder setText(String text) {
        cell.setText(text);
        return this;
    }

    /**
     * Styled text, e.g. from Html.fromHtml.
     */
    public TableCellBuilder setSpannedText(Spanned text) {
        cell.setText(text);
        return this;
    }

    public TableCellBuilder bold() {
        // Keeps the current typeface family and only adds bold.
        cell.setTypeface(cell.getTypeface(), Typeface.BOLD);
        return this;
    }

    /**
     * Sets the text size (in sp) that the theme gives for report tables.
     */
    public TableCellBuilder applyTextSize() {
        // The resolved value is passed as the size in sp, which is TextView's default unit.
        cell.setTextSize(BaseBudgetFragment.resolveThemeValue(theme, R.attr.handyReportTableTextSize));
        return this;
    }

    /**
     * Padding in pixels.
     */
    public TableCellBuilder setPadding(int left, int top, int right, int bottom) {
        cell.setPadding(left, top, right, bottom);
        return this;
    }

    public TableCellBuilder setOnClickListener(View.OnClickListener listener) {
        cell.setOnClickListener(listener);
        return this;
    }

    /**
     * A null listener leaves the cell without one.
     */
    public TableCellBuilder setOnLongClickListener(View.OnLongClickListener listener) {
        if (listener != null) {
            cell.setOnLongClickListener(listener);
        }
        return this;
    }

    public TextView getView() {
        return cell;
    }
}
