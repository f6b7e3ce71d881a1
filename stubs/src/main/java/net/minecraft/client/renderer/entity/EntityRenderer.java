// Stand-in for Minecraft: fills an entity's render state for a frame from the entity.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderer {
    public EntityRenderState createRenderState() {
        return new LivingEntityRenderState();
    }

    /**
     * partialTick is ignored here: position and rotations are copied as they stand, where
     * Minecraft interpolates them between the last two ticks.
     */
    public void extractRenderState(Entity entity, EntityRenderState state, float partialTick) {
        state.id = entity.getId();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        if (state instanceof LivingEntityRenderState living) {
            living.bodyRot = entity.getYRot();
            float head = (entity.getYHeadRot() - entity.getYRot()) % 360.0F;
            living.yRot = head >= 180.0F ? head - 360.0F : head < -180.0F ? head + 360.0F : head;
            living.xRot = entity.getXRot();
            living.walkAnimationSpeed = entity.walkAnimationSpeed;
        }
    }
}
