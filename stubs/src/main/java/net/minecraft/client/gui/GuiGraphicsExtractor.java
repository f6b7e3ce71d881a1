// Stand-in for Minecraft: collects what a screen or HUD draws, as lines the host prints.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final List<String> drawn = new ArrayList<>();
    /** Scissor rectangles x1, y1, x2, y2; what starts outside the innermost one is not drawn. */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private CursorType cursor;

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
        if (visible(x, y)) {
            drawn.add("text \"" + text + "\" " + x + "," + y);
        }
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void item(ItemStack stack, int x, int y) {
        drawn.add("item " + stack.getItem() + " " + x + "," + y);
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void blurBeforeThisStratum() {
    }

    /** Draws a region of a texture scaled to width x height; prints its id, MISSING when absent. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        if (visible(x, y)) {
            drawn.add("blit " + texture + " " + x + "," + y + " " + width + "x" + height
                    + (Minecraft.getInstance().getTextureManager().exists(texture) ? "" : " MISSING"));
        }
    }

    public void requestCursor(CursorType cursor) {
        this.cursor = cursor;
    }

    public CursorType requestedCursor() {
        return cursor;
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
