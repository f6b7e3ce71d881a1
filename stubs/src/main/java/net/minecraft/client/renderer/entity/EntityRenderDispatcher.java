// Stand-in for Minecraft: builds the entity renderers (firing the Fabric layer callback) and draws render states.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    public static final int FULL_BRIGHT = 0xF000F0;
    private final AvatarRenderer<Player> playerRenderer;

    public EntityRenderDispatcher() {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        playerRenderer = new AvatarRenderer<>(context);
        for (LivingEntityRenderLayerRegistrationCallback listener : LivingEntityRenderLayerRegistrationCallback.EVENT.listeners()) {
            listener.registerRenderLayers(EntityTypes.PLAYER, playerRenderer, playerRenderer::addLayer, context);
        }
    }

    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        if (entity instanceof Player player) {
            return playerRenderer.createRenderState(player, partialTick);
        }
        EntityRenderState state = new EntityRenderState();
        state.id = entity.getId();
        return state;
    }

    /** Only players have a renderer here; other states draw nothing. */
    public void submit(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, int lightCoords) {
        if (state instanceof AvatarRenderState avatar) {
            playerRenderer.submit(avatar, poseStack, collector, lightCoords);
        }
    }
}
