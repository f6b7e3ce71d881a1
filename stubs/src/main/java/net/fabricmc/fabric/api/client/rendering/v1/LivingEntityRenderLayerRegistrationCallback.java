// Stand-in for Fabric API: fired for each living entity renderer the game builds, so mods can add layers.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EntityType;

@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
    Event<LivingEntityRenderLayerRegistrationCallback> EVENT = new Event<>();

    void registerRenderLayers(EntityType<?> entityType, LivingEntityRenderer<?, ?, ?> entityRenderer,
                              RegistrationHelper registrationHelper, EntityRendererProvider.Context context);

    @FunctionalInterface
    interface RegistrationHelper {
        void register(RenderLayer<?, ?> renderLayer);
    }
}
