// Stand-in for Minecraft: what one frame draws of a living entity (body and head rotations, scale, limb swing).
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public boolean isCrouching;
}
