// Stand-in for Minecraft: the options screen (no options here); Escape goes back to the parent screen.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    private final Screen parent;

    /**
     * The options are ignored; Minecraft's screen builds its buttons from them.
     */
    public OptionsScreen(Screen parent, Options options) {
        super(Component.literal("Options"));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
