/*
 * Plain data for one list entry: an icon as either a bitmap or a drawable resource, a label, an
 * optional subtitle, a badge count, and folder, deleted and enabled flags.
 */
package com.beldetec.budget.browse;

import android.graphics.Bitmap;

public class ItemEntry {
  public Bitmap icon;
  public int iconRes;
  public String label;
  /**
   * folder and deleted start false and enabled starts true, unless a constructor sets them.
   */
  public boolean folder = false;
  public boolean deleted = false;
  public int badgeCount;

  public boolean enabled = true;
  /**
   * Stays 0 when the no-argument constructor is used.
   */
  public Long itemId = 0L;

  public String subtitle;

  public ItemEntry() {

  }

  /**
   * Each full constructor sets one icon form, and the other stays null or 0.
   */
  public ItemEntry(long itemId, Bitmap icon, String label, boolean folder, boolean deleted, int badgeCount,
      boolean enabled, String subtitle) {
    this.itemId = itemId;
    this.icon = icon;
    this.label = label;
    this.folder = folder;
    this.deleted = deleted;
    this.badgeCount = badgeCount;
    this.enabled = enabled;
    this.subtitle = subtitle;
  }

  public ItemEntry(long itemId, int iconRes, String label, boolean folder, boolean deleted, int badgeCount,
      boolean enabled, String subtitle) {
    this.itemId = itemId;
    this.iconRes = iconRes;
    this.label = label;
    this.folder = folder;
    this.deleted = deleted;
    this.badgeCount = badgeCount;
    this.enabled = enabled;
    this.subtitle = subtitle;
  }

  public ItemEntry(long itemId, Bitmap icon, String label, boolean folder, boolean deleted, int badgeCount,
      boolean enabled) {
    // The shorter constructors leave subtitle null.
    this(itemId, icon, label, folder, deleted, badgeCount, enabled, null);
  }

  public ItemEntry(long itemId, int iconRes, String label, boolean folder, boolean deleted, int badgeCount,
      boolean enabled) {
    this(itemId, iconRes, label, folder, deleted, badgeCount, enabled, null);
  }

}
