/*
 * Turns the text carried in a UI payload into immutable model records for menus, profiles, town
 * lists, residents, upgrades, forms, the map, popups and toasts. The payload is split into lines.
 * The first line names the kind, and parse passes the lines to one parser per kind. Each parser
 * reads fixed header lines by position, then a counted or open run of pipe-separated rows.
 * Free-text fields arrive as unpadded URL-safe Base64, which encodeValue produces and decode
 * reverses, while numbers and flags are plain text. A malformed number falls back to a default,
 * and short rows are skipped rather than failing the whole parse.
 */
package echo.echotown.client.net;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class UiProtocol {
    private UiProtocol() {
    }

    /**
     * Returns a model record or the Close.INSTANCE marker, so callers must test the result's type.
     * It returns null when the payload is null or blank, has an unknown tag, or is too short for
     * its kind.
     */
    public static Object parse(String payload) {
        if (payload == null || payload.isBlank()) {
            return null;
        }

        // String.lines splits on \n, \r or \r\n, so either line ending works; a Base64 field can
        // never contain these characters or a pipe.
        List<String> lines = payload.lines().toList();
        if (lines.isEmpty()) {
            return null;
        }

        // The tag match is exact and case-sensitive, so "menu" falls to the default and yields
        // null.
        return switch (lines.getFirst()) {
            case "MENU" -> parseMenu(lines);
            case "PROFILE" -> parseProfile(lines);
            case "TOWN_LIST" -> parseTownList(lines);
            case "RESIDENTS" -> parseResidents(lines);
            case "UPGRADES" -> parseUpgrades(lines);
            case "FORM" -> parseForm(lines);
            case "MAP" -> parseMap(lines);
            case "POPUP" -> parsePopup(lines);
            case "TOAST" -> parseToast(lines);
            case "CLOSE" -> Close.INSTANCE;
            default -> null;
        };
    }

    private static MenuModel parseMenu(List<String> lines) {
        if (lines.size() < 8) {
            return null;
        }

        int serverPage = parseInt(lines.get(2), 1);
        String title = decode(lines.get(3));
        int entryCount = Math.max(0, parseInt(lines.get(4), 0));
        boolean hasTown = Boolean.parseBoolean(lines.get(5));
        TownImageRef primaryBanner = new TownImageRef(decode(lines.get(6)), parseLong(lines.get(7), 0L));

        List<MenuEntry> entries = new ArrayList<>();
        int cursor = 8;
        // Each counted slot consumes one line even when it is skipped, and the loop stops at the
        // end of the payload, so a count of 3 with only two entry lines yields two entries.
        for (int i = 0; i < entryCount && cursor < lines.size(); i++, cursor++) {
            // A limit of 3 leaves any extra pipes inside the last part instead of adding parts, so
            // the length check only rejects lines with fewer than two pipes; an unreadable slot
            // becomes -1.
            String[] parts = lines.get(cursor).split("\\|", 3);
            if (parts.length != 3) {
                continue;
            }
            entries.add(new MenuEntry(parseInt(parts[0], -1), decode(parts[1]), decode(parts[2])));
        }

        return new MenuModel(
                lines.get(1),
                serverPage,
                title,
                hasTown,
                primaryBanner,
                List.copyOf(entries)
        );
    }

    private static ProfileModel parseProfile(List<String> lines) {
        if (lines.size() < 21) {
            return null;
        }

        int actionCount = Math.max(0, parseInt(lines.get(20), 0));
        List<ProfileAction> actions = new ArrayList<>();
        int cursor = 21;
        for (int i = 0; i < actionCount && cursor < lines.size(); i++, cursor++) {
            String[] parts = lines.get(cursor).split("\\|", 4);
            if (parts.length != 4) {
                continue;
            }
            actions.add(new ProfileAction(parseInt(parts[0], -1), decode(parts[1]), decode(parts[2]), Boolean.parseBoolean(parts[3])));
        }

        // Residents, member slots and territory size are clamped to at least 1, while city points
        // and centre coordinates may be zero or negative. Each image ref pairs an encoded id with
        // a revision that defaults to 0.
        return new ProfileModel(
                lines.get(1),
                lines.get(2),
                decode(lines.get(3)),
                decode(lines.get(4)),
                decode(lines.get(5)),
                decode(lines.get(6)),
                Math.max(1, parseInt(lines.get(7), 1)),
                Math.max(1, parseInt(lines.get(8), 1)),
                parseInt(lines.get(9), 0),
                Math.max(1, parseInt(lines.get(10), 1)),
                Boolean.parseBoolean(lines.get(11)),
                decode(lines.get(12)),
                parseInt(lines.get(13), 0),
                parseInt(lines.get(14), 0),
                decode(lines.get(15)),
                new TownImageRef(decode(lines.get(16)), parseLong(lines.get(17), 0L)),
                new TownImageRef(decode(lines.get(18)), parseLong(lines.get(19), 0L)),
                List.copyOf(actions)
        );
    }

    private static TownListModel parseTownList(List<String> lines) {
        if (lines.size() < 2) {
            return null;
        }
        int count = Math.max(0, parseInt(lines.get(1), 0));
        List<TownSummary> towns = new ArrayList<>();
        int cursor = 2;
        for (int i = 0; i < count && cursor < lines.size(); i++, cursor++) {
            // A limit of -1 keeps trailing empty fields, so a row ending in an empty banner id and
            // revision still has 16 parts and gets a revision of 0.
            String[] parts = lines.get(cursor).split("\\|", -1);
            if (parts.length >= 16) {
                towns.add(new TownSummary(parts[0], decode(parts[1]), decode(parts[2]), decode(parts[3]),
                        decode(parts[4]), parseInt(parts[5], 0), parseInt(parts[6], 0), Math.max(1, parseInt(parts[7], 1)),
                        Math.max(1, parseInt(parts[8], 1)), Math.max(1, parseInt(parts[9], 1)), parseInt(parts[10], 0),
                        Boolean.parseBoolean(parts[11]), new TownImageRef(decode(parts[12]), parseLong(parts[13], 0L)),
                        new TownImageRef(decode(parts[14]), parseLong(parts[15], 0L))));
            }
        }
        return new TownListModel(List.copyOf(towns));
    }

    private static ResidentsModel parseResidents(List<String> lines) {
        if (lines.size() < 5) {
            return null;
        }
        boolean ownerView = Boolean.parseBoolean(lines.get(1));
        String townName = decode(lines.get(2));
        int memberSlots = Math.max(1, parseInt(lines.get(3), 1));
        int count = Math.max(0, parseInt(lines.get(4), 0));
        List<Resident> residents = new ArrayList<>();
        // Rows are read at index 5 + i, so a short row still uses up one of the counted slots.
        for (int i = 0; i < count && (5 + i) < lines.size(); i++) {
            String[] parts = lines.get(5 + i).split("\\|", -1);
            if (parts.length >= 5) {
                residents.add(new Resident(parts[0], decode(parts[1]), Boolean.parseBoolean(parts[2]),
                        Boolean.parseBoolean(parts[3]), Boolean.parseBoolean(parts[4])));
            }
        }
        return new ResidentsModel(ownerView, townName, memberSlots, List.copyOf(residents));
    }

    private static UpgradesModel parseUpgrades(List<String> lines) {
        if (lines.size() < 4) {
            return null;
        }
        String townName = decode(lines.get(1));
        int cityPoints = Math.max(0, parseInt(lines.get(2), 0));
        int count = Math.max(0, parseInt(lines.get(3), 0));
        List<UpgradeBranch> branches = new ArrayList<>();
        for (int i = 0; i < count && (4 + i) < lines.size(); i++) {
            String[] parts = lines.get(4 + i).split("\\|", -1);
            if (parts.length >= 7) {
                branches.add(new UpgradeBranch(parts[0], decode(parts[1]), Math.max(0, parseInt(parts[2], 0)),
                        Math.max(0, parseInt(parts[3], 0)), Math.max(0, parseInt(parts[4], 0)), decode(parts[5]),
                        Boolean.parseBoolean(parts[6])));
            }
        }
        return new UpgradesModel(townName, cityPoints, List.copyOf(branches));
    }

    private static FormModel parseForm(List<String> lines) {
        if (lines.size() < 5) {
            return null;
        }

        List<FormField> fields = new ArrayList<>();
        for (int i = 5; i < lines.size(); i++) {
            String[] parts = lines.get(i).split("\\|", 4);
            if (parts.length != 4) {
                continue;
            }
            // An unreadable max length falls back to 16, and a row with fewer than three pipes is
            // skipped.
            fields.add(new FormField(parts[0], decode(parts[1]), decode(parts[2]), parseInt(parts[3], 16)));
        }

        return new FormModel(lines.get(1), decode(lines.get(2)), decode(lines.get(3)), List.copyOf(fields));
    }

    /**
     * Seventeen header lines come first: layer, world names, player position, focus town, surface
     * tile settings and the town count. Town rows follow, then the optional BRANCHES, ZOOM and
     * BOUNDS lines, which are recognised only in that order at the current cursor.
     */
    private static MapModel parseMap(List<String> lines) {
        if (lines.size() < 17) {
            return null;
        }

        String initialLayer = lines.get(1);
        String overworldWorld = decode(lines.get(2));
        String netherWorld = decode(lines.get(3));
        String playerWorld = decode(lines.get(4));
        int playerX = parseInt(lines.get(5), 0);
        int playerZ = parseInt(lines.get(6), 0);
        String focusTownId = decode(lines.get(7));
        boolean surfaceReady = Boolean.parseBoolean(lines.get(8));
        long surfaceRefreshSeconds = parseLong(lines.get(9), 0L);
        int surfaceTilePixels = Math.max(0, parseInt(lines.get(10), 0));
        int surfaceMaxScale = Math.max(0, parseInt(lines.get(11), 0));
        int surfaceMinX = parseInt(lines.get(12), 0);
        int surfaceMinZ = parseInt(lines.get(13), 0);
        int surfaceMaxX = parseInt(lines.get(14), 0);
        int surfaceMaxZ = parseInt(lines.get(15), 0);
        int townCount = Math.max(0, parseInt(lines.get(16), 0));

        List<MapTown> towns = new ArrayList<>();
        int cursor = 17;
        // Each counted slot consumes a line whether or not it parses, so the optional sections are
        // found only when the count matches the town rows sent.
        for (int i = 0; i < townCount && cursor < lines.size(); i++, cursor++) {
            String[] parts = lines.get(cursor).split("\\|", -1);
            if (parts.length < 17) {
                continue;
            }
            // Avatar and banner are optional tails. A 17- or 18-part row gets empty refs for both,
            // and a 19- or 20-part row gets only an avatar. An empty ref reports present() as
            // false.
            TownImageRef avatar = parts.length >= 19
                    ? new TownImageRef(decode(parts[17]), parseLong(parts[18], 0L))
                    : new TownImageRef("", 0L);
            TownImageRef banner = parts.length >= 21
                    ? new TownImageRef(decode(parts[19]), parseLong(parts[20], 0L))
                    : new TownImageRef("", 0L);
            towns.add(new MapTown(parts[0], decode(parts[1]), decode(parts[2]), decode(parts[3]), decode(parts[4]),
                    parseInt(parts[5], 0), parseInt(parts[6], 0), Math.max(1, parseInt(parts[7], 1)),
                    Math.max(1, parseInt(parts[8], 1)), Math.max(1, parseInt(parts[9], 1)), parseInt(parts[10], 0),
                    Boolean.parseBoolean(parts[11]), Boolean.parseBoolean(parts[12]), decode(parts[13]), decode(parts[14]),
                    parseInt(parts[15], 0), parseInt(parts[16], 0), avatar, banner));
        }

        List<MapBranch> branches = new ArrayList<>();
        if (cursor < lines.size() && lines.get(cursor).startsWith("BRANCHES|")) {
            // For "BRANCHES|2" the text after the prefix is "2", so the next two lines are read as
            // branches.
            int branchCount = Math.max(0, parseInt(lines.get(cursor).substring("BRANCHES|".length()), 0));
            cursor++;
            for (int i = 0; i < branchCount && cursor < lines.size(); i++, cursor++) {
                String[] parts = lines.get(cursor).split("\\|", -1);
                if (parts.length < 8) {
                    continue;
                }
                // The colour keeps only its low 24 bits, so -1 becomes 0xFFFFFF and any high byte
                // is dropped.
                branches.add(new MapBranch(parts[0], decode(parts[1]), decode(parts[2]), parseInt(parts[3], 0),
                        parseInt(parts[4], 0), parseInt(parts[5], 0), parseInt(parts[6], 0), parseInt(parts[7], 0) & 0xFFFFFF));
            }
        }

        // These defaults stay when no ZOOM line follows or when it has fewer than seven parts.
        double overworldMinZoom = 0.25;
        double overworldMaxZoom = 8.0;
        double overworldDefaultZoom = 0.0;
        double netherMinZoom = 0.004;
        double netherMaxZoom = 8.0;
        double netherDefaultZoom = 0.0;
        if (cursor < lines.size() && lines.get(cursor).startsWith("ZOOM|")) {
            String[] parts = lines.get(cursor).split("\\|", -1);
            if (parts.length >= 7) {
                overworldMinZoom = parseDouble(parts[1], overworldMinZoom);
                overworldMaxZoom = parseDouble(parts[2], overworldMaxZoom);
                overworldDefaultZoom = parseDouble(parts[3], overworldDefaultZoom);
                netherMinZoom = parseDouble(parts[4], netherMinZoom);
                netherMaxZoom = parseDouble(parts[5], netherMaxZoom);
                netherDefaultZoom = parseDouble(parts[6], netherDefaultZoom);
            }
            // The cursor moves past a ZOOM line even if it was too short, so a BOUNDS line after
            // it is still seen.
            cursor++;
        }

        // Bounds default to disabled, with a square from -2500 to 2500 on both axes for each
        // layer. These values are kept when the BOUNDS line is absent or has fewer than eleven
        // parts.
        boolean overworldBoundsEnabled = false;
        double overworldMinX = -2500.0;
        double overworldMaxX = 2500.0;
        double overworldMinZ = -2500.0;
        double overworldMaxZ = 2500.0;
        boolean netherBoundsEnabled = false;
        double netherMinX = -2500.0;
        double netherMaxX = 2500.0;
        double netherMinZ = -2500.0;
        double netherMaxZ = 2500.0;
        if (cursor < lines.size() && lines.get(cursor).startsWith("BOUNDS|")) {
            String[] parts = lines.get(cursor).split("\\|", -1);
            if (parts.length >= 11) {
                overworldBoundsEnabled = Boolean.parseBoolean(parts[1]);
                overworldMinX = parseDouble(parts[2], overworldMinX);
                overworldMaxX = parseDouble(parts[3], overworldMaxX);
                overworldMinZ = parseDouble(parts[4], overworldMinZ);
                overworldMaxZ = parseDouble(parts[5], overworldMaxZ);
                netherBoundsEnabled = Boolean.parseBoolean(parts[6]);
                netherMinX = parseDouble(parts[7], netherMinX);
                netherMaxX = parseDouble(parts[8], netherMaxX);
                netherMinZ = parseDouble(parts[9], netherMinZ);
                netherMaxZ = parseDouble(parts[10], netherMaxZ);
            }
        }

        return new MapModel(initialLayer, overworldWorld, netherWorld, playerWorld, playerX, playerZ, focusTownId,
                surfaceReady, surfaceRefreshSeconds, surfaceTilePixels, surfaceMaxScale, surfaceMinX, surfaceMinZ, surfaceMaxX, surfaceMaxZ,
                overworldMinZoom, overworldMaxZoom, overworldDefaultZoom, netherMinZoom, netherMaxZoom, netherDefaultZoom,
                overworldBoundsEnabled, overworldMinX, overworldMaxX, overworldMinZ, overworldMaxZ,
                netherBoundsEnabled, netherMinX, netherMaxX, netherMinZ, netherMaxZ,
                List.copyOf(towns), List.copyOf(branches));
    }

    private static PopupModel parsePopup(List<String> lines) {
        if (lines.size() < 4) {
            return null;
        }
        return new PopupModel(decode(lines.get(1)), decode(lines.get(2)), Boolean.parseBoolean(lines.get(3)));
    }

    private static ToastModel parseToast(List<String> lines) {
        if (lines.size() < 3) {
            return null;
        }
        // The fourth line is optional, so a three-line toast is a non-error toast.
        boolean error = lines.size() >= 4 && Boolean.parseBoolean(lines.get(3));
        return new ToastModel(decode(lines.get(1)), decode(lines.get(2)), error);
    }

    /**
     * Inverse of decode, with null sent as an empty string. For example, "Hi" encodes to "SGk"
     * because padding is dropped. The URL alphabet uses '-' and '_' instead of '+' and '/'.
     */
    public static String encodeValue(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns an empty string for empty input and for text that is not valid URL-safe Base64, so a
     * corrupted field shows as blank instead of failing the parse. The decoder accepts the
     * unpadded form that encodeValue writes.
     */
    private static String decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        try {
            return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    /**
     * Any text Integer.parseInt rejects, such as an empty field or a value beyond the int range,
     * yields the fallback; parseLong and parseDouble below follow the same rule.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public record MenuModel(
            String kind,
            int serverPage,
            String title,
            boolean hasTown,
            TownImageRef primaryBanner,
            List<MenuEntry> entries
    ) {
    }

    public record MenuEntry(
            int slot,
            String label,
            String description
    ) {
    }

    public record ProfileModel(
            String mode,
            String ownerId,
            String title,
            String name,
            String description,
            String ownerName,
            int residents,
            int memberSlots,
            int cityPoints,
            int territorySize,
            boolean abandoned,
            String world,
            int centerX,
            int centerZ,
            String hyperloop,
            TownImageRef avatar,
            TownImageRef banner,
            List<ProfileAction> actions
    ) {
        /**
         * Compares case-insensitively, so a mode of "owner" or "OWNER" both mean the owner view.
         */
        public boolean ownerView() {
            return "OWNER".equalsIgnoreCase(mode);
        }
    }

    public record ProfileAction(
            int slot,
            String label,
            String description,
            boolean danger
    ) {
    }

    public record TownListModel(List<TownSummary> towns) {
    }

    public record TownSummary(
            String ownerId,
            String world,
            String name,
            String description,
            String ownerName,
            int centerX,
            int centerZ,
            int territorySize,
            int residents,
            int memberSlots,
            int cityPoints,
            boolean abandoned,
            TownImageRef avatar,
            TownImageRef banner
    ) {
    }

    public record ResidentsModel(
            boolean ownerView,
            String townName,
            int memberSlots,
            List<Resident> residents
    ) {
    }

    public record Resident(
            String uuid,
            String name,
            boolean owner,
            boolean online,
            boolean canKick
    ) {
    }

    public record UpgradesModel(
            String townName,
            int cityPoints,
            List<UpgradeBranch> branches
    ) {
    }

    public record UpgradeBranch(
            String key,
            String name,
            int level,
            int maxLevel,
            int cost,
            String effect,
            boolean maxed
    ) {
        /**
         * Gives level divided by max level, clamped to 0..1, and treats a max of zero or less as
         * complete; level 3 of 5 gives 0.6 and level 7 of 5 gives 1.0.
         */
        public float progress() {
            return maxLevel <= 0 ? 1.0F : Math.max(0.0F, Math.min(1.0F, (float) level / maxLevel));
        }
    }

    public record TownImageRef(
            String imageId,
            long revision
    ) {
        /**
         * A ref counts only with a non-blank id and a positive revision, so the 0 fallback used
         * for missing or unreadable revisions hides the image.
         */
        public boolean present() {
            return imageId != null && !imageId.isBlank() && revision > 0L;
        }
    }

    public record FormModel(
            String id,
            String title,
            String description,
            List<FormField> fields
    ) {
    }

    public record FormField(
            String key,
            String label,
            String initialValue,
            int maxLength
    ) {
    }

    public record MapModel(
            String initialLayer,
            String overworldWorld,
            String netherWorld,
            String playerWorld,
            int playerX,
            int playerZ,
            String focusTownId,
            boolean surfaceReady,
            long surfaceRefreshSeconds,
            int surfaceTilePixels,
            int surfaceMaxScale,
            int surfaceMinX,
            int surfaceMinZ,
            int surfaceMaxX,
            int surfaceMaxZ,
            double overworldMinZoom,
            double overworldMaxZoom,
            double overworldDefaultZoom,
            double netherMinZoom,
            double netherMaxZoom,
            double netherDefaultZoom,
            boolean overworldBoundsEnabled,
            double overworldMinX,
            double overworldMaxX,
            double overworldMinZ,
            double overworldMaxZ,
            boolean netherBoundsEnabled,
            double netherMinX,
            double netherMaxX,
            double netherMinZ,
            double netherMaxZ,
            List<MapTown> towns,
            List<MapBranch> branches
    ) {
    }

    public record MapTown(
            String ownerId,
            String world,
            String name,
            String description,
            String ownerName,
            int centerX,
            int centerZ,
            int territorySize,
            int residents,
            int memberSlots,
            int cityPoints,
            boolean abandoned,
            boolean hasHyperloop,
            String hyperloopBranch,
            String hyperloopWorld,
            int hyperloopX,
            int hyperloopZ,
            TownImageRef avatar,
            TownImageRef banner
    ) {
    }

    public record MapBranch(
            String key,
            String label,
            String world,
            int hubX,
            int hubZ,
            int endX,
            int endZ,
            int color
    ) {
    }

    public record PopupModel(
            String title,
            String message,
            boolean error
    ) {
    }

    public record ToastModel(
            String title,
            String message,
            boolean error
    ) {
    }

    /**
     * A single-value marker that parse returns for a CLOSE payload, which carries no further
     * lines.
     */
    public enum Close {
        INSTANCE
    }
}
