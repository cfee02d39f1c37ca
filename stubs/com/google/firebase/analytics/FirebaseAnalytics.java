/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics), which no registry here serves:
 * keeps the user properties in this process and sends nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance = null;

    /** The user properties set so far, by name. */
    public final Map<String, String> userProperties = new HashMap<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void setUserProperty(String name, String value) {
        // A null value is stored as null; Firebase clears the property.
        userProperties.put(name, value);
    }
}
