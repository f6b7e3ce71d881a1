// Stand-in for Minecraft: a message with one button that runs the callback.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class AlertScreen extends Screen {
    private final Runnable callback;
    private final Component message;

    public AlertScreen(Runnable callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("OK"), button -> callback.run())
                .bounds((width - 150) / 2, height / 2 + 20, 150, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(font, title, (width - font.width(title)) / 2, height / 2 - 30, 0xFFFFFFFF, true);
        // Drawn as one line; Minecraft's AlertScreen wraps the message to several lines.
        graphics.text(font, message, (width - font.width(message)) / 2, height / 2 - 10, 0xFFFFFFFF, true);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
