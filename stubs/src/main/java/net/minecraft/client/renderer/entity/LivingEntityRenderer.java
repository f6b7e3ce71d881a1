// Stand-in for Minecraft: draws a living entity's model, then each of its layers.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

public abstract class LivingEntityRenderer<T, S extends LivingEntityRenderState, M extends Model> extends EntityRenderer
        implements RenderLayerParent<S, M> {
    protected final M model;
    private final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model) {
        this.model = model;
    }

    @Override
    public M getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public void addLayer(RenderLayer<?, ?> layer) {
        layers.add((RenderLayer<S, M>) layer);
    }

    @Override
    public abstract S createRenderState();

    public abstract Identifier getTextureLocation(S state);

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, int lightCoords) {
        poseStack.pushPose();
        // Only the scale is applied here; Minecraft also poses the model from the state and turns,
        // flips and shifts it before drawing.
        poseStack.scale(state.scale, state.scale, state.scale);
        collector.order(0).submitModelPart(model.root(), poseStack, model.renderType(getTextureLocation(state)), lightCoords,
                OverlayTexture.NO_OVERLAY, null);
        for (RenderLayer<S, M> layer : layers) {
            layer.submit(poseStack, collector, lightCoords, state, state.yRot, state.xRot);
        }
        poseStack.popPose();
    }
}
