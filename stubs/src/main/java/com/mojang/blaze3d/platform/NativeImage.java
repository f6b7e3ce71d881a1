// Stand-in for Minecraft (Blaze3D): an image in memory, decoded from PNG (or any format ImageIO reads) into ARGB pixels.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) {
            throw new IOException("Not an image");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight());
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * No bounds or closed check, unlike Minecraft's NativeImage: an x past the width reads into
     * the next row.
     */
    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    public boolean isClosed() {
        return pixels == null;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
