/*
 * Draws a square texture button for the battle pass and runs a supplied action when it is clicked.
 * The whole 64×64 texture is scaled to the widget's bounds. When hovered, a translucent inset
 * overlay and a pointing-hand cursor mark it. Clicks do nothing unless the widget is active,
 * visible and has an action. Narration uses the default button text, and pressing plays the
 * standard UI click sound.
 */
package ru.ixvelix;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

public final class BattlePassButtonWidget extends AbstractWidget {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("xmenu", "textures/gui/battle_pass_button.png");
    /**
     * May be null, in which case clicking does nothing.
     */
    private final Runnable action;

    public BattlePassButtonWidget(int x, int y, int width, int height, Runnable action) {
        super(x, y, width, height, Component.literal("Боевой пропуск"));
        this.action = action;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Hover styling also needs the widget to be active and visible, so a disabled or hidden
        // button is never highlighted.
        boolean hovered = this.active && this.visible && this.isHoveredOrFocused();
        // The source region is the full 64×64 texture, stretched or shrunk to the widget's width
        // and height.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                TEXTURE,
                this.getX(),
                this.getY(),
                0.0F, 0.0F,
                this.getWidth(), this.getHeight(), 64, 64, 64, 64
        );
        if (hovered) {
            // The highlight is inset 2 px on every side, so the texture's outer edge stays unlit.
            graphics.fill(this.getX() + 2, this.getY() + 2, this.getRight() - 2, this.getBottom() - 2, 0x28FFFFFF);
            graphics.requestCursor(CursorTypes.POINTING_HAND);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        if (this.active && this.visible && this.action != null) {
            this.action.run();
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
        soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }
}
