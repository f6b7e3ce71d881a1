/*
 * Serverbound custom payload on channel xcore:verify carrying the client's comma-joined mod ids.
 * Its codec writes and reads that text as a single UTF-8 string.
 */
package dev.xcore.client.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ModListPayload(String modIds) implements CustomPacketPayload {
    public static final Type<ModListPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("xcore", "verify"));

    /**
     * composite pairs the UTF-8 string codec with the record accessor for encoding and the
     * constructor for decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ModListPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, ModListPayload::modIds, ModListPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
