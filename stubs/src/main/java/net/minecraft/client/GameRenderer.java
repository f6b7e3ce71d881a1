// Stand-in for Minecraft: holds the main camera and projects world points with a 70 degree perspective.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    public float fov = 70.0F;

    public Camera mainCamera() {
        return mainCamera;
    }

    /** Normalized device coordinates (-1..1, y up) of a world point seen from the main camera. */
    public Vec3 projectPointToScreen(Vec3 point) {
        Vector3fc forward = mainCamera.forwardVector();
        Vector3f right = new Vector3f(forward).cross(0, 1, 0).normalize();
        Vector3f up = new Vector3f(right).cross(forward).normalize();
        Vec3 camera = mainCamera.position();
        Vector3f rel = new Vector3f((float) (point.x - camera.x), (float) (point.y - camera.y), (float) (point.z - camera.z));
        float depth = rel.dot(forward);
        Minecraft minecraft = Minecraft.getInstance();
        float aspect = minecraft.guiWidth / (float) minecraft.guiHeight;
        float scale = (float) (1.0 / Math.tan(Math.toRadians(fov) / 2));
        // The third value is the distance along the view in blocks, not Minecraft's projected
        // depth.
        return new Vec3(rel.dot(right) * scale / aspect / depth, rel.dot(up) * scale / depth, depth);
    }
}
