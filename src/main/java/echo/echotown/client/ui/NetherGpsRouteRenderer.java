/*
 * Draws the GPS route to a tracked town waypoint as a colored ribbon over the HUD, showing only
 * the part the player has not yet walked. Each frame, render finds the target's branch and builds
 * a two-leg route: from the branch hub to the branch point nearest the target, then a spur to the
 * target itself. The player's horizontal position is projected onto that route to update a
 * progress value held in static fields, keyed so it restarts when the target changes. The
 * remaining legs are cut into pieces, projected to the screen, clipped to a margin around the GUI,
 * and filled as rotated rectangles that narrow with distance.
 */
package echo.echotown.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public final class NetherGpsRouteRenderer {
    /**
     * Added to the Y of every route point, so the ribbon is drawn 0.08 blocks above the stored
     * block coordinates.
     */
    private static final double FLOOR_OFFSET = 0.08D;
    /**
     * Piece count per segment is ceil(length / 28), capped at 64. For example, a 100-block segment
     * gives ceil(3.57) = 4 pieces. Because each piece is projected on its own, a piece behind the
     * camera drops out without hiding the rest.
     */
    private static final int MAX_SUBDIVISIONS = 64;
    private static final double SUBDIVISION_BLOCKS = 28.0D;
    /**
     * Shared tolerance: legs no longer than this are skipped, and progress within this distance of
     * the branch end counts as the branch being finished.
     */
    private static final double EPSILON = 0.35D;
    /**
     * Pixels beyond each GUI edge that a line may extend before clipping cuts it.
     */
    private static final int SCREEN_MARGIN = 72;
    /**
     * The player must be within this horizontal distance of the route for progress to move.
     * Farther away, the last progress value is kept.
     */
    private static final double ROUTE_CAPTURE_RADIUS = 6.0D;

    /**
     * Identifies the route that currentRouteProgress belongs to. It is empty when no route is
     * being tracked.
     */
    private static String progressRouteKey = "";
    private static double currentRouteProgress = 0.0D;

    private NetherGpsRouteRenderer() {
    }

    /**
     * The order of the early returns matters. A missing player or target, a non-TOWN target, or a
     * blank branch clears progress. An open screen, another world, or missing branch data only
     * skip drawing, so progress is kept.
     */
    public static void render(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        WaypointClientState.Tracking target = WaypointClientState.tracking();
        if (mc.player == null || mc.level == null || target == null) {
            resetProgress();
            return;
        }
        // An open screen or another world pauses the route without losing progress.
        if (mc.gui.screen() != null || !target.sameWorld()) {
            return;
        }
        if (!"TOWN".equalsIgnoreCase(target.type())) {
            resetProgress();
            return;
        }
        if (target.routeBranch() == null || target.routeBranch().isBlank()) {
            resetProgress();
            return;
        }
        List<WaypointClientState.GpsBranch> branches = WaypointClientState.gpsBranches();
        if (branches.isEmpty()) {
            return;
        }
        WaypointClientState.GpsBranch targetBranch = branchByKey(branches, target.routeBranch());
        if (targetBranch == null) {
            return;
        }

        // The +0.5 moves the hub and target to block centers.
        Point branchStart = new Point(targetBranch.hubX() + 0.5D, targetBranch.hubY() + FLOOR_OFFSET, targetBranch.hubZ() + 0.5D);
        Point targetPoint = new Point(target.x() + 0.5D, target.y() + FLOOR_OFFSET, target.z() + 0.5D);
        // The target is projected horizontally onto the branch's hub-to-end segment. That snap
        // point is where the route leaves the branch for the spur.
        Point targetSnap = nearestPoint(targetBranch, target.x() + 0.5D, target.z() + 0.5D).raise(FLOOR_OFFSET);
        // If any part of this key changes (world, id, branch or block position), progress restarts
        // at zero.
        String routeKey = target.world() + "|" + target.id() + "|" + target.routeBranch() + "|" + target.x() + "|" + target.y() + "|" + target.z();
        if (!routeKey.equals(progressRouteKey)) {
            progressRouteKey = routeKey;
            currentRouteProgress = 0.0D;
        }
        // Both lengths are horizontal, so they match the XZ-only progress measured in
        // sampleOnSegment.
        double branchLength = horizontalLength(branchStart, targetSnap);
        double spurLength = horizontalLength(targetSnap, targetPoint);
        double totalLength = branchLength + spurLength;
        ProgressSample sample = progressOnFixedRoute(mc.player.getX(), mc.player.getZ(), branchStart, targetSnap, targetPoint, branchLength, spurLength);
        if (sample.distance <= ROUTE_CAPTURE_RADIUS) {
            // Progress is replaced, not maximized. Walking back toward the hub makes the hidden
            // part of the route visible again. The clamp keeps the value within 0 to totalLength.
            currentRouteProgress = Math.max(0.0D, Math.min(totalLength, sample.progress));
        }

        List<RouteSegment> route = new ArrayList<>(2);
        int color = targetBranch.color();
        // Still on the branch: draw the rest of the branch plus the whole spur. For example, with
        // branchLength 100 and progress 40, t = 0.4, so drawing starts 40% of the way from the hub
        // to the snap point.
        if (currentRouteProgress < branchLength - EPSILON && branchLength > EPSILON) {
            double t = Math.max(0.0D, Math.min(1.0D, currentRouteProgress / branchLength));
            Point visibleStart = Point.lerp(branchStart, targetSnap, t);
            addStraight(route, visibleStart, targetSnap, color);
            addStraight(route, targetSnap, targetPoint, color);
        } else if (spurLength > EPSILON) {
            double spurProgress = Math.max(0.0D, currentRouteProgress - branchLength);
            double t = Math.max(0.0D, Math.min(1.0D, spurProgress / spurLength));
            Point visibleStart = Point.lerp(targetSnap, targetPoint, t);
            addStraight(route, visibleStart, targetPoint, color);
        }
        renderRoute(g, mc, route);
    }

    /**
     * Returns the sample from whichever leg the player is nearer. Because the comparison is
     * strict, a tie goes to the branch leg.
     */
    private static ProgressSample progressOnFixedRoute(double px, double pz, Point branchStart, Point targetSnap, Point targetPoint, double branchLength, double spurLength) {
        ProgressSample best = sampleOnSegment(px, pz, branchStart, targetSnap, 0.0D, branchLength);
        if (spurLength > EPSILON) {
            ProgressSample spur = sampleOnSegment(px, pz, targetSnap, targetPoint, branchLength, spurLength);
            if (spur.distance < best.distance) {
                best = spur;
            }
        }
        return best;
    }

    /**
     * Projects the player onto a-b in the XZ plane, with t clamped to 0..1. For example, with
     * a=(0,0), b=(10,0) and the player at (4,3), t = 0.4, progress = base + 4 and distance = 3. A
     * zero-length segment returns its base progress and the distance to a.
     */
    private static ProgressSample sampleOnSegment(double px, double pz, Point a, Point b, double baseProgress, double segmentLength) {
        if (segmentLength <= 0.000001D) {
            return new ProgressSample(baseProgress, horizontalDistance(px, pz, a.x, a.z));
        }
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        double lengthSq = dx * dx + dz * dz;
        double t = ((px - a.x) * dx + (pz - a.z) * dz) / lengthSq;
        t = Math.max(0.0D, Math.min(1.0D, t));
        double sx = a.x + dx * t;
        double sz = a.z + dz * t;
        return new ProgressSample(baseProgress + segmentLength * t, horizontalDistance(px, pz, sx, sz));
    }

    private static double horizontalLength(Point a, Point b) {
        return horizontalDistance(a.x, a.z, b.x, b.z);
    }

    private static void resetProgress() {
        progressRouteKey = "";
        currentRouteProgress = 0.0D;
    }

    /**
     * Nothing is drawn until the main camera exists and is initialized.
     */
    private static void renderRoute(GuiGraphicsExtractor g, Minecraft mc, List<RouteSegment> route) {
        Camera camera = mc.gameRenderer.mainCamera();
        if (camera == null || !camera.isInitialized()) {
            return;
        }
        for (RouteSegment segment : route) {
            drawWorldSegment(g, mc, camera, segment);
        }
    }

    /**
     * A piece is drawn only when both of its ends project. Its width comes from the average 3D
     * distance of its two world ends to the player, not to the camera.
     */
    private static void drawWorldSegment(GuiGraphicsExtractor g, Minecraft mc, Camera camera, RouteSegment segment) {
        double length = segment.a.distance(segment.b);
        if (length <= 0.000001D) {
            return;
        }
        int steps = Math.max(1, Math.min(MAX_SUBDIVISIONS, (int) Math.ceil(length / SUBDIVISION_BLOCKS)));
        Point previousWorld = segment.a;
        ScreenPoint previous = project(mc, camera, previousWorld, g.guiWidth(), g.guiHeight());
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            Point world = Point.lerp(segment.a, segment.b, t);
            ScreenPoint current = project(mc, camera, world, g.guiWidth(), g.guiHeight());
            if (previous != null && current != null) {
                double[] clipped = clipLine(previous.x, previous.y, current.x, current.y, -SCREEN_MARGIN, -SCREEN_MARGIN, g.guiWidth() + SCREEN_MARGIN, g.guiHeight() + SCREEN_MARGIN);
                if (clipped != null) {
                    double midDistance = (previousWorld.distanceTo(mc.player.getX(), mc.player.getY(), mc.player.getZ()) + world.distanceTo(mc.player.getX(), mc.player.getY(), mc.player.getZ())) * 0.5D;
                    int width = ribbonWidth(midDistance);
                    drawRibbon(g, clipped[0], clipped[1], clipped[2], clipped[3], segment.color, width);
                }
            }
            previousWorld = world;
            previous = current;
        }
    }

    /**
     * Points at or behind a plane 0.035 blocks in front of the camera return null before the
     * engine projection is used. The final step maps projected x and y from the -1..1 range to GUI
     * pixels, flipping y so that 1 is the top edge.
     */
    private static ScreenPoint project(Minecraft mc, Camera camera, Point point, int screenW, int screenH) {
        Vec3 cameraPos = camera.position();
        Vector3fc forward = camera.forwardVector();
        double relX = point.x - cameraPos.x;
        double relY = point.y - cameraPos.y;
        double relZ = point.z - cameraPos.z;
        double forwardDot = relX * forward.x() + relY * forward.y() + relZ * forward.z();
        if (forwardDot <= 0.035D) {
            return null;
        }
        Vec3 projected = mc.gameRenderer.projectPointToScreen(new Vec3(point.x, point.y, point.z));
        if (!Double.isFinite(projected.x) || !Double.isFinite(projected.y)) {
            return null;
        }
        return new ScreenPoint((projected.x + 1.0D) * 0.5D * screenW, (1.0D - projected.y) * 0.5D * screenH);
    }

    /**
     * Rotates the pose to the line's angle and fills horizontal bands ceil(len) pixels long. The
     * outer band has alpha 0x78 and the base color; the inner band is brighter, more opaque, and
     * one pixel narrower on each side. For width 7, outerHalf is 3, so the outer band covers rows
     * -3 to 4, and the inner band covers rows -2 to 3.
     */
    private static void drawRibbon(GuiGraphicsExtractor g, double x0, double y0, double x1, double y1, int rgb, int width) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len < 0.05D || !Double.isFinite(len)) {
            return;
        }
        float angle = (float) Math.atan2(dy, dx);
        int outerHalf = Math.max(1, width / 2);
        int innerHalf = Math.max(1, outerHalf - 1);
        int outer = 0x78000000 | (rgb & 0x00FFFFFF);
        int inner = 0xE8000000 | brighten(rgb, 0.32D);
        g.pose().pushMatrix();
        g.pose().translate((float) x0, (float) y0);
        g.pose().rotate(angle);
        int pixels = Math.max(1, (int) Math.ceil(len));
        g.fill(0, -outerHalf, pixels, outerHalf + 1, outer);
        g.fill(0, -innerHalf, pixels, innerHalf + 1, inner);
        g.pose().popMatrix();
    }

    /**
     * Distance tiers, in blocks, that step the ribbon from 7 pixels wide up close down to 3 pixels
     * beyond 180 blocks.
     */
    private static int ribbonWidth(double distance) {
        if (distance < 14.0D) {
            return 7;
        }
        if (distance < 35.0D) {
            return 6;
        }
        if (distance < 80.0D) {
            return 5;
        }
        if (distance < 180.0D) {
            return 4;
        }
        return 3;
    }

    /**
     * Moves each channel toward 255 by the given fraction. For example, 100 with 0.32 gives 100 +
     * 155 × 0.32 = 149.6, which rounds to 150.
     */
    private static int brighten(int rgb, double amount) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        r = (int) Math.round(r + (255 - r) * amount);
        g = (int) Math.round(g + (255 - g) * amount);
        b = (int) Math.round(b + (255 - b) * amount);
        return (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
    }

    /**
     * Matches keys ignoring case and returns the first match, or null if none matches.
     */
    private static WaypointClientState.GpsBranch branchByKey(List<WaypointClientState.GpsBranch> branches, String key) {
        for (WaypointClientState.GpsBranch branch : branches) {
            if (branch.key().equalsIgnoreCase(key)) {
                return branch;
            }
        }
        return null;
    }

    /**
     * Same clamped XZ projection as sampleOnSegment, but onto the branch's hub-to-end segment. Y
     * is interpolated between hubY and endY and not yet raised by FLOOR_OFFSET. A zero-length
     * branch returns the hub.
     */
    private static Point nearestPoint(WaypointClientState.GpsBranch branch, double x, double z) {
        double ax = branch.hubX() + 0.5D;
        double ay = branch.hubY();
        double az = branch.hubZ() + 0.5D;
        double bx = branch.endX() + 0.5D;
        double by = branch.endY();
        double bz = branch.endZ() + 0.5D;
        double abx = bx - ax;
        double abz = bz - az;
        double lengthSq = abx * abx + abz * abz;
        if (lengthSq <= 0.000001D) {
            return new Point(ax, ay, az);
        }
        double t = ((x - ax) * abx + (z - az) * abz) / lengthSq;
        t = Math.max(0.0D, Math.min(1.0D, t));
        return new Point(ax + abx * t, ay + (by - ay) * t, az + abz * t);
    }

    /**
     * Clamped XZ projection onto a-b. Y is interpolated by the same t through lerp, and a
     * zero-length segment returns a.
     */
    private static Point nearestPointOnSegment(double x, double z, Point a, Point b) {
        double abx = b.x - a.x;
        double abz = b.z - a.z;
        double lengthSq = abx * abx + abz * abz;
        if (lengthSq <= 0.000001D) {
            return a;
        }
        double t = ((x - a.x) * abx + (z - a.z) * abz) / lengthSq;
        t = Math.max(0.0D, Math.min(1.0D, t));
        return Point.lerp(a, b, t);
    }

    private static double horizontalDistance(double ax, double az, double bx, double bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Skips legs whose 3D length is no more than EPSILON, so drawWorldSegment never gets one that
     * small.
     */
    private static void addStraight(List<RouteSegment> route, Point a, Point b, int color) {
        if (a.distance(b) <= EPSILON) {
            return;
        }
        route.add(new RouteSegment(a, b, color));
    }

    /**
     * Liang-Barsky clipping. For each edge, p < 0 means the line enters across it and p > 0 means
     * it leaves. u1 and u2 narrow the visible parameter range. The method returns null when that
     * range becomes empty, or when the line runs parallel to an edge and lies outside it.
     */
    private static double[] clipLine(double x0, double y0, double x1, double y1, double minX, double minY, double maxX, double maxY) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double[] p = new double[] {-dx, dx, -dy, dy};
        double[] q = new double[] {x0 - minX, maxX - x0, y0 - minY, maxY - y0};
        double u1 = 0.0D;
        double u2 = 1.0D;
        for (int i = 0; i < 4; i++) {
            if (Math.abs(p[i]) < 1.0E-9D) {
                if (q[i] < 0.0D) {
                    return null;
                }
                continue;
            }
            double r = q[i] / p[i];
            if (p[i] < 0.0D) {
                u1 = Math.max(u1, r);
            } else {
                u2 = Math.min(u2, r);
            }
            if (u1 > u2) {
                return null;
            }
        }
        return new double[] {x0 + u1 * dx, y0 + u1 * dy, x0 + u2 * dx, y0 + u2 * dy};
    }

    /**
     * Progress is in blocks along the whole route; distance is the horizontal gap from the player
     * to the sampled point.
     */
    private record ProgressSample(double progress, double distance) {
    }

    private record RouteSegment(Point a, Point b, int color) {
    }

    private record ScreenPoint(double x, double y) {
    }

    private record Point(double x, double y, double z) {
        private Point raise(double amount) {
            return new Point(x, y + amount, z);
        }

        private double distance(Point other) {
            return distanceTo(other.x, other.y, other.z);
        }

        private double distanceTo(double ox, double oy, double oz) {
            double dx = x - ox;
            double dy = y - oy;
            double dz = z - oz;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        private static Point lerp(Point a, Point b, double t) {
            return new Point(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
        }
    }
}
