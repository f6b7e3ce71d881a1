// Stand-in for Minecraft: a player entity.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;

public class Player extends Entity {
    private final String name;

    public Player(int id, String name) {
        super(id);
        this.name = name;
    }

    public String getScoreboardName() {
        return name;
    }
}
