// Stand-in for Minecraft: the vanilla title screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    /**
     * No buttons, unlike Minecraft's title screen.
     */
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
