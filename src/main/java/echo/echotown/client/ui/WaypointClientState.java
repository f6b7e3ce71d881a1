/*
 * Keeps the client's navigation state (map markers, the tracked target and GPS branches) parsed
 * from text payloads that begin with "NAV_STATE\n". The payload is read in order: a marker count,
 * that many marker lines, an optional TRACK line, then an optional GPS_BRANCHES header with its
 * lines. Text fields are URL-safe Base64 in UTF-8. accept builds new lists in locals and replaces
 * all three static fields together only at the end.
 */
package echo.echotown.client.ui;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class WaypointClientState {
    private static List<Marker> markers = List.of();
    private static Tracking tracking;
    private static List<GpsBranch> gpsBranches = List.of();

    private WaypointClientState() {
    }

    public static boolean accept(String payload) {
        // Returns false only for payloads meant for another handler; true means the payload was
        // consumed, even if parts were skipped.
        if (payload == null || !payload.startsWith("NAV_STATE\n")) return false;
        List<String> lines = payload.lines().toList();
        // A payload holding only the header leaves the current state as it was but still counts as
        // handled.
        if (lines.size() < 2) return true;
        // A negative or unreadable count becomes 0 markers.
        int count = Math.max(0, parseInt(lines.get(1)));
        List<Marker> next = new ArrayList<>();
        int cursor = 2;
        // The cursor also advances past skipped short lines, and the loop stops early if there are
        // fewer lines than the count says.
        for (int i = 0; i < count && cursor < lines.size(); i++, cursor++) {
            String[] p = lines.get(cursor).split("\\|", -1);
            if (p.length < 8) continue;
            String icon = MapIconCatalog.normalize(p[7]);
            next.add(new Marker(p[0], decode(p[1]), decode(p[2]), parseInt(p[3]),
                    parseInt(p[4]), parseInt(p[5]), Boolean.parseBoolean(p[6]), icon));
        }
        Tracking nextTracking = null;
        List<GpsBranch> nextGpsBranches = new ArrayList<>();
        if (cursor < lines.size() && lines.get(cursor).startsWith("TRACK|")) {
            String[] p = lines.get(cursor).split("\\|", -1);
            // A false flag in p[1] clears tracking; a true flag needs at least 11 fields, and a
            // 12th route branch field is optional.
            if (p.length >= 2 && Boolean.parseBoolean(p[1]) && p.length >= 11) {
                String icon = MapIconCatalog.normalize(p[9]);
                boolean sameWorld = Boolean.parseBoolean(p[10]);
                String routeBranch = p.length >= 12 ? decode(p[11]) : "";
                nextTracking = new Tracking(p[2], p[3], decode(p[4]), decode(p[5]), parseInt(p[6]),
                        parseInt(p[7]), parseInt(p[8]), icon, sameWorld, routeBranch);
            }
            // The TRACK line is consumed whatever it holds, so the GPS_BRANCHES check looks at the
            // line after it.
            cursor++;
        }
        if (cursor < lines.size() && lines.get(cursor).startsWith("GPS_BRANCHES|")) {
            int branchCount = Math.max(0, parseInt(lines.get(cursor).substring("GPS_BRANCHES|".length())));
            cursor++;
            for (int i = 0; i < branchCount && cursor < lines.size(); i++, cursor++) {
                String[] p = lines.get(cursor).split("\\|", -1);
                if (p.length < 9) continue;
                nextGpsBranches.add(new GpsBranch(p[0], decode(p[1]), parseInt(p[2]), parseInt(p[3]),
                        parseInt(p[4]), parseInt(p[5]), parseInt(p[6]), parseInt(p[7]),
                        parseInt(p[8]) & 0xFFFFFF));
            }
        }
        markers = List.copyOf(next);
        tracking = nextTracking;
        gpsBranches = List.copyOf(nextGpsBranches);
        return true;
    }

    public static List<Marker> markers() { return markers; }

    public static Tracking tracking() { return tracking; }

    public static List<GpsBranch> gpsBranches() { return gpsBranches; }

    public static void clear() {
        markers = List.of();
        tracking = null;
        gpsBranches = List.of();
    }

    private static String decode(String value) {
        try {
            return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public record Marker(String id, String name, String world, int x, int y, int z,
                         boolean visible, String icon) {}

    public record Tracking(String type, String id, String label, String world, int x, int y, int z,
                           String icon, boolean sameWorld, String routeBranch) {}

    public record GpsBranch(String key, String world, int hubX, int hubY, int hubZ,
                            int endX, int endY, int endZ, int color) {}
}
