// Stand-in for Minecraft: a server address, "host" or "host:port" (default port 25565).
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    public static ServerAddress parseString(String text) {
        int colon = text.lastIndexOf(':');
        // A bad port throws here; Minecraft's parser returns an invalid address instead.
        return colon < 0 ? new ServerAddress(text, 25565) : new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
    }
}
