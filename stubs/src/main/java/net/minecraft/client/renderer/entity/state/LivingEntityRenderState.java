// Stand-in for Minecraft: render state of a living entity (body and head rotation, scale, walk).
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
