// Stand-in for Minecraft: the world list (empty here); Escape goes back to the parent screen.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
    private final Screen parent;

    public SelectWorldScreen(Screen parent) {
        super(Component.literal("Select World"));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
