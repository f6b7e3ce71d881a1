// Stand-in for Fabric API: client play payload receivers and sending.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        // This registers even when no payload type is registered for the id, where Fabric API
        // throws.
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        // This only checks the local codec registry, while Fabric API also requires the server to
        // have announced the channel.
        return Minecraft.getInstance().getConnection() != null && PayloadTypeRegistry.serverboundPlay().codec(type.id()) != null;
    }

    public static void send(CustomPacketPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null) {
            throw new IllegalStateException("Cannot send packets when not in game");
        }
        minecraft.getConnection().send(payload);
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) {
            return false;
        }
        handler.receive(payload, new Context(Minecraft.getInstance()));
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }
}
