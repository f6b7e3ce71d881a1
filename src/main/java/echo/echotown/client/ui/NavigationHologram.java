/*
 * Projects the tracked waypoint to GUI coordinates each frame and draws an icon, a label and a
 * distance there. render gives up when there is no player, level or target, when a screen is open,
 * when the target is in another world, or when the camera is not ready. It then skips points
 * behind the camera and points that land more than 96 px outside the GUI. Otherwise it passes the
 * rounded screen position and the player's distance to the target to drawWorldMarker.
 */
package echo.echotown.client.ui;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/** Draws the tracked destination as a compact marker projected to the screen from the client camera. */
public final class NavigationHologram {
    /**
     * The marker is anchored 2.15 blocks above the target's y, at the block's horizontal centre.
     */
    private static final double MARKER_Y_OFFSET = 2.15;
    private static final int SCREEN_MARGIN = 96;

    private NavigationHologram() {}

    public static void render(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        WaypointClientState.Tracking target = WaypointClientState.tracking();
        if (mc.player == null || mc.level == null || target == null) return;
        if (mc.gui.screen() != null || !target.sameWorld()) return;
        Camera camera = mc.gameRenderer.mainCamera();
        if (camera == null || !camera.isInitialized()) return;

        double worldX = target.x() + 0.5;
        double worldY = target.y() + MARKER_Y_OFFSET;
        double worldZ = target.z() + 0.5;
        Vec3 cameraPos = camera.position();
        Vector3fc forward = camera.forwardVector();
        double relX = worldX - cameraPos.x;
        double relY = worldY - cameraPos.y;
        double relZ = worldZ - cameraPos.z;
        // This is the depth along the view direction; points at or behind 0.01 are skipped,
        // because projecting them would mirror them onto the screen.
        double forwardDot = relX * forward.x() + relY * forward.y() + relZ * forward.z();
        if (forwardDot <= 0.01) return;

        Vec3 projected = mc.gameRenderer.projectPointToScreen(new Vec3(worldX, worldY, worldZ));
        if (!Double.isFinite(projected.x) || !Double.isFinite(projected.y)) return;
        int screenW = g.guiWidth();
        int screenH = g.guiHeight();
        // Maps normalized coordinates from -1..1 to GUI pixels and flips y, so x 0 lands at the
        // centre and y 1 lands at the top edge.
        double screenX = (projected.x + 1.0) * 0.5 * screenW;
        double screenY = (1.0 - projected.y) * 0.5 * screenH;
        if (screenX < -SCREEN_MARGIN || screenX > screenW + SCREEN_MARGIN
                || screenY < -SCREEN_MARGIN || screenY > screenH + SCREEN_MARGIN) return;

        // Distance is measured from the player, not the camera, to the block centre at y + 0.5.
        double dx = target.x() + 0.5 - mc.player.getX();
        double dy = target.y() + 0.5 - mc.player.getY();
        double dz = target.z() + 0.5 - mc.player.getZ();
        int distance = (int) Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
        drawWorldMarker(g, (int) Math.round(screenX), (int) Math.round(screenY), target, distance);
    }

    private static void drawWorldMarker(GuiGraphicsExtractor g, int centerX, int anchorY,
                                        WaypointClientState.Tracking target, int distance) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.font == null) return;
        // A blank or null label falls back to a fixed default word.
        String label = shorten(target.label() == null || target.label().isBlank()
                ? "Цель" : target.label(), 30);
        String distanceText = distance + " м";
        int iconSize = 18;
        // The 18 px icon sits 31 px above the anchor, the label 10 px above it and the distance 2
        // px below, each centred horizontally.
        MapIconCatalog.draw(g, target.icon(), centerX - iconSize / 2, anchorY - 31, iconSize);
        int labelW = mc.font.width(label);
        int distanceW = mc.font.width(distanceText);
        g.text(mc.font, label, centerX - labelW / 2, anchorY - 10, 0xFFFFFFFF, true);
        g.text(mc.font, distanceText, centerX - distanceW / 2, anchorY + 2, 0xFFD0D0D0, true);
    }

    private static String shorten(String value, int max) {
        if (value == null) return "";
        if (value.length() <= max) return value;
        // Keeps max - 1 characters plus an ellipsis, so a 40-character label becomes 29 characters
        // followed by "…".
        return value.substring(0, Math.max(0, max - 1)) + "…";
    }
}
