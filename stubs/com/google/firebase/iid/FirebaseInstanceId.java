/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid), which no registry here serves. The
 * token is made once for the install and kept in the app's own preferences; no server issues it.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance = null;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    /**
     * Never null here; Firebase returns null until a token has been issued.
     */
    public synchronized String getToken() {
        SharedPreferences prefs = application().getSharedPreferences("standin_instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }

    /** The real library finds the application through its own start-up provider; this one asks the process. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application in this process", e);
        }
    }
}
