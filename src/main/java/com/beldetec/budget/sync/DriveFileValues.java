/*
 * Packs a Drive file's title, drive id and mime type into a ContentValues, setting each of the
 * keys title, drive_id and mime only when its argument is non-null.
 */
package com.beldetec.budget.sync;

import android.content.ContentValues;

final class DriveFileValues {

    static ContentValues create(String title, String fileDriveId, String mime) {
        final ContentValues cv = new ContentValues();

        if (title != null) {
            cv.put("title", title);
        }
        if (fileDriveId != null) {
            cv.put("drive_id", fileDriveId);

        }
        if (mime != null) {
            cv.put("mime", mime);
        }

        return cv;
    }

    static void ignoreError(Throwable e) {

    }
}
