/*
 * Flat tab widget for a tab track: the current tab is filled with the accent color and ignores
 * clicks, while the other tabs fade toward a hover color and run their action when clicked. The
 * fade is a per-frame animation kept in hover.
 */
package echo.echotown.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class TabButton extends AbstractWidget {
    private final Runnable action;
    private final boolean activeTab;
    /**
     * Hover animation progress from 0 to 1, advanced once per rendered frame.
     */
    private float hover;

    public TabButton(int x, int y, int width, int height, String label, boolean activeTab, Runnable action) {
        super(x, y, width, height, Component.literal(label == null ? "" : label));
        this.action = action;
        this.activeTab = activeTab;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        float target = ((this.isHovered() || this.isFocused()) && this.active && !this.activeTab) ? 1.0F : 0.0F;
        // Moves 22% of the remaining distance each frame (0 to 0.22, then 0.39, and so on) and
        // snaps once within 0.01, so it settles exactly on the target.
        this.hover += (target - this.hover) * 0.22F;
        if (Math.abs(target - this.hover) < 0.01F) {
            this.hover = target;
        }

        int bg = this.activeTab ? UiTheme.ACCENT : UiTheme.lerpColor(UiTheme.PANEL_SOFT, UiTheme.SURFACE_HOVER, this.hover);
        UiTheme.fill(g, this.getX(), this.getY(), this.width, this.height, bg);

        Font font = Minecraft.getInstance().font;
        // Labels longer than 18 characters are shortened.
        String text = UiKit.shorten(this.getMessage().getString(), 18);
        int color = this.activeTab ? UiTheme.TEXT : UiTheme.lerpColor(UiTheme.TEXT_DIM, UiTheme.TEXT, this.hover);
        // Centers the label but keeps at least 10 px of left padding when the text is wider than
        // the button.
        int tx = this.getX() + Math.max(10, (this.width - font.width(text)) / 2);
        int ty = this.getY() + (this.height - font.lineHeight) / 2;
        g.text(font, text, tx, ty, color, false);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The action runs only for an enabled, visible, non-current tab that has an action.
        if (this.active && this.visible && this.action != null && !this.activeTab) {
            this.action.run();
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
