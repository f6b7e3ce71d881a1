// Stand-in for Minecraft: the entity renderers (the player's built with the Fabric layer callback); draws render states.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;

public class EntityRenderDispatcher {
    public static final int FULL_BRIGHT = 0xF000F0;
    private final EntityRenderer entityRenderer = new EntityRenderer();
    private final AvatarRenderer<AbstractClientPlayer> playerRenderer;

    public EntityRenderDispatcher() {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        playerRenderer = new AvatarRenderer<>(context);
        for (LivingEntityRenderLayerRegistrationCallback listener : LivingEntityRenderLayerRegistrationCallback.EVENT.listeners()) {
            listener.registerRenderLayers(EntityTypes.PLAYER, playerRenderer, playerRenderer::addLayer, context);
        }
    }

    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        // Every entity that is not a client player gets one plain EntityRenderer here, unlike
        // Minecraft, which picks each entity's renderer by its type.
        EntityRenderer renderer = entity instanceof AbstractClientPlayer ? playerRenderer : entityRenderer;
        EntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(entity, state, partialTick);
        return state;
    }

    /** Only players have a model here; other states draw nothing. */
    public void submit(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, int lightCoords) {
        if (state instanceof AvatarRenderState avatar) {
            playerRenderer.submit(avatar, poseStack, collector, lightCoords);
        }
    }
}
