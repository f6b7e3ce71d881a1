// Stand-in for Minecraft: the player renderer; its state carries the player's id and skin.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public class AvatarRenderer<T extends Player> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel());
    }

    @Override
    public AvatarRenderState createRenderState(T player, float partialTick) {
        AvatarRenderState state = new AvatarRenderState();
        state.id = player.getId();
        state.skin = Minecraft.getInstance().getSkinManager().createLookup(player.getGameProfile(), false).get();
        state.boundingBoxWidth = 0.6F;
        state.boundingBoxHeight = 1.8F;
        state.scale = 1.0F;
        state.bodyRot = player.yBodyRot;
        state.xRot = player.xRot;
        return state;
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }
}
