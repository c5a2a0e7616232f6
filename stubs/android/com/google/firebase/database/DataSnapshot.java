// Stand-in for Firebase Realtime Database (com.google.firebase.database, not served here):
// a copy of the value at one location, read back as raw values or as a POJO.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value; // a Map of children, a leaf, or null

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return Mapper.raw(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.convert(value, valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        }
        return children;
    }
}
