// Stand-in for Minecraft: builds an entity renderer from the shared render context.
package net.minecraft.client.renderer.entity;

@FunctionalInterface
public interface EntityRendererProvider<R> {
    R create(Context context);

    class Context {
    }
}
