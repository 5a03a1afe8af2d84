/*
 * Kinds of notification, each with a one-letter code; SmsParser writes the NEW_DOCUMENT code into
 * notification rows.
 */
package com.beldetec.budget.roster;

public enum NotificationType {

    NEW_DOCUMENT("X"),
    AUTOBACKUP("Y"),
    AUTOUPDATE_RATES("Z"),
    PERMISSION("A");

    private final String code;

    NotificationType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
