package com.beldetec.budget.browse;

/**
 * One choice in the icon selection grid: the drawable shown, the code reported when it is picked
 * and whether the drawable is tinted with the theme icon colour.
 */
public class IconItem {
  public final int iconRes;
  public final String name;
  /**
   * When false, the drawable keeps its own colours.
   */
  public final boolean tinted;

  public IconItem(int iconRes, String name, boolean tinted) {
    this.iconRes = iconRes;
    this.name = name;
    this.tinted = tinted;
  }
}
