// Stand-in for Minecraft: a texture the texture manager holds; it knows its pixel size.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public abstract int width();

    public abstract int height();

    /**
     * Does nothing here, unlike Minecraft, which frees the texture on the GPU.
     */
    @Override
    public void close() {
    }
}
