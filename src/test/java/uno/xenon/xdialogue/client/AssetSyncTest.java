/*
 * Checks the xdialogue asset cache. Per server id, a manifest (BEGIN, ENTRY lines, END) announces
 * files, and transfers deliver them into a per-server folder. The client answers ASSET_READY once
 * every entry is present with its hash. A dialogue frame opened while assets load is held until
 * then. A transfer whose hash differs from the manifest's is refused with ASSET_ERROR, and a
 * missing file is requested only after a delay. A cached file is reused across joins unless the
 * manifest gives it a new hash.
 */
package uno.xenon.xdialogue.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class AssetSyncTest extends DialogueHost {
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 30x30 is the size the nine-slice border check below relies on.
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /** A held frame shows after the files are stored; a synced PNG is a texture; a cached file is not sent again. */
    @Test
    void filesAreStoredThenReadyIsSentAndHeldFrameShown() throws Exception {
        start(true);
        byte[] png = png();
        s2c("{\"type\":\"ASSET_MANIFEST_BEGIN\",\"server-id\":\"play.example\",\"manifest\":\"m\",\"count\":1}");
        // The manifest names gui/Panel.png, but the frame, the transfer and the stored file use
        // gui/panel.png, so paths match without regard to case.
        s2c("{\"type\":\"ASSET_MANIFEST_ENTRY\",\"path\":\"gui/Panel.png\",\"hash\":\"h\",\"size\":" + png.length + "}");
        s2c("{\"type\":\"ASSET_MANIFEST_END\",\"server-id\":\"play.example\",\"manifest\":\"m\"}");
        // The server: prefix is drawn from the xdialogue_server namespace.
        assertFalse(s2c("{\"type\":\"OPEN\",\"session\":\"s\",\"frame\":{\"text\":\"Hi\",\"background-texture\":\"server:gui/panel.png\"}}")
                .contains("screen:"), "held while assets load");
        // The transfer's output carries both the held screen opening and ASSET_READY.
        String out = transfer("gui/panel.png", png, "h");
        assertTrue(out.contains("screen: DialogueScreen"), out);
        assertTrue(out.contains("SEND xdialogue:c2s {\"type\":\"ASSET_READY\",\"protocol\":1,\"server-id\":\"play.example\",\"manifest\":\"m\"}"), out);
        assertArrayEquals(png, Files.readAllBytes(gameDir.resolve("config/xdialogue/assets-cache/play.example/gui/panel.png")));
        // 30x30: borders of 10 px left and right, 8 px top and bottom.
        String screen = client.apply("screen");
        // The 10x8 blit at the panel origin 37,312 is the top-left border piece.
        assertTrue(screen.contains("blit xdialogue_server:gui/panel.png 37,312 10x8 (30x30)\n"), screen);
        client.apply("disconnect");
        // After rejoining, the same manifest with the same hash is ready at END without any
        // transfer, because the file is cached.
        client.apply("join");
        s2c("{\"type\":\"ASSET_MANIFEST_BEGIN\",\"server-id\":\"play.example\",\"manifest\":\"m\",\"count\":1}");
        s2c("{\"type\":\"ASSET_MANIFEST_ENTRY\",\"path\":\"gui/panel.png\",\"hash\":\"h\",\"size\":" + png.length + "}");
        assertTrue(s2c("{\"type\":\"ASSET_MANIFEST_END\",\"server-id\":\"play.example\",\"manifest\":\"m\"}").contains("ASSET_READY"));
    }

    @Test
    void transferWithAnotherHashIsRefused() throws Exception {
        start(true);
        // The manifest promises hash h, but the transfer carries another, so the client treats it
        // as unexpected.
        String out = sync("srv", "voice/a.wav", wav(), "h", "other");
        assertTrue(out.contains("SEND xdialogue:c2s {\"type\":\"ASSET_ERROR\",\"protocol\":1,\"server-id\":\"srv\",\"manifest\":\"m\","
                + "\"reason\":\"invalid asset packet: unexpected transfer voice/a.wav\"}"), out);
        assertFalse(Files.exists(gameDir.resolve("config/xdialogue/assets-cache/srv/voice/a.wav")));
    }

    /** An id of dots keeps its own cache; a new manifest is waited for to its end; a cached file with another hash is fetched again. */
    @Test
    void aNewManifestIsWaitedForAndACachedFileWithAnotherHashIsFetchedAgain() throws Exception {
        start(true);
        assertTrue(sync("..", "voice/a.wav", wav(), "h", "h").contains("ASSET_READY"));
        // An id of dots is stored under a folder with underscores instead, so the cache stays
        // inside assets-cache.
        assertTrue(Files.exists(gameDir.resolve("config/xdialogue/assets-cache/__/voice/a.wav")));
        s2c("{\"type\":\"ASSET_MANIFEST_BEGIN\",\"server-id\":\"..\",\"manifest\":\"m2\",\"count\":1}");
        // While the new manifest is open, the previous manifest's readiness is not announced
        // again.
        assertFalse(client.apply("tick").contains("ASSET_READY"), "the last manifest is not ready again");
        s2c("{\"type\":\"ASSET_MANIFEST_ENTRY\",\"path\":\"voice/a.wav\",\"hash\":\"h2\",\"size\":" + wav().length + "}");
        String end = s2c("{\"type\":\"ASSET_MANIFEST_END\",\"server-id\":\"..\",\"manifest\":\"m2\"}");
        // The cached file has hash h, but m2 wants h2, so END cannot report ready.
        assertFalse(end.contains("ASSET_READY"), end);
    }

    @Test
    void missingFileIsRequested() throws Exception {
        start(true);
        s2c("{\"type\":\"ASSET_MANIFEST_BEGIN\",\"server-id\":\"srv\",\"manifest\":\"m\",\"count\":1}");
        s2c("{\"type\":\"ASSET_MANIFEST_ENTRY\",\"path\":\"voice/a.ogg\",\"hash\":\"h\",\"size\":10}");
        s2c("{\"type\":\"ASSET_MANIFEST_END\",\"server-id\":\"srv\",\"manifest\":\"m\"}");
        // The missing file is not requested on the first tick.
        assertFalse(client.apply("tick").contains("ASSET_REQUEST"));
        client.apply("sleep 3600");
        // After 3600 ms a tick sends ASSET_REQUEST with the manifest's path and hash.
        assertTrue(client.apply("tick").contains("SEND xdialogue:c2s {\"type\":\"ASSET_REQUEST\",\"protocol\":1,\"path\":\"voice/a.ogg\",\"hash\":\"h\"}"));
    }
}
