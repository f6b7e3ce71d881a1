package ru.ixvelix;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import ru.ixvelix.battlepass.BattlePassNetwork;

public final class PauseProfileWidget extends AbstractWidget {
    /**
     * 24 hours in milliseconds, the span that a progress fraction of 1.0 stands for.
     */
    private static final long DAILY_LEVEL_MILLIS = 86_400_000L;

    private final Supplier<PlayerSkin> skinLookup;
    /**
     * Pixels kept clear at the right of the text area; the constructor clamps negative values to
     * 0.
     */
    private final int reservedRight;

    public PauseProfileWidget(int x, int y, int width, int height, Supplier<PlayerSkin> skinLookup, int reservedRight) {
        super(x, y, width, height, Component.empty());
        this.skinLookup = skinLookup;
        this.reservedRight = Math.max(0, reservedRight);
        // Marked inactive because the card only displays information.
        this.active = false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        BattlePassNetwork.State state = BattlePassNetwork.state();

        int border = state.premium() ? 0xFFD6AD55 : 0xFF858B92;
        graphics.fill(this.getX(), this.getY(), this.getRight(), this.getBottom(), 0xB8000000);
        graphics.outline(this.getX(), this.getY(), this.getWidth(), this.getHeight(), border);

        // The head is capped at 30 px and leaves at least 8 px above and below it; a 54 px tall
        // card gives min(30, 38) = 30.
        int headSize = Math.min(30, this.getHeight() - 16);
        int headX = this.getX() + 10;
        // Centres the head vertically, so a 54 px card with a 30 px head gives an offset of 12.
        int headY = this.getY() + (this.getHeight() - headSize) / 2;
        PlayerSkin skin = this.skinLookup == null ? null : this.skinLookup.get();
        if (skin != null) {
            Identifier texture = skin.body().texturePath();
            // The first blit draws the 8×8 face at (8,8) of the 64×64 skin. The second draws the
            // hat overlay at (40,8) on top of it, and both are scaled to headSize.
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture, headX, headY, 8.0F, 8.0F, headSize, headSize, 8, 8, 64, 64);
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture, headX, headY, 40.0F, 8.0F, headSize, headSize, 8, 8, 64, 64);
        }

        int textX = headX + headSize + 8;
        // Text runs from after the head to the right edge, minus 10 px padding and the reserved
        // strip, and is never below 24 px. For example, x=18, width=320 gives textX=66 and
        // textWidth=338−66−10−42=220.
        int textWidth = Math.max(24, this.getRight() - textX - 10 - this.reservedRight);
        int nicknameY = headY;
        String playerName = fit(minecraft.getUser().getName(), textWidth);
        graphics.text(minecraft.font, playerName, textX, nicknameY, 0xFFFFFFFF, true);

        // A max level of at least 1 keeps the "level/max" text from showing 0 or a negative max.
        int maxLevel = Math.max(1, state.maxLevel());
        String levelLine = state.active()
                ? "Боевой пропуск · " + Math.max(0, state.level()) + "/" + maxLevel
                : "Боевой пропуск · не активен";
        int levelY = nicknameY + minecraft.font.lineHeight + 2;
        graphics.text(minecraft.font, fit(levelLine, textWidth), textX, levelY, state.premium() ? 0xFFFFD98A : 0xFFD0D0D0, false);

        int barX = textX;
        int barHeight = 3;
        // The bar's bottom lines up with the bottom of the head.
        int barY = headY + headSize - barHeight;
        int barWidth = Math.max(12, textWidth);
        graphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF34383D);
        double progress = progress(state);
        // Rounds to whole pixels: a 220 px bar at 0.5 progress fills 110 px.
        int filledWidth = (int) Math.round(barWidth * progress);
        if (filledWidth > 0) {
            graphics.fill(barX, barY, barX + filledWidth, barY + barHeight, state.premium() ? 0xFFD4A64D : 0xFFB7B7B7);
        }
    }

    /**
     * The result is 0 when the pass is inactive or the player is not enrolled, and 1 at or above
     * max level. While paused, it is the stored progressMillis over one day. Otherwise it is 1
     * minus the time left until nextLevelAt over one day, so 6 hours left gives 0.75. A
     * nextLevelAt of 0 or less gives 0, and results are clamped to [0, 1].
     */
    private static double progress(BattlePassNetwork.State state) {
        if (!state.active() || !state.enrolled()) return 0.0D;
        int maxLevel = Math.max(1, state.maxLevel());
        if (state.level() >= maxLevel) return 1.0D;
        if (state.progressPaused()) {
            return Math.max(0.0D, Math.min(1.0D, state.progressMillis() / (double) DAILY_LEVEL_MILLIS));
        }
        if (state.nextLevelAt() <= 0L) return 0.0D;
        long remaining = Math.max(0L, state.nextLevelAt() - System.currentTimeMillis());
        return Math.max(0.0D, Math.min(1.0D, 1.0D - remaining / (double) DAILY_LEVEL_MILLIS));
    }

    /**
     * Null or blank input gives "". Otherwise characters are dropped from the end until the prefix
     * plus "…" fits maxWidth, re-measuring each candidate. If no prefix fits, only "…" is
     * returned.
     */
    private String fit(String value, int maxWidth) {
        if (value == null || value.isBlank()) return "";
        Font font = Minecraft.getInstance().font;
        if (font.width(value) <= maxWidth) return value;
        String ellipsis = "…";
        int end = value.length();
        while (end > 0 && font.width(value.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }
        return end == 0 ? ellipsis : value.substring(0, end) + ellipsis;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
    }
}
