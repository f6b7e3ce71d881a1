// Stand-in for Minecraft: the server the client is connected to.
package net.minecraft.client.multiplayer;

public record ServerData(String name, String ip, Type type) {
    public enum Type {
        OTHER
    }
}
