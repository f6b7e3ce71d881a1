// Stand-in for Minecraft: a stack of transforms (JOML matrices).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f()));
    }

    public void pushPose() {
        poses.push(new Pose(new Matrix4f(last().pose())));
    }

    public void popPose() {
        if (poses.size() == 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        poses.pop();
    }

    public Pose last() {
        return poses.peek();
    }

    public int depth() {
        return poses.size();
    }

    public void translate(float x, float y, float z) {
        last().pose().translate(x, y, z);
    }

    public void mulPose(Quaternionf rotation) {
        last().pose().rotate(rotation);
    }

    public void scale(float x, float y, float z) {
        last().pose().scale(x, y, z);
    }

    /**
     * Holds only the position matrix; Minecraft's Pose also keeps a normal matrix that mulPose and
     * scale update.
     */
    public record Pose(Matrix4f pose) {
        public Vector3f transform(float x, float y, float z) {
            return pose.transformPosition(x, y, z, new Vector3f());
        }
    }
}
