// Stand-in for Minecraft: the skin texture of a player.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Identifier texture) {
}
