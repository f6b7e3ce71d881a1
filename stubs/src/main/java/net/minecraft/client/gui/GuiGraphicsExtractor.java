// Stand-in for Minecraft: collects what a screen or HUD draws, as lines the host prints.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final List<String> drawn = new ArrayList<>();
    /** Scissor rectangles x1, y1, x2, y2; what starts outside the innermost one is not drawn. */
    private final Deque<int[]> scissors = new ArrayDeque<>();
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

    /**
     * The color and shadow are not recorded.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        int drawX = Math.round(at.x);
        int drawY = Math.round(at.y);
        if (visible(drawX, drawY)) {
            drawn.add("text \"" + text + "\" " + drawX + "," + drawY);
        }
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

    /**
     * Recorded at x,y as given, ignoring the pose and scissor that Minecraft applies to items.
     */
    public void item(ItemStack stack, int x, int y) {
        drawn.add("item " + stack.getItem() + " " + x + "," + y);
    }

    /**
     * Empty, so nothing is recorded for outlines, though Minecraft draws their four edges.
     */
    public void outline(int x, int y, int width, int height, int color) {
    }

    /** Draws the region (u,v,srcW,srcH) of a texture of texW x texH into w x h at x,y (mapped by the pose); records the id, or MISSING. */
    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int srcW, int srcH, int texW, int texH) {
        // Only the position, size and texture are recorded, and the pipeline, u, v and the source
        // and texture sizes are ignored.
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        int drawX = Math.round(at.x);
        int drawY = Math.round(at.y);
        if (!visible(drawX, drawY)) {
            return;
        }
        AbstractTexture loaded = Minecraft.getInstance().getTextureManager().getTexture(texture);
        drawn.add("blit " + texture + " " + drawX + "," + drawY + " " + w + "x" + h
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

    /** What follows draws over what came before; the record keeps that order already. */
    public void nextStratum() {
    }

    public void requestCursor(CursorType cursor) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] outer = scissors.peek();
        scissors.push(outer == null ? new int[] {x1, y1, x2, y2}
                : new int[] {Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])});
    }

    public void disableScissor() {
        scissors.pop();
    }

    private boolean visible(int x, int y) {
        int[] area = scissors.peek();
        // Only the starting point is tested, so something that starts inside but runs past the
        // edge is kept whole, whereas Minecraft clips it pixel by pixel.
        return area == null || (x >= area[0] && y >= area[1] && x < area[2] && y < area[3]);
    }

    /** Draws an entity render state through its renderer (model and layers) into x1,y1..x2,y2. */
    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
                       Quaternionf cameraRotation, int x1, int y1, int x2, int y2) {
        drawn.add("entity " + state.getClass().getSimpleName() + " " + x1 + "," + y1 + " " + x2 + "," + y2
                + (state instanceof LivingEntityRenderState living ? " bodyRot " + living.bodyRot : ""));
        PoseStack poseStack = new PoseStack();
        poseStack.translate(translation.x, translation.y, translation.z);
        poseStack.mulPose(rotation);
        poseStack.mulPose(cameraRotation);
        Minecraft.getInstance().getEntityRenderDispatcher().submit(state, poseStack, new SubmitNodeCollector(drawn::add),
                EntityRenderDispatcher.FULL_BRIGHT);
    }

    /** Draws a lone model with a texture into left,top..right,bottom. */
    public void skin(Model model, Identifier texture, float size, float yaw, float pitch, float y,
                     int left, int top, int right, int bottom) {
        drawn.add("skin " + texture + " " + left + "," + top + " " + right + "," + bottom);
    }
}
