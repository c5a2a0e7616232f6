// Stand-in for Firebase Realtime Database (com.google.firebase.database, not served here):
// a read of one path of the in-memory tree, optionally ordered and cut to its last children.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final String path;
    private final String orderChild; // null: by key
    private final int limitLast; // 0: all

    Query(FirebaseDatabase db, String path, String orderChild, int limitLast) {
        this.db = db;
        this.path = path;
        this.orderChild = orderChild;
        this.limitLast = limitLast;
    }

    public Query orderByKey() {
        return new Query(db, path, null, limitLast);
    }

    public Query orderByChild(String child) {
        return new Query(db, path, child, limitLast);
    }

    public Query limitToLast(int limit) {
        return new Query(db, path, orderChild, limit);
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
        return path.equals(q.path) && Objects.equals(orderChild, q.orderChild) && limitLast == q.limitLast;
    }

    @SuppressWarnings("unchecked")
    DataSnapshot snapshot() {
        Object value = db.read(path);
        if (value instanceof Map && (orderChild != null || limitLast > 0)) {
            List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) value).entrySet());
            if (orderChild != null) {
                entries.sort((a, b) -> {
                    int c = Mapper.compareValues(childOf(a.getValue()), childOf(b.getValue()));
                    return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
                });
            }
            if (limitLast > 0 && entries.size() > limitLast) entries = entries.subList(entries.size() - limitLast, entries.size());
            Map<String, Object> ordered = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : entries) ordered.put(e.getKey(), e.getValue());
            value = ordered.isEmpty() ? null : ordered;
        }
        String[] parts = FirebaseDatabase.parts(path);
        return new DataSnapshot(parts.length == 0 ? null : parts[parts.length - 1], value);
    }

    private Object childOf(Object node) {
        Object v = node;
        for (String part : FirebaseDatabase.parts(orderChild)) v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
        return v;
    }
}
