/*
 * Stand-in for Firebase Realtime Database (com.google.firebase.database), which no registry here
 * serves: an in-memory tree in this process, with no server behind it. Only the members the app
 * calls.
 */
package com.google.firebase.database;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance = null;
    private static final SecureRandom random = new SecureRandom();
    private static long lastPushTime = 0;
    private static int pushCounter = 0;

    private final Map<String, Object> root = new LinkedHashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null)
            instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** A new key for each call: time-ordered, with a random part that keeps installs apart. */
    static synchronized String newPushKey() {
        long now = System.currentTimeMillis();
        pushCounter = (now == lastPushTime) ? pushCounter + 1 : 0;
        lastPushTime = now;
        // This format is unlike Firebase's 20-character push IDs. Keys still sort by time, then by
        // the counter within one millisecond.
        return String.format(Locale.ROOT, "-%013d%04d%s", now, pushCounter,
                Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** A copy of the value stored at path, or null when nothing is stored there. */
    synchronized Object read(String path) {
        Object node = root;
        for (String segment : segments(path)) {
            if (!(node instanceof Map))
                return null;
            node = ((Map<?, ?>) node).get(segment);
        }
        return copy(node);
    }

    /** Stores a copy of value at path; null removes what is there. */
    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        String[] segments = segments(path);
        if (segments.length == 0) {
            root.clear();
            // A non-map value at the root leaves the tree empty; Firebase stores it.
            if (value instanceof Map)
                root.putAll((Map<String, Object>) copy(value));
            return;
        }
        Map<String, Object> node = root;
        for (int i = 0; i < segments.length - 1; i++) {
            Object next = node.get(segments[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                node.put(segments[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null)
            node.remove(segments[segments.length - 1]);
        else
            node.put(segments[segments.length - 1], copy(value));
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map))
            return value;
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            copy.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        return copy.isEmpty() ? null : copy;
    }
}
