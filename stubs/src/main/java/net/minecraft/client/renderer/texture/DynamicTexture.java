// Stand-in for Minecraft: a texture whose pixels the client writes, then uploads.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final String label;
    private final NativeImage pixels;
    private int uploads;

    public DynamicTexture(String label, int width, int height, boolean zeroed) {
        this.label = label;
        this.pixels = new NativeImage(width, height, zeroed);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        uploads++;
    }

    public int uploads() {
        return uploads;
    }

    @Override
    public String toString() {
        return label + " " + pixels.getWidth() + "x" + pixels.getHeight();
    }
}
