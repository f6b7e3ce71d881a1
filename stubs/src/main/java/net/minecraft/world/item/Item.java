// Stand-in for Minecraft: an item type.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public class Item {
    private final Identifier id;

    public Item(Identifier id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
