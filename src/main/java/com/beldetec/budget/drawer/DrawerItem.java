package com.beldetec.budget.drawer;

import android.graphics.drawable.Drawable;

/**
 * One row of the navigation drawer: a screen entry, a group header (hasChildren with position 0
 * and no icon), a report parent (hasChildren with its own id as position) or a saved report under
 * it (position is the parent's id and reportSettingsId the saved report's id).
 * <p>
 * visibility: 2 shown, 1 laid out but not yet shown (waiting for the expand animation), 0
 * collapsed.
 */
public class DrawerItem {

    /**
     * Returned as the list's item id.
     */
    public int id;
    public String title;
    public String details;
    public boolean hasChildren;
    public Drawable icon;
    public int parentId;
    public int visibility;
    public boolean expanded;
    /**
     * 0 for a group header or a plain entry, the parent's id for a saved report, and its own id
     * for a report parent.
     */
    public int position;
    public long reportSettingsId;

    public DrawerItem(int id, String title, String details, boolean hasChildren, Drawable icon,
                      int parentId, int visibility, boolean expanded) {
        // The short form leaves position and reportSettingsId at 0, so the item is never a saved
        // report.
        this(id, title, details, hasChildren, icon, parentId, visibility, expanded, 0, 0L);
    }

    public DrawerItem(int id, String title, String details, boolean hasChildren, Drawable icon,
                      int parentId, int visibility, boolean expanded, int position, long reportSettingsId) {
        this.id = id;
        this.title = title;
        this.details = details;
        this.hasChildren = hasChildren;
        this.icon = icon;
        this.parentId = parentId;
        this.visibility = visibility;
        this.expanded = expanded;
        this.position = position;
        this.reportSettingsId = reportSettingsId;
    }
}
