// Stand-in for Minecraft: the connecting screen; the host joins the server at once.
package net.minecraft.client.gui.screens;

import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private ConnectScreen() {
        super(Component.literal("Connecting to the server..."));
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData server,
                                       boolean quickPlay, Object transferState) {
        minecraft.gui.setScreen(new ConnectScreen());
        // Connects at once, ignoring parent, server, quickPlay and transferState; Minecraft's
        // screen connects on a background thread.
        Host.connect(address.port() == 25565 ? address.host() : address.host() + ":" + address.port());
    }
}
