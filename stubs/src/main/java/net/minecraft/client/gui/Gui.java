// Stand-in for Minecraft: holds the open screen; opening one inits it and fires the Fabric screen events.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;
    /** Whether the HUD is hidden (F1), and its chat. */
    public final Hud hud;

    public static class Hud {
        private final ChatComponent chat;
        private boolean hidden;

        Hud(Minecraft minecraft) {
            this.chat = new ChatComponent(minecraft);
        }

        public ChatComponent getChat() {
            return chat;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void toggle() {
            hidden = !hidden;
        }
    }

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        // Minecraft also swaps a null screen for the death screen when the player is dead, but
        // here only the case with no world is handled.
        if (next == null && minecraft.level == null) {
            next = new TitleScreen();
        }
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next == null) {
            minecraft.log("screen: none");
            return;
        }
        next.added();
        next.init(minecraft.guiWidth, minecraft.guiHeight);
        // Fabric also fires BEFORE_INIT ahead of init, but here only AFTER_INIT is fired.
        for (ScreenEvents.AfterInit listener : ScreenEvents.AFTER_INIT.listeners()) {
            listener.afterInit(minecraft, next, minecraft.guiWidth, minecraft.guiHeight);
        }
        minecraft.log("screen: " + next.getClass().getSimpleName() + " \"" + next.getTitle().getString() + "\"");
    }
}
