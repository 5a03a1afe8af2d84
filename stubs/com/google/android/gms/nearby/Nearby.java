// Stand-in for com.google.android.gms.nearby.Nearby (Google Play services), which can't be had
// here: the entry point to the Nearby connections service. The service runs in this process (see
// connection.Connections): every GoogleApiClient stands for one device.
package com.google.android.gms.nearby;

import com.google.android.gms.nearby.connection.Connections;

public final class Nearby {

    /**
     * The API a GoogleApiClient must be built with to reach Connections.
     */
    public static final Object CONNECTIONS_API = "Nearby.CONNECTIONS_API";

    public static final Connections Connections = new Connections();

    private Nearby() {
    }
}
