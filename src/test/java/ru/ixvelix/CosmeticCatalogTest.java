/*
 * Checks how cosmetics_s2c messages build the client's catalog and wardrobe. SYNC_START declares
 * how many catalog, owned and player parts follow, the numbered parts may arrive in any order, and
 * SYNC_END closes the sync. Only a complete sync triggers asset requests and adds the Кастомизация
 * button. After that, SET_OK, CLEAR_OK, UPDATE and REMOVE change what each player wears, as seen
 * in the submitted frame, and REJECT prints to chat.
 */
package ru.ixvelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ixvelix.XMenuHost.SELF;
import static ru.ixvelix.XMenuHost.cosmetics;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CosmeticCatalogTest extends XMenuHost {
    /**
     * The model name ends in the tint ff0000 that syncCatalog gives the hat, and the one-box pack
     * yields 24 vertices.
     */
    private static final String HAT_SUBMIT = "submit entity_cutout xmenu:cosmetics/models/test_hat_ff0000 order 0 24 vertices";

    @Test
    void helloThenPartsInAnyOrderFillCatalog() {
        assertTrue(joined.contains("SEND xcore:cosmetics_c2s {\"type\":\"HELLO\",\"protocol\":4}"), joined);
        // Catalog part 1 comes before part 0 and players before owned; the counts in SYNC_START
        // are what tell the client that every part has arrived.
        String sync = run(cosmetics("SYNC_START", "\"catalog_parts\":2,\"owned_parts\":1,\"player_parts\":1,\"player_uuid\":\"" + SELF
                        + "\",\"self_selected\":{\"head\":\"test:hat\"}"),
                cosmetics("CATALOG_PART", "\"index\":1,\"items\":[" + XMenuHost.BAG + "]"),
                cosmetics("PLAYERS_PART", "\"index\":0,\"players\":[{\"uuid\":\"" + SELF + "\",\"selected\":{\"back\":\"test:bag\"}}]"),
                cosmetics("OWNED_PART", "\"index\":0,\"ids\":[\"test:hat\"]"),
                cosmetics("CATALOG_PART", "\"index\":0,\"items\":[" + XMenuHost.HAT + "]"),
                cosmetics("SYNC_END", ""));
        assertTrue(sync.contains("SEND xcore:cosmetics_c2s {\"type\":\"ASSET_REQUEST\",\"protocol\":4,\"id\":\"test:hat\"}"), sync);
        // SELF appears both in self_selected (hat on head) and in the players part (bag on back);
        // only the hat is requested.
        assertFalse(sync.contains("\"id\":\"test:bag\""), "the self selection wins over the players entry");
        String screen = run("pause", "click 660 500", "screen");
        // Both items show as the first two cards (x 362 and 478, one card step apart), so the two
        // catalog parts were merged.
        assertTrue(screen.contains("text \"Bag\" 362,253") && screen.contains("text \"Hat\" 478,253"), screen);
    }

    @Test
    void missingPartLeavesCatalogIncomplete() {
        // Two catalog parts are declared but only index 0 is sent.
        String sync = run(cosmetics("SYNC_START", "\"catalog_parts\":2,\"owned_parts\":0,\"player_parts\":0,\"self_selected\":{\"head\":\"test:hat\"}"),
                cosmetics("CATALOG_PART", "\"index\":0,\"items\":[" + XMenuHost.HAT + "]"),
                cosmetics("SYNC_END", ""), "pause");
        assertFalse(sync.contains("ASSET_REQUEST"), sync);
        // An incomplete sync also leaves the pause screen without the Кастомизация button.
        assertFalse(run("screen").contains("Кастомизация"));
    }

    @Test
    void selectionMessagesChangeWhatThePlayerWears() {
        syncCatalog();
        sendPack("test:hat", XMenuHost.HAT_SHA, 0, 1);
        assertTrue(run("frame").contains(HAT_SUBMIT));
        String self = "\"uuid\":\"" + SELF + "\"";
        // An empty selected object removes everything SELF wears.
        assertFalse(run(cosmetics("CLEAR_OK", self + ",\"selected\":{}"), "frame").contains("test_hat"));
        assertTrue(run(cosmetics("SET_OK", self + ",\"selected\":{\"head\":\"test:hat\"}"), "frame").contains(HAT_SUBMIT));
        assertFalse(run(cosmetics("REMOVE", self), "frame").contains("test_hat"));
        assertTrue(run(cosmetics("UPDATE", self + ",\"selected\":{\"head\":\"test:hat\"}"), "frame").contains(HAT_SUBMIT));
        // The name-based UUID of "OfflinePlayer:Alex" must equal the UUID of the entity spawned as
        // Alex, or the UPDATE would reach nobody.
        String alex = "\"uuid\":\"" + UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)) + "\"";
        String both = run("spawn 5 Alex 1 64 1", cosmetics("UPDATE", alex + ",\"selected\":{\"head\":\"test:hat\"}"), "frame");
        // Alex wears the same hat untinted (ffffff), because the red tint was given only through
        // self_tint_colors.
        assertTrue(both.contains(HAT_SUBMIT) && both.contains("xmenu:cosmetics/models/test_hat_ffffff order 0 24 vertices"), both);
        assertFalse(run(cosmetics("REMOVE", alex), "frame").contains("test_hat_ffffff"));
    }

    @Test
    void rejectPrintsToChat() {
        assertTrue(run(cosmetics("REJECT", "\"message\":\"Нет доступа\"")).contains("chat [XCosmetics] Нет доступа"));
        // A REJECT without a message falls back to the default text.
        assertTrue(run(cosmetics("REJECT", "")).contains("chat [XCosmetics] Операция отклонена"));
    }
}
