// Stand-in for Minecraft: the chat; each message is printed as a "chat" line.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final Minecraft minecraft;

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Only logs it; Minecraft shows it in the chat.
     */
    public void addClientSystemMessage(Component message) {
        minecraft.log("chat " + message.getString());
    }
}
