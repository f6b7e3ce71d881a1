// Stand-in for Minecraft: another player (or an NPC shown as one) in the level.
package net.minecraft.client.player;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(int id, String name) {
        super(id, name);
    }
}
