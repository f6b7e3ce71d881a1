// Stand-in for Minecraft: skin lookups; with no skin server every profile wears the default skin.
package net.minecraft.client.resources;

import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public class SkinManager {
    private static final PlayerSkin DEFAULT = new PlayerSkin(new PlayerSkin.Texture(
            Identifier.withDefaultNamespace("textures/entity/player/wide/default.png")));

    public Supplier<PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) {
        return () -> DEFAULT;
    }
}
