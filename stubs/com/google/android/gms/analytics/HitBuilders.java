/* Stand-in for Google Analytics' HitBuilders (see GoogleAnalytics). */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        /**
         * Empty map; the library's map holds the hit type.
         */
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
