package ru.ixvelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CosmeticAssetsTest {
    @TempDir
    Path gameDir;
    private XMenuHost host;
    private Path hat;

    @BeforeEach
    void start() throws Exception {
        host = new XMenuHost(gameDir);
        hat = gameDir.resolve("config/xcore/cosmetics/items/test/hat");
    }

    @Test
    void equippedPackIsRequestedInstalledAndDrawn() throws Exception {
        assertTrue(host.syncCatalog().contains("SEND xcore:cosmetics_c2s {\"type\":\"ASSET_REQUEST\",\"protocol\":4,\"id\":\"test:hat\"}"));
        host.sendPack("test:hat", XMenuHost.HAT_SHA, 0, 1);
        assertTrue(Files.isRegularFile(hat.resolve("model.json")) && Files.isRegularFile(hat.resolve("texture.png")));
        assertTrue(Files.readString(hat.resolve(".revision")).equals(XMenuHost.HAT_SHA));
        String frame = host.run("frame");
        assertTrue(frame.contains("submit entity_cutout xmenu:cosmetics/models/test_hat_ff0000 order 0 24 vertices"), frame);
        assertFalse(host.run("pause", "click 660 500", "screen").contains("\"id\":\"test:hat\""), "installed packs are not asked again");
    }

    @Test
    void wrongShaOrChunkOrderInstallsNothingAndAsksAgain() {
        host.syncCatalog();
        host.sendPack("test:hat", XMenuHost.HAT_SHA, 1, 0);
        host.sendPack("test:hat", "0".repeat(64), 0, 1);
        assertFalse(Files.exists(hat));
        assertFalse(host.run("frame").contains("test_hat"));
        String screen = host.run("pause", "click 660 500", "screen");
        assertTrue(screen.contains("SEND xcore:cosmetics_c2s {\"type\":\"ASSET_REQUEST\",\"protocol\":4,\"id\":\"test:hat\"}"), screen);
    }
}
