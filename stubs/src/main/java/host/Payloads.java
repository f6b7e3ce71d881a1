// Stand-in host: the readable forms of payload bytes used by `recv` and the SEND lines.
package host;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;

/**
 * {@code {...}} or {@code [...]}: the UTF-8 bytes of that JSON as they are; {@code x:0a1b...}: those
 * bytes in hex; anything else: a string (VarInt length and UTF-8) where {@code \n} is a new line
 * and {@code \\} a backslash.
 */
public final class Payloads {
    private Payloads() {
    }

    public static byte[] fromReadable(String text) {
        if (text.startsWith("{") || text.startsWith("[")) {
            return text.getBytes(StandardCharsets.UTF_8);
        }
        if (text.startsWith("x:")) {
            return HexFormat.of().parseHex(text.substring(2));
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.writeUtf(unescape(text));
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return bytes;
    }

    public static String toReadable(byte[] bytes) {
        String utf8 = utf8(bytes);
        if (utf8 != null && (utf8.startsWith("{") || utf8.startsWith("["))) {
            return utf8;
        }
        try {
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
            String text = buffer.readUtf();
            if (buffer.readableBytes() == 0) {
                return text.replace("\\", "\\\\").replace("\n", "\\n");
            }
        } catch (RuntimeException ignored) {
            // not a string
        }
        return "x:" + HexFormat.of().formatHex(bytes);
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                out.append(next == 'n' ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String utf8(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }
}
