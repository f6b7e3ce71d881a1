// Stand-in for Minecraft (Blaze3D): input kinds of a key mapping.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        /**
         * Minecraft's InputConstants.Type has KEYSYM, SCANCODE and MOUSE; this stub has a single
         * KEYBOARD kind in place of the first two.
         */
        KEYBOARD, MOUSE
    }
}
