/*
 * Checks the town map screen that a MAP message opens. On the overworld layer it covers town
 * labels, header buttons, the towns and markers dropdowns and the sliding detail panel. It also
 * covers panning and zooming inside the limits set by the ZOOM and BOUNDS lines. On the nether
 * layer towns sit at their branch stations on a coordinate grid. Finally it covers tile streaming:
 * requests, metadata and Base64 chunks with revisions, pending and missing answers, and the
 * progress of the map cache.
 */
package echo.echotown.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TownMapTest extends EchoTownHost {
    /** The detail panel slides in over 0.22 s, at most 0.05 s a frame. */
    private String settle() {
        // Worked numbers: 0.22 s at 0.05 s a frame takes 5 frames. Six 60 ms waits give one frame
        // to spare.
        String screen = "";
        for (int i = 0; i < 6; i++) {
            screen = run("sleep 60", "screen");
        }
        return screen;
    }

    @Test
    void overworldButtonsTownsDropdownAndDetailPanel() {
        assertTrue(run(map("OVERWORLD", "", 5)).contains("screen: TownMapScreen"));
        String screen = run("screen");
        // The town labels sit at positions worked out from the world coordinates of the towns. The
        // player indicator is drawn along with them.
        assertTrue(screen.contains("text \"Альфа\" 550,393") && screen.contains("text \"Бета\" 140,324")
                && screen.contains("text \"Обычный мир\"") && screen.contains("blit echotown:textures/ui/map/player_indicator.png"), screen);
        assertTrue(run("click 100 55").contains("SEND echotown:ui MAP_BACK"));
        assertTrue(run("click 700 55").contains("SEND echotown:ui MAP_REFRESH"));
        // The click at 600,55 opens the towns dropdown, whose header shows the town count and the
        // layer name.
        run("click 600 55");
        assertTrue(run("screen").contains("text \"2 • обычный мир\""));
        assertTrue(run("click 650 184").contains("SEND echotown:ui MAP_TOWN_TRACK|o2"), "the row's track button");
        // Clicking the first row selects Альфа and opens its detail panel, which takes the
        // dropdown's place.
        run("click 500 140");
        String panel = settle();
        assertTrue(panel.contains("text \"Владелец: Ownero1\"") && panel.contains("text \"Отслеживать\"")
                && !panel.contains("\"2 • обычный мир\""), panel);
        assertTrue(run("click 650 405").contains("SEND echotown:ui MAP_TOWN_TRACK|o1"));

        // After the key press, a new MAP arrives with a town count of 0 and no town lines. The
        // focus field here is a raw empty string.
        run("key 256", ui("MAP", "OVERWORLD", b64("world"), b64("world_nether"), b64("world"), 0, 0, "", true, 5, 128, 32,
                -1000, -1000, 1000, 1000, 0));
        run("click 600 55");
        assertTrue(run("screen").contains("text \"Городов пока нет\""));
    }

    @Test
    void markersDropdownCreatesTracksTogglesEditsAndDeletes() {
        // Two markers are in the overworld, one of them hidden, and one is in the nether. m1 is
        // the tracked target.
        run(nav(new String[] {marker("m1", "Шахта", "world", 30, 50, true, "blue_marker"),
                marker("m2", "Дом", "world", -40, -20, false, "red_x"), marker("n1", "Портал", "world_nether", 0, 0, true, "")},
                track("WAYPOINT", "m1", "Шахта", "world", 30, 50, "")));
        run(map("OVERWORLD", "", 5), "click 500 55");
        String list = run("screen");
        // Only markers in the current layer's world are listed, so the count is 2, Портал is left
        // out, and the hidden one is labelled as hidden.
        assertTrue(list.contains("text \"2 • Обычный мир\"") && list.contains("text \"-40, -20 • скрыта\"")
                && !list.contains("Портал"), list);
        // The row of the tracked marker shows the untrack icon instead of the track icon.
        assertTrue(list.contains("blit echotown:textures/ui/icons/marker_untrack.png 457,219"), list);
        // The row at y 170 is m2's: its four icons, 25 px apart, are track, toggle, edit and
        // delete. The icon at 460,216 is the untrack icon on m1's row, so it stops tracking.
        String actions = run("click 460 170", "click 485 170", "click 510 170", "click 535 170", "click 460 216");
        assertTrue(actions.contains("SEND echotown:ui MAP_MARKER_TRACK|m2\n") && actions.contains("SEND echotown:ui MAP_MARKER_TOGGLE|m2\n")
                && actions.contains("SEND echotown:ui MAP_MARKER_EDIT|m2\n") && actions.contains("SEND echotown:ui MAP_MARKER_DELETE|m2\n")
                && actions.contains("SEND echotown:ui MAP_TRACK_STOP\n"), actions);
        // This click sends the create request and also opens the form screen straight away.
        String create = run("click 300 140");
        assertTrue(create.contains("SEND echotown:ui MAP_MARKER_CREATE_HERE\n") && create.contains("screen: TownFormScreen"), create);
    }

    @Test
    void leftDragPansWheelZoomsAroundCursorWithinZoomAndBoundsClickSelects() {
        // The ZOOM line sets the zoom limits and the starting zoom, and the BOUNDS line sets the
        // world bounds, here -500 to 500 on both axes.
        run(map("OVERWORLD", "", 5, "ZOOM|0.25|2|1|0.004|8|0", "BOUNDS|true|-500|500|-500|500|false|0|0|0|0"));
        assertTrue(run("screen").contains("text \"Альфа\" 512,355"));
        // Dragging by 20,10 pixels moves the labels by the same 20,10: Альфа goes from 512,355 to
        // 532,365. A drag never selects a town, so no panel opens.
        run("click 300 300", "drag 320 310 20 10", "release 320 310");
        String panned = run("screen");
        assertTrue(panned.contains("text \"Альфа\" 532,365") && !panned.contains("Владелец"), panned);
        // Zoom 1 -> the maximum 2, keeping world x 53 under the cursor at 500: Альфа (x 100) at 594, Бета out of view.
        run("scroll 500 300 10");
        String in = run("screen");
        assertTrue(in.contains("text \"Альфа\" 579,434") && !in.contains("Бета"), in);
        // Out to the bounds: 1000 blocks over the 680 px map (zoom 0.68), centred on 0,0.
        run("scroll 500 300 -30");
        String out = run("screen");
        // Worked numbers: the labels end up 201 px apart for the 300 blocks between the towns,
        // which fits the zoom of 0.68 allowing for label width.
        assertTrue(out.contains("text \"Альфа\" 480,343") && out.contains("text \"Бета\" 279,309"), out);
        // A press and release at Альфа's point, with no movement between them, counts as a click
        // and selects the town.
        run("click 495 347", "release 495 347");
        assertTrue(settle().contains("text \"Владелец: Ownero1\""));
    }

    @Test
    void netherLayerShowsGridAndStationsOfTheBranches() {
        run(map("NETHER", "", 5));
        String screen = run("screen");
        // The nether layer draws a grid with coordinate labels along its edges.
        assertTrue(screen.contains("text \"Незер\"") && screen.contains("text \"0\" 337,424") && screen.contains("text \"1000\" 710,424")
                && screen.contains("text \"-600\" 91,130"), screen);
        // In the nether the towns are drawn at their stations, not their centres. Альфа's station
        // is at 10,-300 and Бета's at 200,0.
        assertTrue(screen.contains("text \"Альфа\" 345,236") && screen.contains("text \"Бета\" 415,348"), screen);
        assertFalse(screen.contains("MAP_TILE_REQUEST"), "no tiles in the nether");
        run("click 338 240", "release 338 240");
        // The panel shows the station's coordinates, not the town centre at 100,100.
        assertTrue(settle().contains("text \"X: 10  Z: -300\""), "the station's coordinates");
    }

    @Test
    void tilesAreRequestedBuiltFromChunksAndAnswersHandled() throws Exception {
        // A 2 s refresh, with a starting zoom of 4 from the ZOOM line, so one 128-block tile is
        // drawn about 512 px wide.
        run(map("OVERWORLD", "", 2, "ZOOM|0.25|8|4|0.004|8|0"));
        String first = run("screen");
        // Each tile request carries the world (d29ybGQ), a scale, the tile's x and z, and its
        // current revision, which is 0 while the tile is unknown.
        assertTrue(first.contains("SEND echotown:ui MAP_TILE_REQUEST|d29ybGQ|1|-1|-1|0|0\n") && first.contains("|1|0|0|0|0\n")
                && first.contains("SEND echotown:ui MAP_CACHE_STATUS|d29ybGQ") && first.contains("Карта подготавливается"), first);
        String png = png(128, 128);
        // META announces revision 7, size 128 and 2 chunks. The second chunk sent here is tagged
        // revision 6, so the tile cannot be completed from it.
        run(ui("MAP_TILE_META", b64("world"), 1, 0, 0, 7, 128, 2), ui("MAP_TILE_CHUNK", b64("world"), 1, 0, 0, 7, 0, png.substring(0, 40)),
                ui("MAP_TILE_CHUNK", b64("world"), 1, 0, 0, 6, 1, png.substring(40)));
        assertFalse(run("screen").contains("map_tiles/"), "a chunk of another revision is ignored");
        // The revision-7 chunk completes the tile. PENDING and MISS answer two other tiles, and
        // the status reports 3 of 8 tiles.
        run(ui("MAP_TILE_CHUNK", b64("world"), 1, 0, 0, 7, 1, png.substring(40)), ui("MAP_TILE_PENDING", b64("world"), 1, -1, 0),
                ui("MAP_TILE_MISS", b64("world"), 1, 0, -1), ui("MAP_CACHE_STATUS", b64("world"), 3, 8, 2, 1, true));
        String built = run("screen");
        // Worked numbers: 3 of 8 tiles is 37.5%, shown as 38%. The 128x128 texture is drawn at
        // 513x513.
        assertTrue(built.contains("blit echotown:map_tiles/6c11b92/s1/p0_p0 427,259 513x513 (128x128)")
                && built.contains("text \"Карта: 38% • прогрев • 3/8 тайлов\"") && !built.contains("подготавливается"), built);
        // After the 2 s refresh: the stale tile is asked with its revision, the pending one again, the missing one not yet.
        String later = run("sleep 2100", "screen");
        // Only the built tile is asked for again with its revision 7. The pending tile is asked
        // again with 0, and the missing one is not asked for yet.
        assertTrue(later.contains("MAP_TILE_REQUEST|d29ybGQ|1|0|0|7|0\n") && later.contains("MAP_TILE_REQUEST|d29ybGQ|1|-1|0|0|0\n")
                && !later.contains("|1|0|-1|"), later);
        // UNCHANGED confirms that revision 7 is still current. The complete status, 8 of 8 and not
        // warming, removes the progress text.
        run(ui("MAP_TILE_UNCHANGED", b64("world"), 1, 0, 0, 7), ui("MAP_CACHE_STATUS", b64("world"), 8, 8, 0, 0, false));
        String kept = run("screen");
        // The kept tile is still drawn, and no new request for tile 0,0 is sent.
        assertTrue(kept.contains("map_tiles/6c11b92/s1/p0_p0") && !kept.contains("|1|0|0|") && !kept.contains("тайлов"), kept);
    }
}
