/*
 * Stand-in for Google Analytics' hit builders (see GoogleAnalytics): each builds the hit's
 * parameters as the measurement protocol names them.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        private final Map<String, String> mParams = new HashMap<>();

        public AppViewBuilder() {
            mParams.put("t", "screenview");
        }

        public AppViewBuilder setCustomDimension(int index, String dimension) {
            mParams.put("cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> mParams = new HashMap<>();

        public EventBuilder() {
            mParams.put("t", "event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("ea", action);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }
}
