package com.beldetec.budget.organizer;

import com.beldetec.budget.catalog.TaskType;
import com.beldetec.budget.document.TaskAlarm;
import com.beldetec.budget.document.TaskPriority;
import com.beldetec.budget.document.TaskStatus;

import java.util.ArrayList;

/**
 * One row of the organizer list: a task, or a system calendar event. Calendar events have no
 * priority or type (both null) and carry their own date and time labels.
 */
public class OrganizerItem {
    public final int id;
    public final String title;
    /**
     * The second line; may hold HTML font tags for coloured dates.
     */
    public final String details;
    /**
     * Task id, or the provider event id for a calendar event.
     */
    public final long entityId;
    public final TaskPriority taskPriority;
    public final TaskType taskType;
    public final long dueDate;
    public final TaskAlarm alarm;
    public final long reminderDate;

    /**
     * Date and time labels of a calendar event; dateLabel may hold HTML font tags.
     */
    public String dateLabel;
    public String startTime;
    public String endTime;

    /**
     * False once the row is being removed, so a redraw before the reload keeps it hidden.
     */
    public boolean visible = true;
    /**
     * Display state of the row; unlike the final fields it changes after the row is built.
     */
    public boolean commandsShown;
    public boolean purchasesShown;
    /**
     * The purchase rows of a shopping task, loaded on first display.
     */
    public ArrayList<Attachment> purchases;

    /**
     * The status, party, mobile, email and description of a task are not kept: the list does not
     * show them.
     */
    public OrganizerItem(int id, String title, String details, long entityId, String status, String priority,
                         String taskType, Long partyId, String mobile, String email, long dueDate, String description,
                         TaskAlarm alarm, long reminderDate) {
        this.id = id;
        this.title = title;
        this.details = details;
        this.entityId = entityId;
        // Only the priority and type codes are resolved into values; the status code passed in is
        // dropped.
        this.taskPriority = TaskPriority.fromCode(priority);
        this.taskType = TaskType.findByCode(taskType);
        this.dueDate = dueDate;
        this.alarm = alarm;
        this.reminderDate = reminderDate;
    }

    /**
     * A purchase row of a shopping task.
     */
    public static class Attachment {
        public final long id;
        public final String goodsName;
        public final String docSum;
        /**
         * Not final, so a purchase's status can be changed on the row in place.
         */
        public TaskStatus status;
        public boolean deleted;

        public Attachment(long id, String goodsName, String docSum, String status) {
            this.id = id;
            this.goodsName = goodsName;
            this.docSum = docSum;
            this.status = TaskStatus.fromCode(status);
        }

        /**
         * The goods name, followed by the sum in brackets when one is given.
         */
        public String getPresentation() {
            // A blank or all-space sum counts as none, so the label is "Milk" rather than "Milk
            // ()" or "Milk (  )".
            if (docSum == null || "".equals(docSum.trim())) {
                return goodsName;
            }
            // For example goods "Milk" with sum "12.50" gives "Milk (12.50)"; the sum is shown as
            // given, not trimmed.
            return goodsName + " (" + docSum + ")";
        }
    }
}
