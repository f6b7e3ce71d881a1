/*
 * Checks the cosmetic asset download path end to end. After a catalog sync that selects test:hat,
 * the client asks for the hat pack. A transfer with the right digest and chunk order is unpacked
 * into a per-item folder, its revision is recorded and its model is drawn. A bad transfer leaves
 * nothing on disk, and the pack is asked for again when the cosmetics screen opens.
 */
package ru.ixvelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CosmeticAssetsTest extends XMenuHost {
    private Path hat;

    @BeforeEach
    void prepare() {
        // The install folder follows the item id test:hat; both tests check files here.
        hat = gameDir.resolve("config/xcore/cosmetics/items/test/hat");
    }

    @Test
    void equippedPackIsRequestedInstalledAndDrawn() throws Exception {
        assertTrue(syncCatalog().contains("SEND xcore:cosmetics_c2s {\"type\":\"ASSET_REQUEST\",\"protocol\":4,\"id\":\"test:hat\"}"));
        sendPack("test:hat", XMenuHost.HAT_SHA, 0, 1);
        assertTrue(Files.isRegularFile(hat.resolve("model.json")) && Files.isRegularFile(hat.resolve("texture.png")));
        // The revision file holds the revision sent in ASSET_BEGIN, which sendPack always sets to
        // HAT_SHA, not the digest argument.
        assertTrue(Files.readString(hat.resolve(".revision")).equals(XMenuHost.HAT_SHA));
        String frame = run("frame");
        assertTrue(frame.contains("submit entity_cutout xmenu:cosmetics/models/test_hat_ff0000 order 0 24 vertices"), frame);
        // The click at 660,500 on the pause screen opens the cosmetics screen, which is where a
        // missing pack would be requested again.
        assertFalse(run("pause", "click 660 500", "screen").contains("\"id\":\"test:hat\""), "installed packs are not asked again");
    }

    @Test
    void wrongShaOrChunkOrderInstallsNothingAndAsksAgain() {
        syncCatalog();
        // Chunk 1 before chunk 0 fails even with the right digest; the next call has the right
        // order but a 64-character digest other than the pack's.
        sendPack("test:hat", XMenuHost.HAT_SHA, 1, 0);
        sendPack("test:hat", "0".repeat(64), 0, 1);
        assertFalse(Files.exists(hat));
        assertFalse(run("frame").contains("test_hat"));
        String screen = run("pause", "click 660 500", "screen");
        assertTrue(screen.contains("SEND xcore:cosmetics_c2s {\"type\":\"ASSET_REQUEST\",\"protocol\":4,\"id\":\"test:hat\"}"), screen);
    }
}
