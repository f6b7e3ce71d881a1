/*
 * Caches town images that arrive from the server in pieces, keyed by image id and revision, and
 * turns each one into a registered dynamic texture once every piece is in. accept consumes three
 * kinds of text messages: a header that sizes the chunk buffer, chunks of Base64 data, and a
 * notice that the image is absent. The draw methods look up or create an entry and send a single
 * request the first time a texture is missing, then draw the placeholder until install succeeds.
 * All state lives in one static map that is never pruned, so each image id and revision pair keeps
 * its own entry.
 */
package echo.echotown.client.ui;

import com.mojang.blaze3d.platform.NativeImage;

import echo.echotown.client.EchoTownClient;
import echo.echotown.client.net.UiProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class TownImageCache {

    private static final Map<String, Entry> ENTRIES = new HashMap<>();

    private TownImageCache() {
    }

    /**
     * Returns true when the payload is one of the three image messages, even a malformed one, so
     * the caller can tell it was handled. Returns false for anything else. The header lines are
     * tag, id, revision, width, height and chunk count. The chunk lines are tag, id, revision,
     * index and data.
     */
    public static boolean accept(String payload) {
        if (payload == null) return false;
        if (payload.startsWith("IMAGE_META\n")) {
            List<String> lines = payload.lines().toList();
            if (lines.size() < 6) return true;
            String key = key(lines.get(1), parseLong(lines.get(2)));
            Entry entry = ENTRIES.computeIfAbsent(key, ignored -> new Entry(lines.get(1), parseLong(lines.get(2))));
            entry.width = Math.max(1, parseInt(lines.get(3)));
            entry.height = Math.max(1, parseInt(lines.get(4)));
            entry.expectedChunks = Math.max(1, parseInt(lines.get(5)));
            // A new header always replaces the chunk buffer and clears missing, so an image that
            // failed earlier can be sent again and retried.
            entry.chunks = new String[entry.expectedChunks];
            entry.missing = false;
            return true;
        }
        if (payload.startsWith("IMAGE_CHUNK\n")) {
            List<String> lines = payload.lines().toList();
            if (lines.size() < 5) return true;
            String key = key(lines.get(1), parseLong(lines.get(2)));
            Entry entry = ENTRIES.computeIfAbsent(key, ignored -> new Entry(lines.get(1), parseLong(lines.get(2))));
            int index = parseInt(lines.get(3));
            // Chunks that arrive before any header, or after install has cleared the buffer, are
            // dropped, as are indexes out of range. An index that cannot be parsed reads as 0.
            if (entry.chunks == null || index < 0 || index >= entry.chunks.length) return true;
            entry.chunks[index] = lines.get(4);
            if (complete(entry)) install(entry);
            return true;
        }
        if (payload.startsWith("IMAGE_MISS\n")) {
            List<String> lines = payload.lines().toList();
            if (lines.size() >= 3) {
                Entry entry = ENTRIES.computeIfAbsent(key(lines.get(1), parseLong(lines.get(2))),
                        ignored -> new Entry(lines.get(1), parseLong(lines.get(2))));
                entry.missing = true;
                // Marking the entry as requested too stops both draw and ensure from asking for it
                // again.
                entry.requested = true;
            }
            return true;
        }
        return false;
    }

    public static void draw(GuiGraphicsExtractor g, UiProtocol.TownImageRef ref, int x, int y, int w, int h) {
        if (ref == null || !ref.present()) {
            UiAssets.drawCover(g, UiAssets.CITY_PLACEHOLDER, x, y, w, h, 512, 512);
            return;
        }
        String key = key(ref.imageId(), ref.revision());
        Entry entry = ENTRIES.computeIfAbsent(key, ignored -> new Entry(ref.imageId(), ref.revision()));
        if (entry.texture != null) {
            UiAssets.drawCover(g, entry.texture, x, y, w, h, entry.width, entry.height);
        } else {
            UiAssets.drawCover(g, UiAssets.CITY_PLACEHOLDER, x, y, w, h, 512, 512);
            // Unlike ensure, this path also checks missing, although a miss notice sets requested
            // anyway.
            if (!entry.requested && !entry.missing) {
                entry.requested = true;
                EchoTownClient.send("IMAGE_REQUEST|" + ref.imageId() + "|" + ref.revision());
            }
        }
    }

    private static boolean complete(Entry entry) {
        if (entry.chunks == null || entry.chunks.length == 0) return false;
        for (String chunk : entry.chunks) if (chunk == null) return false;
        return true;
    }

    private static void install(Entry entry) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (String chunk : entry.chunks) bytes.writeBytes(Base64.getDecoder().decode(chunk));
            NativeImage image = NativeImage.read(new ByteArrayInputStream(bytes.toByteArray()));
            // Images wider or taller than 1024 px are closed and reported as missing instead of
            // being uploaded.
            if (image.getWidth() > 1024 || image.getHeight() > 1024 || image.getWidth() < 1 || image.getHeight() < 1) {
                image.close();
                entry.missing = true;
                return;
            }
            entry.width = image.getWidth();
            entry.height = image.getHeight();
            Identifier id = Identifier.fromNamespaceAndPath("echotown",
                    "town_images/" + entry.imageId.toLowerCase() + "_" + entry.revision);
            DynamicTexture texture = new DynamicTexture(() -> "EchoTown town image " + entry.imageId, image);
            Minecraft.getInstance().getTextureManager().register(id, texture);
            entry.texture = id;
            // Clearing the buffer frees the encoded data, and it also makes any later chunk for
            // this key be ignored until a new header arrives.
            entry.chunks = null;
        } catch (Exception ex) {
            entry.missing = true;
            entry.chunks = null;
        }
    }

    public static void drawStretch(GuiGraphicsExtractor g, UiProtocol.TownImageRef ref, int x, int y, int w, int h) {
        Entry entry = ensure(ref);
        if (entry != null && entry.texture != null) {
            UiAssets.draw(g, entry.texture, x, y, w, h, entry.width, entry.height);
        } else {
            UiAssets.draw(g, UiAssets.CITY_PLACEHOLDER, x, y, w, h, 512, 512);
        }
    }

    public static void drawContain(GuiGraphicsExtractor g, UiProtocol.TownImageRef ref, int x, int y, int w, int h) {
        Entry entry = ensure(ref);
        if (entry == null || entry.texture == null || entry.width <= 0 || entry.height <= 0) {
            UiAssets.drawContain(g, UiAssets.CITY_PLACEHOLDER, x, y, w, h, 512, 512);
            return;
        }
        // Fits the whole image inside the box at the same aspect ratio and centres it. For an
        // 800×400 image in a 200×200 box, the scale is min(0.25, 0.5) = 0.25, giving a 200×100
        // image offset down by 50.
        float scale = Math.min(w / (float) entry.width, h / (float) entry.height);
        int dw = Math.max(1, Math.round(entry.width * scale));
        int dh = Math.max(1, Math.round(entry.height * scale));
        UiAssets.draw(g, entry.texture, x + (w - dw) / 2, y + (h - dh) / 2, dw, dh, entry.width, entry.height);
    }

    public static void drawSquare(GuiGraphicsExtractor g, UiProtocol.TownImageRef ref, int x, int y, int size) {
        Entry entry = ensure(ref);
        if (entry != null && entry.texture != null) {
            UiAssets.drawCover(g, entry.texture, x, y, size, size, entry.width, entry.height);
        } else {
            UiAssets.drawCover(g, UiAssets.CITY_PLACEHOLDER, x, y, size, size, 512, 512);
        }
    }

    private static Entry ensure(UiProtocol.TownImageRef ref) {
        if (ref == null || !ref.present()) return null;
        String key = key(ref.imageId(), ref.revision());
        Entry entry = ENTRIES.computeIfAbsent(key, ignored -> new Entry(ref.imageId(), ref.revision()));
        // Requests only once per entry, whether or not the image was reported missing.
        if (entry.texture == null && !entry.requested) {
            entry.requested = true;
            EchoTownClient.send("IMAGE_REQUEST|" + ref.imageId() + "|" + ref.revision());
        }
        return entry;
    }

    private static String key(String imageId, long revision) {
        return imageId + "@" + revision;
    }

    /**
     * Bad numbers become 0. For the header sizes, the callers then raise that to at least 1.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static final class Entry {
        final String imageId;
        final long revision;
        /**
         * These hold the placeholder size until a header arrives, and the real pixel size after
         * install.
         */
        int width = 512;
        int height = 512;
        int expectedChunks;
        String[] chunks;
        /**
         * Set once a request has gone out, or once a miss notice arrives.
         */
        boolean requested;
        /**
         * Set by a miss notice or a failed or oversized decode, and cleared by the next header.
         */
        boolean missing;
        Identifier texture;

        Entry(String imageId, long revision) {
            this.imageId = imageId;
            this.revision = revision;
        }
    }
}
