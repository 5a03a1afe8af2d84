// Stand-in for com.google.android.gms.nearby.connection.AppMetadata (Google Play services), which
// can't be had here: the apps an advertisement is meant for. Discovery for a service id finds the
// advertisements whose identifiers hold that id.
package com.google.android.gms.nearby.connection;

import java.util.ArrayList;
import java.util.List;

public final class AppMetadata {

    private final ArrayList<AppIdentifier> appIdentifiers;

    public AppMetadata(List<AppIdentifier> appIdentifiers) {
        this.appIdentifiers = appIdentifiers == null ? new ArrayList<AppIdentifier>()
                : new ArrayList<>(appIdentifiers);
    }

    boolean matches(String serviceId) {
        for (AppIdentifier appIdentifier : appIdentifiers) {
            if (appIdentifier != null && serviceId != null && serviceId.equals(appIdentifier.getIdentifier())) {
                return true;
            }
        }
        return false;
    }
}
