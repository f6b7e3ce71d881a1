// Stand-in for Minecraft: collects what a screen or HUD draws, as lines the host prints.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final List<String> drawn = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public List<String> drawn() {
        return drawn;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add("text \"" + text + "\" " + at(x, y));
    }

    /** The GUI position of (x, y) under the current pose. */
    private String at(float x, float y) {
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        return Math.round(p.x) + "," + Math.round(p.y);
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        drawn.add("blit " + texture + " " + at(x, y) + " " + width + "x" + height
                + (Minecraft.getInstance().getTextureManager().exists(texture) ? "" : " MISSING"));
    }

    /** A player's face from the skin texture (drawn by PlayerFaceExtractor). */
    public void face(Identifier skin, int x, int y, int size) {
        drawn.add("face " + skin + " " + at(x, y) + " " + size + "x" + size);
    }

    /** A vanilla HUD layer, which the stand-in draws as its name only. */
    public void layer(Identifier id) {
        drawn.add("layer " + id);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void item(ItemStack stack, int x, int y) {
        drawn.add("item " + stack.getItem() + " " + x + "," + y);
    }
}
