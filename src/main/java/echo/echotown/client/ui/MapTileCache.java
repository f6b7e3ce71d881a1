/*
 * Keeps client-side map tile textures and per-world cache progress, filled from line-based text
 * payloads that accept parses. draw is called for each visible tile. It creates an entry the first
 * time a tile is seen, and it sends a rate-limited request when the tile has no texture or its
 * last validation is older than the refresh interval. It then paints whatever texture is
 * installed. A tile download is a META message that allocates a chunk array for one revision,
 * followed by CHUNK messages for that revision; when every slot is filled, install decodes them
 * into a registered texture. UNCHANGED, PENDING and MISS replies end the outstanding request and
 * set when the next one may go out, and clear resets all the shared static state.
 */
package echo.echotown.client.ui;

import com.mojang.blaze3d.platform.NativeImage;

import echo.echotown.client.EchoTownClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/** Ephemeral client image cache for map tiles received from the server in chunks. */
public final class MapTileCache {
    /**
     * Snapshot of one world's cache progress, stamped with the client time at which it arrived.
     */
    public record CacheStatus(int ready, int total, int queued, int building, boolean active, long updatedAtMs) {
        public int percent() {
            if (total <= 0) return 0;
            // Rounds and clamps, so ready 3 of total 8 gives 37.5, reported as 38, and ready above
            // total still reports 100.
            return Math.max(0, Math.min(100, (int) Math.round(ready * 100.0 / total)));
        }
    }
    private static final int MAX_TILE_PIXELS = 512;
    /** Upper bound on chunks: every chunk carries at least one byte of a tile no larger than 512x512 16-bit RGBA. */
    private static final int MAX_TILE_CHUNKS = MAX_TILE_PIXELS * MAX_TILE_PIXELS * 8;
    private static final Map<Key, Entry> ENTRIES = new HashMap<>();
    /**
     * Index of the current 50 ms time slot used by takeRequestBudget; requestsInWindow counts the
     * tile requests sent in that slot.
     */
    private static long requestWindow;
    private static int requestsInWindow;
    private static final Map<String, CacheStatus> STATUSES = new HashMap<>();
    /**
     * Last status-request time per lowercased world name, used to throttle requestStatus.
     */
    private static final Map<String, Long> STATUS_REQUESTS = new HashMap<>();

    private MapTileCache() {}

    /**
     * Returns true for every payload with a known header, even one that is malformed or ignored,
     * and false otherwise. Fields are positional lines after the header: world (URL-safe Base64),
     * scale, x, z, revision, then message-specific values.
     */
    public static boolean accept(String payload) {
        if (payload == null) return false;
        if (payload.startsWith("MAP_CACHE_STATUS\n")) {
            List<String> lines = payload.lines().toList();
            // A status payload with fewer than seven lines is consumed without storing anything;
            // unparsable counts become 0 and negatives are clamped to 0.
            if (lines.size() >= 7) {
                String world = decode(lines.get(1));
                int ready = Math.max(0, parseInt(lines.get(2)));
                int total = Math.max(0, parseInt(lines.get(3)));
                int queued = Math.max(0, parseInt(lines.get(4)));
                int building = Math.max(0, parseInt(lines.get(5)));
                boolean active = Boolean.parseBoolean(lines.get(6));
                // Stored under the lowercased world name so that status() lookups ignore case.
                STATUSES.put(world.toLowerCase(), new CacheStatus(ready, total, queued, building, active,
                        System.currentTimeMillis()));
            }
            return true;
        }
        if (payload.startsWith("MAP_TILE_META\n")) {
            List<String> lines = payload.lines().toList();
            if (lines.size() < 8) return true;
            Key key = key(lines, 1);
            if (key == null) return true;
            long revision = parseLong(lines.get(5));
            int pixels = Math.max(1, parseInt(lines.get(6)));
            int chunks = Math.max(1, parseInt(lines.get(7)));
            // An oversized chunk count discards this META entirely, leaving any earlier download
            // state untouched.
            if (chunks > MAX_TILE_CHUNKS) return true;
            Entry entry = ENTRIES.computeIfAbsent(key, ignored -> new Entry());
            entry.incomingRevision = revision;
            // An installed texture keeps its own size until the new one replaces it.
            if (entry.texture == null) entry.pixels = pixels;
            // A fresh array drops partial chunks from any earlier revision, because CHUNK messages
            // are matched against incomingRevision.
            entry.chunks = new String[chunks];
            entry.inFlight = true;
            entry.missing = false;
            return true;
        }
        if (payload.startsWith("MAP_TILE_CHUNK\n")) {
            List<String> lines = payload.lines().toList();
            if (lines.size() < 8) return true;
            Key key = key(lines, 1);
            if (key == null) return true;
            Entry entry = ENTRIES.computeIfAbsent(key, ignored -> new Entry());
            long revision = parseLong(lines.get(5));
            int index = parseInt(lines.get(6));
            // Drops chunks for another revision, chunks arriving before any META, and out-of-range
            // indexes; a repeated index simply overwrites its slot.
            if (entry.chunks == null || revision != entry.incomingRevision || index < 0 || index >= entry.chunks.length) return true;
            entry.chunks[index] = lines.get(7);
            // install nulls the chunk array, so later chunks for the same revision are rejected by
            // the null check above.
            if (complete(entry)) install(key, entry);
            return true;
        }
        if (payload.startsWith("MAP_TILE_UNCHANGED\n")) {
            List<String> lines = payload.lines().toList();
            Key key = key(lines, 1);
            if (key != null) {
                Entry entry = ENTRIES.computeIfAbsent(key, ignored -> new Entry());
                entry.revision = lines.size() > 5 ? parseLong(lines.get(5)) : entry.revision;
                entry.inFlight = false;
                entry.lastValidatedMs = System.currentTimeMillis();
                // No back-off here, so the next request is gated only by the refresh interval in
                // draw.
                entry.nextRequestMs = entry.lastValidatedMs;
            }
            return true;
        }
        if (payload.startsWith("MAP_TILE_PENDING\n")) {
            List<String> lines = payload.lines().toList();
            Key key = key(lines, 1);
            if (key != null) {
                Entry entry = ENTRIES.computeIfAbsent(key, ignored -> new Entry());
                entry.inFlight = false;
                // The server is still preparing the tile, so a retry is allowed 1.2 s later.
                entry.nextRequestMs = System.currentTimeMillis() + 1200L;
            }
            return true;
        }
        if (payload.startsWith("MAP_TILE_MISS\n")) {
            List<String> lines = payload.lines().toList();
            Key key = key(lines, 1);
            if (key != null) {
                Entry entry = ENTRIES.computeIfAbsent(key, ignored -> new Entry());
                entry.inFlight = false;
                entry.missing = true;
                // A missing tile is retried no sooner than 5 s later.
                entry.nextRequestMs = System.currentTimeMillis() + 5000L;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only when an installed texture was painted; a request may be sent either way.
     */
    public static boolean draw(GuiGraphicsExtractor g, String world, int scale, int tileX, int tileZ,
                               int x, int y, int w, int h, int tilePixels, int refreshSeconds) {
        Key key = new Key(world, scale, tileX, tileZ);
        Entry entry = ENTRIES.computeIfAbsent(key, ignored -> new Entry());
        long now = System.currentTimeMillis();
        // Floored at 2 s, so refreshSeconds of 0 or 1 gives 2000 ms and 30 gives 30000 ms.
        long refreshMs = Math.max(2000L, refreshSeconds * 1000L);
        boolean stale = entry.texture == null || now - entry.lastValidatedMs >= refreshMs;
        // The budget check comes last, so a budget slot is consumed only when a request is
        // actually sent.
        if (stale && !entry.inFlight && now >= entry.nextRequestMs && takeRequestBudget()) {
            entry.inFlight = true;
            // inFlight stays true until a reply arrives; the 1 s value applies once a reply clears
            // inFlight without setting its own delay.
            entry.nextRequestMs = now + 1000L;
            // Sends the currently held revision so the server can reply UNCHANGED instead of
            // resending data.
            EchoTownClient.send("MAP_TILE_REQUEST|" + encode(world) + "|" + scale + "|" + tileX + "|" + tileZ + "|"
                    + entry.revision + "|0");
        }
        if (entry.texture == null) return false;
        // The source region is entry.pixels square, set from the decoded width; Math.max keeps it
        // at least 1.
        UiAssets.draw(g, entry.texture, x, y, w, h, Math.max(1, entry.pixels), Math.max(1, entry.pixels));
        return true;
    }

    /**
     * Also resets the rate-limit slot, so requests can go out immediately afterwards.
     */
    public static void clear() {
        ENTRIES.clear();
        STATUSES.clear();
        STATUS_REQUESTS.clear();
        requestWindow = 0L;
        requestsInWindow = 0;
    }

    /**
     * Sends at most one status request per world (case-insensitive) every 1.5 s.
     */
    public static void requestStatus(String world) {
        if (world == null || world.isBlank()) return;
        String key = world.toLowerCase();
        long now = System.currentTimeMillis();
        long last = STATUS_REQUESTS.getOrDefault(key, 0L);
        if (now - last < 1500L) return;
        STATUS_REQUESTS.put(key, now);
        EchoTownClient.send("MAP_CACHE_STATUS|" + encode(world));
    }

    /**
     * Null for a null world or a world with no status received yet.
     */
    public static CacheStatus status(String world) {
        return world == null ? null : STATUSES.get(world.toLowerCase());
    }

    /**
     * Allows six requests per 50 ms slot. For example, times 1000 and 1049 ms share slot 20, and
     * 1050 ms starts slot 21 with a fresh count.
     */
    private static boolean takeRequestBudget() {
        long window = System.currentTimeMillis() / 50L;
        if (window != requestWindow) {
            requestWindow = window;
            requestsInWindow = 0;
        }
        if (requestsInWindow >= 6) return false;
        requestsInWindow++;
        return true;
    }

    private static boolean complete(Entry entry) {
        if (entry.chunks == null || entry.chunks.length == 0) return false;
        for (String chunk : entry.chunks) if (chunk == null) return false;
        return true;
    }

    private static void install(Key key, Entry entry) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Chunks are concatenated in index order after standard Base64 decoding; a bad chunk
            // throws and is handled by the catch below.
            for (String chunk : entry.chunks) bytes.writeBytes(Base64.getDecoder().decode(chunk));
            NativeImage image = NativeImage.read(new ByteArrayInputStream(bytes.toByteArray()));
            // Each side must be 1 to 512 pixels; the image is closed before throwing so its native
            // memory is released.
            if (image.getWidth() < 1 || image.getHeight() < 1 || image.getWidth() > MAX_TILE_PIXELS
                    || image.getHeight() > MAX_TILE_PIXELS) {
                image.close();
                throw new IllegalArgumentException("invalid map tile dimensions");
            }
            // Only the width is kept; draw uses it for both source dimensions.
            entry.pixels = image.getWidth();
            Identifier id = textureId(key);
            DynamicTexture texture = new DynamicTexture(() -> "EchoTown map tile " + key.world + " "
                    + key.scale + "/" + key.x + "/" + key.z, image);
            // The id depends only on the key, so a newer revision registers over the previous
            // texture for that tile.
            Minecraft.getInstance().getTextureManager().register(id, texture);
            entry.texture = id;
            entry.revision = entry.incomingRevision;
            entry.chunks = null;
            entry.inFlight = false;
            entry.missing = false;
            entry.lastValidatedMs = System.currentTimeMillis();
            entry.nextRequestMs = entry.lastValidatedMs;
        } catch (Exception ex) {
            entry.chunks = null;
            entry.inFlight = false;
            entry.nextRequestMs = System.currentTimeMillis() + 2500L;
        }
    }

    private static Identifier textureId(Key key) {
        // The hex hash of the lowercased world name keeps the texture path made of valid
        // identifier characters whatever the world name contains.
        String worldHash = Integer.toHexString(key.world.toLowerCase().hashCode());
        return Identifier.fromNamespaceAndPath("echotown", "map_tiles/" + worldHash + "/s" + key.scale
                + "/" + coord(key.x) + "_" + coord(key.z));
    }

    private static String coord(int value) {
        // Writes -3 as m3 and 5 as p5.
        return value < 0 ? "m" + (-value) : "p" + value;
    }

    /**
     * Reads world, scale, x and z from four consecutive lines; returns null if there are too few
     * lines, and unparsable numbers become 0.
     */
    private static Key key(List<String> lines, int offset) {
        if (lines.size() < offset + 4) return null;
        return new Key(decode(lines.get(offset)), parseInt(lines.get(offset + 1)), parseInt(lines.get(offset + 2)),
                parseInt(lines.get(offset + 3)));
    }

    private static String encode(String value) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Malformed Base64 yields an empty name instead of throwing.
     */
    private static String decode(String value) {
        try { return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException ignored) { return ""; }
    }

    /**
     * Any parse failure, including null input, yields 0.
     */
    private static int parseInt(String value) { try { return Integer.parseInt(value); } catch (Exception ignored) { return 0; } }
    private static long parseLong(String value) { try { return Long.parseLong(value); } catch (Exception ignored) { return 0L; } }

    private record Key(String world, int scale, int x, int z) {}

    /**
     * Per-tile state: revision is the installed or last validated revision, incomingRevision is
     * the one being downloaded, and pixels defaults to 128 until an image is installed.
     */
    private static final class Entry {
        long revision;
        long incomingRevision;
        long lastValidatedMs;
        long nextRequestMs;
        int pixels = 128;
        String[] chunks;
        /**
         * True from the moment a request is sent until a reply or a failed install clears it.
         */
        boolean inFlight;
        boolean missing;
        Identifier texture;
    }
}
