// Stand-in for Minecraft: the pause menu with its centred column of buttons.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 102;
        int y = height / 4 + 8;
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), button -> onClose()).bounds(x, y, 204, 20).build());
        // Only logs; Minecraft's button opens the options screen.
        addRenderableWidget(Button.builder(Component.literal("Options..."), button -> minecraft.log("options")).bounds(x, y + 24, 204, 20).build());
    }
}
