/*
 * A mixin on EntityRenderer that adds one step at the end of extractRenderState and leaves the
 * actual work to NpcFreezeController.
 */
package uno.xenon.xdialogue.client.mixin.impl;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import uno.xenon.xdialogue.client.NpcFreezeController;

@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {
    /**
     * Runs after vanilla filled the render state, so a frozen or catching-up NPC is drawn with its
     * visual pose instead of its live one.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void xdialogue$applyNpcVisual(Entity entity, EntityRenderState state, float partialTick, CallbackInfo ci) {
        // The id check runs first, so entities without an override keep the state vanilla filled,
        // untouched.
        if (NpcFreezeController.hasVisualOverride(entity.getId())) NpcFreezeController.applyRenderState(entity, state, partialTick);
    }
}
