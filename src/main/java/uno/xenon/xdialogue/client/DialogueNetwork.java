/*
 * Client side of a JSON protocol carried as raw UTF-8 bytes in two custom payload types.
 * initialize registers the payloads, routes each incoming message on the client thread by its
 * "type" prefix, and hooks join, tick and disconnect. On join, a HELLO handshake is flagged and
 * retried each tick until consent exists and the channel can send. Disconnect resets every
 * controller. The remaining methods build outgoing JSON messages, and each is sent only when the
 * server channel accepts it.
 */
package uno.xenon.xdialogue.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dev.xcore.client.consent.XCoreConsent;

import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class DialogueNetwork {
    private static final Gson GSON = new Gson();
    /**
     * Set on join or hello(); cleared only once a HELLO has actually been sent.
     */
    private static boolean needsHello;

    public record S2CPayload(byte[] data) implements CustomPacketPayload {
        public static final Identifier ID = Identifier.fromNamespaceAndPath("xdialogue", "s2c");
        public static final Type<S2CPayload> TYPE = new Type<>(ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CPayload> CODEC = new StreamCodec<>() {
            @Override public S2CPayload decode(RegistryFriendlyByteBuf buf) {
                // The whole readable remainder is the message, with no length prefix, matching
                // encode's raw write.
                byte[] data = new byte[buf.readableBytes()];
                buf.readBytes(data);
                return new S2CPayload(data);
            }
            @Override public void encode(RegistryFriendlyByteBuf buf, S2CPayload value) { buf.writeBytes(value.data()); }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record C2SPayload(byte[] data) implements CustomPacketPayload {
        public static final Identifier ID = Identifier.fromNamespaceAndPath("xdialogue", "c2s");
        public static final Type<C2SPayload> TYPE = new Type<>(ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SPayload> CODEC = new StreamCodec<>() {
            @Override public C2SPayload decode(RegistryFriendlyByteBuf buf) {
                byte[] data = new byte[buf.readableBytes()];
                buf.readBytes(data);
                return new C2SPayload(data);
            }
            @Override public void encode(RegistryFriendlyByteBuf buf, C2SPayload value) { buf.writeBytes(value.data()); }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void initialize() {
        // Both payload types must be registered before the receiver is attached or anything is
        // sent.
        PayloadTypeRegistry.clientboundPlay().register(S2CPayload.TYPE, S2CPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SPayload.TYPE, C2SPayload.CODEC);

        ClientPlayNetworking.registerGlobalReceiver(S2CPayload.TYPE, (payload, context) -> {
            String json = new String(payload.data(), StandardCharsets.UTF_8);
            // Parsing and dispatch happen on the client thread, because the controllers touch game
            // state and unsynchronized statics.
            context.client().execute(() -> {
                try {
                    // Gson returns null for empty input; such packets, and any without a type, are
                    // dropped.
                    JsonObject packet = GSON.fromJson(json, JsonObject.class);
                    if (packet == null || !packet.has("type")) return;
                    String type = packet.get("type").getAsString();
                    // Asset packets need consent; dialogue/replic packets are handled without it.
                    if (type.startsWith("ASSET_") && !XCoreConsent.hasAccepted()) return;
                    // ASSET_ types go to the asset manager and REPLIC_ types to replic; every
                    // other type goes to the dialogue controller, which ignores types it does not
                    // know.
                    if (type.startsWith("ASSET_")) ServerAssetManager.handlePacket(packet);
                    else if (type.startsWith("REPLIC_")) ReplicController.handleServerMessage(packet);
                    else DialogueController.handleServerMessage(packet);
                } catch (Exception ex) {
                    // Malformed JSON, or an exception from a handler, is logged and the packet is
                    // dropped.
                    System.err.println("[XDialogue] Invalid S2C packet: " + ex.getMessage());
                }
            });
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(() -> {
            // Asset state is cleared for each new connection before the handshake.
            ServerAssetManager.reset();
            needsHello = true;
            tryHello();
        }));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Retries the pending handshake each tick while a player exists.
            if (needsHello && client.player != null) tryHello();
            if (client.player != null) {
                ServerAssetManager.tick();
                VoicePlayer.tick();
            }
            // The NPC freeze controller ticks even when there is no player.
            NpcFreezeController.tick(client);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
            needsHello = false;
            DialogueController.hardReset();
            NpcFreezeController.hardReset();
            ReplicController.hardReset();
            VoicePlayer.reset();
            ServerAssetManager.reset();
        }));
    }

    public static void hello() {
        // Forces a new handshake; if it cannot be sent now, the tick loop keeps retrying.
        needsHello = true;
        tryHello();
    }

    private static void tryHello() {
        // Without consent or an open channel, nothing is sent and needsHello stays true.
        if (!XCoreConsent.hasAccepted()) return;
        if (!ClientPlayNetworking.canSend(C2SPayload.TYPE)) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", "HELLO");
        o.addProperty("protocol", 1);
        o.addProperty("client", "fabric-26.3");
        o.addProperty("assets", 2);
        send(o);
        needsHello = false;
    }

    public static void choose(String session, String choiceId) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "CHOOSE");
        o.addProperty("protocol", 1);
        o.addProperty("session", session);
        o.addProperty("choice", choiceId);
        send(o);
    }

    public static void closed(String session) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "CLOSE");
        o.addProperty("protocol", 1);
        o.addProperty("session", session);
        send(o);
    }

    /**
     * Returns false when the channel cannot send, so the caller knows the request was not
     * delivered.
     */
    static boolean assetRequest(String path, String hash) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "ASSET_REQUEST");
        o.addProperty("protocol", 1);
        o.addProperty("path", path);
        o.addProperty("hash", hash);
        return send(o);
    }

    static boolean assetReady(String serverId, String manifestHash) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "ASSET_READY");
        o.addProperty("protocol", 1);
        o.addProperty("server-id", serverId);
        o.addProperty("manifest", manifestHash);
        return send(o);
    }

    static boolean assetError(String serverId, String manifestHash, String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "ASSET_ERROR");
        o.addProperty("protocol", 1);
        // Nulls are replaced with "" or "unknown", so every field is always present.
        o.addProperty("server-id", serverId == null ? "" : serverId);
        o.addProperty("manifest", manifestHash == null ? "" : manifestHash);
        o.addProperty("reason", reason == null ? "unknown" : reason);
        return send(o);
    }

    private static boolean send(JsonObject object) {
        // canSend is false until the server side accepts the c2s channel.
        if (!ClientPlayNetworking.canSend(C2SPayload.TYPE)) return false;
        ClientPlayNetworking.send(new C2SPayload(GSON.toJson(object).getBytes(StandardCharsets.UTF_8)));
        return true;
    }
}
