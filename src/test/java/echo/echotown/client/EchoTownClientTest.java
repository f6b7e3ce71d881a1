/*
 * Tests the EchoTown client against its UI channel: the handshake, the toast stack, the reset on a
 * new join, and the chunked download of town images and resident heads. Each test sends commands
 * through run and reads what the HUD or the screen drew and which packets the client sent.
 */
package echo.echotown.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class EchoTownClientTest extends EchoTownHost {
    @Test
    void handshakeOncePerConnectionAndMismatchShowsErrorToast() throws InterruptedException {
        // The handshake goes out on the first tick only, so later ticks send no HELLO.
        assertFalse(run("tick 3").contains("HELLO"), "sent once, on the first tick");
        // The server answers with protocol 20 while the client's HELLO carries 19, so an error
        // toast naming 20 appears.
        run("recv echotown:ui HELLO_MISMATCH|20");
        Thread.sleep(250);
        String hud = run("hud");
        assertTrue(hud.contains("element echotown:toasts\n    text \"EchoTown\" 561,26"), hud);
        assertTrue(hud.contains("text \"протокол 20.\""), hud);
    }

    @Test
    void toastsKeepThreeNewestAndErrorsLastLonger() throws InterruptedException {
        run(ui("TOAST", b64("Ошибка"), b64("Сбой"), true));
        for (int i = 1; i <= 3; i++) {
            run(ui("POPUP", b64("Готово " + i), b64(""), false));
        }
        String hud = run("hud");
        // Only the three newest toasts stay, so the error sent first is pushed out by the three
        // popups.
        assertTrue(hud.contains("\"Готово 3\"") && hud.contains("\"Готово 1\"") && !hud.contains("\"Ошибка\""), hud);
        run(ui("TOAST", b64("Ошибка"), b64("Сбой"), true));
        // After 3.7 s the later error is still shown, while the popups have expired.
        Thread.sleep(3700);
        hud = run("hud");
        assertTrue(hud.contains("\"Ошибка\"") && !hud.contains("Готово"), hud);
    }

    @Test
    void newJoinResetsHandshakeToastsAndUpload() throws Exception {
        run(ui("TOAST", b64("Готово"), b64("Сохранено")));
        run(ui("FORM", "avatar", b64("Аватарка"), b64(""), "-"));
        Path png = gameDir.resolve("a.png");
        java.nio.file.Files.write(png, java.util.Base64.getDecoder().decode(png(8, 8)));
        // Picks an 8x8 PNG and clicks at 200,420 in the avatar form before the rejoin.
        run("pick " + png, "click 200 420", "sleep 300");
        String rejoin = run("join", "tick", "tick", "hud");
        assertTrue(rejoin.contains("SEND echotown:ui HELLO|19"), rejoin);
        // A rejoin sends HELLO again, does not send IMAGE_UPLOAD and drops the old toast.
        assertFalse(rejoin.contains("IMAGE_UPLOAD") || rejoin.contains("Сохранено"), rejoin);
    }

    @Test
    void townImageIsRequestedOnceThenDrawnFromChunks() throws Exception {
        String png = png(32, 16);
        run(profile("VISITOR", "", "ban1"));
        assertTrue(run("screen").contains("SEND echotown:ui IMAGE_REQUEST|ban1|1\n"));
        // The image is requested only once, not on every screen pass.
        assertFalse(run("screen").contains("IMAGE_REQUEST"));
        // The meta announces 32x16 in two chunks, and only the second chunk arrives at first, so
        // the placeholder stays.
        run(ui("IMAGE_META", "ban1", 1, 32, 16, 2), ui("IMAGE_CHUNK", "ban1", 1, 1, png.substring(40)));
        assertTrue(run("screen").contains("blit echotown:textures/ui/city_placeholder.png 87,79 340x140"), "one chunk missing");
        // Once the missing first chunk arrives, the image is complete and drawn at its 32x16 size.
        run(ui("IMAGE_CHUNK", "ban1", 1, 0, png.substring(0, 40)));
        assertTrue(run("screen").contains("blit echotown:town_images/ban1_1 87,79 340x140 (32x16)"));
    }

    @Test
    void missingOrBrokenTownImageKeepsPlaceholder() {
        // gone was reported missing and bad's single chunk does not give a usable image, so
        // neither is requested again or drawn.
        run(ui("IMAGE_MISS", "gone", 1), ui("IMAGE_META", "bad", 1, 4, 4, 1), ui("IMAGE_CHUNK", "bad", 1, 0, "AAAA"));
        run(profile("VISITOR", "gone", "bad"));
        String screen = run("screen");
        assertFalse(screen.contains("IMAGE_REQUEST"), screen);
        assertFalse(screen.contains("town_images/"), screen);
    }

    @Test
    void residentHeadsAreRequestedAndOnly64x64Installed() throws Exception {
        run(ui("RESIDENTS", false, b64("Северград"), 10, 3, "u1|" + b64("A") + "|true|true|false",
                "u2|" + b64("B") + "|false|false|false", "u3|" + b64("C") + "|false|false|false"));
        String first = run("screen");
        assertTrue(first.contains("SEND echotown:ui HEAD_REQUEST|u1\nSEND echotown:ui HEAD_REQUEST|u2\nSEND echotown:ui HEAD_REQUEST|u3"), first);
        run(ui("HEAD_META", "u1", 1), ui("HEAD_CHUNK", "u1", 0, png(64, 64)));
        // u2's head is 32x32 and u3 is missing, so both keep the placeholder, counted as two
        // below.
        run(ui("HEAD_META", "u2", 1), ui("HEAD_CHUNK", "u2", 0, png(32, 32)), ui("HEAD_MISS", "u3"));
        String screen = run("screen");
        assertTrue(screen.contains("blit echotown:player_heads/u1 99,109 38x38 (64x64)"), screen);
        assertEquals(2, screen.split("player_placeholder").length - 1, screen);
        // All three heads were answered, so none is requested again.
        assertFalse(screen.contains("HEAD_REQUEST"), screen);
    }
}
