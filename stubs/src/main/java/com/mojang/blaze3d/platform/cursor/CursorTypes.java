// Stand-in for Minecraft: the cursor shapes the mod asks for.
package com.mojang.blaze3d.platform.cursor;

public final class CursorTypes {
    public static final CursorType POINTING_HAND = new CursorType("pointing_hand");

    private CursorTypes() {
    }
}
