// Stand-in for Minecraft: skin lookups; a player's skin is the texture loaded for its name.
package net.minecraft.client.resources;

import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public class SkinManager {
    public static PlayerSkin skin(String name) {
        return new PlayerSkin(new PlayerSkin.Texture(Identifier.withDefaultNamespace("skins/" + name.toLowerCase())));
    }

    public Supplier<PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) {
        // The skin comes from the profile name alone; requireSecure is ignored and nothing is
        // fetched.
        PlayerSkin skin = skin(profile.name());
        return () -> skin;
    }
}
