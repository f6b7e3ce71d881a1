// Stand-in for Minecraft: shared texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component EMPTY = Component.empty();

    private CommonComponents() {
    }
}
