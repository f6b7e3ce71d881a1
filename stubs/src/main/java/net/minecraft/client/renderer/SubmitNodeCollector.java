// Stand-in for Minecraft: collects what a frame submits; each model part is drawn into a vertex counter and printed.
package net.minecraft.client.renderer;

import java.util.Locale;
import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import org.joml.Vector3f;

public class SubmitNodeCollector {
    private final Consumer<String> out;
    private int order;

    public SubmitNodeCollector(Consumer<String> out) {
        this.out = out;
    }

    public SubmitNodeCollector order(int order) {
        this.order = order;
        return this;
    }

    /** Prints the render type, the vertices drawn and where the part's origin lands. */
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay, Object sprite) {
        int[] vertices = {0};
        // The part is drawn at once into a vertex counter; Minecraft's collector only queues it to
        // be drawn later in the frame.
        part.render(poseStack, new Counter(vertices), light, overlay, 0xFFFFFFFF);
        Vector3f origin = poseStack.last().transform(0.0F, 0.0F, 0.0F);
        boolean present = Minecraft.getInstance().getTextureManager().getTexture(renderType.texture()) != null;
        out.accept(String.format(Locale.ROOT, "submit %s order %d %d vertices at %.3f,%.3f,%.3f%s", renderType, order,
                vertices[0], origin.x, origin.y, origin.z, present ? "" : " MISSING"));
    }

    private record Counter(int[] vertices) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            vertices[0]++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            return this;
        }
    }
}
