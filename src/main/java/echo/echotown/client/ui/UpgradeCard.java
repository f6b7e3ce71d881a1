/*
 * Draws one upgrade branch as a clickable card, with a branch picture on the top half and its
 * name, level, effect, next cost and a progress bar on the bottom half. Each frame eases a hover
 * value toward 0 or 1. That value thickens the left rail, switches the info background and darkens
 * the picture. A click runs the supplied action only while the card is active and visible and the
 * branch is not maxed.
 */
package echo.echotown.client.ui;

import echo.echotown.client.net.UiProtocol;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class UpgradeCard extends AbstractWidget {
    private final UiProtocol.UpgradeBranch branch;
    private final Runnable action;
    /**
     * Hover animation value from 0 to 1, stepped once per render, so the fade speed follows the
     * frame rate.
     */
    private float hover;

    public UpgradeCard(int x, int y, int width, int height, UiProtocol.UpgradeBranch branch, Runnable action) {
        super(x, y, width, height, Component.literal(branch.name()));
        this.branch = branch;
        this.action = action;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        float target = isHovered() && active ? 1f : 0f;
        // Each frame closes 24% of the remaining gap, so going toward 1 it reads 0.24, then
        // 0.4224, and so on, and the next line snaps it once it is within 0.01.
        hover += (target - hover) * 0.24f;
        if (Math.abs(target - hover) < 0.01f) hover = target;

        // Any key other than the two listed falls back to the productivity picture.
        Identifier image = switch (branch.key()) {
            case "POPULATION" -> UiAssets.UPGRADE_POPULATION_CARD;
            case "TERRITORY" -> UiAssets.UPGRADE_TERRITORY_CARD;
            default -> UiAssets.UPGRADE_PRODUCTIVITY_CARD;
        };

        int x = getX();
        int y = getY();
        int imageH = height / 2;
        int infoY = y + imageH;
        // Image on the top half, info block on the bottom half.
        int infoColor = hover > 0.18f ? UiTheme.SURFACE_HOVER : UiTheme.PANEL_ALT;
        int accent = UiTheme.ACCENT;
        // Takes the 320x256 region at the top of a 320x512 texture and scales it into the card's
        // top half.
        UiAssets.drawRegion(g, image, x, y, width, imageH, 0, 0, 320, 256, 320, 512);
        g.fill(x, infoY, x + width, y + height, infoColor);
        // The rail grows from 3 to 5 px as hover goes from 0 to 1; at hover 0.5 it is round(4.0) =
        // 4.
        int rail = Math.max(3, Math.round(3f + hover * 2f));
        g.fill(x, infoY, x + rail, y + height, accent);
        if (hover > 0.02f) {
            // A black overlay with alpha up to 24 slightly dims the picture while hovered.
            g.fill(x, y, x + width, infoY,
                    UiTheme.withAlpha(0x000000, Math.round(hover * 24f)));
        }
        Font font = Minecraft.getInstance().font;
        int left = x + 14;
        int right = x + width - 14;
        int top = infoY + 13;
        g.text(font, UiKit.shorten(branch.name(), 24), left, top, UiTheme.TEXT, false);
        String level = "Уровень " + branch.level() + " / " + branch.maxLevel();
        g.text(font, level, left, top + 16, UiTheme.TEXT_MUTED, false);
        // The effect text limit scales at about 6 px per character and never drops below 17; a
        // card 160 px wide allows (160 - 28) / 6 = 22.
        String effect = UiKit.shorten(branch.effect(), Math.max(17, (width - 28) / 6));
        g.text(font, effect, left, top + 36, UiTheme.TEXT, false);
        String cost = branch.maxed()
                ? "Максимальный уровень"
                : "Следующий: " + branch.cost() + " очк.";
        g.text(font, cost, left, top + 52, branch.maxed() ? UiTheme.ACCENT_STRONG : UiTheme.TEXT_MUTED, false);

        int barX = left;
        int barW = Math.max(1, right - left);
        int barY = y + height - 19;
        g.fill(barX, barY, barX + barW, barY + 5, UiTheme.PANEL_SOFT);
        // Any level above zero shows at least 2 px even when progress rounds to 0, and the min
        // below stops progress above 1 from running past the bar.
        int fill = Math.max(branch.level() > 0 ? 2 : 0, Math.round(barW * branch.progress()));
        if (fill > 0) {
            g.fill(barX, barY, barX + Math.min(fill, barW), barY + 5, accent);
        }
        // Progress is read as a fraction, so 0.375 shows as 38%.
        String progress = Math.round(branch.progress() * 100f) + "%";
        g.text(font, progress, right - font.width(progress), barY - 11, UiTheme.TEXT_MUTED, false);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        if (active && visible && !branch.maxed() && action != null) {
            action.run();
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
