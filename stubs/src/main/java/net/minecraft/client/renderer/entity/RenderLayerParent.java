// Stand-in for Minecraft: a renderer whose model its layers draw on.
package net.minecraft.client.renderer.entity;

public interface RenderLayerParent<S, M> {
    M getModel();
}
