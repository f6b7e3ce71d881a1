/*
 * Checks the town screens other than the map, each opened by a server message on echotown:ui. It
 * covers the home menu with its cards, paged menus with city tabs, owner and visitor profile
 * views, and the searchable town list. It also covers the residents context menu, upgrade cards,
 * forms that submit or cancel, the waypoint and create forms, and how CLOSE and toasts behave.
 * Each test finds a screen's parts by fixed pixel positions in the 854x480 window.
 */
package echo.echotown.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TownScreensTest extends EchoTownHost {
    private static String menu(String kind, int entries) {
        Object[] lines = new Object[8 + entries];
        // The entry count is the fifth header field, and exactly that many entry lines follow.
        Object[] head = {"MENU", kind, 1, b64("Меню"), entries, true, "", 0};
        System.arraycopy(head, 0, lines, 0, 8);
        for (int i = 0; i < entries; i++) {
            // Entry ids start at 20, so clicking the first entry sends CLICK|20.
            lines[8 + i] = (20 + i) + "|" + b64("Пункт " + i) + "|" + b64("");
        }
        return ui(lines);
    }

    @Test
    void mainMenuOpensHomeCards() {
        // The "main" kind opens the home screen with cards. Other kinds get a paged list.
        assertTrue(run(menu("main", 0)).contains("screen: TownHomeScreen"));
        String screen = run("screen");
        assertTrue(screen.contains("blit echotown:textures/ui/home/directory.png 500,99 267x162 (768x432)"), screen);
        String clicks = run("click 200 200", "click 600 150", "click 600 350");
        // Each card sends its own action, and the output interleaves every SEND with the click
        // report of that card.
        assertTrue(clicks.contains("SEND echotown:ui OPEN_PRIMARY\nclick 200,200 button 0 handled\n"
                + "SEND echotown:ui OPEN_LIST\nclick 600,150 button 0 handled\nSEND echotown:ui MAP_OPEN\n"), clicks);
    }

    @Test
    void otherMenusArePagedAndUpgradesGetCityTabs() {
        run(menu("SETTINGS", 10));
        String first = run("screen");
        // Worked numbers: 10 entries at 8 a page give two pages. Page 1 shows entries 0 to 7.
        assertTrue(first.contains("text \"1 / 2\"") && first.contains("\"Пункт 7\"") && !first.contains("\"Пункт 8\""), first);
        assertTrue(run("click 200 120").contains("SEND echotown:ui CLICK|20"));
        run("click 700 420");
        String second = run("screen");
        assertTrue(second.contains("text \"2 / 2\"") && second.contains("\"Пункт 9\""), second);

        // A menu of kind UPGRADES is shown with the city tabs, and its own tab is the active one.
        run(menu("UPGRADES", 1));
        String upgrades = run("screen");
        assertTrue(upgrades.contains("widget TabButton 219,71 126x28 \"Улучшения\"") && upgrades.contains("text \"Развитие города\""), upgrades);
        assertFalse(run("click 250 80").contains("SEND"), "the active tab sends nothing");
        assertTrue(run("click 120 80").contains("SEND echotown:ui OPEN_RESIDENTS"));
        assertTrue(run("click 100 50").contains("SEND echotown:ui PROFILE_BACK"));
    }

    @Test
    void profileHasOwnerAndVisitorViews() {
        // The last field of an action marks it as dangerous. Action 12 is marked, so it is drawn
        // in the danger zone as the delete button.
        run(profile("OWNER", "", "", "11|" + b64("Изменить название") + "|" + b64("") + "|false",
                "12|" + b64("Снести") + "|" + b64("") + "|true"));
        String owner = run("screen");
        assertTrue(owner.contains("widget ColorButton 395,215 174x38 \"Аватарка\"") && owner.contains("text \"ОПАСНАЯ ЗОНА\""), owner);
        assertTrue(run("click 400 160").contains("SEND echotown:ui CLICK|11"));
        assertTrue(run("click 400 400").contains("SEND echotown:ui CLICK|12"), "a danger action is the delete button");
        assertTrue(run("click 120 80").contains("SEND echotown:ui OPEN_RESIDENTS"));

        run(profile("VISITOR", "", ""));
        String visitor = run("screen");
        // The visitor view names the owner from the profile's seventh field and shows no tabs.
        assertTrue(visitor.contains("text \"Владелец: Alex\"") && !visitor.contains("TabButton"), visitor);
        // The map button focuses on the profile's third field, the owner-1 id.
        assertTrue(run("click 700 50").contains("SEND echotown:ui MAP_OPEN_FOCUS|owner-1"));
    }

    private static String town(int i, String name, String owner) {
        // A town line with its station fields left empty, since the list does not need them.
        return String.join("|", "o" + i, b64("world"), b64(name), b64(""), b64(owner), "" + i, "0", "32", "2", "8", "5",
                "false", "", "0", "", "0");
    }

    @Test
    void townListSearchesSelectsTracksAndScrolls() {
        String[] names = {"Альфа", "Бета", "Гамма", "Дельта", "Эпсилон", "Зета", "Эта", "Тета"};
        Object[] lines = new Object[2 + names.length];
        lines[0] = "TOWN_LIST";
        lines[1] = names.length;
        for (int i = 0; i < names.length; i++) {
            lines[2 + i] = town(i, names[i], "Pl" + i);
        }
        run(ui(lines));
        // Rows follow the list order, so the second row holds o1, Бета, with owner Pl1.
        assertTrue(run("click 200 250", "screen").contains("text \"Владелец: Pl1\""), "a left click selects the second row");
        // Both header buttons act on the town that is selected.
        assertTrue(run("click 600 50").contains("SEND echotown:ui MAP_TOWN_TRACK|o1"));
        assertTrue(run("click 700 50").contains("SEND echotown:ui MAP_OPEN_FOCUS|o1"));
        // One scroll notch moves down one row, so Бета takes the first row's position at 157,178.
        assertTrue(run("scroll 200 200 -1", "screen").contains("text \"Бета\" 157,178"));
        // The search matches owner names without regard to case: "PL7" finds Тета, whose owner is
        // Pl7.
        String found = run("click 200 140", "type PL7", "screen");
        assertTrue(found.contains("text \"Тета\" 157,178") && !found.contains("\"Альфа\""), found);
        assertTrue(run("type x", "screen").contains("text \"Ничего не найдено\""));
        assertTrue(run("click 100 50").contains("SEND echotown:ui LIST_BACK"));
    }

    @Test
    void residentsRightClickMenuKicksAndOwnerInvites() {
        // A RESIDENTS message with two resident lines, each an id, a name and three flags. Alex's
        // card is the one shown as the owner.
        run(ui("RESIDENTS", true, b64("Северград"), 10, 2, "u1|" + b64("Alex") + "|true|true|false",
                "u2|" + b64("Bob") + "|false|false|true"));
        String screen = run("screen");
        assertTrue(screen.contains("text \"Житель\" 378,158") && screen.contains("widget ColorButton 679,41 88x24 \"Пригласить\""), screen);
        // Button 1 is a right click. On the owner card it opens no kick option.
        assertFalse(run("click 150 150 1", "screen").contains("Исключить"), "the owner card has no kick");
        // A click outside the menu closes it before the next card is tried.
        run("click 10 10");
        assertTrue(run("click 400 150 1", "screen").contains("text \"Исключить из города\" 412,174"));
        assertTrue(run("click 412 175").contains("SEND echotown:ui RESIDENT_KICK|u2"));
        assertTrue(run("click 700 50").contains("SEND echotown:ui RESIDENT_ADD"));
    }

    @Test
    void upgradeCardsSendTheirKeyUnlessMaxed() {
        // The TERRITORY card has its last field set to true and is shown at its maximum level.
        run(ui("UPGRADES", b64("Северград"), 40, 2, "POPULATION|" + b64("Население") + "|1|5|10|" + b64("+2") + "|false",
                "TERRITORY|" + b64("Территория") + "|5|5|0|" + b64("64") + "|true"));
        String screen = run("screen");
        assertTrue(screen.contains("blit echotown:textures/ui/upgrades/territory_card.png 344,159 165x132 (320x512)")
                && screen.contains("text \"Максимальный уровень\"") && screen.contains("text \"Очки города: 40\""), screen);
        assertTrue(run("click 200 200").contains("SEND echotown:ui UPGRADE|POPULATION"));
        // A card at its maximum level sends nothing when clicked.
        assertFalse(run("click 400 200").contains("SEND"));
    }

    @Test
    void formSubmitsEncodedValuesAndCancels() {
        String form = ui("FORM", "rename", b64("Переименовать"), b64("Новое имя"), "", "name|" + b64("Название") + "|" + b64("Старое") + "|12");
        run(form);
        // Worked example: the key press removes the last letter, leaving "Старо". Typing then
        // stops at the field's limit of 12 characters, so the result is "Староый горо" and "д!" is
        // dropped.
        String submit = run("click 200 155", "key 259", "type ый город!", "click 200 420");
        // A submit sends the form kind and each field as name|b64(value), joined by a literal
        // backslash-n.
        assertTrue(submit.contains("SEND echotown:ui SUBMIT\\nrename\\nname|" + b64("Староый горо") + "\n"), submit);
        run(form);
        String cancel = run("click 450 420");
        // Cancel sends the form kind and closes the screen.
        assertTrue(cancel.contains("SEND echotown:ui CANCEL|rename\nscreen: none"), cancel);
    }

    @Test
    void waypointFormPicksIconAndCreateFormShowsPreviews() {
        run(ui("FORM", "waypoint_create", b64("Метка"), b64(""), "", "name|" + b64("Имя") + "|" + b64("Дом") + "|16",
                "icon|" + b64("Иконка") + "|" + b64("blue_marker") + "|16"));
        // The icon field's value blue_marker is shown by its display name.
        assertTrue(run("screen").contains("text \"Синяя метка\""));
        // Clicking the icon picker at 220,210 selects red_marker. The confirm message sends the
        // name and the icon id.
        assertTrue(run("click 220 210", "click 200 420").contains("SEND echotown:ui WAYPOINT_CREATE_CONFIRM|" + b64("Дом") + "|red_marker"));

        run(ui("FORM", "create", b64("Новый город"), b64(""), "", "name|" + b64("Название") + "|" + b64("") + "|16"));
        String screen = run("screen");
        // With no picked images, the create form shows the placeholder and the town picture as its
        // two previews.
        assertTrue(screen.contains("blit echotown:textures/ui/city_placeholder.png 167,241 254x82")
                && screen.contains("blit echotown:textures/ui/home/town.png 433,241 254x82"), screen);
    }

    @Test
    void closeClosesOnlyTownScreensAndClearsToasts() {
        run(ui("TOAST", b64("Готово"), b64("Сохранено")));
        run(profile("VISITOR", "", ""));
        // A toast sent before the profile screen stays visible on top of it.
        assertTrue(run("screen").contains("text \"Сохранено\""));
        assertTrue(run(ui("CLOSE")).contains("screen: none"));
        // CLOSE also clears the toast, so it is gone from the HUD afterwards.
        assertFalse(run("hud").contains("Сохранено"));
        run("pause");
        // The pause screen is not a town screen, so CLOSE leaves it open.
        assertFalse(run(ui("CLOSE")).contains("screen:"));
    }
}
