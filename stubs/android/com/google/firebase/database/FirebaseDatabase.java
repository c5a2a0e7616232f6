// Stand-in for Firebase Realtime Database (com.google.firebase.database, not served here):
// one in-memory tree for the whole process; value listeners are called on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps the database in memory only, so nothing reaches a server; a listener only ever gets
 * onDataChange, never onCancelled, whereas Firebase calls onCancelled when its security rules deny
 * a read.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Keys that read as 32-bit integers come first, in number order; then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private final TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<Object[]> listeners = new ArrayList<>(); // {Query, ValueEventListener}
    private long lastPushId;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?[1-9][0-9]{0,9}|0")) return null;
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }

    synchronized String nextPushId() {
        lastPushId = Math.max(System.currentTimeMillis() * 1000, lastPushId + 1);
        // Push IDs here are "-P" followed by 17 zero-padded decimal digits from the clock in
        // microseconds, raised by one when needed so they keep rising within the process;
        // Firebase's own push IDs are 20 characters from a 64-character alphabet.
        return String.format(Locale.ROOT, "-P%017d", lastPushId);
    }

    /** A copy of the value stored at path (a map, a leaf or null). */
    synchronized Object read(String path) {
        Object node = root;
        for (String part : parts(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return Mapper.copy(node);
    }

    /** Stores each value (already in stored form, null removes) at its path, then tells the listeners. */
    void write(Map<String, Object> valuesByPath) {
        synchronized (this) {
            for (Map.Entry<String, Object> e : valuesByPath.entrySet()) put(parts(e.getKey()), e.getValue());
        }
        Set<Object[]> hit = new LinkedHashSet<>();
        synchronized (this) {
            for (Object[] l : listeners) {
                String at = ((Query) l[0]).path;
                for (String changed : valuesByPath.keySet()) {
                    if (under(at, changed) || under(changed, at)) hit.add(l);
                }
            }
        }
        for (Object[] l : hit) dispatch((Query) l[0], (ValueEventListener) l[1], l);
    }

    @SuppressWarnings("unchecked")
    private void put(String[] parts, Object value) {
        if (parts.length == 0) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        List<Map<String, Object>> trail = new ArrayList<>();
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            trail.add(node);
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new TreeMap<String, Object>(KEY_ORDER);
                node.put(parts[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) node.remove(parts[parts.length - 1]);
        else node.put(parts[parts.length - 1], value);
        for (int i = trail.size() - 1; i >= 0 && node.isEmpty(); i--) {
            trail.get(i).remove(parts[i]);
            node = trail.get(i);
        }
    }

    synchronized void addListener(Query query, ValueEventListener listener) {
        Object[] l = {query, listener};
        listeners.add(l);
        dispatch(query, listener, l);
    }

    synchronized void removeListener(Query query, ValueEventListener listener) {
        listeners.removeIf(l -> l[1] == listener && ((Query) l[0]).sameAs(query));
    }

    /** Posts the query's current value to the listener; a kept registration must still be there then. */
    void dispatch(Query query, ValueEventListener listener, Object[] registration) {
        DataSnapshot snapshot = query.snapshot();
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (registration != null && !listeners.contains(registration)) return;
            }
            listener.onDataChange(snapshot);
        });
    }

    static String[] parts(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    private static boolean under(String path, String ancestor) {
        return ancestor.isEmpty() || path.equals(ancestor) || path.startsWith(ancestor + "/");
    }
}
