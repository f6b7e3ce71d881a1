// Stand-in for Minecraft: the client world while connected, with its entities by id.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class ClientLevel {
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public Collection<Entity> entitiesForRendering() {
        return entities.values();
    }
}
