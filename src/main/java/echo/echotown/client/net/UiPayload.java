/*
 * Carries one UTF-8 string as a custom network payload, tagged with the "echotown:ui" type and
 * moved by a single-field stream codec.
 */
package echo.echotown.client.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UiPayload(String data) implements CustomPacketPayload {
    public static final Type<UiPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("echotown", "ui"));

    /**
     * The codec writes and reads only the data string, then rebuilds the record through its
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UiPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            UiPayload::data,
            UiPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
