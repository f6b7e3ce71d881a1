// Stand-in for Minecraft: the client world while connected.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
