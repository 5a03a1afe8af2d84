// Stand-in for com.google.android.gms.nearby.connection.AppIdentifier (Google Play services),
// which can't be had here: names an app that an advertisement is meant for.
package com.google.android.gms.nearby.connection;

public final class AppIdentifier {

    private final String identifier;

    public AppIdentifier(String identifier) {
        this.identifier = identifier;
    }

    String getIdentifier() {
        return identifier;
    }
}
