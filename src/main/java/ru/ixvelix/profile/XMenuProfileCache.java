/*
 * Keeps one pretty-printed JSON file per account UUID, holding the last battle pass state,
 * cosmetic catalog, owned list, selection and tint colors. Each save method only builds its part
 * and passes a change to update, which reads the active account's file, applies the change and
 * writes the whole file back, so every save keeps the keys the others wrote. activate must run
 * first, because until it sets an account every save is dropped. restoreLast goes the other way:
 * it reads a given account's file and pushes each present section into the battle pass, catalog,
 * selection and color stores.
 */
package ru.ixvelix.profile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import ru.ixvelix.battlepass.BattlePassNetwork;
import ru.ixvelix.cosmetics.CosmeticCatalog;
import ru.ixvelix.cosmetics.CosmeticColorCache;
import ru.ixvelix.cosmetics.CosmeticEntry;
import ru.ixvelix.cosmetics.CosmeticSelectionStore;

/**
 * Local cache of the last battle pass and cosmetics received, one file per account under
 * config/xcore/profiles, so the main menu can show them while no server is connected.
 */
public final class XMenuProfileCache {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once, when the class loads, under the Fabric config folder.
     */
    private static final Path DIRECTORY = FabricLoader.getInstance().getConfigDir().resolve("xcore").resolve("profiles");
    /** The account the save calls write to; set on join. */
    private static volatile UUID activeAccount;

    private XMenuProfileCache() {}

    public static void activate(Minecraft client) {
        // A missing game profile clears the account, which turns every later save into a no-op.
        activeAccount = client.getGameProfile() == null ? null : client.getGameProfile().id();
    }

    public static void saveBattlePass(BattlePassNetwork.State state) {
        JsonObject battlePass = new JsonObject();
        battlePass.addProperty("active", state.active());
        battlePass.addProperty("season_title", state.seasonTitle());
        battlePass.addProperty("level", state.level());
        battlePass.addProperty("max_level", state.maxLevel());
        battlePass.addProperty("premium", state.premium());
        battlePass.addProperty("enrolled", state.enrolled());
        battlePass.addProperty("next_level_at", state.nextLevelAt());
        battlePass.addProperty("progress_millis", state.progressMillis());
        // add replaces any earlier battle_pass object; the other keys in the file stay as they
        // were read.
        update(profile -> profile.add("battle_pass", battlePass));
    }

    public static void saveCosmetics(JsonArray catalog, JsonArray owned, Map<String, String> selected, Map<String, Integer> colors) {
        update(profile -> {
            // The profile holds deep copies, not the caller's arrays.
            profile.add("catalog", catalog.deepCopy());
            profile.add("owned", owned.deepCopy());
            putEquipped(profile, selected, colors);
        });
    }

    public static void saveEquipped(Map<String, String> selected, Map<String, Integer> colors) {
        // Rewrites only selected and tint_colors, keeping the stored catalog, owned list and
        // battle pass.
        update(profile -> putEquipped(profile, selected, colors));
    }

    /** Brings back what was last saved for this account; an account with no file changes nothing. */
    public static void restoreLast(UUID accountId) {
        // Reads by the id passed in, not by the active account. A missing or unreadable file
        // returns before any store is touched.
        JsonObject profile = read(accountId);
        if (profile == null) return;
        if (profile.has("battle_pass") && profile.get("battle_pass").isJsonObject()) {
            BattlePassNetwork.restoreCachedState(profile.getAsJsonObject("battle_pass"));
        }
        if (profile.has("catalog") && profile.get("catalog").isJsonArray()) {
            CosmeticCatalog.INSTANCE.restoreCachedCatalog(profile.getAsJsonArray("catalog"),
                    profile.has("owned") && profile.get("owned").isJsonArray() ? profile.getAsJsonArray("owned") : new JsonArray());
        }
        // When a file exists, the selection and colors are always restored, as empty maps if their
        // keys are missing or not objects. Entries whose value is not a primitive are skipped.
        Map<String, String> selected = new LinkedHashMap<>();
        JsonObject selectedJson = object(profile, "selected");
        for (String category : selectedJson.keySet()) {
            if (selectedJson.get(category).isJsonPrimitive()) selected.put(category, selectedJson.get(category).getAsString());
        }
        CosmeticSelectionStore.restoreCachedSelection(selected);
        CosmeticColorCache.restoreCachedColors(accountId, CosmeticColorCache.parseTintColors(object(profile, "tint_colors")));
    }

    /** The equipped items that the catalog knows, for the main menu's preview. */
    public static List<CosmeticEntry> getEquippedCosmetics() {
        // Each selected id is looked up in the catalog in snapshot order, and ids the catalog does
        // not know drop out instead of giving null entries.
        return CosmeticSelectionStore.snapshot().values().stream()
                .map(CosmeticCatalog.INSTANCE::findById)
                .filter(Objects::nonNull)
                .toList();
    }

    private static void putEquipped(JsonObject profile, Map<String, String> selected, Map<String, Integer> colors) {
        JsonObject selectedJson = new JsonObject();
        selected.forEach(selectedJson::addProperty);
        JsonObject colorsJson = new JsonObject();
        // Keeps the low 24 bits as six hex digits, so alpha is dropped: 0xFF12AB34 is stored as
        // #12AB34.
        colors.forEach((id, rgb) -> colorsJson.addProperty(id, String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF)));
        profile.add("selected", selectedJson);
        profile.add("tint_colors", colorsJson);
    }

    private static JsonObject object(JsonObject profile, String key) {
        // Returns a fresh empty object for a missing or wrongly typed key, so callers can iterate
        // without checks.
        return profile.has(key) && profile.get(key).isJsonObject() ? profile.getAsJsonObject(key) : new JsonObject();
    }

    /** Read, change and write the active account's file; without an active account nothing is kept. */
    private static synchronized void update(Consumer<JsonObject> change) {
        // The field is read once, so a concurrent activate cannot make the read and the write
        // target different files.
        UUID account = activeAccount;
        if (account == null) return;
        JsonObject profile = read(account);
        // A missing or unreadable file starts an empty profile. In the unreadable case, the write
        // then replaces that file with only this change.
        if (profile == null) profile = new JsonObject();
        change.accept(profile);
        try {
            // The folder is created on every write, so a deleted folder comes back. A failed write
            // is only printed.
            Files.createDirectories(DIRECTORY);
            Files.writeString(file(account), GSON.toJson(profile), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            System.err.println("[XMenu] Не удалось сохранить кэш профиля: " + exception.getMessage());
        }
    }

    /**
     * Synchronized on the same class lock as update, which calls it while already holding that
     * lock.
     */
    private static synchronized JsonObject read(UUID account) {
        if (account == null || !Files.isRegularFile(file(account))) return null;
        try {
            // JSON that is not an object throws IllegalStateException from getAsJsonObject, which
            // is caught below along with syntax errors, so callers only ever see null.
            return JsonParser.parseString(Files.readString(file(account), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException exception) {
            System.err.println("[XMenu] Не удалось прочитать кэш профиля: " + exception.getMessage());
            return null;
        }
    }

    private static Path file(UUID account) {
        return DIRECTORY.resolve(account + ".json");
    }
}
