// Stand-in for Minecraft: the player renderer; its state carries the player's skin.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class AvatarRenderer<T extends AbstractClientPlayer> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel());
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(Entity entity, EntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        AvatarRenderState avatar = (AvatarRenderState) state;
        // Only the skin is copied, so the show flags of the state stay false, where Minecraft
        // fills them from the skin parts the player has turned on.
        avatar.skin = ((AbstractClientPlayer) entity).getSkin();
        avatar.boundingBoxWidth = 0.6F;
        avatar.boundingBoxHeight = 1.8F;
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }
}
