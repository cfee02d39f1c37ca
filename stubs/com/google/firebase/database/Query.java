/*
 * Stand-in for Firebase Realtime Database's Query (see FirebaseDatabase): reads the in-memory
 * tree and answers on the main thread, as the real one does.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final String path;
    private final String orderByChild;
    private final String equalTo;

    Query(FirebaseDatabase database, String path, String orderByChild, String equalTo) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String childPath) {
        return new Query(database, path, childPath, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderByChild, value);
    }

    /**
     * onCancelled is never called here, unlike Firebase, where a failed read reports through it.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(select(database.read(path)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** With orderByChild and equalTo, keeps the children whose field has that value. */
    private Object select(Object value) {
        // Matches keep insertion order here, whereas Firebase sorts children by that child's
        // value; orderByChild without equalTo neither filters nor sorts.
        if (orderByChild == null || equalTo == null || !(value instanceof Map))
            return value;
        Map<String, Object> selected = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            DataSnapshot field = new DataSnapshot(entry.getValue()).child(orderByChild);
            if (equalTo.equals(field.getValue()))
                selected.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return selected.isEmpty() ? null : selected;
    }
}
