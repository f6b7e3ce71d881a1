/*
 * Checks that the last battle-pass state and the worn cosmetics with their tints are kept in the
 * game folder. They come back on the main menu when a new client starts on the same folder after a
 * disconnect.
 */
package ru.ixvelix;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ixvelix.XMenuHost.cosmetics;

import java.util.function.Function;

import host.Launch;

import org.junit.jupiter.api.Test;

class ProfileCacheTest extends XMenuHost {
    @Test
    void lastBattlePassAndCosmeticsComeBackOnTheMainMenuAfterRestart() throws Exception {
        syncCatalog();
        run(XMenuHost.BATTLE_PASS, cosmetics("SET_OK", "\"uuid\":\"" + XMenuHost.SELF
                + "\",\"selected\":{\"head\":\"test:hat\",\"back\":\"test:bag\"},\"tint_colors\":{\"test:hat\":\"00ff00\"}"));
        sendPack("test:hat", HAT_SHA, 0, 1);
        run("disconnect");
        giveConsent();

        Function<String, String> restarted = Launch.start(gameDir);
        // The first call's output is discarded; only the menu after resizing to 960x540 is
        // checked.
        restarted.apply("");
        String menu = restarted.apply("size 960 540") + restarted.apply("screen");
        assertTrue(menu.contains("Боевой пропуск · 2/8"), menu);
        assertTrue(menu.contains("submit entity_cutout xmenu:cosmetics/models/test_hat_00ff00 "), menu);
    }
}
