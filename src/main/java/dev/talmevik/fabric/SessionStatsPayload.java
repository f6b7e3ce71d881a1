/*
 * Carries one snapshot of session statistics from server to client as a custom play payload. The
 * codec writes a version byte of 1, then the five fields in a fixed order: long, long, double,
 * int, long. Decoding rejects any other version with a DecoderException before reading a field.
 * The writer and the reader must keep that same order.
 */
package dev.talmevik.fabric;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SessionStatsPayload(long blocksMined, long mobsKilled, double distance, int deaths, long durationMillis)
        implements CustomPacketPayload {
    public static final Type<SessionStatsPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("talmevik", "session"));
    /**
     * Each write here must stay in step with the reader below, or every field after the first
     * mismatch decodes as garbage.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SessionStatsPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                // Leading byte is the wire protocol version
                buf.writeByte(1);
                buf.writeLong(payload.blocksMined());
                buf.writeLong(payload.mobsKilled());
                buf.writeDouble(payload.distance());
                buf.writeInt(payload.deaths());
                buf.writeLong(payload.durationMillis());
            },
            buf -> {
                // The version is read as unsigned, so it ranges from 0 to 255. Any value other
                // than 1 aborts decoding of the whole packet.
                int version = buf.readUnsignedByte();
                if (version != 1) {
                    throw new DecoderException("Unsupported TalmeVik protocol version: " + version);
                }
                // Java evaluates the constructor arguments left to right, so the reads consume
                // bytes in exactly the order they were written.
                return new SessionStatsPayload(buf.readLong(), buf.readLong(), buf.readDouble(), buf.readInt(), buf.readLong());
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
