// Stand-in for Minecraft: the skin textures of a player.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Texture body) {
    public record Texture(Identifier texturePath) {
    }
}
