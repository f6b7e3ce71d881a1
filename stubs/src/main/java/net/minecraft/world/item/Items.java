// Stand-in for Minecraft: the item types the mod names.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item IRON_PICKAXE = of("iron_pickaxe");
    public static final Item IRON_SWORD = of("iron_sword");
    public static final Item LEATHER_BOOTS = of("leather_boots");
    public static final Item SKELETON_SKULL = of("skeleton_skull");
    public static final Item CLOCK = of("clock");

    private Items() {
    }

    /**
     * Plain Items, never registered, unlike Minecraft's registry-backed constants.
     */
    private static Item of(String path) {
        return new Item(Identifier.withDefaultNamespace(path));
    }
}
