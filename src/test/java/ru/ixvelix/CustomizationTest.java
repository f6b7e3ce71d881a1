/*
 * Drives the cosmetics screen, opened from the pause menu after a full catalog sync, by clicking
 * at pixel positions and reading the screen dump. It covers narrowing the grid by category tabs,
 * the pack list and the owned and worn filters, and equipping or removing the chosen card with SET
 * and CLEAR. It also covers the colour panel of dyeable items and wheel scrolling by rows. Each
 * run call acts on the state the previous one left, so reordering steps changes what later
 * assertions see.
 */
package ru.ixvelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ixvelix.XMenuHost.cosmetics;

import org.junit.jupiter.api.Test;

/** CosmeticsScreen at 960x540: cards 109x118 from 356,150, five a row; the footer button at 828,469. */
class CustomizationTest extends XMenuHost {

    /**
     * Returns the first dump of the opened screen; the wheel test builds its own catalog instead.
     */
    private String open() {
        syncCatalog();
        return run("pause", "click 660 500", "screen");
    }

    @Test
    void tabsPacksAndFiltersNarrowTheGrid() {
        String screen = open();
        assertTrue(screen.contains("blit xmenu:textures/gui/cosmetics/categories/all_active.png 418,109 16x16 (16x16)")
                && screen.contains("text \"Шляпы\" 556,128") && screen.contains("text \"Инстр.\" 843,128"), screen);
        // Horn is absent from OWNED_PART, yet it still gets a card, marked Недоступно.
        assertTrue(screen.contains("text \"Horn\" 362,253") && screen.contains("text \"Bag\" 478,253")
                && screen.contains("text \"Hat\" 594,253") && screen.contains("text \"Недоступно\""), screen);
        // Clicking the first card (Horn) shows the locked-item message in the footer at 356,507.
        assertTrue(run("click 380 200", "screen").contains("text \"Предмет заблокирован — доступ выдаёт администрация\" 356,507"));
        // 400,60 opens the pack list; entries fall back to the pack id when no pack_name is given,
        // hence "test".
        String packs = run("click 400 60", "screen");
        assertTrue(packs.contains("text \"Band\" 366,105") && packs.contains("text \"test\" 366,124"), packs);
        // Choosing the entry at y 105 (Band) leaves only Horn, whose pack_id is band, and puts
        // Band in the header.
        String band = run("click 400 105", "screen");
        assertTrue(band.contains("text \"Band\" 404,57") && band.contains("text \"Horn\"") && !band.contains("text \"Hat\""), band);
        // Reopening the list and choosing the entry at y 86 lifts the Band filter, since Hat of
        // pack test shows again; the tab at 510,115 then keeps only head items.
        String hats = run("click 400 60", "click 400 86", "click 510 115", "screen");
        assertTrue(hats.contains("blit xmenu:textures/gui/cosmetics/categories/hats_active.png")
                && hats.contains("text \"Hat\" 362,253") && !hats.contains("text \"Bag\""), hats);
        // Back on the all tab, the control at 400,85 keeps only owned items, so Horn drops out.
        String owned = run("click 420 115", "click 400 85", "screen");
        assertTrue(owned.contains("text \"Bag\" 362,253") && owned.contains("text \"Hat\" 478,253") && !owned.contains("Horn"), owned);
        // Turning the owned filter off and the one at 700,85 on keeps only what SELF wears: the
        // hat, not the bag.
        String worn = run("click 400 85", "click 700 85", "screen");
        assertTrue(worn.contains("text \"Hat\" 362,253") && !worn.contains("text \"Bag\""), worn);
        // With the worn filter still on, picking Band leaves no cards, so the empty-state text
        // appears.
        assertTrue(run("click 400 60", "click 400 105", "screen").contains("text \"Нет надетой косметики\""));
    }

    @Test
    void equipAndRemoveSendSetAndClear() {
        open();
        // 500,200 is the second card, Bag, which is owned but not worn.
        assertTrue(run("click 500 200", "screen").contains("text \"Надеть\""));
        // The footer button sends SET with Bag's own category, back.
        assertTrue(run("click 870 480").contains("SEND xcore:cosmetics_c2s {\"type\":\"SET\",\"protocol\":4,\"category\":\"back\",\"id\":\"test:bag\"}"));
        // The client waits for SET_OK before the button switches to removal.
        run(cosmetics("SET_OK", "\"uuid\":\"" + XMenuHost.SELF + "\",\"selected\":{\"head\":\"test:hat\",\"back\":\"test:bag\"}"));
        assertTrue(run("screen").contains("text \"Снять\""));
        // CLEAR carries only the category, not the item id.
        assertTrue(run("click 870 480").contains("SEND xcore:cosmetics_c2s {\"type\":\"CLEAR\",\"protocol\":4,\"category\":\"back\"}"));
        // Horn is locked, so the footer button sends nothing for it.
        assertFalse(run("click 380 200", "click 870 480").contains("SEND"), "a locked item is not equipped");
    }

    @Test
    void swatchOfDyeableItemSendsColourAndRecolours() {
        open();
        // The pack must be installed for the frame to show a recoloured model.
        sendPack("test:hat", XMenuHost.HAT_SHA, 0, 1);
        // 680,163 falls on the Hat card (third column, top row), and only dyeable items open the
        // colour panel.
        assertTrue(run("click 680 163", "screen").contains("text \"ЦВЕТ ПРЕДМЕТА\" 569,49"));
        // The swatch at 655,70 sends its colour as uppercase #RRGGBB.
        assertTrue(run("click 655 70").contains("SEND xcore:cosmetics_c2s {\"type\":\"SET_COLOR\",\"protocol\":4,\"id\":\"test:hat\",\"color\":\"#FF5555\"}"));
        String frame = run("frame");
        // The new tint shows without any SET_OK, lowercase and without '#', in the model name.
        assertTrue(frame.contains("xmenu:cosmetics/models/test_hat_ff5555"), frame);
        assertFalse(run("click 564 163", "screen").contains("ЦВЕТ ПРЕДМЕТА"), "the bag is not dyeable");
    }

    @Test
    void wheelScrollsRowsOfCards() {
        // Twelve head items make three rows of five (a–e, f–j, k–l), two of which fit on screen.
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            // Only the first entry goes without a leading comma, keeping the JSON array valid.
            items.append(i == 0 ? "" : ",").append(XMenuHost.item("i" + i, "Item " + (char) ('a' + i), "head", "test", ""));
        }
        run(cosmetics("SYNC_START", "\"catalog_parts\":1,\"owned_parts\":0,\"player_parts\":0"),
                cosmetics("CATALOG_PART", "\"index\":0,\"items\":[" + items + "]"), cosmetics("SYNC_END", ""), "pause", "click 660 500");
        String before = run("screen");
        // Rows are 125 px apart (253 to 378), so before scrolling the third row, starting at Item
        // k, is out of view.
        assertTrue(before.contains("text \"Item a\" 362,253") && !before.contains("Item k"), before);
        // One notch down moves the grid by a whole row, putting Item f in the first slot.
        assertTrue(run("scroll 500 300 -1", "screen").contains("text \"Item f\" 362,253"));
        String end = run("scroll 500 300 -1", "screen");
        // A second notch down changes nothing: rows f–j and k–l already fill the view, so
        // scrolling stops at the last row.
        assertTrue(end.contains("text \"Item f\" 362,253") && end.contains("text \"Item k\" 362,378"), end);
        assertTrue(run("scroll 500 300 1", "screen").contains("text \"Item a\" 362,253"));
    }
}
