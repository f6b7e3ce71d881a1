/*
 * Client half of a JSON message protocol that runs over two custom payload channels to a cosmetics
 * server plugin. Incoming payload bytes are decoded as UTF-8 JSON on the client thread and
 * dispatched by their "type" field. Outgoing requests are built by packet() with type and
 * protocol, then sent through send(). A catalog sync arrives as SYNC_START, then indexed
 * CATALOG_PART, OWNED_PART and PLAYERS_PART messages, then SYNC_END; the parts are gathered in
 * catalogAssembly and applied only when all declared parts are present. Asset packs stream as
 * ASSET_BEGIN, sequential ASSET_CHUNK and ASSET_END, are tracked per id in TRANSFERS and are
 * installed on one background thread.
 */
package ru.ixvelix.cosmetics;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import ru.ixvelix.XMenuClient;
import ru.ixvelix.profile.XMenuProfileCache;

public final class CosmeticNetwork {
    private static final Gson GSON = new Gson();
    /**
     * Every outgoing packet carries this value, and incoming messages with any other protocol
     * number are dropped without a log line, so client and server must change it together.
     */
    private static final int PROTOCOL = 4;
    /**
     * Upper bound for the size declared in ASSET_BEGIN: 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    private static final int MAX_ASSET_BYTES = 8 * 1024 * 1024;
    /**
     * Ids that have an ASSET_REQUEST in flight or an install done this session; requestAsset skips
     * ids already here, and each failure path removes the id so it can be requested again. It is a
     * concurrent set because the IO thread also removes ids.
     */
    private static final Set<String> REQUESTED_ASSETS = ConcurrentHashMap.newKeySet();
    /**
     * In-progress downloads keyed by cosmetic id; a new ASSET_BEGIN for the same id replaces the
     * earlier transfer and its buffered bytes.
     */
    private static final Map<String, AssetTransfer> TRANSFERS = new ConcurrentHashMap<>();
    /**
     * A single daemon thread, so asset pack installs run one at a time, off the client thread, and
     * do not keep the JVM alive on exit.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "XCore-Cosmetic-Packs");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Armed on join and consumed by the end-of-tick handler, which sends the first HELLO once a
     * player exists and the channel can send.
     */
    private static boolean needsHello;
    /**
     * Time in milliseconds of the last successful HELLO, read by requestCatalog's 5-second
     * throttle; 0 means none has been sent since the last join or disconnect.
     */
    private static long lastHelloSentAt;
    /**
     * Non-null only between an accepted SYNC_START and the next SYNC_END.
     */
    private static CatalogAssembly catalogAssembly;
    /**
     * UUID under which the server keys the local player's state, which can differ from the
     * client's player UUID; it comes from player_uuid in SYNC_START or from the uuid of a SET_OK
     * or CLEAR_OK confirmation.
     */
    private static UUID serverPlayerUuid;

    private CosmeticNetwork() {
    }

    /**
     * Registers both payload types before the receiver that uses them, so it must run once at
     * startup, before any server connection.
     */
    public static void initialize() {
        PayloadTypeRegistry.clientboundPlay().register(S2CPayload.TYPE, S2CPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SPayload.TYPE, C2SPayload.CODEC);

        // The receiver only converts bytes to a string and hands off to the client thread, so all
        // message handling and the static state it changes are touched there, not on the network
        // thread.
        ClientPlayNetworking.registerGlobalReceiver(S2CPayload.TYPE, (payload, context) ->
            context.client().execute(() -> handleServerMessage(new String(payload.data(), StandardCharsets.UTF_8))));

        // Join resets every cosmetic cache and arms needsHello instead of sending HELLO at once,
        // because the server channel may not be sendable yet at this point.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(() -> {
            XMenuProfileCache.activate(client);
            CosmeticStateCache.clear();
            CosmeticColorCache.clear();
            CosmeticSelectionStore.clear();
            CosmeticCatalog.INSTANCE.beginServerSession();
            REQUESTED_ASSETS.clear();
            TRANSFERS.clear();
            catalogAssembly = null;
            serverPlayerUuid = null;
            CosmeticPreviewWidget.resetServerPreviewTransform();
            lastHelloSentAt = 0L;
            needsHello = true;
        }));
        // Disconnect clears the same state as join, also drops preview overrides and rendered
        // models, and restores the last stored profile for the account's id.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
            needsHello = false;
            lastHelloSentAt = 0L;
            REQUESTED_ASSETS.clear();
            TRANSFERS.clear();
            catalogAssembly = null;
            serverPlayerUuid = null;
            CosmeticPreviewWidget.resetServerPreviewTransform();
            CosmeticStateCache.clear();
            CosmeticColorCache.clear();
            CosmeticSelectionStore.clear();
            CosmeticCatalog.INSTANCE.beginServerSession();
            CosmeticCatalog.INSTANCE.setWaitingStatus("Подключись к серверу с XCosmetics");
            CosmeticRenderLayer.clearPreviewOverrides();
            CosmeticModelRenderer.releaseAll();
            if (client.getGameProfile() != null) {
                XMenuProfileCache.restoreLast(client.getGameProfile().id());
            }
        }));

        // After one attempt with a sendable channel, needsHello is cleared, so this path sends
        // HELLO at most once per join; later retries go through requestCatalog.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!needsHello || client.player == null) {
                return;
            }
            if (ClientPlayNetworking.canSend(C2SPayload.TYPE)) {
                if (send(packet("HELLO"))) {
                    lastHelloSentAt = System.currentTimeMillis();
                }
                needsHello = false;
            }
        });
    }

    /**
     * Example of the throttle: while loading, with the last HELLO at 10,000 ms, a call at 13,000
     * returns (3,000 < 5,000) but a call at 16,000 resends. When not loading, it resends
     * regardless of time, after resetting the catalog session.
     */
    public static void requestCatalog() {
        // Не спамим HELLO: повторно отправляем, только если каталога ещё нет
        // и с прошлой попытки во время загрузки прошло достаточно времени.
        if (CosmeticCatalog.INSTANCE.hasServerCatalog()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (CosmeticCatalog.INSTANCE.isLoading() && now - lastHelloSentAt < 5_000L) {
            return;
        }

        CosmeticCatalog.INSTANCE.beginServerSession();

        if (send(packet("HELLO"))) {
            lastHelloSentAt = now;
            needsHello = false;
        } else {
            // send only fails here when the server has not opened the cosmetics channel.
            CosmeticCatalog.INSTANCE.setWaitingStatus("Сервер не поддерживает XCosmetics или плагин не установлен");
        }
    }

    /**
     * Returns false for null or unowned entries; true only means the SET packet was handed to the
     * network, and equipped state changes when the server answers with SET_OK or UPDATE.
     */
    public static boolean setSelection(CosmeticEntry entry) {
        if (entry == null) {
            return false;
        }

        // Не отправляем выбор косметики, которой игрок не владеет.
        if (!CosmeticCatalog.INSTANCE.isOwned(entry.id())) {
            return false;
        }

        JsonObject request = packet("SET");
        request.addProperty("category", entry.category());
        request.addProperty("id", entry.id());
        return send(request);
    }

    /**
     * Blank or null categories are rejected locally; otherwise the result is the same as send's.
     */
    public static boolean clearSelection(String category) {
        if (category == null || category.isBlank()) {
            return false;
        }

        JsonObject request = packet("CLEAR");
        request.addProperty("category", category);
        return send(request);
    }


    /**
     * Only dyeable, owned entries can be tinted; anything else returns false without sending.
     */
    public static boolean setTintColor(CosmeticEntry entry, int rgb) {
        if (entry == null || !entry.dyeable() || !CosmeticCatalog.INSTANCE.isOwned(entry.id())) {
            return false;
        }

        // Keeps the low 24 bits, so alpha or sign bits are dropped: 0x12ABCDEF becomes 0xABCDEF
        // and is sent as "#ABCDEF".
        int safeRgb = rgb & 0xFFFFFF;
        JsonObject request = packet("SET_COLOR");
        request.addProperty("id", entry.id());
        request.addProperty("color", String.format(Locale.ROOT, "#%06X", safeRgb));
        if (!send(request)) {
            return false;
        }

        // После успешной отправки цвет сразу применяется локально.
        CosmeticColorCache.setLocal(entry.id(), safeRgb);
        return true;
    }

    /**
     * Public entry for the preview UI; a null entry does nothing.
     */
    public static void requestPreviewAsset(CosmeticEntry entry) {
        if (entry != null) {
            requestAsset(entry.id());
        }
    }

    /**
     * Ignored while the catalog is loading, because findById and hasAssets need the finished
     * catalog. Unknown ids and installed assets are skipped. The add-then-send order makes
     * duplicate calls send once, and the id is released again if the send fails.
     */
    private static void requestAsset(String id) {
        if (id == null || id.isBlank() || CosmeticCatalog.INSTANCE.isLoading()) {
            return;
        }

        CosmeticEntry entry = CosmeticCatalog.INSTANCE.findById(id);
        if (entry == null) {
            return;
        }

        // Ресурсы уже установлены локально — новый запрос не нужен.
        if (CosmeticCatalog.INSTANCE.hasAssets(entry)) {
            return;
        }

        if (!REQUESTED_ASSETS.add(id)) {
            return;
        }
        JsonObject request = packet("ASSET_REQUEST");
        request.addProperty("id", id);
        if (!send(request)) {
            REQUESTED_ASSETS.remove(id);
        }
    }

    /**
     * Base object for every request: the "type" string plus the PROTOCOL number.
     */
    private static JsonObject packet(String type) {
        JsonObject object = new JsonObject();
        object.addProperty("type", type);
        object.addProperty("protocol", PROTOCOL);
        return object;
    }

    /**
     * Returns false only when the server has not registered the client-to-server channel;
     * otherwise the JSON is sent as raw UTF-8 bytes and true is returned. Only SET and CLEAR
     * requests are logged.
     */
    private static boolean send(JsonObject object) {
        String packetType = object != null && object.has("type") ? object.get("type").getAsString() : "<unknown>";
        if (!ClientPlayNetworking.canSend(C2SPayload.TYPE)) {
            return false;
        }

        byte[] data = GSON.toJson(object).getBytes(StandardCharsets.UTF_8);

        if ("SET".equals(packetType) || "CLEAR".equals(packetType)) {
            XMenuClient.LOGGER.info("Отправка запроса XCosmetics: {}", GSON.toJson(object));
        }

        ClientPlayNetworking.send(new C2SPayload(data));
        return true;
    }

    /**
     * Drops messages without type or protocol, or with another protocol number. Any exception from
     * malformed JSON, missing fields or bad UUIDs is caught here and logged with the packet type,
     * so one bad message does not break later ones. Unknown types are ignored.
     */
    private static void handleServerMessage(String json) {
        String packetType = "<unparsed>";
        try {
            JsonObject message = GSON.fromJson(json, JsonObject.class);
            if (message == null || !message.has("type") || !message.has("protocol")) {
                return;
            }

            packetType = message.get("type").getAsString();
            int protocol = message.get("protocol").getAsInt();
            if (protocol != PROTOCOL) {
                return;
            }

            switch (packetType) {
                case "SYNC_START" -> beginCatalogSync(message);
                case "CATALOG_PART" -> addCatalogPart(message);
                case "OWNED_PART" -> addOwnedPart(message);
                case "PLAYERS_PART" -> addPlayersPart(message);
                case "SYNC_END" -> finishCatalogSync(message);
                case "UPDATE" -> handleUpdate(message, false);
                // SET_OK and CLEAR_OK pass confirmation=true, which makes handleUpdate apply the
                // state to the local player even when the server's uuid differs from the client's.
                case "SET_OK" -> {
                    XMenuClient.LOGGER.info("Получено подтверждение экипировки XCosmetics");
                    handleUpdate(message, true);
                }
                case "CLEAR_OK" -> {
                    XMenuClient.LOGGER.info("Получено подтверждение снятия XCosmetics");
                    handleUpdate(message, true);
                }
                // A missing or malformed uuid throws and is logged by the catch below.
                case "REMOVE" -> CosmeticStateCache.remove(UUID.fromString(message.get("uuid").getAsString()));
                case "REJECT" -> {
                    String reason = message.has("message")
                        ? message.get("message").getAsString()
                        : "Операция отклонена";
                    XMenuClient.LOGGER.warn("Сервер отклонил запрос XCosmetics: {}", reason);
                    showMessage(reason);
                }
                case "ASSET_BEGIN" -> handleAssetBegin(message);
                case "ASSET_CHUNK" -> handleAssetChunk(message);
                case "ASSET_END" -> handleAssetEnd(message);
                // Releases the id so a later requestAsset can try again, and shows the failing id
                // in the catalog status.
                case "ASSET_ERROR" -> {
                    String id = message.has("id") ? message.get("id").getAsString() : "";
                    REQUESTED_ASSETS.remove(id);
                    String assetError = message.has("message") ? message.get("message").getAsString() : "<no message>";
                    CosmeticCatalog.INSTANCE.setWaitingStatus("Не удалось загрузить модель: " + id);
                }
                default -> {
                }
            }
        } catch (Exception exception) {
            XMenuClient.LOGGER.error("Не удалось обработать пакет XCosmetics (type={})", packetType, exception);
        }
    }

    /**
     * Each part count must lie in 0..10,000; otherwise the message is ignored and no assembly is
     * created, so the following parts and SYNC_END are dropped too.
     */
    private static void beginCatalogSync(JsonObject message) {
        int catalogParts = message.get("catalog_parts").getAsInt();
        int ownedParts = message.get("owned_parts").getAsInt();
        int playerParts = message.get("player_parts").getAsInt();
        if (catalogParts < 0 || catalogParts > 10_000 || ownedParts < 0 || ownedParts > 10_000
            || playerParts < 0 || playerParts > 10_000) {
            return;
        }

        // Missing values fall back to scale 0.88 and offset (0, -0.22, 0), per element. For
        // example, "offset": [0.1] gives (0.1, -0.22, 0).
        JsonObject previewJson = message.has("preview_player") && message.get("preview_player").isJsonObject()
            ? message.getAsJsonObject("preview_player") : new JsonObject();
        float scale = previewJson.has("scale") ? previewJson.get("scale").getAsFloat() : 0.88F;
        JsonArray offset = previewJson.has("offset") && previewJson.get("offset").isJsonArray()
            ? previewJson.getAsJsonArray("offset") : new JsonArray();
        float offsetX = offset.size() > 0 ? offset.get(0).getAsFloat() : 0.0F;
        float offsetY = offset.size() > 1 ? offset.get(1).getAsFloat() : -0.22F;
        float offsetZ = offset.size() > 2 ? offset.get(2).getAsFloat() : 0.0F;
        CosmeticPreviewWidget.setServerPreviewTransform(scale, offsetX, offsetY, offsetZ);

        // With a catalog already present, the catalog is refreshed in place and player caches are
        // kept; otherwise all caches start over. Pending requests and transfers are dropped either
        // way, so assets are requested again after the sync.
        boolean refreshingExistingCatalog = CosmeticCatalog.INSTANCE.hasServerCatalog();
        REQUESTED_ASSETS.clear();
        TRANSFERS.clear();
        if (refreshingExistingCatalog) {
            // Каталог уже получен: обновляем его, не сбрасывая текущее состояние.
            CosmeticCatalog.INSTANCE.beginServerRefresh();
        } else {
            CosmeticStateCache.clear();
            CosmeticColorCache.clear();
            CosmeticSelectionStore.clear();
            CosmeticCatalog.INSTANCE.beginServerSession();
        }
        // An invalid player_uuid is logged and the sync goes on without a self UUID, and
        // serverPlayerUuid keeps its earlier value.
        UUID selfPlayerUuid = null;
        try {
            if (message.has("player_uuid") && !message.get("player_uuid").isJsonNull()) {
                selfPlayerUuid = UUID.fromString(message.get("player_uuid").getAsString());
                serverPlayerUuid = selfPlayerUuid;
            }
        } catch (RuntimeException exception) {
            XMenuClient.LOGGER.warn("XCosmetics SYNC_START contains an invalid player_uuid", exception);
        }
        JsonObject selfSelection = message.has("self_selected") && message.get("self_selected").isJsonObject()
            ? message.getAsJsonObject("self_selected") : new JsonObject();
        JsonObject selfTintColors = message.has("self_tint_colors") && message.get("self_tint_colors").isJsonObject()
            ? message.getAsJsonObject("self_tint_colors") : new JsonObject();
        // The local player's own selection and colors are parsed now and kept in the assembly, so
        // SYNC_END can lay them over the players list.
        catalogAssembly = new CatalogAssembly(catalogParts, ownedParts, playerParts, selfPlayerUuid,
            CosmeticStateCache.parseSelected(selfSelection), CosmeticColorCache.parseTintColors(selfTintColors));
    }

    /**
     * Parts are stored by index. An out-of-range index, or no sync in progress, is ignored. A
     * repeated index overwrites and still counts once. A missing items array is stored as an empty
     * part, which still counts as received.
     */
    private static void addCatalogPart(JsonObject message) {
        CatalogAssembly assembly = catalogAssembly;
        if (assembly == null) {
            return;
        }
        int index = message.get("index").getAsInt();
        if (index < 0 || index >= assembly.catalogPartCount) {
            return;
        }
        JsonArray items = message.has("items") && message.get("items").isJsonArray()
            ? message.getAsJsonArray("items") : new JsonArray();
        assembly.catalogParts.put(index, items);
    }

    /**
     * Same rules as addCatalogPart, for arrays of owned ids.
     */
    private static void addOwnedPart(JsonObject message) {
        CatalogAssembly assembly = catalogAssembly;
        if (assembly == null) {
            return;
        }
        int index = message.get("index").getAsInt();
        if (index < 0 || index >= assembly.ownedPartCount) {
            return;
        }
        JsonArray ids = message.has("ids") && message.get("ids").isJsonArray()
            ? message.getAsJsonArray("ids") : new JsonArray();
        assembly.ownedParts.put(index, ids);
    }

    /**
     * Same rules as addCatalogPart, for arrays of per-player state objects.
     */
    private static void addPlayersPart(JsonObject message) {
        CatalogAssembly assembly = catalogAssembly;
        if (assembly == null) {
            return;
        }
        int index = message.get("index").getAsInt();
        if (index < 0 || index >= assembly.playerPartCount) {
            return;
        }
        JsonArray players = message.has("players") && message.get("players").isJsonArray()
            ? message.getAsJsonArray("players") : new JsonArray();
        assembly.playerParts.put(index, players);
    }

    /**
     * The assembly is cleared before any check, so a repeated or early SYNC_END does nothing.
     * Since indexes are range-checked and keyed, a map's size equals its count only when every
     * index from 0 to count-1 arrived: with a count of 3 and parts 0 and 2, the size is 2 and
     * nothing is applied.
     */
    private static void finishCatalogSync(JsonObject message) {
        CatalogAssembly assembly = catalogAssembly;
        catalogAssembly = null;
        if (assembly == null) {
            return;
        }
        if (assembly.catalogParts.size() != assembly.catalogPartCount
            || assembly.ownedParts.size() != assembly.ownedPartCount
            || assembly.playerParts.size() != assembly.playerPartCount) {
            CosmeticCatalog.INSTANCE.setWaitingStatus("Каталог косметики получен не полностью. Открой кастомизацию ещё раз.");
            return;
        }

        JsonArray catalog = combineParts(assembly.catalogParts, assembly.catalogPartCount);
        JsonArray owned = combineParts(assembly.ownedParts, assembly.ownedPartCount);
        JsonArray players = combineParts(assembly.playerParts, assembly.playerPartCount);
        // The catalog and ownership are applied before player states, so the requestAsset calls at
        // the end can find the entries.
        CosmeticCatalog.INSTANCE.applyServerCatalog(catalog, owned);

        Map<UUID, Map<String, String>> states = new LinkedHashMap<>();
        Map<UUID, Map<String, Integer>> colors = new LinkedHashMap<>();
        // Entries that are not objects, or that have a missing or bad uuid, are skipped one at a
        // time without aborting the rest.
        for (JsonElement element : players) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject playerObject = element.getAsJsonObject();
            try {
                UUID uuid = UUID.fromString(playerObject.get("uuid").getAsString());
                JsonObject selected = playerObject.has("selected") && playerObject.get("selected").isJsonObject()
                    ? playerObject.getAsJsonObject("selected") : new JsonObject();
                JsonObject tintColors = playerObject.has("tint_colors") && playerObject.get("tint_colors").isJsonObject()
                    ? playerObject.getAsJsonObject("tint_colors") : new JsonObject();
                states.put(uuid, CosmeticStateCache.parseSelected(selected));
                colors.put(uuid, CosmeticColorCache.parseTintColors(tintColors));
            } catch (RuntimeException ignored) {
            }
        }
        // Self data from SYNC_START overrides any players-list entry with the same UUID.
        if (assembly.selfPlayerUuid != null) {
            states.put(assembly.selfPlayerUuid, assembly.selfSelection);
            colors.put(assembly.selfPlayerUuid, assembly.selfTintColors);
            serverPlayerUuid = assembly.selfPlayerUuid;
        }
        CosmeticStateCache.replaceAll(states);
        CosmeticColorCache.replaceAll(colors);
        Minecraft minecraft = Minecraft.getInstance();
        // Only runs with a local player present; the state is then also stored under the client's
        // own UUID and saved to the profile cache.
        if (minecraft.player != null) {
            UUID clientUuid = minecraft.player.getUUID();
            // UUID, под которым сервер хранит состояние локального игрока.
            UUID stateUuid = assembly.selfPlayerUuid != null ? assembly.selfPlayerUuid
                : states.containsKey(clientUuid) ? clientUuid
                : (serverPlayerUuid != null && states.containsKey(serverPlayerUuid)) ? serverPlayerUuid
                : clientUuid;
            Map<String, String> ownSelection = states.getOrDefault(stateUuid, Map.of());
            Map<String, Integer> ownColors = colors.getOrDefault(stateUuid, Map.of());
            // When the server keys the local player under another UUID, the same maps are copied
            // under the client UUID too. For example, server UUID X and client UUID Y end up with
            // identical entries.
            if (!stateUuid.equals(clientUuid)) {
                CosmeticStateCache.update(clientUuid, ownSelection);
                CosmeticColorCache.update(clientUuid, ownColors);
            }
            CosmeticSelectionStore.applyServerSelection(ownSelection);
            XMenuProfileCache.saveCosmetics(catalog, owned, ownSelection, ownColors);
            XMenuClient.LOGGER.info("XCosmetics join sync applied: serverUuid={}, clientUuid={}, equipped={}",
                stateUuid, clientUuid, ownSelection);
        }

        // Requests assets for every equipped id of every player; requestAsset itself filters
        // unknown, installed and already requested ids.
        for (Map<String, String> selected : states.values()) {
            for (String id : selected.values()) {
                requestAsset(id);
            }
        }
    }

    /**
     * Joins the parts in index order 0..count-1 into one array of deep-copied elements, skipping
     * absent indexes; finishCatalogSync only calls it after the completeness check.
     */
    private static JsonArray combineParts(Map<Integer, JsonArray> parts, int count) {
        JsonArray result = new JsonArray();
        for (int index = 0; index < count; index++) {
            JsonArray part = parts.get(index);
            if (part == null) {
                continue;
            }
            for (JsonElement element : part) {
                result.add(element.deepCopy());
            }
        }
        return result;
    }

    /**
     * A missing uuid throws and is logged by handleServerMessage. When the message has no
     * tint_colors object, the player's current colors are reused through snapshot, so an UPDATE
     * without colors does not wipe them.
     */
    private static void handleUpdate(JsonObject message, boolean confirmation) {
        UUID uuid = UUID.fromString(message.get("uuid").getAsString());
        JsonObject selected = message.has("selected") && message.get("selected").isJsonObject()
            ? message.getAsJsonObject("selected") : new JsonObject();
        Map<String, String> equipped = CosmeticStateCache.parseSelected(selected);
        JsonObject tintColors = message.has("tint_colors") && message.get("tint_colors").isJsonObject()
            ? message.getAsJsonObject("tint_colors") : new JsonObject();
        CosmeticStateCache.update(uuid, equipped);
        Map<String, Integer> parsedColors = message.has("tint_colors") && message.get("tint_colors").isJsonObject()
            ? CosmeticColorCache.parseTintColors(tintColors) : CosmeticColorCache.snapshot(uuid);
        CosmeticColorCache.update(uuid, parsedColors);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            UUID clientUuid = minecraft.player.getUUID();
            // A message counts as local when its uuid is the client's, the known server UUID, or
            // when it is a confirmation. Recording a confirmation's uuid as serverPlayerUuid makes
            // later UPDATEs for that uuid local as well.
            boolean isLocal = uuid.equals(clientUuid)
                || (serverPlayerUuid != null && serverPlayerUuid.equals(uuid))
                || confirmation;
            if (confirmation) {
                serverPlayerUuid = uuid;
            }
            if (isLocal) {
                CosmeticStateCache.update(clientUuid, equipped);
                CosmeticColorCache.update(clientUuid, parsedColors);
                CosmeticSelectionStore.applyServerSelection(equipped);
                XMenuProfileCache.saveEquipped(equipped, parsedColors);
                if (!uuid.equals(clientUuid)) {
                    XMenuClient.LOGGER.warn("XCosmetics UUID mismatch: backend={}, client={}; applied confirmed state to local player",
                        uuid, clientUuid);
                }
                XMenuClient.LOGGER.info("XCosmetics local selection updated: {}", equipped);
            }
        }

        // Fetches assets for the newly equipped ids, with requestAsset's filtering.
        for (String id : equipped.values()) {
            requestAsset(id);
        }
    }

    /**
     * Limits: size 1..8,388,608 bytes, chunks 1..1024, sha256 and revision each 64 hex characters,
     * and transfer_id 36 characters of hex digits and hyphens. The revision defaults to the
     * sha256, while a missing transfer_id fails the check. A rejected begin releases the id for a
     * later request.
     */
    private static void handleAssetBegin(JsonObject message) {
        String id = message.get("id").getAsString();
        int size = message.get("size").getAsInt();
        int chunks = message.get("chunks").getAsInt();
        String sha256 = message.get("sha256").getAsString();
        String revision = message.has("revision") ? message.get("revision").getAsString() : sha256;
        String transferId = message.has("transfer_id") ? message.get("transfer_id").getAsString() : "";
        if (size < 1 || size > MAX_ASSET_BYTES || chunks < 1 || chunks > 1024
            || !sha256.matches("[0-9a-fA-F]{64}") || !revision.matches("[0-9a-fA-F]{64}")
            || !transferId.matches("[0-9a-fA-F-]{36}")) {
            REQUESTED_ASSETS.remove(id);
            return;
        }
        TRANSFERS.put(id, new AssetTransfer(size, chunks, sha256, revision, transferId));
        CosmeticCatalog.INSTANCE.setWaitingStatus("Загрузка модели: " + id);
    }

    /**
     * Chunks for an unknown id, or with another transfer_id, are ignored as stale. A chunk whose
     * index is not exactly nextChunk aborts the transfer. Invalid Base64 throws, is logged by the
     * caller, and leaves the transfer in place.
     */
    private static void handleAssetChunk(JsonObject message) {
        String id = message.get("id").getAsString();
        AssetTransfer transfer = TRANSFERS.get(id);
        if (transfer == null) {
            return;
        }
        if (!transfer.transferId.equals(message.get("transfer_id").getAsString())) {
            return;
        }
        int index = message.get("index").getAsInt();
        if (index != transfer.nextChunk || index >= transfer.totalChunks) {
            TRANSFERS.remove(id);
            REQUESTED_ASSETS.remove(id);
            return;
        }
        byte[] data = Base64.getDecoder().decode(message.get("data").getAsString());
        // Stops a transfer from growing past its declared size. For example, with 1,000 expected
        // and 900 written, a 200-byte chunk makes 1,100 > 1,000 and aborts.
        if (transfer.output.size() + data.length > transfer.expectedSize) {
            TRANSFERS.remove(id);
            REQUESTED_ASSETS.remove(id);
            return;
        }
        transfer.output.writeBytes(data);
        transfer.nextChunk++;
    }

    /**
     * The transfer is removed before it is checked, so it can be finished only once. It is
     * accepted only when every chunk arrived and the byte count is exact; otherwise the id is
     * released.
     */
    private static void handleAssetEnd(JsonObject message) {
        String id = message.get("id").getAsString();
        AssetTransfer transfer = TRANSFERS.get(id);
        if (transfer == null) {
            return;
        }
        if (!transfer.transferId.equals(message.get("transfer_id").getAsString())) {
            return;
        }
        TRANSFERS.remove(id);
        if (transfer.nextChunk != transfer.totalChunks || transfer.output.size() != transfer.expectedSize) {
            REQUESTED_ASSETS.remove(id);
            return;
        }
        String currentRevision = CosmeticCatalog.INSTANCE.getAssetRevision(id);
        if (currentRevision.isBlank() || !currentRevision.equalsIgnoreCase(transfer.revision)) {
            // Ревизия архива не совпадает с текущей: снимаем ожидание и
            // запрашиваем ресурсы заново.
            REQUESTED_ASSETS.remove(id);
            requestAsset(id);
            return;
        }
        // The bytes are copied on the client thread before the hand-off. The install runs on IO,
        // and status updates go back through Minecraft.execute. On success the id stays in
        // REQUESTED_ASSETS, so it is not requested again until join, disconnect or SYNC_START
        // clears the set.
        byte[] zip = transfer.output.toByteArray();
        IO.execute(() -> {
            try {
                CosmeticCatalog.INSTANCE.installAssetPack(id, zip, transfer.sha256, transfer.revision);
                Minecraft.getInstance().execute(() -> CosmeticCatalog.INSTANCE.setWaitingStatus("Модель загружена: " + id));
            } catch (Exception exception) {
                REQUESTED_ASSETS.remove(id);
                Minecraft.getInstance().execute(() -> CosmeticCatalog.INSTANCE.setWaitingStatus("Ошибка ресурсов " + id + ": " + exception.getMessage()));
                System.err.println("[XCore-Cosmetics] Asset pack rejected for " + id + ": " + exception.getMessage());
            }
        });
    }

    /**
     * Only shown while a player exists; before that the message is dropped.
     */
    private static void showMessage(String message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.gui.hud.getChat().addClientSystemMessage(Component.literal("[XCosmetics] " + message));
        }
    }

    /**
     * Holds one sync in progress: the part counts declared in SYNC_START, the parts received so
     * far keyed by index, and the local player's own data. Map.copyOf makes the self maps
     * immutable copies.
     */
    private static final class CatalogAssembly {
        final int catalogPartCount;
        final int ownedPartCount;
        final int playerPartCount;
        final UUID selfPlayerUuid;
        final Map<String, String> selfSelection;
        final Map<String, Integer> selfTintColors;
        final Map<Integer, JsonArray> catalogParts = new LinkedHashMap<>();
        final Map<Integer, JsonArray> ownedParts = new LinkedHashMap<>();
        final Map<Integer, JsonArray> playerParts = new LinkedHashMap<>();

        CatalogAssembly(int catalogPartCount, int ownedPartCount, int playerPartCount, UUID selfPlayerUuid,
                        Map<String, String> selfSelection, Map<String, Integer> selfTintColors) {
            this.catalogPartCount = catalogPartCount;
            this.ownedPartCount = ownedPartCount;
            this.playerPartCount = playerPartCount;
            this.selfPlayerUuid = selfPlayerUuid;
            this.selfSelection = selfSelection == null ? Map.of() : Map.copyOf(selfSelection);
            this.selfTintColors = selfTintColors == null ? Map.of() : Map.copyOf(selfTintColors);
        }
    }

    /**
     * State of one asset download: the declared limits and hashes, the bytes gathered so far, and
     * nextChunk, the index of the chunk expected next, which starts at 0.
     */
    private static final class AssetTransfer {
        final int expectedSize;
        final int totalChunks;
        final String sha256;
        final String revision;
        final String transferId;
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        int nextChunk;

        AssetTransfer(int expectedSize, int totalChunks, String sha256, String revision, String transferId) {
            this.expectedSize = expectedSize;
            this.totalChunks = totalChunks;
            this.sha256 = sha256;
            this.revision = revision;
            this.transferId = transferId;
        }
    }

    /**
     * The codec has no length prefix: decode takes every readable byte and encode writes the array
     * as-is, so the whole payload body is the UTF-8 JSON text.
     */
    public record S2CPayload(byte[] data) implements CustomPacketPayload {
        public static final Type<S2CPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("xcore", "cosmetics_s2c"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CPayload> CODEC = new StreamCodec<>() {
            @Override
            public S2CPayload decode(RegistryFriendlyByteBuf buffer) {
                byte[] data = new byte[buffer.readableBytes()];
                buffer.readBytes(data);
                return new S2CPayload(data);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, S2CPayload payload) {
                buffer.writeBytes(payload.data());
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Same raw-bytes layout as S2CPayload, for requests sent to the server on its own channel id.
     */
    public record C2SPayload(byte[] data) implements CustomPacketPayload {
        public static final Type<C2SPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("xcore", "cosmetics_c2s"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SPayload> CODEC = new StreamCodec<>() {
            @Override
            public C2SPayload decode(RegistryFriendlyByteBuf buffer) {
                byte[] data = new byte[buffer.readableBytes()];
                buffer.readBytes(data);
                return new C2SPayload(data);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, C2SPayload payload) {
                buffer.writeBytes(payload.data());
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
