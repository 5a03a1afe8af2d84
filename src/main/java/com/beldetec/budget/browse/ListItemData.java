/*
 * Plain data for one JournalAdapter row. Neither constructor sets dateText, and the no-argument
 * one only sets id to zero so getItemId can unbox it.
 */
package com.beldetec.budget.browse;

// ROW
public class ListItemData {
    public Long id;
    public String title, dateText, details;
    public int iconRes;

    public ListItemData() {
        id = 0l;
    }

    public ListItemData(long id, String title, String details, int iconRes) {
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
        this.details = details;
    }
}
