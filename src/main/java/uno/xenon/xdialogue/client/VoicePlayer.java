/*
 * Plays voice audio for dialogue frames on the client, with at most one active playback per
 * channel key. play stops whatever the channel had. It then either starts a playback at once or,
 * when ServerAssetManager cannot yet resolve the audio asset to a local path, queues it in PENDING
 * for up to 30 seconds. tick recomputes positional gains for every playback and starts queued
 * voices whose assets have become available. Each Playback decodes its file to 16-bit
 * little-endian PCM on its own daemon thread. When positional, it downmixes to mono and applies
 * left and right gains derived from the NPC entity's position relative to the player.
 */
package uno.xenon.xdialogue.client;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class VoicePlayer {
    /**
     * ConcurrentHashMap lets tick iterate while entries are removed or replaced during the same
     * pass.
     */
    private static final Map<String, Playback> PLAYBACKS = new ConcurrentHashMap<>();
    private static final Map<String, PendingVoice> PENDING = new ConcurrentHashMap<>();
    /**
     * 30 seconds expressed in nanoseconds.
     */
    private static final long PENDING_TIMEOUT_NANOS = 30_000_000_000L;
    /**
     * Voices play at full volume within 2 blocks and fade linearly to silence at 32.
     */
    private static final float POSITIONAL_FULL_VOLUME_DISTANCE = 2.0f;
    private static final float POSITIONAL_MAX_DISTANCE = 32.0f;
    /**
     * Fraction of each side's gain mixed into the other side, so a voice panned hard to one side
     * is still faintly heard on the other.
     */
    private static final float POSITIONAL_CROSSFEED = 0.18f;

    private VoicePlayer() {
    }

    public static void play(String channel, JsonObject frame) {
        // Stopping first means a frame with a disabled or missing voice still silences the
        // previous voice on this channel.
        stop(channel);
        JsonObject voice = JsonUtil.obj(frame, "voice");
        if (!JsonUtil.bool(voice, "enabled", true)) return;
        String asset = asset(voice);
        if (asset.isBlank()) return;
        float volume = Math.max(0.0f, Math.min(2.0f, JsonUtil.flt(voice, "volume", 1.0f)));
        SpatialSpec spatial = SpatialSpec.from(frame, voice);
        Path path = ServerAssetManager.resolveAssetPath(asset);
        // A null path queues audio assets with a deadline. Anything else is logged and dropped.
        if (path == null) {
            if (ServerAssetManager.isAudioAsset(asset)) {
                PENDING.put(channel, new PendingVoice(asset, volume, spatial, System.nanoTime() + PENDING_TIMEOUT_NANOS));
                System.out.println("[XDialogue] Voice queued until asset is ready: " + asset + " (" + channel + ")");
            } else {
                System.err.println("[XDialogue] Voice asset is not available locally: " + asset);
            }
            return;
        }
        startPlayback(channel, path, volume, spatial);
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        for (Playback playback : PLAYBACKS.values()) playback.updateSpatial(mc);
        if (PENDING.isEmpty()) return;
        long now = System.nanoTime();
        // The two-argument remove succeeds only if the entry still holds this same PendingVoice. A
        // play or stop on the channel during the loop is therefore neither undone nor started
        // twice.
        for (Map.Entry<String, PendingVoice> entry : PENDING.entrySet()) {
            String channel = entry.getKey();
            PendingVoice pending = entry.getValue();
            if (now >= pending.deadlineNanos) {
                if (PENDING.remove(channel, pending)) System.err.println("[XDialogue] Timed out waiting for voice asset: " + pending.asset);
                continue;
            }
            Path path = ServerAssetManager.resolveAssetPath(pending.asset);
            if (path == null || !PENDING.remove(channel, pending)) continue;
            startPlayback(channel, path, pending.volume, pending.spatial);
        }
    }

    /**
     * Same gain refresh as tick, without touching the pending queue.
     */
    public static void updateSpatialNow() {
        Minecraft mc = Minecraft.getInstance();
        for (Playback playback : PLAYBACKS.values()) playback.updateSpatial(mc);
    }

    /**
     * Replaces the spatial settings of a running playback only. Pending voices are unaffected, and
     * the output channel count chosen when the line was opened does not change.
     */
    public static void updateSpatialFromFrame(String channel, JsonObject frame) {
        JsonObject voice = JsonUtil.obj(frame, "voice");
        SpatialSpec spec = SpatialSpec.from(frame, voice);
        Playback playback = PLAYBACKS.get(channel);
        if (playback != null) {
            playback.spatial = spec;
            playback.updateSpatial(Minecraft.getInstance());
        }
    }

    private static void startPlayback(String channel, Path path, float volume, SpatialSpec spatial) {
        // The old playback is stopped before the new one is registered. Gains are computed before
        // start, so the first buffer already uses them.
        Playback old = PLAYBACKS.remove(channel);
        if (old != null) old.stop();
        Playback playback = new Playback(channel, path, volume, spatial);
        PLAYBACKS.put(channel, playback);
        playback.updateSpatial(Minecraft.getInstance());
        playback.start();
    }

    public static void stop(String channel) {
        // Also drops any queued voice so it cannot start later on this channel.
        PENDING.remove(channel);
        Playback old = PLAYBACKS.remove(channel);
        if (old != null) old.stop();
    }

    /**
     * Returns -1 while the voice is queued or not yet audible, and Long.MAX_VALUE when nothing is
     * playing or playback failed. Otherwise it uses the line's played position when the line is
     * open, or wall time since start.
     */
    public static long elapsedMs(String channel) {
        if (PENDING.containsKey(channel)) return -1L;
        Playback p = PLAYBACKS.get(channel);
        if (p == null) return Long.MAX_VALUE;
        if (p.failed) return Long.MAX_VALUE;
        long start = p.startedNanos;
        // startedNanos is set only after the line starts, so 0 means the thread is still opening
        // it.
        if (start == 0L) return -1L;
        SourceDataLine line = p.line;
        if (line != null && line.isOpen()) return Math.max(0L, line.getMicrosecondPosition() / 1000L);
        return Math.max(0L, (System.nanoTime() - start) / 1_000_000L);
    }

    public static void reset() {
        PENDING.clear();
        for (Playback p : PLAYBACKS.values()) p.stop();
        PLAYBACKS.clear();
    }

    private static String asset(JsonObject voice) {
        // Looks up "asset", then "audio", then "file", and returns "" if none is set.
        String v = JsonUtil.str(voice, "asset", "").trim();
        if (v.isEmpty()) v = JsonUtil.str(voice, "audio", "").trim();
        if (v.isEmpty()) v = JsonUtil.str(voice, "file", "").trim();
        return v;
    }

    /**
     * entityId is -1 when there is no entity. An enabled spec with -1 still ends up with centered
     * unity gains through updateSpatial.
     */
    private record SpatialSpec(boolean enabled, int entityId) {
        static SpatialSpec from(JsonObject frame, JsonObject voice) {
            // "positioned-from-npc" wins. "positional" is only its default.
            boolean enabled = JsonUtil.bool(voice, "positioned-from-npc",
                    JsonUtil.bool(voice, "positional", false));
            if (!enabled) return new SpatialSpec(false, -1);

            // "head-npc-entity-id" is preferred over "npc-entity-id".
            int entityId = JsonUtil.integer(frame, "head-npc-entity-id",
                    JsonUtil.integer(frame, "npc-entity-id", -1));
            if (entityId < 0) {
                System.err.println("[XDialogue] Positional voice is enabled, but the Replic NPC entity is unavailable on the client. Falling back to centered audio.");
            }
            return new SpatialSpec(true, entityId);
        }
    }

    private static final class PendingVoice {
        final String asset; final float volume; volatile SpatialSpec spatial; final long deadlineNanos;
        PendingVoice(String asset, float volume, SpatialSpec spatial, long deadlineNanos) { this.asset = asset; this.volume = volume; this.spatial = spatial; this.deadlineNanos = deadlineNanos; }
    }

    /**
     * Shared between the client thread, which calls updateSpatial and stop, and the playback
     * thread. The volatile fields carry state between them.
     */
    private static final class Playback {
        final String channel; final Path path; final float volume;
        volatile SpatialSpec spatial;
        volatile float spatialLeftGain = 1.0f;
        volatile float spatialRightGain = 1.0f;
        volatile boolean stop; volatile boolean failed; volatile long startedNanos; volatile SourceDataLine line; Thread thread;
        Playback(String channel, Path path, float volume, SpatialSpec spatial) { this.channel = channel; this.path = path; this.volume = volume; this.spatial = spatial == null ? new SpatialSpec(false, -1) : spatial; }
        void updateSpatial(Minecraft mc) {
            // Without a spatial target, a player or a level, both sides fall back to unity gain.
            if (!spatial.enabled || spatial.entityId < 0 || mc == null || mc.player == null || mc.level == null) {
                spatialLeftGain = 1.0f;
                spatialRightGain = 1.0f;
                return;
            }

            Entity source = mc.level.getEntity(spatial.entityId);
            if (source == null) {
                spatialLeftGain = 1.0f;
                spatialRightGain = 1.0f;
                return;
            }

            Vec3 listener = mc.player.getEyePosition();
            Vec3 emitter = source.getEyePosition();
            double dx = emitter.x - listener.x;
            double dy = emitter.y - listener.y;
            double dz = emitter.z - listener.z;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

            // Example: at distance 17, t = (17 - 2) / 30 = 0.5, so distanceGain is 0.5.
            float distanceGain;
            if (distance <= POSITIONAL_FULL_VOLUME_DISTANCE) {
                distanceGain = 1.0f;
            } else if (distance >= POSITIONAL_MAX_DISTANCE) {
                distanceGain = 0.0f;
            } else {
                double t = (distance - POSITIONAL_FULL_VOLUME_DISTANCE)
                        / (POSITIONAL_MAX_DISTANCE - POSITIONAL_FULL_VOLUME_DISTANCE);
                distanceGain = (float) (1.0 - t);
            }

            // Pan is the dot product of the horizontal direction to the emitter with the player's
            // right vector taken from yaw: +1 is fully right and -1 fully left. A source almost
            // straight above or below keeps pan 0.
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            float pan = 0.0f;
            if (horizontal > 1.0e-5) {
                double yaw = Math.toRadians(mc.player.getYRot());
                double rightX = -Math.cos(yaw);
                double rightZ = -Math.sin(yaw);
                pan = (float) Math.max(-1.0, Math.min(1.0,
                        (dx / horizontal) * rightX + (dz / horizontal) * rightZ));
            }

            // Equal-power pan: pan -1 gives angle 0, so left 1 and right 0. Pan 0 gives π/4, so
            // both are about 0.707.
            double angle = (pan + 1.0) * Math.PI * 0.25;
            float left = (float) Math.cos(angle);
            float right = (float) Math.sin(angle);

            float mixedLeft = left + POSITIONAL_CROSSFEED * right;
            float mixedRight = right + POSITIONAL_CROSSFEED * left;
            // Dividing by the centered level makes pan 0 come out as exactly 1.0 per side. At pan
            // -1, left is 1 / 0.834, clamped to 1, and right is 0.18 / 0.834 ≈ 0.216.
            float center = (float) (Math.sqrt(0.5) * (1.0f + POSITIONAL_CROSSFEED));
            mixedLeft = Math.min(1.0f, mixedLeft / center);
            mixedRight = Math.min(1.0f, mixedRight / center);

            spatialLeftGain = distanceGain * mixedLeft;
            spatialRightGain = distanceGain * mixedRight;
        }
        /**
         * Daemon thread, so a playing voice does not keep the JVM alive.
         */
        void start() { thread = Thread.ofPlatform().daemon(true).name("XDialogue-voice-" + channel).start(this::run); }
        /**
         * The flag ends the read loop. Stopping, flushing and closing the line unblocks a pending
         * write, and each step is guarded separately so one failure does not skip the rest.
         */
        void stop() { stop = true; SourceDataLine l = line; if (l != null) { try { l.stop(); } catch (Exception ignored) {} try { l.flush(); } catch (Exception ignored) {} try { l.close(); } catch (Exception ignored) {} } Thread t = thread; if (t != null) t.interrupt(); }
        void run() {
            // Lookups that use the thread context class loader then see the classes visible to
            // VoicePlayer.
            Thread.currentThread().setContextClassLoader(VoicePlayer.class.getClassLoader());
            try (BufferedInputStream input = new BufferedInputStream(Files.newInputStream(path));
                 AudioInputStream source = AudioSystem.getAudioInputStream(input)) {
                AudioFormat base = source.getFormat();
                // Positional playback forces stereo so per-side gains can be written. Otherwise
                // the source channel count is kept.
                int outputChannels = spatial.enabled ? 2 : base.getChannels();
                AudioFormat decoded = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, base.getSampleRate(),
                        16, outputChannels, outputChannels * 2, base.getSampleRate(), false);
                try (AudioInputStream pcm = AudioSystem.getAudioInputStream(decoded, source)) {
                    DataLine.Info info = new DataLine.Info(SourceDataLine.class, decoded);
                    SourceDataLine local = (SourceDataLine) AudioSystem.getLine(info);
                    line = local;
                    // 512 frames, at least 2048 bytes: a stereo frame of 4 bytes gives 2048. If
                    // that size cannot be opened, the line's default size is used.
                    int targetBuffer = Math.max(decoded.getFrameSize() * 512, 2048);
                    try { local.open(decoded, targetBuffer); } catch (IllegalArgumentException | LineUnavailableException lowLatencyOpenFailed) { local.open(decoded); }
                    applyVolume(local, volume);
                    // stop may arrive before the line is published. Returning here still closes
                    // the line in finally.
                    if (stop) return;
                    local.start();
                    startedNanos = System.nanoTime();
                    byte[] buffer = new byte[1024];
                    int n;
                    // read returns -1 at end of stream, and zero-length reads are skipped. Gains
                    // are read once per buffer, so changes from tick apply within 1024 bytes.
                    while (!stop && (n = pcm.read(buffer, 0, buffer.length)) >= 0) {
                        if (n > 0) {
                            if (spatial.enabled && outputChannels == 2) applyStereoSpatialGain(buffer, n, spatialLeftGain, spatialRightGain);
                            local.write(buffer, 0, n);
                        }
                    }
                    // drain waits for buffered audio to finish playing, unless playback was
                    // stopped.
                    if (!stop) local.drain();
                }
            } catch (Exception ex) {
                // Any failure makes elapsedMs report Long.MAX_VALUE for this channel.
                failed = true;
                System.err.println("[XDialogue] Could not play voice " + path.getFileName() + ": " + ex.getMessage());
            } finally {
                SourceDataLine current = line;
                // Cleared so elapsedMs falls back to wall time and stop no longer touches the
                // closed line.
                line = null;
                if (current != null) {
                    try { current.stop(); } catch (Exception ignored) {}
                    try { current.close(); } catch (Exception ignored) {}
                }
            }
        }

        /**
         * Expects interleaved 16-bit little-endian stereo and leaves a trailing partial frame
         * untouched. Example: L = 1000 and R = 3000 average to 2000; gains of 1.0 and 0.216 then
         * give 2000 and 432.
         */
        private static void applyStereoSpatialGain(byte[] buffer, int length, float leftGain, float rightGain) {
            int usable = length - (length % 4);
            for (int i = 0; i < usable; i += 4) {
                // The low byte is masked and the high byte keeps its sign, so the short cast
                // yields the signed sample.
                int sourceLeft = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
                int sourceRight = (short) ((buffer[i + 2] & 0xff) | (buffer[i + 3] << 8));
                int mono = (sourceLeft + sourceRight) / 2;
                int mixedLeft = clampPcm16(Math.round(mono * leftGain));
                int mixedRight = clampPcm16(Math.round(mono * rightGain));
                buffer[i] = (byte) (mixedLeft & 0xff);
                buffer[i + 1] = (byte) ((mixedLeft >>> 8) & 0xff);
                buffer[i + 2] = (byte) (mixedRight & 0xff);
                buffer[i + 3] = (byte) ((mixedRight >>> 8) & 0xff);
            }
        }

        private static int clampPcm16(int sample) {
            return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
        }

        private static void applyVolume(SourceDataLine line, float volume) {
            if (!line.isControlSupported(FloatControl.Type.MASTER_GAIN)) return;
            FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            // Linear volume maps to decibels as 20·log10(v): 0.5 gives about -6.02 dB. The 0.0001
            // floor (-80 dB) avoids log of zero, and the result is clamped to the control's range.
            // Lines without MASTER_GAIN play at their own level.
            float normalized = Math.max(0.0001f, Math.min(1.0f, volume));
            float db = (float) (20.0 * Math.log10(normalized));
            db = Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db));
            gain.setValue(db);
        }
    }
}
