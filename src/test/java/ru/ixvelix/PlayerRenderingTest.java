/*
 * Checks what the frame submits for a player wearing cosmetics in the head, back and hand slots,
 * and how the pause-screen preview turns when dragged.
 */
package ru.ixvelix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayerRenderingTest extends XMenuHost {
    @Test
    void frameSubmitsHeadBackAndHandCosmetics() {
        // Every catalog item carries HAT_SHA as its revision, so the same hat pack installs for
        // all three ids.
        syncCatalog("{\"head\":\"test:hat\",\"back\":\"test:bag\",\"hand\":\"test:horn\"}");
        for (String id : new String[] {"test:hat", "test:bag", "test:horn"}) {
            sendPack(id, XMenuHost.HAT_SHA, 0, 1);
        }
        String frame = run("frame");
        assertTrue(frame.contains("submit entity_cutout minecraft:skins/player order 0 96 vertices"), frame);
        assertTrue(frame.contains("submit entity_cutout xmenu:cosmetics/models/test_bag_ffffff order 0 24 vertices at 0.000,0.000,0.000"), frame);
        assertTrue(frame.contains("submit entity_cutout xmenu:cosmetics/models/test_hat_ff0000 order 0 24 vertices at 0.000,0.000,0.000"), frame);
        // Only the hand item is offset from the origin; the hat keeps its red tint and the others
        // are drawn white.
        assertTrue(frame.contains("submit entity_cutout xmenu:cosmetics/models/test_horn_ffffff order 0 24 vertices at 0.313,0.125,0.000"), frame);
    }

    @Test
    void previewTurnsWithDrag() {
        syncCatalog();
        // The preview starts at bodyRot 210.
        assertTrue(run("pause", "screen").contains("entity AvatarRenderState 455,-81 1025,561 bodyRot 210.0"));
        // A 10 px drag to the right turns it by 25 degrees (210 to 235), 2.5 degrees per pixel.
        run("click 700 200", "drag 700 200 10 0", "release 710 200");
        assertTrue(run("screen").contains("bodyRot 235.0"));
    }
}
