// Stand-in for Minecraft: a model part (pivot, rotation, boxes, children); rendering feeds its vertices to a consumer.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.Direction;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        return children.get(name);
    }

    /** Pivots are in 1/16 block units, as the boxes. */
    public void translateAndRotate(PoseStack poseStack) {
        // No scale is applied here; Minecraft's ModelPart also scales by its x, y and z scale
        // fields.
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
        // With no visible flag the part always draws; Minecraft's ModelPart skips a hidden part
        // with its children.
        poseStack.pushPose();
        translateAndRotate(poseStack);
        for (Cube cube : cubes) {
            cube.compile(poseStack.last(), consumer, light, overlay, color);
        }
        for (ModelPart child : children.values()) {
            child.render(poseStack, consumer, light, overlay, color);
        }
        poseStack.popPose();
    }

    public static class Cube {
        private final float minX;
        private final float minY;
        private final float minZ;
        private final float maxX;
        private final float maxY;
        private final float maxZ;
        private final Set<Direction> visibleFaces;

        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight,
                    Set<Direction> visibleFaces) {
            this.minX = x - growX;
            this.minY = y - growY;
            this.minZ = z - growZ;
            this.maxX = x + width + growX;
            this.maxY = y + height + growY;
            this.maxZ = z + depth + growZ;
            this.visibleFaces = visibleFaces;
        }

        /** Four corners per visible face of the box. */
        public void compile(PoseStack.Pose pose, VertexConsumer builder, int light, int overlay, int color) {
            for (Direction face : visibleFaces) {
                Vector3f normal = face.normal();
                for (int corner = 0; corner < 4; corner++) {
                    boolean a = corner == 1 || corner == 2;
                    boolean b = corner >= 2;
                    float px = normal.x != 0 ? (normal.x > 0 ? maxX : minX) : (a ? maxX : minX);
                    float py = normal.y != 0 ? (normal.y > 0 ? maxY : minY) : (normal.x != 0 ? (a ? maxY : minY) : (b ? maxY : minY));
                    float pz = normal.z != 0 ? (normal.z > 0 ? maxZ : minZ) : (b ? maxZ : minZ);
                    // Every corner gets UV 0,0 since texU, texV, mirror and the texture size are
                    // ignored; Minecraft's Cube maps each face to its part of the texture.
                    builder.addVertex(pose, px / 16.0F, py / 16.0F, pz / 16.0F).setColor(color).setUv(0.0F, 0.0F)
                            .setOverlay(overlay).setLight(light).setNormal(pose, normal.x, normal.y, normal.z);
                }
            }
        }
    }

    /** A baked corner: position and texture coordinates. */
    public record Vertex(float x, float y, float z, float u, float v) {
        public float worldX() {
            return x;
        }

        public float worldY() {
            return y;
        }

        public float worldZ() {
            return z;
        }
    }
}
