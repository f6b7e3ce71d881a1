// Stand-in for Fabric API: payload types and their codecs, one registry per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry();

    private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> codecs = new LinkedHashMap<>();

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    /**
     * Fabric's register returns the resulting TypeAndCodec, but this stub's returns nothing.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Payload type already registered: " + type.id());
        }
    }

    @SuppressWarnings("unchecked")
    public StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec(Identifier id) {
        // Fabric's registry has no such public lookup; here an id that was never registered gives
        // null.
        return (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(id);
    }
}
