/*
 * Static text and box drawing helpers shared by the screens, each using fixed ARGB colours.
 * shorten caps string length and turns null into an empty string; header and stat rely on it for
 * their limits.
 */
package echo.echotown.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Общие графические примитивы экранов EchoTown.
 */
public final class UiKit {

    private UiKit() {}

    public static void brand(GuiGraphicsExtractor g, Font font, int x, int y) {
        // Намеренно ничего не рисует.
    }

    public static void header(GuiGraphicsExtractor g, Font font, int x, int y,
                              String eyebrow, String title, String helper, int maxTitleChars, int maxHelperChars) {
        if (eyebrow != null && !eyebrow.isBlank()) {
            // The optional eyebrow is uppercased. The title always sits at y+14, so its position
            // does not move when the eyebrow is absent.
            g.text(font, eyebrow.toUpperCase(), x, y, 0xFF385EA6, false);
        }
        g.text(font, shorten(title, maxTitleChars), x, y + 14, 0xFFF3F3F3, false);
        if (helper != null && !helper.isBlank()) {
            g.text(font, shorten(helper, maxHelperChars), x, y + 29, 0xFFA7A7A7, false);
        }
    }

    public static void pageTitle(GuiGraphicsExtractor g, Font font, int x, int y,
                                 String kicker, String title, String helper) {
        // Unlike header, the title moves up to y when there is no kicker, and the helper follows
        // 15 px below the title.
        int titleY = y;
        if (kicker != null && !kicker.isBlank()) {
            g.text(font, kicker.toUpperCase(), x, y, 0xFF385EA6, false);
            titleY += 16;
        }
        g.text(font, title, x, titleY, 0xFFF3F3F3, false);
        if (helper != null && !helper.isBlank()) g.text(font, helper, x, titleY + 15, 0xFFA7A7A7, false);
    }

    public static void sectionTitle(GuiGraphicsExtractor g, Font font, int x, int y, String title, String helper) {
        g.text(font, title, x, y, 0xFFF3F3F3, false);
        if (helper != null && !helper.isBlank()) g.text(font, helper, x, y + 13, 0xFF727272, false);
    }

    public static void stat(GuiGraphicsExtractor g, Font font, int x, int y, int w,
                            String label, String value, int accent) {
        // Draws a fixed 48 px tall card with a 3 px blue bar on its left edge.
        UiTheme.fill(g, x, y, w, 48, 0xFF111111);
        g.fill(x, y, x + 3, y + 48, 0xFF385EA6);
        // Character limits come from the width: w/6 for the value (at least 10) and w/7 for the
        // label (at least 8). For w=120 these are 20 and 17.
        g.text(font, shorten(value, Math.max(10, w / 6)), x + 14, y + 9, 0xFFF3F3F3, false);
        g.text(font, shorten(label, Math.max(8, w / 7)), x + 14, y + 28, 0xFF727272, false);
    }

    public static void badge(GuiGraphicsExtractor g, Font font, int x, int y, String label, boolean positive) {
        // Badge width is the measured text width plus 16, never less than 54. The flag picks blue
        // or red colours.
        int width = Math.max(54, font.width(label) + 16);
        int bg = positive ? 0xFF10182A : 0xFF241013;
        int fg = positive ? 0xFFD8E4F6 : 0xFFD36F79;
        UiTheme.fill(g, x, y, width, 18, bg);
        g.text(font, label, x + 9, y + 5, fg, false);
    }

    public static void keyValue(GuiGraphicsExtractor g, Font font, int x, int y, String label, String value) {
        g.text(font, label, x, y, 0xFF727272, false);
        g.text(font, value, x, y + 13, 0xFFF3F3F3, false);
    }

    /**
     * Keeps max-1 characters and appends an ellipsis, so the result is max characters long. For
     * example, "Echotown" with max 5 becomes "Echo…". A null value becomes "", and a max of 0 or 1
     * on a longer string leaves just "…".
     */
    public static String shorten(String value, int max) {
        if (value == null || value.length() <= max) return value == null ? "" : value;
        return value.substring(0, Math.max(0, max - 1)) + "…";
    }
}
