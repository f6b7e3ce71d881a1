// Stand-in for Minecraft: the in-game HUD, here only its chat.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;

public class Hud {
    private final ChatComponent chat;

    public Hud(Minecraft minecraft) {
        this.chat = new ChatComponent(minecraft);
    }

    public ChatComponent getChat() {
        return chat;
    }
}
