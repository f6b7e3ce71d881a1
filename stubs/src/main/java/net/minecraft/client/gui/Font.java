// Stand-in for Minecraft: the GUI font, 6 px a character and 9 px a line.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        // Every code point counts as 6 px, whereas Minecraft's font adds up each glyph's own
        // width.
        return text.codePointCount(0, text.length()) * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
