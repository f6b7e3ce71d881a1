// Stand-in for Minecraft: collects what a screen or HUD draws, as lines the host prints.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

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
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        drawn.add("text \"" + text + "\" " + Math.round(at.x) + "," + Math.round(at.y));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    /** Plain fills are not recorded; a fill under a moved or turned pose (a ribbon) is, with its corners mapped by the pose. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        if (!pose.equals(new Matrix3x2f(), 0.0F)) {
            Vector2f from = pose.transformPosition(x1, y1, new Vector2f());
            Vector2f to = pose.transformPosition(x2, y2, new Vector2f());
            drawn.add(String.format("fill %d,%d %d,%d #%08x", Math.round(from.x), Math.round(from.y), Math.round(to.x), Math.round(to.y), color));
        }
    }

    public void item(ItemStack stack, int x, int y) {
        drawn.add("item " + stack.getItem() + " " + x + "," + y);
    }

    /** Draws the region (u,v,srcW,srcH) of a texture of texW x texH into w x h at x,y; records the id, or MISSING. */
    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int srcW, int srcH, int texW, int texH) {
        AbstractTexture loaded = Minecraft.getInstance().getTextureManager().getTexture(texture);
        drawn.add("blit " + texture + " " + x + "," + y + " " + w + "x" + h
                + (loaded == null ? " MISSING" : " (" + loaded.width() + "x" + loaded.height() + ")"));
    }

    /** A player's face from the skin texture (drawn by PlayerFaceExtractor). */
    public void face(Identifier skin, int x, int y, int size) {
        drawn.add("face " + skin + " " + x + "," + y + " " + size + "x" + size);
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void horizontalLine(int x1, int x2, int y, int color) {
        fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    public void verticalLine(int x, int y1, int y2, int color) {
        fill(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), color);
    }

    public void blurBeforeThisStratum() {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }
}
