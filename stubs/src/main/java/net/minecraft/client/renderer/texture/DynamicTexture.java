// Stand-in for Minecraft: a texture made from an image in memory; it keeps the image's pixels.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final String label;
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label.get();
        this.pixels = pixels;
    }

    /** A blank image of that size, for the client to write and then upload. */
    public DynamicTexture(String label, int width, int height, boolean zeroed) {
        // zeroed is ignored here.
        this(() -> label, new NativeImage(width, height));
    }

    /**
     * Does nothing here; Minecraft copies the pixels to the GPU texture.
     */
    public void upload() {
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public int width() {
        return pixels.getWidth();
    }

    @Override
    public int height() {
        return pixels.getHeight();
    }

    @Override
    public void close() {
        pixels.close();
    }

    @Override
    public String toString() {
        return label;
    }
}
