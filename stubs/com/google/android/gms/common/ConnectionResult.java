// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services), which can't
// be had here: the outcome of a failed GoogleApiClient connection, as NearbyConnection reads it.
package com.google.android.gms.common;

public class ConnectionResult {

    private final int errorCode;
    private final String errorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * The error message, or null when there is none.
     */
    public String e() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode
                + (errorMessage == null ? "" : ", message=" + errorMessage) + "}";
    }
}
