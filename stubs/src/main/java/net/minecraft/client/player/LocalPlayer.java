// Stand-in for Minecraft: the local player while connected, of the signed-in account.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer() {
        super(Minecraft.getInstance().getGameProfile());
    }
}
