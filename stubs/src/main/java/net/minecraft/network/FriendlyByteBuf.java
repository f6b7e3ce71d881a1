// Stand-in for Minecraft: a byte buffer over netty's ByteBuf.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf unwrap() {
        return source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public void writeByte(int value) {
        source.writeByte(value);
    }

    public void writeInt(int value) {
        source.writeInt(value);
    }

    public void writeLong(long value) {
        source.writeLong(value);
    }

    public void writeDouble(double value) {
        source.writeDouble(value);
    }

    public void writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
    }

    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    public int readInt() {
        return source.readInt();
    }

    public long readLong() {
        return source.readLong();
    }

    public double readDouble() {
        return source.readDouble();
    }

    public void readBytes(byte[] bytes) {
        source.readBytes(bytes);
    }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new DecoderException("VarInt too big");
    }

    public void writeUtf(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
    }

    public String readUtf() {
        int length = readVarInt();
        // This checks the length only against the bytes left; Minecraft's readUtf also rejects
        // strings over 32767 characters, as its writeUtf does when writing.
        if (length < 0 || length > source.readableBytes()) {
            throw new DecoderException("String length " + length + " exceeds " + source.readableBytes() + " readable bytes");
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
