package com.beldetec.budget.organizer;

import java.util.ArrayList;

/**
 * A group header of the organizer list with the rows under it.
 */
public class OrganizerGroup {
    /**
     * Spaced 1000 apart; the ids of the group's rows are this id plus the row index.
     */
    public final int id;
    public final String title;
    /**
     * Sort order of period groups in calendar mode: 1 overdue ... 7 someday, 8 and 9 the
     * "next 7 days" and "next 30 days" summaries, 0 for the other modes.
     */
    public final int order;
    /**
     * What the rows of the group share (a priority, status or type code, or a period bound); a
     * new group starts when it changes.
     */
    public String key;
    /**
     * Returned as is by getRows, so the group is filled by adding to that list; nothing here
     * copies or limits it.
     */
    private final ArrayList<OrganizerItem> rows = new ArrayList<>();

    /**
     * The id is taken as given; keeping it 1000 apart from other groups is the caller's job.
     */
    public OrganizerGroup(int id, String title, int order) {
        this.id = id;
        this.title = title;
        this.order = order;
    }

    public ArrayList<OrganizerItem> getRows() {
        return rows;
    }
}
