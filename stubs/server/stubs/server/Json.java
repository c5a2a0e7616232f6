// Stand-in for the app's backend REST server (not served here): the JSON helpers its handlers use.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Small JSON helpers: lenient reads of request values, envelopes and field lists with defaults. */
final class Json {
    private Json() {
    }

    /** Thrown by the typed readers when a value is present but cannot be read as that type. */
    static final class BadValue extends RuntimeException {
        private static final long serialVersionUID = 1L;
        BadValue(String message) {
            super(message);
        }
    }

    static boolean has(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull();
    }

    /** String value, numbers and booleans as text, null when absent. */
    static String str(JsonObject o, String k) {
        if (!has(o, k)) return null;
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String text(JsonObject o, String k) {
        String v = str(o, k);
        return v == null ? "" : v;
    }

    static Boolean bool(JsonObject o, String k) {
        if (!has(o, k)) return null;
        JsonElement e = o.get(k);
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) return p.getAsDouble() != 0;
            String s = p.getAsString().trim().toLowerCase(Locale.ROOT);
            if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("y")) return true;
            if (s.equals("false") || s.equals("0") || s.equals("no") || s.equals("n") || s.isEmpty()) return false;
        }
        throw new BadValue(k + " must be true or false");
    }

    static boolean flag(JsonObject o, String k) {
        try {
            Boolean b = bool(o, k);
            return b != null && b;
        } catch (BadValue e) {
            return false;
        }
    }

    static Double dbl(JsonObject o, String k) {
        if (!has(o, k)) return null;
        JsonElement e = o.get(k);
        try {
            if (e.isJsonPrimitive()) {
                String s = e.getAsString().trim();
                return s.isEmpty() ? null : Double.parseDouble(s);
            }
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new BadValue(k + " must be a number");
    }

    static Long lng(JsonObject o, String k) {
        Double d = dbl(o, k);
        return d == null ? null : (long) Math.floor(d);
    }

    static long num(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsLong() : 0L;
    }

    static JsonArray arr(JsonObject o, String k) {
        if (!has(o, k)) return null;
        JsonElement e = o.get(k);
        if (!e.isJsonArray()) throw new BadValue(k + " must be a list");
        return e.getAsJsonArray();
    }

    /** A stored array field, never null. */
    static JsonArray list(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonArray()) {
            JsonArray a = new JsonArray();
            if (o != null) o.add(k, a);
            return a;
        }
        return e.getAsJsonArray();
    }

    static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) {
            for (JsonElement e : a) {
                if (e != null && !e.isJsonNull()) out.add(e.isJsonPrimitive() ? e.getAsString() : e.toString());
            }
        }
        return out;
    }

    static JsonArray array(Iterable<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    static boolean contains(JsonArray a, String value) {
        for (String s : strings(a)) {
            if (s.equals(value)) return true;
        }
        return false;
    }

    static boolean containsIgnoreCase(JsonArray a, String value) {
        for (String s : strings(a)) {
            if (s.trim().equalsIgnoreCase(value.trim())) return true;
        }
        return false;
    }

    static void addOnce(JsonArray a, String value) {
        if (!contains(a, value)) a.add(value);
    }

    static boolean remove(JsonArray a, String value) {
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).isJsonNull() && a.get(i).getAsString().equals(value)) {
                a.remove(i);
                return true;
            }
        }
        return false;
    }

    /** {code, status, message} with a String message. */
    static JsonObject msg(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("status", code == 200);
        o.addProperty("message", message);
        return o;
    }

    /** {code, status, key: value}. */
    static JsonObject env(int code, String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("status", code == 200);
        o.add(key, value == null ? JsonNull.INSTANCE : value);
        return o;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JsonObject o, String k, Object v) {
        if (v == null) {
            o.add(k, JsonNull.INSTANCE);
        } else if (v instanceof JsonElement) {
            o.add(k, (JsonElement) v);
        } else if (v instanceof Boolean) {
            o.addProperty(k, (Boolean) v);
        } else if (v instanceof Number) {
            o.addProperty(k, (Number) v);
        } else {
            o.addProperty(k, v.toString());
        }
    }

    /**
     * Parses "name:t name:t ..." where t is s (""), i/l (0), f (0.0), b (false) or a ([]) into an
     * ordered map of field name to default value.
     */
    static Map<String, JsonElement> fields(String spec) {
        Map<String, JsonElement> m = new LinkedHashMap<>();
        for (String f : spec.trim().split("\\s+")) {
            String[] nt = f.split(":");
            m.put(nt[0], defaultOf(nt[1].charAt(0)));
        }
        return m;
    }

    static JsonElement defaultOf(char t) {
        switch (t) {
            case 'i':
            case 'l':
                return new JsonPrimitive(0);
            case 'f':
                return new JsonPrimitive(0.0);
            case 'b':
                return new JsonPrimitive(false);
            case 'a':
                return new JsonArray();
            case 'n': // a number that is null until set
                return JsonNull.INSTANCE;
            default:
                return new JsonPrimitive("");
        }
    }

    /** Copies the listed fields of src (or their defaults) into a new object, in list order. */
    static JsonObject project(JsonObject src, Map<String, JsonElement> fields) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> f : fields.entrySet()) {
            JsonElement v = src.get(f.getKey());
            o.add(f.getKey(), v == null || v.isJsonNull() ? f.getValue().deepCopy() : v.deepCopy());
        }
        return o;
    }

    /** Reads value k of body as the type its default has and stores it in target; false if absent. */
    static boolean copyTyped(JsonObject body, String k, JsonElement def, JsonObject target, String targetKey) {
        if (!has(body, k)) return false;
        if (def.isJsonArray()) {
            target.add(targetKey, arr(body, k).deepCopy());
        } else if (def.isJsonPrimitive() && def.getAsJsonPrimitive().isBoolean()) {
            target.addProperty(targetKey, bool(body, k));
        } else if (def.isJsonNull() || def.isJsonPrimitive() && def.getAsJsonPrimitive().isNumber()) {
            Double d = dbl(body, k);
            if (d == null) return false;
            if (!def.isJsonNull() && def.getAsString().contains(".")) {
                target.addProperty(targetKey, d);
            } else {
                target.addProperty(targetKey, (long) Math.floor(d));
            }
        } else {
            target.addProperty(targetKey, str(body, k));
        }
        return true;
    }
}
