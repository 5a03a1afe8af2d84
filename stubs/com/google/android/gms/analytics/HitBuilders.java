// Stand-in for the Google Play services analytics hit builders (com.google.android.gms.analytics),
// which are not served for this build. Each builder collects its fields and builds them into the
// map that Tracker.send keeps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Hit type and fields: "t" holds the type, the other keys the values set.
     */
    protected static class HitBuilder {
        protected final Map<String, String> fields = new HashMap<>();

        protected HitBuilder(String type) {
            // These keys lack the leading "&" the library's builders put on field names.
            fields.put("t", type);
        }

        protected void set(String key, String value) {
            fields.put(key, value);
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }

    /**
     * An exception hit: a description ("exd") and whether it was fatal ("exf", "1" or "0").
     */
    public static class ExceptionBuilder extends HitBuilder {
        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            set("exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            set("exf", fatal ? "1" : "0");
            return this;
        }
    }

    /**
     * An event hit: a category ("ec") and an action ("ea").
     */
    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            set("ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            set("ea", action);
            return this;
        }
    }
}
