// Stand-in for com.google.android.gms.nearby.connection.ConnectionsStatusCodes (Google Play
// services), which can't be had here: the status codes that the in-process Connections gives.
package com.google.android.gms.nearby.connection;

public final class ConnectionsStatusCodes {

    public static final int STATUS_OK = 0;
    /**
     * Nonzero codes differ from the Play services values.
     */
    public static final int STATUS_ERROR = 1;
    public static final int STATUS_ALREADY_ADVERTISING = 2;
    public static final int STATUS_ALREADY_DISCOVERING = 3;
    public static final int STATUS_CONNECTION_REJECTED = 4;
    public static final int STATUS_NOT_CONNECTED_TO_ENDPOINT = 5;

    private ConnectionsStatusCodes() {
    }
}
