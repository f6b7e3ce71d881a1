// Stand-in for Minecraft: the local player while connected, of the signed-in account, with its position and yaw.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private double x;
    private double y;
    private double z;
    private float yRot;

    public LocalPlayer() {
        super(Minecraft.getInstance().getGameProfile());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getViewYRot(float partialTick) {
        return yRot;
    }

    public void moveTo(double x, double y, double z, float yRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
    }
}
