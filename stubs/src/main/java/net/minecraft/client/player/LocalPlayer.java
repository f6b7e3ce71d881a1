// Stand-in for Minecraft: the local player while connected.
package net.minecraft.client.player;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer() {
        super(0, "Player");
    }
}
