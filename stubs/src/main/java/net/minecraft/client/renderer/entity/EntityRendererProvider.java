// Stand-in for Minecraft: entity renderers are built with the shared render context.
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider {
    /**
     * Empty here; Minecraft's context carries the managers and model sets that renderers are built
     * with.
     */
    class Context {
    }
}
