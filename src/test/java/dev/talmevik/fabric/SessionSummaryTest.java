/*
 * Drives a started client through a join, a session stats packet and a disconnect, then reads the
 * text on the summary screen. The tests check number formatting and that Escape or a click leads
 * back to the title screen. They also check that an unknown protocol version is refused and that a
 * new join clears the previous server's stats.
 */
package dev.talmevik.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.xcore.client.ClientHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SessionSummaryTest extends ClientHost {
    /** Version 1, 1234567 blocks, -5 mobs, 100.4 blocks walked, 3 deaths, 3,725,400 ms. */
    private static final String STATS = "recv talmevik:session x:01" + "000000000012d687" + "fffffffffffffffb"
            + "40591999a0000000" + "00000003" + "000000000038d858";

    @BeforeEach
    void start() throws Exception {
        startClient();
    }

    @Test
    void disconnectOpensSummaryWithFiveRows() {
        client.apply("join");
        client.apply(STATS);
        client.apply("disconnect");
        assertTrue(client.apply("tick").contains("screen: SessionStatsScreen"));
        String screen = client.apply("screen");
        // Thousands are grouped with no-break spaces.
        assertTrue(screen.contains("text \"1\u00a0234\u00a0567\""), screen);
        // The negative mob count is expected to show as 0.
        assertTrue(screen.contains("text \"Мобов убито\"") && screen.contains("text \"0\" 436,94"), screen);
        // 100.4 blocks is shown as 100.
        assertTrue(screen.contains("text \"100\"") && screen.contains("text \"3\""), screen);
        // 3,725,400 ms is 3725 s, which is 1 h, 2 min and 5 s; the remaining 400 ms are cut.
        assertTrue(screen.contains("text \"01:02:05\""), screen);
        assertTrue(client.apply("click 240 216").contains("screen: TitleScreen"));
    }

    @Test
    void escapeReturnsToTitleScreen() {
        client.apply("join");
        client.apply(STATS);
        client.apply("disconnect");
        client.apply("tick");
        assertTrue(client.apply("key 256").contains("screen: TitleScreen"));
    }

    @Test
    void durationAddsTimeSinceLastUpdate() throws InterruptedException {
        client.apply("join");
        // Zeroes the last 16 hex digits, which hold the duration, so only the 1.1 s slept before
        // the disconnect can make up the shown 00:00:01.
        client.apply(STATS.substring(0, STATS.length() - 16) + "0000000000000000");
        Thread.sleep(1100);
        client.apply("disconnect");
        client.apply("tick");
        assertTrue(client.apply("screen").contains("text \"00:00:01\""));
    }

    @Test
    void unknownVersionIsRefusedAndClientGoesOn() {
        client.apply("join");
        // Sends the same payload behind version 02.
        String refused = client.apply("recv talmevik:session x:02" + STATS.substring(STATS.indexOf("x:01") + 4));
        assertTrue(refused.contains("refused by codec: Unsupported TalmeVik protocol version: 2"), refused);
        client.apply("disconnect");
        assertFalse(client.apply("tick").contains("SessionStatsScreen"));
        client.apply("join");
        // After the refusal, the next valid packet prints only its receive line.
        assertEquals("recv talmevik:session\n", client.apply(STATS));
    }

    @Test
    void newJoinClearsLastServersStats() {
        client.apply("join");
        client.apply(STATS);
        client.apply("join other.example");
        client.apply("disconnect");
        assertFalse(client.apply("tick").contains("SessionStatsScreen"));
    }
}
