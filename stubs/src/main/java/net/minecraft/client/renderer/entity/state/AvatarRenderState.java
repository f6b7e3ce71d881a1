// Stand-in for Minecraft: render state of a player: skin and which skin layers show.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends LivingEntityRenderState {
    public PlayerSkin skin;
    public boolean isSpectator;
    public boolean showHat;
    public boolean showJacket;
    public boolean showLeftPants;
    public boolean showRightPants;
    public boolean showLeftSleeve;
    public boolean showRightSleeve;
    public boolean showCape;
}
