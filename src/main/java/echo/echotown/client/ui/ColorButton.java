/*
 * A clickable flat button that eases its background toward a hover colour on each render, draws a
 * growing underline and an optional second text line, and runs the supplied action on click. The
 * danger flag switches to a red palette and turns off both the underline and the brighter subtitle
 * colour.
 */
package echo.echotown.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Flat action button with one animated accent stroke. */
public final class ColorButton extends AbstractWidget {
    private final String subtitle;
    private final Runnable action;
    private final boolean danger;
    /**
     * Animation progress from 0 to 1, kept between frames so the fade continues across renders.
     */
    private float hover;

    public ColorButton(int x, int y, int width, int height, String label, String subtitle, Runnable action) {
        this(x, y, width, height, label, subtitle, action, false);
    }
    public ColorButton(int x, int y, int width, int height, String label, String subtitle, Runnable action, boolean danger) {
        // A null label or subtitle becomes an empty string, so later string calls need no null
        // checks.
        super(x, y, width, height, Component.literal(label == null ? "" : label));
        this.subtitle = subtitle == null ? "" : subtitle;
        this.action = action;
        this.danger = danger;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float target = (isHovered() || isFocused()) && this.active ? 1.0F : 0.0F;
        // Each render moves 22% of the remaining distance, so from 0 the value is 0.22, then about
        // 0.39; the fade speed therefore follows how often render runs.
        hover += (target - hover) * 0.22F;
        // Snaps once within 0.01, so hover settles at exactly 0 or 1 instead of approaching it
        // forever.
        if (Math.abs(target - hover) < 0.01F) hover = target;

        int idle = danger ? 0xFF241013 : 0xFF111111;
        int hoverColor = danger ? 0xFF6B2930 : 0xFF385EA6;
        int bg = UiTheme.lerpColor(idle, hoverColor, hover);
        UiTheme.fill(g, getX(), getY(), width, height, bg);

        if (!danger && hover > 0.02F) {
            // Underline width example: width 200 at hover 0.5 gives round(188 * 0.5) = 94 pixels,
            // and never less than 8.
            int w = Math.max(8, Math.round((width - 12) * hover));
            g.fill(getX() + 6, getY() + height - 2, getX() + 6 + w, getY() + height, 0xFF4A70B8);
        }

        Font font = Minecraft.getInstance().font;
        int shift = Math.round(hover * 2f);
        int tx = getX() + 14 + shift;
        // A subtitle is laid out only when the button is at least 37 tall; otherwise the single
        // label is vertically centred.
        int ty = !subtitle.isBlank() && height >= 37 ? getY() + 7 : getY() + (height - font.lineHeight) / 2;
        int primary = this.active ? 0xFFF3F3F3 : 0xFF727272;
        int secondary = hover > 0.45F && !danger ? 0xFFD7E2F6 : 0xFFA7A7A7;

        // Wider buttons (190 and up) allow longer labels before UiKit.shorten cuts them.
        g.text(font, UiKit.shorten(getMessage().getString(), width >= 190 ? 32 : 22), tx, ty, primary, false);
        if (!subtitle.isBlank() && height >= 37) {
            g.text(font, UiKit.shorten(subtitle, width >= 190 ? 40 : 27), tx, getY() + 23, secondary, false);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Ignores clicks while inactive or hidden, and does nothing when no action was given.
        if (active && visible && action != null) action.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {}
}
