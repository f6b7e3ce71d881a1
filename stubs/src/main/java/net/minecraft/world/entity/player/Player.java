// Stand-in for Minecraft: a player entity; an offline player's UUID comes from its name.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class Player extends Entity {
    private final String name;

    public Player(int id, String name) {
        super(id, offlineUuid(name));
        this.name = name;
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getScoreboardName() {
        return name;
    }

    public ItemStack getOffhandItem() {
        // Always empty here; Minecraft returns the item in the player's offhand slot.
        return ItemStack.EMPTY;
    }
}
