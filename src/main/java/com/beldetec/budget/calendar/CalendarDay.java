package com.beldetec.budget.calendar;

import java.util.ArrayList;

/**
 * The entries of one calendar day with flags telling which kinds of entries it holds; the flags
 * choose the markers drawn in the day's cell.
 */
public class CalendarDay {
    public boolean hasPaymentTemplate;
    public boolean hasLoanType;
    public boolean hasTransfer;
    public boolean hasExchange;
    public boolean hasIncoming;
    public boolean hasOutgoing;
    public boolean hasLoan;
    public boolean hasTask;
    public boolean hasCalendarEvent;

    /**
     * Final and returned as it is, so entries are added through getEvents. The flags are set
     * separately and are not derived from this list.
     */
    private final ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();

    public ArrayList<CalendarEvent> getEvents() {
        return events;
    }
}
