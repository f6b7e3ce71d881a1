/*
 * Copies a BufferedImage into a NativeImage, pixel by pixel.
 */
package ru.ixvelix.cosmetics;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;

/** Copies decoded cosmetic textures into the game's pixel buffers. */
final class CosmeticTextureUtil {
    private CosmeticTextureUtil() {
    }

    /** The target must be at least as large as the image; pixels are copied as ARGB. */
    static void copyArgbToNativeImage(BufferedImage image, NativeImage target) {
        // The bounds come from the source image, so in a larger target the pixels outside that
        // area stay unchanged.
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                target.setPixel(x, y, image.getRGB(x, y));
            }
        }
    }
}
