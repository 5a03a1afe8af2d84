/*
 * Holds a grid cell's views plus the item id and folder flag that CatalogGridAdapter sets and
 * CatalogController reads from the tag.
 */
package com.beldetec.budget.browse;

import android.widget.ImageView;
import android.widget.TextView;

public class ItemViewHolder {
    public TextView nameView;
    public ImageView iconView;
    public TextView subQtyView;
    public ImageView warningView;
    public Long itemId;
    public String text;
    public Boolean folder;
}
