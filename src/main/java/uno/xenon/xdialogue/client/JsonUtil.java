/*
 * Lenient getters over a Gson JsonObject that turn a field into a string, boolean, number or
 * packed color, falling back to the caller's default. All of them go through primitive, which
 * yields null for a null object, a null key, a missing key or a non-primitive value. The numeric
 * getters then go through number, so numbers written as strings also count.
 */
package uno.xenon.xdialogue.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Reads frame fields. A missing, null or unreadable value gives the default; nothing here throws.
 */
public final class JsonUtil {
    private JsonUtil() {}

    /** The child object, or a new empty one, so chained reads keep working. */
    public static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    public static String str(JsonObject o, String key, String def) {
        JsonPrimitive p = primitive(o, key);
        // Numbers and booleans come back as their text, so 5 reads as "5".
        return p == null ? def : p.getAsString();
    }

    /** Takes true/false and the strings "true"/"false" in any case. */
    public static boolean bool(JsonObject o, String key, boolean def) {
        JsonPrimitive p = primitive(o, key);
        if (p == null) return def;
        if (p.isBoolean()) return p.getAsBoolean();
        String s = p.getAsString().trim();
        // Any other text, such as "yes" or a number, gives the default.
        return s.equalsIgnoreCase("true") || (!s.equalsIgnoreCase("false") && def);
    }

    public static int integer(JsonObject o, String key, int def) {
        Double d = number(o, key);
        // The value is clamped and then truncated toward zero, so 3.9 gives 3 and 1e12 gives
        // Integer.MAX_VALUE.
        return d == null ? def : (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, d));
    }

    public static long lng(JsonObject o, String key, long def) {
        Double d = number(o, key);
        // This also truncates, so "7.8" gives 7.
        return d == null ? def : d.longValue();
    }

    public static float flt(JsonObject o, String key, float def) {
        Double d = number(o, key);
        return d == null ? def : d.floatValue();
    }

    public static double dbl(JsonObject o, String key, double def) {
        Double d = number(o, key);
        return d == null ? def : d;
    }

    /**
     * Packed ARGB. "#RRGGBB" (or without '#', or "0x") is opaque, "#AARRGGBB" keeps its alpha; a
     * number up to 0xFFFFFF is opaque RGB, a larger one is taken as ARGB.
     */
    public static int color(JsonObject o, String key, int def) {
        JsonPrimitive p = primitive(o, key);
        if (p == null) return def;
        try {
            if (p.isNumber()) {
                long v = p.getAsLong();
                // 65280, which is 0x00FF00, becomes 0xFF00FF00; a negative or larger number keeps
                // its low 32 bits as the ARGB value.
                return v >= 0 && v <= 0xFFFFFFL ? (int) (0xFF000000L | v) : (int) v;
            }
            String s = p.getAsString().trim();
            if (s.startsWith("#")) s = s.substring(1);
            else if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
            // Anything other than 6 or 8 hex digits, such as #FFF, gives the default.
            if (!s.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) return def;
            long v = Long.parseLong(s, 16);
            return s.length() == 6 ? (int) (0xFF000000L | v) : (int) v;
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static JsonPrimitive primitive(JsonObject o, String key) {
        JsonElement e = o == null || key == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsJsonPrimitive() : null;
    }

    private static Double number(JsonObject o, String key) {
        JsonPrimitive p = primitive(o, key);
        // Booleans are refused, so true never reads as a number.
        if (p == null || p.isBoolean()) return null;
        try {
            // Numeric strings with surrounding spaces are accepted, for example " 2.5 ". NaN and
            // the infinities, whether stored or parsed, give null and so the default.
            double d = p.isNumber() ? p.getAsDouble() : Double.parseDouble(p.getAsString().trim());
            return Double.isFinite(d) ? d : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
