// Stand-in for Minecraft: the camera; it has a pose only once a world frame has set it up.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private boolean initialized;
    private Vec3 position = new Vec3(0, 0, 0);
    private final Vector3f forward = new Vector3f(0, 0, 1);

    public boolean isInitialized() {
        return initialized;
    }

    public Vec3 position() {
        return position;
    }

    public Vector3fc forwardVector() {
        return forward;
    }

    /** Places the camera at a position looking along yaw/pitch in degrees (yaw 0 looks to +Z). */
    public void setup(Vec3 position, float yRot, float xRot) {
        this.position = position;
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        forward.set((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch), (float) (Math.cos(yaw) * Math.cos(pitch)));
        initialized = true;
    }
}
