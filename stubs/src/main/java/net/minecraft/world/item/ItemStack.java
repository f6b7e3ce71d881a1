// Stand-in for Minecraft: a stack of one item type.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }

    /**
     * Empty here only for a null item, since this stub has no count, unlike Minecraft, which also
     * checks air and zero.
     */
    public boolean isEmpty() {
        return item == null;
    }
}
