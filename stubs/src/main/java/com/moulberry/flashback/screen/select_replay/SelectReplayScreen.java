// Stand-in for the Flashback mod (not served here): its replay selection screen, which XMenu opens by name; Escape returns to the parent.
package com.moulberry.flashback.screen.select_replay;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectReplayScreen extends Screen {
    private final Screen parent;

    public SelectReplayScreen(Screen parent) {
        super(Component.literal("Replays"));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
