// Stand-in for Minecraft: a texture the texture manager holds; it knows its pixel size.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    public abstract int width();

    public abstract int height();
}
