/*
 * Keeps the client's copy of battle pass progress in step with the server over two custom payload
 * channels that carry UTF-8 JSON. Joining sets a flag, and the next client tick that can send
 * delivers a HELLO. The server answers with SYNC packets, which handle parses into an immutable
 * State, merging split packets through acceptSyncPart first. That State replaces the shared
 * volatile field and is saved to the profile cache. Disconnecting clears pending assemblies,
 * resets the state and restores a cached profile, and CLAIM requests go out carrying the same
 * protocol number.
 */
package ru.ixvelix.battlepass;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import ru.ixvelix.profile.XMenuProfileCache;

public final class BattlePassNetwork {
    private static final Gson GSON = new Gson();
    /**
     * Sent in every outgoing message; an incoming SYNC whose protocol differs is ignored.
     */
    private static final int PROTOCOL = 1;
    /**
     * Replaced as a whole rather than mutated, so a caller of state() sees one consistent
     * snapshot; volatile makes each new reference visible to other threads.
     */
    private static volatile State state = State.empty("Подключись к серверу с XCosmetics");
    /**
     * Set on join and cleared once a HELLO goes out; it is touched only inside callbacks that run
     * on the client thread.
     */
    private static boolean needsHello;
    /**
     * Keyed by sync_id; insertion order makes the first key the oldest unfinished assembly when
     * evicting.
     */
    private static final Map<String, SyncAssembly> pendingSync = new LinkedHashMap<>();

    private BattlePassNetwork() {}

    public static void initialize() {
        PayloadTypeRegistry.clientboundPlay().register(S2CPayload.TYPE, S2CPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SPayload.TYPE, C2SPayload.CODEC);
        // Decoding to a string happens on the network side, while handle is deferred onto the
        // client thread with execute, so pendingSync and state updates run there.
        ClientPlayNetworking.registerGlobalReceiver(S2CPayload.TYPE, (payload, context) -> context.client().execute(() -> handle(new String(payload.data(), StandardCharsets.UTF_8))));
        // The HELLO is not sent here; it waits for the tick hook, which requires a player and a
        // sendable channel.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(() -> {
            XMenuProfileCache.activate(client);
            state = State.empty("Загрузка боевого пропуска...");
            needsHello = true;
        }));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
            needsHello = false;
            pendingSync.clear();
            state = State.empty("Подключись к серверу с XCosmetics");
            // The profile restore is skipped when the client has no game profile.
            if (client.getGameProfile() != null) XMenuProfileCache.restoreLast(client.getGameProfile().id());
        }));
        // needsHello is cleared only when sendHello returns true, so a failed attempt is retried
        // on the next tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> { if (needsHello && client.player != null && ClientPlayNetworking.canSend(C2SPayload.TYPE) && sendHello()) needsHello = false; });
    }

    /**
     * If the channel cannot be sent on, the state is replaced by an empty one carrying an
     * unsupported-server status.
     */
    public static void requestSync() { if (!sendHello()) state = State.empty("Сервер не поддерживает Battle Pass или XCosmetics не установлен"); }
    /**
     * Returns false without sending for a level below 1 or a closed channel; true only means the
     * message was sent.
     */
    public static boolean claimReward(int levelNumber, boolean premium) {
        if (levelNumber < 1 || !ClientPlayNetworking.canSend(C2SPayload.TYPE)) return false;
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "CLAIM");
        payload.addProperty("protocol", PROTOCOL);
        payload.addProperty("level", levelNumber);
        payload.addProperty("premium", premium);
        ClientPlayNetworking.send(new C2SPayload(GSON.toJson(payload).getBytes(StandardCharsets.UTF_8)));
        return true;
    }

    /**
     * HELLO carries just type and protocol; the return value tells callers whether it could be
     * sent.
     */
    private static boolean sendHello() {
        if (!ClientPlayNetworking.canSend(C2SPayload.TYPE)) return false;
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "HELLO");
        payload.addProperty("protocol", PROTOCOL);
        ClientPlayNetworking.send(new C2SPayload(GSON.toJson(payload).getBytes(StandardCharsets.UTF_8)));
        return true;
    }

    private static void handle(String json) {
        try {
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            // Packets missing type or protocol, with another protocol number, or of another type
            // leave state untouched; a protocol that is not a number throws and lands in the
            // catch.
            if (root == null || !root.has("type") || !root.has("protocol") || root.get("protocol").getAsInt() != PROTOCOL || !"SYNC".equals(root.get("type").getAsString())) return;
            // Only packets with all three split fields go through assembly; a packet lacking any
            // of them is treated as complete on its own.
            if (root.has("sync_id") && root.has("part_index") && root.has("part_count")) {
                root = acceptSyncPart(root);
                if (root == null) return;
            }
            List<LevelReward> levels = new ArrayList<>();
            // A missing or non-array levels field yields an empty level list.
            JsonArray array = root.has("levels") && root.get("levels").isJsonArray() ? root.getAsJsonArray("levels") : new JsonArray();
            for (JsonElement element : array) {
                if (!element.isJsonObject()) continue;
                JsonObject object = element.getAsJsonObject();
                // A missing level number falls back to position: with two levels already parsed,
                // the next one becomes 2 + 1 = 3; non-object elements are skipped and do not
                // count.
                levels.add(new LevelReward(object.has("level") ? object.get("level").getAsInt() : levels.size() + 1, read(object, "free_reward_id"), read(object, "free_reward_name"), read(object, "premium_reward_id"), read(object, "premium_reward_name"), object.has("free_claimed") && object.get("free_claimed").getAsBoolean(), object.has("premium_claimed") && object.get("premium_claimed").getAsBoolean()));
            }
            Map<String, PreviewTransform> previews = parsePreviewSettings(root);
            // max_level defaults to the number of parsed levels, and status is empty for live
            // data; the copies make the snapshot immutable.
            state = new State(root.has("active") && root.get("active").getAsBoolean(), read(root, "season_title"), root.has("level") ? root.get("level").getAsInt() : 0, root.has("max_level") ? root.get("max_level").getAsInt() : levels.size(), root.has("premium") && root.get("premium").getAsBoolean(), root.has("enrolled") && root.get("enrolled").getAsBoolean(), root.has("next_level_at") ? root.get("next_level_at").getAsLong() : 0L, root.has("progress_millis") ? root.get("progress_millis").getAsLong() : 0L, root.has("progress_paused") && root.get("progress_paused").getAsBoolean(), List.copyOf(levels), Map.copyOf(previews), "");
            XMenuProfileCache.saveBattlePass(state);
        } catch (Exception exception) { state = State.empty("Не удалось прочитать данные Battle Pass"); System.err.println("[XCore-BattlePass] Invalid server packet: " + exception.getMessage()); }
    }

    // Collects one part of a split SYNC packet; returns the merged packet once every part has arrived, otherwise null.
    private static JsonObject acceptSyncPart(JsonObject root) {
        // read gives an empty string for a missing id, so the blank check also rejects absent ids.
        String syncId = read(root, "sync_id");
        int partIndex = root.get("part_index").getAsInt();
        int partCount = root.get("part_count").getAsInt();
        // For part_count 4, only indexes 0 to 3 are accepted; the cap of 128 bounds the size of
        // the parts array.
        if (syncId.isBlank() || partCount < 1 || partCount > 128 || partIndex < 0 || partIndex >= partCount) return null;
        // The first part seen for an id creates the assembly, and its deep copy supplies every
        // top-level field of the merged result; later parts contribute only their levels.
        SyncAssembly assembly = pendingSync.computeIfAbsent(syncId, ignored -> new SyncAssembly(partCount, root.deepCopy()));
        // A part whose part_count disagrees with the first one discards the whole assembly.
        if (assembly.count != partCount) { pendingSync.remove(syncId); return null; }
        // A repeated index is ignored, so received counts distinct parts only.
        if (assembly.parts[partIndex] == null) {
            JsonArray partLevels = root.has("levels") && root.get("levels").isJsonArray() ? root.getAsJsonArray("levels") : new JsonArray();
            assembly.parts[partIndex] = partLevels.deepCopy();
            assembly.received++;
        }
        // Drops the oldest unfinished assembly when too many are pending.
        if (pendingSync.size() > 8) {
            String oldest = pendingSync.keySet().iterator().next();
            // The current id is never evicted even when oldest, and at most one assembly is
            // removed per call.
            if (!oldest.equals(syncId)) pendingSync.remove(oldest);
        }
        if (assembly.received != assembly.count) return null;
        JsonObject complete = assembly.metadata.deepCopy();
        JsonArray levels = new JsonArray();
        // Parts are joined in index order, not arrival order: if part 1 arrives before part 0,
        // part 0's levels still come first.
        for (JsonArray part : assembly.parts) for (JsonElement element : part) levels.add(element.deepCopy());
        complete.add("levels", levels);
        // The split fields are stripped so the merged object reads like a single unsplit packet.
        complete.remove("sync_id");
        complete.remove("part_index");
        complete.remove("part_count");
        pendingSync.remove(syncId);
        return complete;
    }

    /**
     * A missing or null key, or a value that cannot be read as a string, such as an object,
     * becomes an empty string.
     */
    private static String read(JsonObject object, String key) { try { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : ""; } catch (RuntimeException ignored) { return ""; } }

    /**
     * The result always holds exactly the head, hand and back entries, with missing fields filled
     * by offset 0, scale 1 and rotation 0, matching PreviewTransform.defaults().
     */
    private static Map<String, PreviewTransform> parsePreviewSettings(JsonObject root) {
        Map<String, PreviewTransform> result = new LinkedHashMap<>();
        JsonObject settings = root.has("preview_settings") && root.get("preview_settings").isJsonObject() ? root.getAsJsonObject("preview_settings") : new JsonObject();
        for (String key : List.of("head", "hand", "back")) {
            JsonObject object = settings.has(key) && settings.get(key).isJsonObject() ? settings.getAsJsonObject(key) : new JsonObject();
            result.put(key, new PreviewTransform(readFloat(object, "offset_x", 0.0F), readFloat(object, "offset_y", 0.0F), readFloat(object, "scale", 1.0F), readFloat(object, "rotation_x", 0.0F), readFloat(object, "rotation_y", 0.0F), readFloat(object, "rotation_z", 0.0F)));
        }
        return result;
    }

    /**
     * A missing, null or non-numeric value returns the fallback instead of throwing.
     */
    private static float readFloat(JsonObject object, String key, float fallback) {
        try { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsFloat() : fallback; } catch (RuntimeException ignored) { return fallback; }
    }

    public static void restoreCachedState(JsonObject cache) {
        if (cache == null || cache.size() == 0) return;
        // The cached state has no levels or previews, forces progressPaused to true, defaults
        // max_level to 0 and carries a cache status; on a malformed entry the previous state stays
        // and only a log line is written.
        try { state = new State(cache.has("active") && cache.get("active").getAsBoolean(), read(cache, "season_title"), cache.has("level") ? cache.get("level").getAsInt() : 0, cache.has("max_level") ? cache.get("max_level").getAsInt() : 0, cache.has("premium") && cache.get("premium").getAsBoolean(), cache.has("enrolled") && cache.get("enrolled").getAsBoolean(), cache.has("next_level_at") ? cache.get("next_level_at").getAsLong() : 0L, cache.has("progress_millis") ? cache.get("progress_millis").getAsLong() : 0L, true, List.of(), Map.of(), "Данные из локального кэша"); }
        catch (RuntimeException exception) { System.err.println("[XCore-BattlePass] Не удалось восстановить кэш: " + exception.getMessage()); }
    }

    public static State state() { return state; }
    /**
     * parts has one slot per expected part; received counts the filled slots and reaching count
     * completes the merge.
     */
    private static final class SyncAssembly { final int count; final JsonObject metadata; final JsonArray[] parts; int received; SyncAssembly(int count, JsonObject metadata) { this.count = count; this.metadata = metadata; this.parts = new JsonArray[count]; } }
    public record PreviewTransform(float offsetX, float offsetY, float scale, float rotationX, float rotationY, float rotationZ) { public static PreviewTransform defaults() { return new PreviewTransform(0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F); } }
    public record LevelReward(int level, String freeRewardId, String freeRewardName, String premiumRewardId, String premiumRewardName, boolean freeClaimed, boolean premiumClaimed) {}
    /**
     * empty reports zero levels, an inactive season and paused progress, carrying only the given
     * status text.
     */
    public record State(boolean active, String seasonTitle, int level, int maxLevel, boolean premium, boolean enrolled, long nextLevelAt, long progressMillis, boolean progressPaused, List<LevelReward> levels, Map<String, PreviewTransform> previewSettings, String status) { static State empty(String status) { return new State(false, "Боевой пропуск", 0, 0, false, false, 0L, 0L, true, List.of(), Map.of(), status); } }
    /**
     * The codec copies every remaining readable byte with no length prefix, so the whole packet
     * body is the JSON text.
     */
    public record S2CPayload(byte[] data) implements CustomPacketPayload { public static final Type<S2CPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("xcore", "battlepass_s2c")); public static final StreamCodec<RegistryFriendlyByteBuf, S2CPayload> CODEC = new StreamCodec<>() { @Override public S2CPayload decode(RegistryFriendlyByteBuf buffer) { byte[] data = new byte[buffer.readableBytes()]; buffer.readBytes(data); return new S2CPayload(data); } @Override public void encode(RegistryFriendlyByteBuf buffer, S2CPayload payload) { buffer.writeBytes(payload.data()); } }; @Override public Type<? extends CustomPacketPayload> type() { return TYPE; } }
    /**
     * Outgoing messages use the same unprefixed framing as the incoming payload.
     */
    public record C2SPayload(byte[] data) implements CustomPacketPayload { public static final Type<C2SPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("xcore", "battlepass_c2s")); public static final StreamCodec<RegistryFriendlyByteBuf, C2SPayload> CODEC = new StreamCodec<>() { @Override public C2SPayload decode(RegistryFriendlyByteBuf buffer) { byte[] data = new byte[buffer.readableBytes()]; buffer.readBytes(data); return new C2SPayload(data); } @Override public void encode(RegistryFriendlyByteBuf buffer, C2SPayload payload) { buffer.writeBytes(payload.data()); } }; @Override public Type<? extends CustomPacketPayload> type() { return TYPE; } }
}
