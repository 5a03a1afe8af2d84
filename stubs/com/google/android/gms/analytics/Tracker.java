// Stand-in for the Google Play services analytics tracker (com.google.android.gms.analytics),
// which is not served for this build. It keeps every hit it is sent, in order; it collects
// nothing by itself, so the switches HandyApplication sets change nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> hits = new ArrayList<>();

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    /**
     * Keeps the hit, as built by one of the HitBuilders.
     */
    public synchronized void send(Map<String, String> hit) {
        hits.add(hit);
    }

    /**
     * The hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
