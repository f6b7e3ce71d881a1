/*
 * Checks the battle pass screen, which is fed by JSON messages on the xcore:battlepass channels.
 * Joining sends HELLO. SYNC messages fill in the season, levels and rewards and can be split into
 * parts. The screen opens from the pause menu, shows its rows, sends CLAIM for free rewards,
 * scrolls one level at a time and opens the store link. It also covers messages with another
 * protocol, bad JSON, and split sets whose parts disagree.
 */
package ru.ixvelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BattlePassTest extends XMenuHost {
    /**
     * Fields shared by every part of one split sync: the same sync_id and a part_count of 2. Each
     * part then adds its own part_index and levels.
     */
    private static final String META = "\"active\":true,\"season_title\":\"Season 1\",\"level\":2,\"max_level\":8,\"enrolled\":true,"
            + "\"progress_paused\":true,\"sync_id\":\"s1\",\"part_count\":2,";

    @BeforeEach
    void prepare() {
        syncCatalog();
    }

    private String open() {
        // The button at 320,490 on the pause screen opens the battle pass screen.
        return run("pause", "click 320 490");
    }

    @Test
    void helloThenSplitSyncFillsScreenAndClaimSendsLevel() {
        assertTrue(joined.contains("SEND xcore:battlepass_c2s {\"type\":\"HELLO\",\"protocol\":1}"), joined);
        // Part 1 arrives before part 0, yet both parts' levels are shown, so the parts are put
        // together by part_index and not by order of arrival.
        run(XMenuHost.battlePass(META + "\"part_index\":1,\"levels\":[{\"level\":3,\"free_reward_id\":\"x:y\"}]"),
                XMenuHost.battlePass(META + "\"part_index\":0,\"levels\":[{\"level\":1,\"free_reward_id\":\"test:bag\","
                        + "\"free_reward_name\":\"Bag\",\"premium_reward_id\":\"test:horn\"},{\"level\":2,\"free_reward_id\":\"test:hat\"}]"));
        assertTrue(open().contains("screen: BattlePassScreen"));
        String screen = run("screen");
        assertTrue(screen.contains("text \"Season 1\" 118,76") && screen.contains("text \"УРОВЕНЬ 2 / 8\" 724,74"), screen);
        // A long paused-progress notice is cut short with an ellipsis.
        assertTrue(screen.contains("text \"Прогресс начисляется только на …\" 724,107"), screen);
        assertTrue(screen.contains("text \"БЕСПЛАТНО\" 34,124") && screen.contains("text \"ПРЕМИУМ\" 34,304"), screen);
        assertTrue(screen.contains("text \"1\" 43,145") && screen.contains("text \"Bag\" 42,232")
                && screen.contains("text \"ЗАБРАТЬ\" 79,255") && screen.contains("text \"УРОВЕНЬ 3\" 361,255"), screen);
        // A reward with no name is labelled by its id, here "test:horn".
        assertTrue(screen.contains("entity AvatarRenderState 37,158 163,227") && screen.contains("text \"test:horn\" 42,412"), screen);
        // The claim button of level 1's free reward sends the level and premium:false.
        assertTrue(run("click 40 255").contains("SEND xcore:battlepass_c2s {\"type\":\"CLAIM\",\"protocol\":1,\"level\":1,\"premium\":false}"));
        assertFalse(run("click 40 435").contains("SEND"), "premium row is locked without premium");
        assertTrue(run("click 30 75").contains("screen: PauseScreen"));
    }

    @Test
    void wheelScrollsOneLevelWithinRange() {
        // Eight levels with no fields, enough to scroll through.
        run(XMenuHost.battlePass("\"active\":true,\"level\":1,\"levels\":[{},{},{},{},{},{},{},{}]"));
        open();
        assertTrue(run("scroll 300 200 -1", "screen").contains("text \"2\" 43,145"));
        // Each wheel event moves one level whatever its amount, and for eight levels the first
        // column stops at level 3.
        String twice = run("scroll 300 200 -3", "scroll 300 200 -1", "screen");
        assertTrue(twice.contains("text \"3\" 43,145") && !twice.contains("text \"4\" 43,145"), twice);
        assertTrue(run("scroll 300 200 1", "screen").contains("text \"2\" 43,145"));
        // A scroll at y 500 is below the level rows and is not handled.
        assertTrue(run("scroll 300 500 -1").contains("not handled"));
    }

    @Test
    void buyOpensStorePageInBrowserWhenNoPremium() {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Standard error is captured so the failed browser launch can be read back, and it is
        // restored in the finally block.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            run(XMenuHost.BATTLE_PASS);
            open();
            assertTrue(run("screen").contains("text \"Купить\" 657,93"));
            // With no premium, clicking Купить tries to open the store in the system browser, and
            // the failure is logged.
            run("click 650 95");
            run(XMenuHost.battlePass("\"active\":true,\"premium\":true"));
            assertTrue(run("screen").contains("text \"Куплено\""));
            // Once premium is owned the button reads Куплено and opens nothing, so the store
            // address is logged only once.
            run("click 650 95");
        } finally {
            System.setErr(err);
        }
        String log = captured.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("Не удалось открыть магазин https://shop.example/store: System browser integration is unavailable"), log);
        assertTrue(log.indexOf("shop.example") == log.lastIndexOf("shop.example"), "premium owned opens nothing");
    }

    @Test
    void otherProtocolIsDroppedAndBadPacketShowsError() {
        run(XMenuHost.BATTLE_PASS);
        open();
        // A sync with protocol 2 is ignored, so the level stays at 2 from the earlier data.
        run("recv xcore:battlepass_s2c {\"type\":\"SYNC\",\"protocol\":2,\"active\":true,\"level\":7}");
        assertTrue(run("screen").contains("text \"УРОВЕНЬ 2 / 8\""));
        // A protocol given as a string cannot be read, and the screen shows the read error
        // instead.
        run("recv xcore:battlepass_s2c {\"type\":\"SYNC\",\"protocol\":\"one\"}");
        assertTrue(run("screen").contains("text \"Не удалось прочитать данные Battle Pass\" 34,152"));
    }

    @Test
    void partsDisagreeingOnCountAreDiscarded() {
        // Part 1 claims a count of 3 while part 0 claims 2. Even the matching part 1 sent last
        // does not complete the set, so the earlier part 0 was discarded as well.
        run(XMenuHost.battlePass(META + "\"part_index\":0,\"levels\":[]"),
                XMenuHost.battlePass(META.replace("\"part_count\":2", "\"part_count\":3") + "\"part_index\":1,\"levels\":[]"),
                XMenuHost.battlePass(META + "\"part_index\":1,\"levels\":[]"));
        open();
        assertTrue(run("screen").contains("text \"Загрузка боевого пропуска...\""));
    }
}
