package echo.echotown.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.function.Function;

import host.Launch;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Each test gets a client joined at 854x480 with the handshake done; messages of the echotown:ui channel. */
abstract class EchoTownHost {
    @TempDir
    Path gameDir;
    private Function<String, String> client;

    @BeforeEach
    void start() throws Exception {
        client = Launch.start(gameDir);
        client.apply("");
        client.apply("size 854 480");
        client.apply("join");
        client.apply("tick");
    }

    String run(String... commands) {
        StringBuilder out = new StringBuilder();
        for (String command : commands) {
            out.append(client.apply(command));
        }
        return out.toString();
    }

    static String b64(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /** recv echotown:ui with the lines joined by new lines. */
    static String ui(Object... lines) {
        StringBuilder out = new StringBuilder("recv echotown:ui ");
        for (int i = 0; i < lines.length; i++) {
            out.append(i == 0 ? "" : "\\n").append(lines[i]);
        }
        return out.toString();
    }

    static String profile(String mode, String avatarId, String bannerId, String... actions) {
        Object[] lines = {"PROFILE", mode, "owner-1", b64("Профиль"), b64("Северград"), b64("Тихий город"), b64("Alex"),
                3, 10, 120, 64, false, b64("world"), 100, -200, "", b64(avatarId), avatarId.isEmpty() ? 0 : 1,
                b64(bannerId), bannerId.isEmpty() ? 0 : 1, actions.length};
        Object[] all = new Object[lines.length + actions.length];
        System.arraycopy(lines, 0, all, 0, lines.length);
        System.arraycopy(actions, 0, all, lines.length, actions.length);
        return ui(all);
    }

    /** A PNG of the given size, Base64 (standard alphabet) as the image and head chunks carry it. */
    static String png(int width, int height) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", bytes);
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
