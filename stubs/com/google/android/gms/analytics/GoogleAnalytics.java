// Stand-in for the Google Play services analytics entry point (com.google.android.gms.analytics),
// which is not served for this build. Only what HandyApplication calls: one instance per process
// that hands out trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Seconds between dispatches of the kept hits; the stand-in dispatches nowhere.
     */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public Tracker newTracker(String trackingId) {
        // The tracking ID is ignored here.
        return new Tracker();
    }
}
