// Stand-in for Minecraft: the server list (empty here); Escape goes back to the parent screen.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    private final Screen parent;

    public JoinMultiplayerScreen(Screen parent) {
        super(Component.literal("Play Multiplayer"));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
