/*
 * Checks the navigation state that the server pushes and the way the client shows it. A NAV_STATE
 * message sets the markers and the tracked target, which appear in the map's panel and dropdown
 * and as a HUD hologram. The nether GPS route is drawn from the GPS branch lines. The tests place
 * the camera with "move x y z [yaw]", render with "frame" and then read "hud". The last test
 * covers the open-map key both with and without a screen open.
 */
package echo.echotown.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NavigationTest extends EchoTownHost {
    /**
     * GPS branch line for "north", in the form nav passes after GPS_BRANCHES. The route test
     * relies on its coordinates and its colour value.
     */
    private static final String NORTH = "north|" + b64("world_nether") + "|0|64|0|0|64|400|16711680";

    @Test
    void navStateSetsMarkersAndTargetAndStopClearsIt() {
        // NAV_STATE is sent before MAP, so the map opened with focus o1 already knows that o1 is
        // being tracked.
        run(nav(new String[] {marker("m1", "Шахта", "world", 30, 50, true, "blue_marker")}, track("TOWN", "o1", "Альфа", "world", 100, 100, "")));
        run(map("OVERWORLD", "o1", 5));
        String panel = "";
        // Six 60 ms waits, 360 ms in all, let the detail panel finish sliding in before it is
        // read.
        for (int i = 0; i < 6; i++) {
            panel = run("sleep 60", "screen");
        }
        assertTrue(panel.contains("blit minecraft:textures/map/decorations/blue_marker.png") && panel.contains("text \"Остановить отслеживание\""), panel);
        // The click only sends MAP_TRACK_STOP. The target is cleared afterwards by the empty
        // NAV_STATE with no TRACK line.
        assertTrue(run("click 650 405").contains("SEND echotown:ui MAP_TRACK_STOP"));
        run(nav(new String[0], null));
        String cleared = run("screen");
        assertTrue(cleared.contains("text \"Отслеживать\"") && !cleared.contains("blue_marker"), cleared);
    }

    @Test
    void navStateSkipsShortLinesAndTracksOnlyAFullTrueTrackLine() {
        // A marker line with only three fields; it is skipped, so the dropdown counts only m1.
        String shortMarker = "m0|" + b64("Обрыв") + "|" + b64("world");
        run(nav(new String[] {shortMarker, marker("m1", "Шахта", "world", 0, 50, true, "x")},
                track("WAYPOINT", "m1", "Шахта", "world", 0, 50, "").replace("TRACK|true", "TRACK|false")));
        run(map("OVERWORLD", "", 5), "click 500 55");
        assertTrue(run("screen").contains("text \"1 • Обычный мир\""));
        // CLOSE removes the map screen, because the hologram is never drawn while a screen is
        // open.
        run(ui("CLOSE"), "move 0 64 0", "frame");
        assertFalse(run("hud").contains("Шахта"), "TRACK|false");
        run(nav(new String[0], "TRACK|true|WAYPOINT|m1|" + b64("Шахта") + "|" + b64("world") + "|0|64|50|x"));
        assertFalse(run("hud").contains("Шахта"), "ten fields");
    }

    @Test
    void hudMarkerDrawsTargetInFrontOnlyInItsWorldWithNoScreen() {
        // The camera stands at 0,64,0 facing the waypoint at 0,50, so it is in front and in the
        // same world.
        run(nav(new String[0], track("WAYPOINT", "m1", "Шахта", "world", 0, 50, "")), "move 0 64 0", "frame");
        String hud = run("hud");
        // The icon is 18x18 and drawn near the centre of the 854x480 screen, with the label and
        // the distance text "51 м" underneath it.
        assertTrue(hud.contains("element echotown:navigation_hologram\n    blit minecraft:textures/map/decorations/target_x.png 415,205 18x18 MISSING\n"
                + "    text \"Шахта\" 409,226\n    text \"51 м\" 412,238\n"), hud);
        assertFalse(hud.contains("    fill "), "a waypoint has no route");
        // Joining again clears the tracked target, so it must be sent again before the next
        // checks.
        assertFalse(run("join", "tick", "move 0 64 0", "frame", "hud").contains("Шахта"), "a new join clears the target");
        run(nav(new String[0], track("WAYPOINT", "m1", "Шахта", "world", 0, 50, "")));
        // Turning the camera to yaw 180 points it away from the target.
        assertFalse(run("move 0 64 0 180", "frame", "hud").contains("Шахта"), "behind the camera");
        run("move 0 64 0", "frame", map("OVERWORLD", "", 5));
        assertFalse(run("hud").contains("Шахта"), "under an open screen");
        // A track line with an extra "false" field, which the assertion below labels as the target
        // being in another world.
        run(ui("CLOSE"), nav(new String[0], "TRACK|true|WAYPOINT|m1|" + b64("Шахта") + "|" + b64("world") + "|0|64|50|x|false"));
        assertFalse(run("hud").contains("Шахта"), "in another world");
    }

    @Test
    void netherRouteRunsFromHubToTargetDroppingTheWalkedPart() {
        // The town's station lies on branch "north", and the NORTH line gives that branch's
        // geometry.
        run(nav(new String[0], track("TOWN", "o1", "Альфа", "world_nether", 20, 300, "north"), NORTH));
        // Seen from the side (facing +X), the branch runs left to right and the spur to the town comes back.
        String full = run("move -200 64 150 -90", "frame", "hud");
        // Each route segment is a translucent fill. The first is the branch from its start, the
        // second is the spur to the town.
        assertTrue(full.contains("element echotown:nether_gps_route\n    fill 171,242 218,245 #78ff0000\n")
                && full.contains("fill 684,244 660,240 #78ff0000"), full);
        // Standing at 0,64,100 on the branch marks that part as walked. Back at the same spot, the
        // first fill moves from x 171–218 to x 342–385 while the spur stays the same.
        run("move 0 64 100", "frame", "hud");
        String walked = run("move -200 64 150 -90", "frame", "hud");
        assertTrue(walked.contains("element echotown:nether_gps_route\n    fill 342,242 385,245 #78ff0000\n")
                && walked.contains("fill 684,244 660,240 #78ff0000"), walked);
        // "south" matches no GPS branch line, so no route is drawn at all.
        run(nav(new String[0], track("TOWN", "o1", "Альфа", "world_nether", 20, 300, "south"), NORTH));
        assertFalse(run("hud").contains("    fill "), "an unknown branch");
    }

    @Test
    void openMapKeySendsWithNoScreenAndDropsPressesWhileOneIsOpen() {
        String pressed = run("key 77", "key 77", "tick");
        // Every press made with no screen open sends one MAP_OPEN on the next tick, so two presses
        // give two sends.
        assertTrue(pressed.contains("SEND echotown:ui MAP_OPEN\nSEND echotown:ui MAP_OPEN\n"), pressed);
        run("key 77", map("OVERWORLD", "", 5));
        // The press made while the map screen was open was dropped, so nothing is sent once the
        // screen closes.
        assertFalse(run("tick", ui("CLOSE"), "tick").contains("MAP_OPEN"));
        // The key mapping is still registered and still reacts to presses; only the sending is
        // held back.
        assertTrue(run("key 77").contains("1 key mapping(s) pressed"));
        run("disconnect");
        // After leaving the server, presses send nothing.
        assertFalse(run("tick").contains("MAP_OPEN"), "after leaving");
    }
}
