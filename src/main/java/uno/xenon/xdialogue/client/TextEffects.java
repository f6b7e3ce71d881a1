/*
 * Computes what a piece of dialogue text should show right now under a reveal effect described in
 * JSON: typed out one code point at a time, typed with a few scrambled characters running ahead,
 * or fully scrambled and settling back into the real text over a set duration. Timing comes from
 * the wall clock minus the start time and any configured delay. Scrambled characters are picked
 * from the salt, the character's position and a 45 ms phase, so the same inputs always give the
 * same frame. typedCodePoints uses the same timing as apply, so callers can tell how far typing
 * has got.
 */
package uno.xenon.xdialogue.client;

import com.google.gson.JsonObject;

final class TextEffects {
    private static final char[] GLITCH = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789@#$%&!?/\\<>[]{}ЖЙФЦШЩ".toCharArray();

    private TextEffects() {
    }

    /**
     * Null or empty targets give "", and unknown types, including the default "none", return the
     * target unchanged. Example for typewriter: speed 32 and 100 ms elapsed give 100 / 32 = 3 code
     * points shown.
     */
    static String apply(String target, JsonObject effect, long startedAt, int salt) {
        if (target == null || target.isEmpty()) return "";
        String mode = JsonUtil.str(effect, "type", "none").toLowerCase();
        // Clamped at zero so that nothing is revealed until the delay has passed.
        long elapsed = Math.max(0L, System.currentTimeMillis() - startedAt - JsonUtil.lng(effect, "delay-ms", 0L));
        // The floor of 8 ms keeps the divisor above zero even for zero or negative configured
        // speeds.
        int speed = Math.max(8, JsonUtil.integer(effect, "speed-ms", 32));
        return switch (mode) {
            case "typewriter" -> prefix(target, Math.min(target.codePointCount(0, target.length()), (int) (elapsed / speed)));
            case "glitchtypewrite", "glitch_typewrite" -> glitchTypewrite(target, elapsed, speed, salt);
            case "glitch" -> glitch(target, elapsed, Math.max(100, JsonUtil.integer(effect, "duration-ms", 850)), salt);
            default -> target;
        };
    }

    static boolean isTyping(JsonObject effect) {
        String mode = JsonUtil.str(effect, "type", "none").toLowerCase();
        return mode.equals("typewriter") || mode.equals("glitchtypewrite") || mode.equals("glitch_typewrite");
    }

    /**
     * Returns 0 for effects that do not type.
     */
    static int typedCodePoints(String target, JsonObject effect, long startedAt) {
        if (target == null || target.isEmpty() || !isTyping(effect)) return 0;
        long elapsed = Math.max(0L, System.currentTimeMillis() - startedAt - JsonUtil.lng(effect, "delay-ms", 0L));
        int speed = Math.max(8, JsonUtil.integer(effect, "speed-ms", 32));
        return Math.min(target.codePointCount(0, target.length()), (int) (elapsed / speed));
    }

    /**
     * Cuts by code points, not chars, so a surrogate pair is never split.
     */
    private static String prefix(String s, int codePoints) {
        if (codePoints <= 0) return "";
        int total = s.codePointCount(0, s.length());
        if (codePoints >= total) return s;
        return s.substring(0, s.offsetByCodePoints(0, codePoints));
    }

    /**
     * Example: 10 code points, 100 ms elapsed, speed 32 give a stable prefix of 3, followed by
     * scrambled previews of code points 3, 4 and 5. Whitespace in the preview is kept as is.
     */
    private static String glitchTypewrite(String s, long elapsed, int speed, int salt) {
        int total = s.codePointCount(0, s.length());
        int stable = Math.min(total, (int) (elapsed / speed));
        if (stable >= total) return s;
        StringBuilder out = new StringBuilder(prefix(s, stable));
        int preview = Math.min(3, total - stable);
        // The phase advances every 45 ms, so preview characters flicker at a rate that does not
        // depend on typing speed.
        long phase = elapsed / 45L;
        for (int i = 0; i < preview; i++) {
            int cp = s.codePointAt(s.offsetByCodePoints(0, stable + i));
            if (Character.isWhitespace(cp)) out.appendCodePoint(cp);
            else out.append(GLITCH[pick(salt + stable + i, phase)]);
        }
        return out.toString();
    }

    /**
     * Each non-whitespace code point gets a fixed threshold in [0, 1] from the salt and its index.
     * It shows once progress reaches that threshold, so characters settle in a fixed scattered
     * order.
     */
    private static String glitch(String s, long elapsed, int duration, int salt) {
        if (elapsed >= duration) return s;
        double progress = Math.min(1.0D, (double) elapsed / duration);
        long phase = elapsed / 45L;
        StringBuilder out = new StringBuilder();
        int n = s.codePointCount(0, s.length());
        for (int i = 0; i < n; i++) {
            int cp = s.codePointAt(s.offsetByCodePoints(0, i));
            if (Character.isWhitespace(cp)) {
                out.appendCodePoint(cp);
                continue;
            }
            // The low 16 bits divided by 65535 map the hash onto [0, 1].
            double threshold = (mix(salt * 31L + i * 997L) & 0xFFFFL) / 65535.0D;
            if (progress >= threshold) out.appendCodePoint(cp);
            else out.append(GLITCH[pick(salt + i, phase)]);
        }
        return out.toString();
    }

    private static int pick(int salt, long phase) {
        // floorMod keeps the index non-negative even though mix can return negative values.
        return Math.floorMod(mix(salt * 1315423911L + phase * 2654435761L), GLITCH.length);
    }

    /**
     * Scrambles bits with xor-shifts and multiplications so that neighbouring inputs give
     * unrelated outputs.
     */
    private static long mix(long x) {
        x ^= (x >>> 33);
        x *= 0xff51afd7ed558ccdL;
        x ^= (x >>> 33);
        x *= 0xc4ceb9fe1a85ec53L;
        x ^= (x >>> 33);
        return x;
    }
}
