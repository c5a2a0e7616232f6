// Stand-in for Firebase Realtime Database (com.google.firebase.database, not served here):
// a read of one path of the in-memory tree in key order, optionally cut to its last children.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final String path;
    private final int limitLast; // 0: all

    Query(FirebaseDatabase db, String path, int limitLast) {
        this.db = db;
        this.path = path;
        this.limitLast = limitLast;
    }

    public Query orderByKey() {
        return new Query(db, path, limitLast);
    }

    /**
     * A limit of 0 or less reads all children here, whereas Firebase throws
     * IllegalArgumentException for a limit that is not positive.
     */
    public Query limitToLast(int limit) {
        return new Query(db, path, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.dispatch(this, listener, null);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(this, listener);
    }

    boolean sameAs(Query q) {
        return path.equals(q.path) && limitLast == q.limitLast;
    }

    @SuppressWarnings("unchecked")
    DataSnapshot snapshot() {
        Object value = db.read(path);
        if (value instanceof Map && limitLast > 0) {
            List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) value).entrySet());
            if (entries.size() > limitLast) entries = entries.subList(entries.size() - limitLast, entries.size());
            Map<String, Object> ordered = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : entries) ordered.put(e.getKey(), e.getValue());
            value = ordered.isEmpty() ? null : ordered;
        }
        String[] parts = FirebaseDatabase.parts(path);
        return new DataSnapshot(parts.length == 0 ? null : parts[parts.length - 1], value);
    }
}
