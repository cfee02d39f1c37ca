/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (see FirebaseDatabase): what was stored
 * at a path when it was read.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String segment : FirebaseDatabase.segments(path))
            node = (node instanceof Map) ? ((Map<?, ?>) node).get(segment) : null;
        return new DataSnapshot(node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /**
     * Each child here holds only its value and no key, unlike Firebase, where each child snapshot
     * also knows its key.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot(entry.getValue()));
        return children;
    }
}
