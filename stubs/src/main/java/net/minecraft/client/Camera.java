// Stand-in for Minecraft: the camera, placed at the focused entity's eyes on every frame.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;

    public void update(Entity focus, float partialTick) {
        setRotation(focus.getYRot(), focus.getXRot());
        setPosition(focus.getX(), focus.getY() + focus.getEyeHeight(), focus.getZ());
    }

    /** The options' field of view. */
    public float calculateFov(float partialTicks) {
        return 70.0F;
    }

    protected void setPosition(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    protected void setRotation(float yaw, float pitch) {
        yRot = yaw;
        xRot = pitch;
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
}
