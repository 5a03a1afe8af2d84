// Stand-in for com.google.android.gms.common.api.Status (Google Play services), which can't be had
// here: the outcome of a Nearby call, as NearbyConnection reads it.
package com.google.android.gms.common.api;

import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;

public class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * True when the call succeeded.
     */
    public boolean e() {
        // Negative codes fail here; Play services counts them as success.
        return statusCode == ConnectionsStatusCodes.STATUS_OK;
    }

    /**
     * The status code, one of ConnectionsStatusCodes.
     */
    public int f() {
        return statusCode;
    }
}
