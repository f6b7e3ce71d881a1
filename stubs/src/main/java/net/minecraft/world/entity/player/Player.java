// Stand-in for Minecraft: a player entity of an account, with its off-hand item.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public abstract class Player extends Entity {
    private final GameProfile profile;
    public float yBodyRot;

    protected Player(GameProfile profile) {
        super(profile.id());
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public ItemStack getOffhandItem() {
        return ItemStack.EMPTY;
    }
}
