/*
 * Keeps cosmetic tint colours per player as opaque ARGB ints, keyed by player UUID and then
 * cosmetic id. Inner maps are immutable copies replaced whole inside a concurrent outer map, so a
 * lookup never sees a map being edited. Lookups fall back to opaque white when a player or
 * cosmetic has no colour. Package-private methods replace all players, one player or the local
 * player, while parseTintColors turns a JSON object of hex strings into the per-player map form.
 */
package ru.ixvelix.cosmetics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/** Runtime-хранилище цветов косметики по игрокам. */
public final class CosmeticColorCache {
    /**
     * Opaque white, returned whenever no colour is stored.
     */
    private static final int DEFAULT_TINT = 0xFFFFFFFF;
    private static final Map<UUID, Map<String, Integer>> COLORS = new ConcurrentHashMap<>();

    private CosmeticColorCache() {}

    public static int get(UUID playerId, String cosmeticId) {
        if (playerId == null || cosmeticId == null) {
            return DEFAULT_TINT;
        }
        // A null player or cosmetic id, an unknown player or an unset cosmetic all yield the
        // default tint.
        return COLORS.getOrDefault(playerId, Map.of()).getOrDefault(cosmeticId, DEFAULT_TINT);
    }

    /** Цвет локального игрока; без игрока используется профиль клиента. */
    public static int getLocal(String cosmeticId) {
        Minecraft minecraft = Minecraft.getInstance();
        // Prefers the in-world player entity and falls back to the client profile id when no
        // entity exists.
        UUID playerId = minecraft.player != null
                ? minecraft.player.getUUID()
                : minecraft.getGameProfile() != null ? minecraft.getGameProfile().id() : null;
        return playerId == null ? DEFAULT_TINT : get(playerId, cosmeticId);
    }

    static void setLocal(String cosmeticId, int rgb) {
        Minecraft minecraft = Minecraft.getInstance();
        // Unlike getLocal, no profile fallback is used here: without a player entity the change is
        // dropped.
        if (minecraft.player == null || cosmeticId == null || cosmeticId.isBlank()) {
            return;
        }
        Map<String, Integer> colors = new LinkedHashMap<>(COLORS.getOrDefault(minecraft.player.getUUID(), Map.of()));
        // Alpha is always forced to opaque, so 0x123456 becomes 0xFF123456 and 0x80ABCDEF becomes
        // 0xFFABCDEF.
        colors.put(cosmeticId, 0xFF000000 | (rgb & 0x00FFFFFF));
        COLORS.put(minecraft.player.getUUID(), Map.copyOf(colors));
    }

    static void replaceAll(Map<UUID, Map<String, Integer>> snapshot) {
        COLORS.clear();
        // A null snapshot simply leaves the cache empty.
        if (snapshot != null) {
            snapshot.forEach((uuid, colors) -> COLORS.put(uuid, Map.copyOf(colors)));
        }
    }

    static void update(UUID playerId, Map<String, Integer> colors) {
        if (playerId == null) {
            return;
        }
        // An empty map removes the player so lookups fall back to the default tint.
        if (colors == null || colors.isEmpty()) {
            COLORS.remove(playerId);
        } else {
            COLORS.put(playerId, Map.copyOf(colors));
        }
    }

    public static Map<String, Integer> snapshot(UUID playerId) {
        // Returns a copy, so callers cannot change the stored colours through it.
        return playerId == null ? Map.of() : Map.copyOf(COLORS.getOrDefault(playerId, Map.of()));
    }

    /** Восстанавливает локально сохранённый снимок цветов игрока. */
    public static void restoreCachedColors(UUID playerId, Map<String, Integer> colors) {
        if (playerId == null) {
            return;
        }
        if (colors == null || colors.isEmpty()) {
            COLORS.remove(playerId);
        } else {
            COLORS.put(playerId, Map.copyOf(colors));
        }
    }

    static void clear() {
        COLORS.clear();
    }

    /** Разбирает цвета RRGGBB (с необязательным #) только для корректных ID косметики. */
    public static Map<String, Integer> parseTintColors(JsonObject object) {
        Map<String, Integer> result = new LinkedHashMap<>();
        if (object == null) {
            return result;
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String id = entry.getKey();
            // Keys must be valid "namespace:path" cosmetic ids and values must be primitives;
            // anything else is skipped.
            if (!id.matches("[a-z0-9_.-]+:[a-z0-9_.-]+") || !entry.getValue().isJsonPrimitive()) {
                continue;
            }
            try {
                // Every '#' is removed and then spaces are trimmed, so "#a1b2c3" becomes
                // 0xFFA1B2C3, while "abc" or "a1b2c3d" is not exactly six hex digits and is
                // ignored.
                String raw = entry.getValue().getAsString().replace("#", "").trim();
                if (raw.matches("[0-9a-fA-F]{6}")) {
                    result.put(id, 0xFF000000 | Integer.parseInt(raw, 16));
                }
            } catch (RuntimeException ignored) {
                // Некорректный цвет пропускается, остальные разбираются дальше.
            }
        }
        return result;
    }
}
