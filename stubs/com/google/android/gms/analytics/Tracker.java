// Stand-in for the Google Play services analytics tracker (com.google.android.gms.analytics),
// which is not served for this build. It keeps every hit it is sent, in order, together with the
// switches HandyApplication sets.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }

    public boolean isExceptionReporting() {
        return exceptionReporting;
    }

    public boolean isAdvertisingIdCollection() {
        return advertisingIdCollection;
    }

    public boolean isAutoActivityTracking() {
        return autoActivityTracking;
    }

    /**
     * Keeps a copy of the hit, as built by one of the HitBuilders.
     */
    public synchronized void send(Map<String, String> hit) {
        hits.add(Collections.unmodifiableMap(new HashMap<>(hit)));
    }

    /**
     * The hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
