/*
 * An abstract screen whose render-state pass draws the shared toasts after everything the Screen
 * superclass extracts.
 */
package echo.echotown.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base of the EchoTown screens: draws the active toasts over the screen.
 */
public abstract class EchoTownScreen extends Screen {
    protected EchoTownScreen(Component title) {
        super(title);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        // This runs after super, so toasts land over the widgets; it passes the screen's font and
        // current size to place them.
        CustomToast.render(g, font, width, height);
    }
}
