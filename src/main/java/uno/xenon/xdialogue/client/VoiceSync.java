/*
 * Decides whether a dialogue frame's text should be revealed in step with its voice clip, and
 * works out how much of that text to show at a given elapsed time. enabled requires a voice asset,
 * sync not switched off, and either word timings or a positive audio duration. frameElapsedMs
 * turns elapsed time into time on the clip, shifting for a shared track and a sync offset. reveal
 * then returns a prefix of the text: one more word per timing entry whose start has passed, or
 * words spread evenly over the audio duration when there are no timings.
 */
package uno.xenon.xdialogue.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VoiceSync {
    /**
     * Words are runs of non-whitespace, so attached punctuation belongs to its word; counting and
     * truncation both use this pattern, so they agree on word boundaries.
     */
    private static final Pattern WORD = Pattern.compile("\\S+");

    private VoiceSync() {
    }

    public static boolean enabled(JsonObject frame) {
        JsonObject voice = JsonUtil.obj(frame, "voice");
        if (!JsonUtil.bool(voice, "enabled", true)) {
            return false;
        }

        // The asset is looked up under "asset", then "audio", then "file"; a value that is blank
        // after trimming counts as missing.
        String asset = JsonUtil.str(voice, "asset", "").trim();
        if (asset.isEmpty()) {
            asset = JsonUtil.str(voice, "audio", "").trim();
        }
        if (asset.isEmpty()) {
            asset = JsonUtil.str(voice, "file", "").trim();
        }
        if (asset.isEmpty()) {
            return false;
        }

        JsonObject sync = JsonUtil.obj(voice, "sync");
        if (!JsonUtil.bool(sync, "enabled", true)) {
            return false;
        }

        // Without timings or a duration, reveal has nothing to pace the words by, so sync counts
        // as off.
        return timings(voice).size() > 0 || audioDurationMs(sync) > 0L;
    }

    // Maps elapsed time to the frame's voice clip timeline; -1 means the clip has not started yet.
    public static long frameElapsedMs(JsonObject frame, long elapsedMs) {
        // Negative values and Long.MAX_VALUE pass through unchanged; reveal treats MAX_VALUE as
        // showing the full text.
        if (elapsedMs < 0L || elapsedMs == Long.MAX_VALUE) {
            return elapsedMs;
        }

        JsonObject voice = JsonUtil.obj(frame, "voice");
        long local = elapsedMs;
        // On a shared track this frame's clip begins at voice-start-ms; a negative start is
        // clamped to 0 and a non-numeric one falls back to 0. For example, start 2000 and elapsed
        // 2500 give a local time of 500.
        if (JsonUtil.bool(voice, "shared-track", false)) {
            long start = 0L;
            if (frame.has("voice-start-ms")) {
                try {
                    start = Math.max(0L, frame.get("voice-start-ms").getAsLong());
                } catch (Exception ignored) {
                    start = 0L;
                }
            }

            if (elapsedMs < start) {
                return -1L;
            }
            local = elapsedMs - start;
        }

        JsonObject sync = JsonUtil.obj(voice, "sync");
        long offset = 0L;
        // sync.offset-ms takes precedence over voice.sync-offset-ms, and a positive offset delays
        // the clip: local 500 with offset 700 gives -200, which is returned as -1.
        if (sync.has("offset-ms")) {
            try {
                offset = sync.get("offset-ms").getAsLong();
            } catch (Exception ignored) {
                offset = 0L;
            }
        } else if (voice.has("sync-offset-ms")) {
            try {
                offset = voice.get("sync-offset-ms").getAsLong();
            } catch (Exception ignored) {
                offset = 0L;
            }
        }

        long adjusted = local - offset;
        return adjusted < 0L ? -1L : adjusted;
    }

    public static String reveal(String source, JsonObject frame, long elapsedMs) {
        if (!enabled(frame)) {
            return source == null ? "" : source;
        }

        if (elapsedMs == Long.MAX_VALUE) {
            return source == null ? "" : source;
        }
        if (elapsedMs < 0L) {
            return "";
        }

        JsonObject voice = JsonUtil.obj(frame, "voice");
        JsonArray timings = timings(voice);
        if (timings.size() == 0) {
            long duration = audioDurationMs(JsonUtil.obj(voice, "sync"));
            if (duration <= 0L) {
                return source == null ? "" : source;
            }

            int words = wordCount(source);
            if (words <= 0) {
                return "";
            }

            // Without timings, reveal words evenly over the audio duration.
            int visible = (int) Math.floor((double) Math.min(elapsedMs, duration) / Math.max(1L, duration) * words);
            // Once the audio has ended, every word is shown, whatever the floating-point rounding.
            if (elapsedMs >= duration) {
                visible = words;
            }
            return firstWords(source == null ? "" : source, visible);
        }

        // Counts entries whose start has been reached and stops at the first one still ahead, so
        // entries are expected in ascending start order. Non-object entries are skipped but still
        // count toward timings.size().
        int visible = 0;
        for (JsonElement e : timings) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject t = e.getAsJsonObject();
            long start = timingStart(t);
            if (elapsedMs < start) {
                break;
            }
            visible++;
        }

        if (visible <= 0) {
            return "";
        }
        // Once every entry has been reached, the whole source is returned, including any words
        // beyond the number of timings.
        if (visible >= timings.size()) {
            return source == null ? "" : source;
        }
        return firstWords(source == null ? "" : source, visible);
    }

    /**
     * Timings directly on voice take precedence over sync.timings; when neither is an array, a new
     * empty array is returned.
     */
    public static JsonArray timings(JsonObject voice) {
        if (voice.has("timings") && voice.get("timings").isJsonArray()) {
            return voice.getAsJsonArray("timings");
        }
        JsonObject sync = JsonUtil.obj(voice, "sync");
        if (sync.has("timings") && sync.get("timings").isJsonArray()) {
            return sync.getAsJsonArray("timings");
        }
        return new JsonArray();
    }

    private static long audioDurationMs(JsonObject sync) {
        if (sync == null || !sync.has("audio-duration-ms")) {
            return 0L;
        }
        try {
            // Negative durations clamp to 0, and non-numeric ones also yield 0, which reveal
            // treats as having no duration.
            return Math.max(0L, sync.get("audio-duration-ms").getAsLong());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static int wordCount(String source) {
        if (source == null || source.isBlank()) {
            return 0;
        }
        Matcher matcher = WORD.matcher(source);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * Keys are tried in the order start-ms, time-ms, time; an entry with none of them starts at 0,
     * so its word shows immediately.
     */
    private static long timingStart(JsonObject t) {
        if (t.has("start-ms")) {
            return Math.max(0L, t.get("start-ms").getAsLong());
        }
        if (t.has("time-ms")) {
            return Math.max(0L, t.get("time-ms").getAsLong());
        }
        if (t.has("time")) {
            return Math.max(0L, t.get("time").getAsLong());
        }
        return 0L;
    }

    // Returns the source up to the end of its count-th word, keeping original spacing.
    private static String firstWords(String source, int count) {
        Matcher m = WORD.matcher(source);
        int end = 0;
        int seen = 0;
        // Stops at the count-th word, leaving end just past it. For example, "Hi  there you" with
        // count 2 gives "Hi  there".
        while (m.find()) {
            seen++;
            end = m.end();
            if (seen >= count) {
                break;
            }
        }

        if (seen == 0 || count <= 0) {
            return "";
        }
        if (seen < count) {
            return source;
        }
        return source.substring(0, end);
    }
}
