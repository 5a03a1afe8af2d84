/*
 * Tag of an icon grid cell; iconName is what a tap reports.
 */
package com.beldetec.budget.browse;

import android.widget.ImageView;

public class IconViewHolder {

  public ImageView iconView;

  public String iconName;

}
