// Stand-in for Minecraft: a player entity on the client, with its skin.
package net.minecraft.client.player;

import net.minecraft.client.resources.SkinManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(int id, String name) {
        super(id, name);
    }

    /** The skin loaded for this player's name. */
    public PlayerSkin getSkin() {
        return SkinManager.skin(getScoreboardName());
    }
}
