/*
 * Builds immutable cosmetic descriptions from loosely typed JSON and turns their category,
 * collection and slot codes into display text. fromJson reads each field through lenient helpers
 * that substitute defaults for absent, null or mistyped values. It then passes the id and pack id
 * through CosmeticLocalization so listed entries get fixed Russian names. The label methods only
 * read fields set at construction.
 */
package ru.ixvelix.cosmetics;

import com.google.gson.JsonObject;

public record CosmeticEntry(
        String id,
        String name,
        String category,
        String slot,
        String rarity,
        String permission,
        boolean dyeable,
        int customModelData,
        String configPath,
        String modelPath,
        String texturePath,
        String iconPath,
        String alternateModelPath,
        JsonObject defaultAttachment,
        String packId,
        String packName,
        String collectionCategory
) {

    public static CosmeticEntry fromJson(JsonObject json) {
        // The attachment is deep-copied so later edits to the source JSON don't reach the record;
        // a null input, a missing key or a non-object value yields an empty object instead of
        // null.
        JsonObject attachment = json == null || !json.has("default_attachment") || !json.get("default_attachment").isJsonObject()
                ? new JsonObject()
                : json.getAsJsonObject("default_attachment").deepCopy();
        var category = readString(json, "category", "other");
        // When collection_category is absent, the category picks the default: category "back"
        // gives "backpacks", and an unknown or missing category (read as "other") gives "other".
        var fallbackCollectionCategory = switch (category) {
            case "head" -> "hats";
            case "back" -> "backpacks";
            case "hand" -> "instruments";
            default -> "other";
        };
        var id = readString(json, "id", "");
        var packId = readString(json, "pack_id", "default");
        var name = readString(json, "name", "Без названия");
        var packName = readString(json, "pack_name", packId);
        // A table name keyed by id replaces the JSON name whenever the id is listed; the JSON
        // name, or the placeholder, survives only for unlisted ids. Pack names work the same way,
        // and pack_name falls back to the pack id, so an entry with no pack fields shows
        // "default".
        return new CosmeticEntry(
                id,
                CosmeticLocalization.itemName(id, name),
                category,
                readString(json, "slot", "NONE"),
                readString(json, "rarity", "common"),
                readString(json, "permission", ""),
                readBoolean(json, "dyeable", false),
                readInt(json, "custom_model_data", 0),
                readString(json, "config", ""),
                readString(json, "model", ""),
                readString(json, "texture", ""),
                readString(json, "icon", ""),
                readString(json, "alternate_model", ""),
                attachment,
                packId,
                CosmeticLocalization.packName(packId, packName),
                readString(json, "collection_category", fallbackCollectionCategory)
        );
    }

    public String categoryLabel() {
        return switch (category) {
            case "head" -> "\u0413\u043e\u043b\u043e\u0432\u0430";
            case "back" -> "Спина";
            case "hand" -> "Руки";
            default -> "Другое";
        };
    }

    public String collectionCategoryLabel() {
        return switch (collectionCategory) {
            case "hats" -> "Шляпы";
            case "backpacks" -> "Рюкзаки";
            case "instruments" -> "Инструменты";
            default -> "Косметика";
        };
    }

    public String slotLabel() {
        return switch (slot) {
            case "HELMET" -> "Головной убор";
            case "BACKPACK" -> "На спину";
            case "OFFHAND" -> "В руку";
            // Unrecognized slots, including the "NONE" default, are shown as the raw code.
            default -> slot;
        };
    }

    /**
     * Absent keys, JSON null and values Gson can't read as text, such as an object, all give the
     * fallback; a number comes back in its text form.
     */
    private static String readString(JsonObject json, String key, String fallback) {
        if (json == null || !json.has(key) || json.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return json.get(key).getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean readBoolean(JsonObject json, String key, boolean fallback) {
        if (json == null || !json.has(key) || json.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return json.get(key).getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A non-numeric string makes getAsInt throw, so custom_model_data becomes 0 rather than
     * failing the whole entry.
     */
    private static int readInt(JsonObject json, String key, int fallback) {
        if (json == null || !json.has(key) || json.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return json.get(key).getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
