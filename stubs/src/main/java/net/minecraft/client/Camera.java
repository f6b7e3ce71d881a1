// Stand-in for Minecraft: the camera; it has a pose only once a world frame has set it up (placed at the focused entity's eyes).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private boolean initialized;
    private Vec3 position = new Vec3(0, 0, 0);
    private float yRot;
    private float xRot;
    private final Vector3f forward = new Vector3f(0, 0, 1);

    public boolean isInitialized() {
        return initialized;
    }

    public Vec3 position() {
        return position;
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    public Vector3fc forwardVector() {
        return forward;
    }

    /** Places the camera at a position looking along yaw/pitch in degrees (yaw 0 looks to +Z). */
    public void setup(Vec3 position, float yRot, float xRot) {
        setPosition(position.x, position.y, position.z);
        setRotation(yRot, xRot);
        initialized = true;
    }

    /** One frame: the camera goes to the focused entity's eyes. */
    public void update(Entity focus, float partialTick) {
        // partialTick is ignored, so the eyes are not blended between ticks and there is no
        // third-person view, unlike Minecraft's camera.
        setup(focus.getEyePosition(), focus.getYRot(), focus.getXRot());
    }

    /** The options' field of view. */
    public float calculateFov(float partialTicks) {
        return Minecraft.getInstance().gameRenderer.fov;
    }

    protected void setPosition(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        forward.set((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch), (float) (Math.cos(yaw) * Math.cos(pitch)));
    }
}
