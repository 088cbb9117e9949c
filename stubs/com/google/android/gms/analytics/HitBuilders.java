/*
 * Stand-in for Google's analytics library, which the package registries here do not serve.
 * Analytics is a service that is not rebuilt: hits are only built here, and Tracker logs them.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> hit_ = new LinkedHashMap<String, String>();

        public EventBuilder setCategory(String category) {
            hit_.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit_.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit_.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit_.put("value", String.valueOf(value));
            return this;
        }

        public Map<String, String> build() {
            return hit_;
        }
    }
}
