// Stand-in for Minecraft: holds the open screen; opening one inits it and fires the Fabric screen events.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Gui {
    private final Minecraft minecraft;
    public final Hud hud;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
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
        for (ScreenEvents.AfterInit listener : ScreenEvents.AFTER_INIT.listeners()) {
            listener.afterInit(minecraft, next, minecraft.guiWidth, minecraft.guiHeight);
        }
        minecraft.log("screen: " + next.getClass().getSimpleName() + " \"" + next.getTitle().getString() + "\"");
    }
}
