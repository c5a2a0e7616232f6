// Stand-in for Firebase Realtime Database (com.google.firebase.database, not served here):
// turns written values (POJOs, maps, lists, primitives) into the stored tree and back.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Accepts more than Firebase's own mapper, which throws a DatabaseException on arrays, on
 * collections that are not lists, on maps with non-string keys and on reading a number as a
 * String; here arrays and any collection become children keyed "0", "1", "2"..., map keys go
 * through String.valueOf and a number is read as its text.
 */
final class Mapper {
    private Mapper() {
    }

    /** Stored form: String, Boolean, Long, Double, or a key-ordered map of children; empty is null. */
    static Object toStore(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Character || v instanceof Enum) return v.toString();
        Map<String, Object> children = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) putChild(children, String.valueOf(e.getKey()), e.getValue());
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) v) putChild(children, String.valueOf(i++), item);
        } else if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) putChild(children, String.valueOf(i), Array.get(v, i));
        } else {
            Set<String> excluded = excluded(v.getClass());
            for (Method m : v.getClass().getMethods()) {
                String name = property(m);
                if (name == null || excluded.contains(name) || m.getParameterTypes().length != 0) continue;
                putChild(children, name, invoke(m, v));
            }
            for (Field f : v.getClass().getFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || excluded.contains(f.getName()) || children.containsKey(f.getName())) continue;
                try {
                    putChild(children, f.getName(), f.get(v));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return children.isEmpty() ? null : children;
    }

    private static void putChild(Map<String, Object> children, String key, Object value) {
        Object stored = toStore(value);
        if (stored != null) children.put(key, stored);
    }

    /** Getter name to property name: getFoo/isFoo give "foo"; a Kotlin isFoo getter of field isFoo gives "isFoo". */
    private static String property(Method m) {
        String n = m.getName();
        if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) return null;
        if (n.startsWith("get") && n.length() > 3) return decap(n.substring(3));
        if (n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
            return findField(m.getDeclaringClass(), n) != null ? n : decap(n.substring(2));
        }
        return null;
    }

    private static String decap(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field findField(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) return f;
        }
        return null;
    }

    /** Names of the properties a class marks with @Exclude on a field or an accessor. */
    private static Set<String> excluded(Class<?> c) {
        Set<String> names = new HashSet<>();
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) if (f.isAnnotationPresent(Exclude.class)) names.add(f.getName());
        }
        for (Method m : c.getMethods()) {
            if (!m.isAnnotationPresent(Exclude.class)) continue;
            String name = m.getName().startsWith("set") && m.getName().length() > 3 ? decap(m.getName().substring(3)) : property(m);
            if (name != null) names.add(name);
        }
        return names;
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }

    /** Plain values: a map whose keys are 0..n-1 reads as a list, other maps as HashMaps. */
    static Object raw(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        boolean list = true;
        int i = 0;
        for (Object key : map.keySet()) list &= key.equals(String.valueOf(i++));
        if (list) {
            List<Object> out = new ArrayList<>();
            for (Object v : map.values()) out.add(raw(v));
            return out;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), raw(e.getValue()));
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object node, Type type) {
        Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (node == null) return null;
        if (c == Object.class) return raw(node);
        if (c == String.class) return node instanceof Map ? null : String.valueOf(node);
        if (c == boolean.class || c == Boolean.class) return node;
        if (node instanceof Number) {
            Number n = (Number) node;
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            if (c == short.class || c == Short.class) return n.shortValue();
            if (c == byte.class || c == Byte.class) return n.byteValue();
        }
        if (c.isEnum()) return Enum.valueOf((Class<Enum>) c, node.toString());
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (Collection.class.isAssignableFrom(c)) {
            Collection<Object> out = c.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : (Collection<Object>) create(c);
            Collection<?> items = node instanceof Map ? ((Map<?, ?>) node).values() : java.util.Collections.singleton(node);
            for (Object item : items) out.add(convert(item, args.length > 0 ? args[0] : Object.class));
            return out;
        }
        if (!(node instanceof Map)) throw new IllegalArgumentException("Can't convert " + node + " to " + c.getName());
        if (Map.class.isAssignableFrom(c)) {
            Map<String, Object> out = c.isAssignableFrom(HashMap.class) ? new HashMap<>() : (Map<String, Object>) create(c);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) out.put((String) e.getKey(), convert(e.getValue(), args.length > 1 ? args[1] : Object.class));
            return out;
        }
        Object pojo = create(c);
        Set<String> excluded = excluded(c);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            String name = (String) e.getKey();
            if (!excluded.contains(name)) setProperty(pojo, name, e.getValue());
        }
        return pojo;
    }

    private static void setProperty(Object pojo, String name, Object node) {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : pojo.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())) {
                Object value = convert(node, m.getGenericParameterTypes()[0]);
                if (value != null || !m.getParameterTypes()[0].isPrimitive()) invoke(m, pojo, value);
                return;
            }
        }
        Field f = findField(pojo.getClass(), name);
        if (f == null || Modifier.isTransient(f.getModifiers())) return; // unknown keys are skipped
        Object value = convert(node, f.getGenericType());
        if (value == null && f.getType().isPrimitive()) return;
        try {
            f.setAccessible(true);
            f.set(pojo, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object create(Class<?> c) {
        try {
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(c.getName() + " needs a no-argument constructor", e);
        }
    }
}
