/*
 * Checks the pause screen at 960x540 with and without a cosmetics catalog. A complete sync moves
 * the vanilla buttons to the left. It also adds a cosmetic preview, the Кастомизация button and a
 * profile strip with the player's head, battle-pass progress and a battle-pass button. Without a
 * catalog the vanilla layout stays, and on a 400x300 window the preview and button are dropped
 * while the profile stays.
 */
package ru.ixvelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PauseScreenTest extends XMenuHost {
    @Test
    void catalogShiftsButtonsAndAddsPreviewProfileAndBattlePass() {
        syncCatalog();
        run(XMenuHost.BATTLE_PASS);
        String pause = run("pause");
        // Opening the pause screen is what sends the battle-pass HELLO in this test.
        assertTrue(pause.contains("SEND xcore:battlepass_c2s {\"type\":\"HELLO\",\"protocol\":1}"), pause);
        String screen = run("screen");
        assertTrue(screen.contains("widget Button 30,143 204x20 \"Back to Game\""), screen);
        assertTrue(screen.contains("widget CosmeticPreviewWidget 550,26 380x428"), screen);
        assertTrue(screen.contains("widget Button 652,492 176x22 \"Кастомизация\""), screen);
        assertTrue(screen.contains("widget PauseProfileWidget 30,472 320x54"), screen);
        assertTrue(screen.contains("blit minecraft:skins/player 40,484 30x30"), screen);
        // "2/8" comes from level 2 and max_level 8 in BATTLE_PASS.
        assertTrue(screen.contains("text \"Player\" 78,484") && screen.contains("text \"Боевой пропуск · 2/8\" 78,495"), screen);
        assertTrue(screen.contains("blit xmenu:textures/gui/battle_pass_button.png 316,486 26x26 (64x64)"), screen);
        assertTrue(screen.contains("widget BattlePassButtonWidget 316,486 26x26 \"Боевой пропуск\""), screen);
        // The button at 652,492 176x22 contains 660,500, which is why other tests open cosmetics
        // with that click.
        assertTrue(run("click 660 500").contains("screen: CosmeticsScreen"));
    }

    @Test
    void withoutCatalogKeepsVanillaLayout() {
        run(XMenuHost.BATTLE_PASS, "pause");
        String screen = run("screen");
        // 378 = (960 - 204) / 2, the centred vanilla position.
        assertTrue(screen.contains("widget Button 378,143 204x20 \"Back to Game\""), screen);
        assertFalse(screen.contains("Кастомизация") || screen.contains("PauseProfileWidget"), screen);
    }

    @Test
    void narrowScreenDropsPreviewButKeepsProfile() {
        syncCatalog();
        run("size 400 300", "pause");
        String screen = run("screen");
        assertFalse(screen.contains("CosmeticPreviewWidget") || screen.contains("Кастомизация"), screen);
        // The strip keeps a 14 px bottom margin: 232 + 54 = 300 - 14, just as 472 + 54 = 540 - 14.
        assertTrue(screen.contains("widget PauseProfileWidget 18,232 320x54"), screen);
    }
}
