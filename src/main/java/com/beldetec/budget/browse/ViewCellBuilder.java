package com.beldetec.budget.browse;

import android.content.Context;
import android.view.View;
import android.widget.TableRow;

/**
 * Builds the plain views of report tables, such as the coloured lines between rows. create()
 * starts a new view; the setters change it and return the builder; build() gives the view.
 */
public class ViewCellBuilder {

    private final Context context;
    /**
     * Set only by create, so the setters are called on the builder that create returns.
     */
    private View cell;

    public ViewCellBuilder(Context context) {
        this.context = context;
    }

    /**
     * A builder holding a new, empty view.
     */
    public ViewCellBuilder create() {
        // A new builder per view lets the original builder be reused for every line.
        ViewCellBuilder builder = new ViewCellBuilder(context);
        builder.cell = new View(context);
        return builder;
    }

    /**
     * Size in a table row (pixels or a LayoutParams constant) and how many columns it spans.
     */
    public ViewCellBuilder setLayoutParams(int width, int height, int span) {
        TableRow.LayoutParams params = new TableRow.LayoutParams(width, height);
        // A span over several columns lets one line cross the whole row.
        params.span = span;
        cell.setLayoutParams(params);
        return this;
    }

    public ViewCellBuilder setBackgroundColor(int color) {
        cell.setBackgroundColor(color);
        return this;
    }

    /**
     * Padding in pixels.
     */
    public ViewCellBuilder setPadding(int left, int top, int right, int bottom) {
        cell.setPadding(left, top, right, bottom);
        return this;
    }

    public View build() {
        return cell;
    }
}
