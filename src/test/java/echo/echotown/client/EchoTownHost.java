/*
 * Gives every echotown client test a scripted client already sized and joined, and builds the text
 * commands that fake server messages. Field values are encoded with b64, and each builder returns
 * a finished command for run. profile, map and nav first collect their fields into an array, and
 * ui then turns that array into a single recv command. marker and track build the pipe-joined
 * lines that nav expects. png is separate: it makes real image bytes for upload and tile tests.
 */
package echo.echotown.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import dev.xcore.client.ClientHost;
import org.junit.jupiter.api.BeforeEach;

/** Each test gets a client joined at 854x480 with the handshake done; messages of the echotown:ui channel. */
abstract class EchoTownHost extends ClientHost {
    @BeforeEach
    void start() throws Exception {
        // The order matters: the window size is set before join so that the hard-coded click and
        // text coordinates in every test match this layout. The tick after join lets the client
        // process the join before the test starts.
        startClient("size 854 480", "join", "tick");
    }

    static String b64(String value) {
        // Uses the URL-safe alphabet with the trailing '=' removed, so b64("world") becomes
        // "d29ybGQ", exactly as the tile requests in TownMapTest expect it.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /** recv echotown:ui with the lines joined by new lines. */
    static String ui(Object... lines) {
        StringBuilder out = new StringBuilder("recv echotown:ui ");
        for (int i = 0; i < lines.length; i++) {
            // The separator is the two characters backslash and n, not a newline, so the whole
            // message stays on one command line. For example ui("A", 1) gives recv echotown:ui
            // A\n1 with a literal backslash.
            out.append(i == 0 ? "" : "\\n").append(lines[i]);
        }
        return out.toString();
    }

    static String profile(String mode, String avatarId, String bannerId, String... actions) {
        // The avatar and banner flags are derived from the ids: an empty id gives 0 and any other
        // id gives 1. The number of actions is written as the last header field, so the reader
        // knows how many action lines follow.
        Object[] lines = {"PROFILE", mode, "owner-1", b64("Профиль"), b64("Северград"), b64("Тихий город"), b64("Alex"),
                3, 10, 120, 64, false, b64("world"), 100, -200, "", b64(avatarId), avatarId.isEmpty() ? 0 : 1,
                b64(bannerId), bannerId.isEmpty() ? 0 : 1, actions.length};
        // The header is copied first and the actions after it, so the count is always read before
        // the lines it counts.
        Object[] all = new Object[lines.length + actions.length];
        System.arraycopy(lines, 0, all, 0, lines.length);
        System.arraycopy(actions, 0, all, lines.length, actions.length);
        return ui(all);
    }

    /** A PNG of the given size, Base64 (standard alphabet) as the image and head chunks carry it. */
    static String png(int width, int height) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Writes a blank ARGB image of the requested size as PNG into memory. It uses the
        // standard, padded Base64 rather than b64, because tests decode it back into a file or
        // slice it into tile chunks.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", bytes);
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** A MAP message: towns Альфа (o1, centre 100,100, station on "north") and Бета (o2, -200,50, station on "east"), two branches. */
    static String map(String layer, String focus, int refreshSeconds, String... tail) {
        // The 2 after the bounds is the town count that the two town lines must match.
        // "BRANCHES|2" then announces the two branch lines that follow it.
        Object[] head = {"MAP", layer, b64("world"), b64("world_nether"), b64("world"), 0, 0, b64(focus), true, refreshSeconds, 128, 32,
                -1000, -1000, 1000, 1000, 2, mapTown("o1", "Альфа", 100, 100, "north", 10, -300),
                mapTown("o2", "Бета", -200, 50, "east", 200, 0), "BRANCHES|2",
                "north|" + b64("Север") + "|" + b64("world_nether") + "|0|0|0|-500|16711680",
                "east|" + b64("Восток") + "|" + b64("world_nether") + "|0|0|500|0|65280"};
        // Any tail lines, such as the ZOOM and BOUNDS lines in TownMapTest, go after the branch
        // lines.
        Object[] all = java.util.Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return ui(all);
    }

    private static String mapTown(String id, String name, int x, int z, String branch, int stationX, int stationZ) {
        // The owner name is "Owner" + id, so the detail panel for o1 shows "Ownero1". The last
        // four fields give the town's branch and the world and position of its station.
        return String.join("|", id, b64("world"), b64(name), b64("Тихий город"), b64("Owner" + id), "" + x, "" + z, "64", "3", "10",
                "50", "false", "true", b64(branch), b64("world_nether"), "" + stationX, "" + stationZ);
    }

    /** A NAV_STATE message: marker lines, then the TRACK line and GPS branch lines when given. */
    static String nav(String[] markers, String track, String... gpsBranches) {
        // Starts with the marker count, so a line that reads as a marker is expected only after
        // it.
        java.util.List<Object> lines = new java.util.ArrayList<>(java.util.List.of("NAV_STATE", markers.length));
        lines.addAll(java.util.List.of(markers));
        // Passing null writes no TRACK line at all, and NavigationTest uses this to clear a
        // tracked target.
        if (track != null) {
            lines.add(track);
        }
        // The GPS_BRANCHES header, with its count, is written only when at least one branch line
        // is given.
        if (gpsBranches.length > 0) {
            lines.add("GPS_BRANCHES|" + gpsBranches.length);
            lines.addAll(java.util.List.of(gpsBranches));
        }
        return ui(lines.toArray());
    }

    static String marker(String id, String name, String world, int x, int z, boolean visible, String icon) {
        // The height is always 64, and visibility is written as the literal text true or false.
        return String.join("|", id, b64(name), b64(world), "" + x, "64", "" + z, "" + visible, icon);
    }

    static String track(String type, String id, String label, String world, int x, int z, String branch) {
        // Always writes an active ("true") track with the target_x icon and the branch last,
        // twelve fields in all. NavigationTest shows that ten fields, or "false" in place of the
        // active flag, stop the target from being tracked.
        return String.join("|", "TRACK", "true", type, id, b64(label), b64(world), "" + x, "64", "" + z, "target_x", "true", b64(branch));
    }
}
