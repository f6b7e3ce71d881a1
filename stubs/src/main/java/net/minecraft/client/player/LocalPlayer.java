// Stand-in for Minecraft: the local player while connected.
package net.minecraft.client.player;

public class LocalPlayer {
}
