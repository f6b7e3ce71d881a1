// Stand-in for Minecraft: the local player while connected, with its position and yaw.
package net.minecraft.client.player;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer() {
        super(0, "Player");
    }

    public float getViewYRot(float partialTick) {
        return getYRot();
    }

    public void moveTo(double x, double y, double z, float yRot) {
        moveTo(x, y, z, yRot, getXRot());
    }
}
