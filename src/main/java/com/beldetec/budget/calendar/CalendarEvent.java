package com.beldetec.budget.calendar;

/**
 * One entry shown for a calendar day: a stored document (recordId plus docType, shown as a
 * summary row with title and subtitle) or a system calendar event (eventId, with start and end
 * times).
 */
public class CalendarEvent {
    public String title;
    /**
     * Summary text shown in the sum field of a summary row, e.g. an amount with its currency.
     */
    public String subtitle;
    public String description;
    public String location;
    /**
     * Epoch millis; 0 marks a summary row without times.
     */
    public long startTime;
    /**
     * Epoch millis, like startTime.
     */
    public long endTime;
    public boolean allDay;
    /**
     * Provider event id of a system calendar event; 0 for document entries.
     */
    public long eventId;
    /**
     * Id of the linked document, null when the entry is not a document.
     */
    public Long recordId;
    /**
     * DocumentKind code of the linked document.
     */
    public String docType;

    /**
     * The id, a running index of the loader (0 for document entries), is not kept: nothing reads it.
     */
    public CalendarEvent(int id, String title) {
        // Only the title is set here; the other fields stay null, 0 or false until they are
        // assigned.
        this.title = title;
    }
}
