package com.beldetec.budget.report;

import java.util.ArrayList;

/**
 * One row of a dynamics table: a category, goods item or party with one PeriodAmount per column,
 * in column order, and the rows nested under it.
 */
public class GoodsNode {
    public final long id;
    public final String name;
    public final String colorData;
    public final ArrayList<PeriodAmount> periodAmounts;
    /**
     * Starts empty and is filled after construction, while periodAmounts is kept as passed, not
     * copied.
     */
    public final ArrayList<GoodsNode> children = new ArrayList<>();

    public GoodsNode(long id, String name, String colorData, ArrayList<PeriodAmount> periodAmounts) {
        this.id = id;
        this.name = name;
        this.colorData = colorData;
        this.periodAmounts = periodAmounts;
    }
}
