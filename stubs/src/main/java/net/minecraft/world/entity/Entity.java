// Stand-in for Minecraft: an entity with a network id and a UUID.
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class Entity {
    private static int nextId = 1;
    private final int id = nextId++;
    private final UUID uuid;
    public float xRot;

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }
}
