/*
 * Keeps player head textures, assembled from base64 chunks sent by the server, and draws them,
 * showing a placeholder until a head is ready. draw sends one request per uuid. accept then
 * handles three messages: a meta message that sizes a fresh chunk buffer, chunk messages that fill
 * that buffer and install the texture once every slot is set, and a miss message that stops
 * further requests. Entries live in a static map that the shown code never clears.
 */
package echo.echotown.client.ui;

import com.mojang.blaze3d.platform.NativeImage;

import echo.echotown.client.EchoTownClient;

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

public final class ResidentHeadCache {
    /**
     * Keyed by the uuid string exactly as received; only the texture id lowercases it.
     */
    private static final Map<String, Entry> ENTRIES = new HashMap<>();

    private ResidentHeadCache() {
    }

    /**
     * Returns true for any payload that starts with one of the three head headers, even one too
     * short to use. Any other payload returns false.
     */
    public static boolean accept(String payload) {
        if (payload == null) {
            return false;
        }
        if (payload.startsWith("HEAD_META\n")) {
            List<String> lines = payload.lines().toList();
            if (lines.size() < 3) {
                return true;
            }
            String uuid = lines.get(1);
            Entry entry = ENTRIES.computeIfAbsent(uuid, Entry::new);
            // The chunk count is at least 1, and an unparsable count becomes 1. The new buffer
            // discards any chunks already received and clears missing.
            entry.expectedChunks = Math.max(1, parseInt(lines.get(2)));
            entry.chunks = new String[entry.expectedChunks];
            entry.missing = false;
            return true;
        }
        if (payload.startsWith("HEAD_CHUNK\n")) {
            List<String> lines = payload.lines().toList();
            if (lines.size() < 4) {
                return true;
            }
            String uuid = lines.get(1);
            Entry entry = ENTRIES.computeIfAbsent(uuid, Entry::new);
            int index = parseInt(lines.get(2));
            // Chunks that arrive before their meta message, or that have an out-of-range index,
            // are dropped. A repeated index overwrites the earlier chunk.
            if (entry.chunks != null && index >= 0 && index < entry.chunks.length) {
                entry.chunks[index] = lines.get(3);
                if (complete(entry)) {
                    install(entry);
                }
            }
            return true;
        }
        if (payload.startsWith("HEAD_MISS\n")) {
            List<String> lines = payload.lines().toList();
            if (lines.size() >= 2) {
                Entry entry = ENTRIES.computeIfAbsent(lines.get(1), Entry::new);
                entry.missing = true;
                // Setting requested here too means draw never asks again for this uuid.
                entry.requested = true;
            }
            return true;
        }
        return false;
    }

    public static void draw(GuiGraphicsExtractor g, String uuid, int x, int y, int size) {
        if (uuid == null || uuid.isBlank()) {
            UiAssets.draw(g, UiAssets.PLAYER_PLACEHOLDER, x, y, size, size, 64, 64);
            return;
        }
        Entry entry = ENTRIES.computeIfAbsent(uuid, Entry::new);
        if (entry.texture != null) {
            UiAssets.draw(g, entry.texture, x, y, size, size, 64, 64);
            return;
        }
        UiAssets.draw(g, UiAssets.PLAYER_PLACEHOLDER, x, y, size, size, 64, 64);
        // At most one request is sent per entry. A later meta message clears missing, but
        // requested stays true.
        if (!entry.requested && !entry.missing) {
            entry.requested = true;
            EchoTownClient.send("HEAD_REQUEST|" + uuid);
        }
    }

    private static boolean complete(Entry entry) {
        if (entry.chunks == null || entry.chunks.length == 0) {
            return false;
        }
        for (String chunk : entry.chunks) {
            if (chunk == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes the chunks in index order and joins the bytes into one image. An image that is not
     * 64 by 64 is closed and the entry marked missing. Any exception also marks the entry missing.
     * The chunk buffer is released whenever a texture is registered or an exception occurs.
     */
    private static void install(Entry entry) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (String chunk : entry.chunks) {
                bytes.writeBytes(Base64.getDecoder().decode(chunk));
            }
            NativeImage image = NativeImage.read(new ByteArrayInputStream(bytes.toByteArray()));
            if (image.getWidth() != 64 || image.getHeight() != 64) {
                image.close();
                entry.missing = true;
                return;
            }
            Identifier id = Identifier.fromNamespaceAndPath("echotown", "player_heads/" + entry.uuid.toLowerCase());
            DynamicTexture texture = new DynamicTexture(() -> "EchoTown player head " + entry.uuid, image);
            Minecraft.getInstance().getTextureManager().register(id, texture);
            entry.texture = id;
            entry.chunks = null;
        } catch (Exception ex) {
            entry.missing = true;
            entry.chunks = null;
        }
    }

    /**
     * Returns 0 when the value cannot be parsed, which callers treat as a count of 1 or as chunk
     * index 0.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Per-uuid state. missing stops requests, requested records that a request was sent, and
     * texture is set only after a successful install.
     */
    private static final class Entry {
        final String uuid;
        int expectedChunks;
        String[] chunks;
        boolean requested;
        boolean missing;
        Identifier texture;

        Entry(String uuid) {
            this.uuid = uuid;
        }
    }
}
