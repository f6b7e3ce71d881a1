/*
 * Holds the shared ARGB palette, the pixel spacing scale and the flat-rectangle drawing helpers
 * used by the mod's screens. Every sized helper passes through fill, which turns x, y, width and
 * height into the corner coordinates GuiGraphicsExtractor.fill expects and skips empty sizes. A
 * few helpers then draw a thin accent strip along one edge. withAlpha and lerpColor build colours
 * at draw time. The class keeps no state.
 */
package echo.echotown.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class UiTheme {
    // Все цвета — ARGB.
    public static final int CANVAS = 0xFF000000;
    public static final int CANVAS_2 = 0xFF080808;
    public static final int SURFACE = 0xFF0B0B0B;
    public static final int SURFACE_RAISED = 0xFF111111;
    public static final int SURFACE_HOVER = 0xFF171717;
    public static final int SURFACE_SOFT = 0xFF090909;
    public static final int SURFACE_BRIGHT = 0xFF1D1D1D;
    public static final int BORDER = 0xFF1B1B1B;
    public static final int BORDER_SUBTLE = 0xFF141414;
    public static final int BORDER_HOVER = 0xFF385EA6;
    public static final int HAIRLINE = 0xFF171717;
    public static final int TEXT = 0xFFF3F3F3;
    public static final int TEXT_MUTED = 0xFFA7A7A7;
    public static final int TEXT_DIM = 0xFF727272;
    public static final int TEXT_FAINT = 0xFF4B4B4B;
    public static final int ACCENT = 0xFF385EA6;
    public static final int ACCENT_STRONG = 0xFF4A70B8;
    public static final int ACCENT_SOFT = 0xFF10182A;
    public static final int ACCENT_HOVER = 0xFF4269B0;
    public static final int MINT = 0xFF7FA68B;
    public static final int MINT_SOFT = 0xFF101713;
    public static final int AMBER = 0xFFC3A66D;
    public static final int VIOLET = 0xFF385EA6;
    public static final int ROSE = 0xFFC47782;
    public static final int SUCCESS = 0xFF7FA68B;
    public static final int WARNING = 0xFFC3A66D;
    public static final int DANGER = 0xFFD36F79;
    public static final int DANGER_BG = 0xFF241013;
    public static final int BACKDROP = 0xFF000000;
    public static final int PANEL = 0xFF0B0B0B;
    public static final int PANEL_ALT = 0xFF111111;
    public static final int PANEL_SOFT = 0xFF090909;

    /**
     * Spacing steps in pixels, each a multiple of 4, from S1 = 4 up to S8 = 32.
     */
    public static final int S1 = 4;
    public static final int S2 = 8;
    public static final int S3 = 12;
    public static final int S4 = 16;
    public static final int S5 = 20;
    public static final int S6 = 24;
    public static final int S8 = 32;

    private UiTheme() {
    }

    public static void backdrop(GuiGraphicsExtractor g, int width, int height) {
        g.fill(0, 0, width, height, BACKDROP);
    }

    public static void modalBackdrop(GuiGraphicsExtractor g, int width, int height) {
        // The blur is requested first, then a partly transparent black fill covers the whole
        // screen, so what lies behind stays faintly visible.
        g.blurBeforeThisStratum();
        g.fill(0, 0, width, height, 0xB5000000);
    }

    public static void modal(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        fill(g, x, y, w, h, CANVAS_2);
    }

    public static void rounded(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        fill(g, x, y, w, h, color);
    }

    public static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h, int border, int fill) {
        fill(g, x, y, w, h, fill);
    }

    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        fill(g, x, y, w, h, PANEL);
    }

    public static void glass(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        fill(g, x, y, w, h, PANEL_SOFT);
    }

    public static void surface(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean raised) {
        fill(g, x, y, w, h, raised ? PANEL_ALT : PANEL);
    }

    public static void card(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hovered) {
        fill(g, x, y, w, h, hovered ? SURFACE_HOVER : PANEL_ALT);
        // The 3-pixel left accent rail is drawn only when the card is hovered and at least 12 px
        // tall, so very short rows keep a plain fill.
        if (hovered && h >= 12) {
            g.fill(x, y, x + 3, y + h, ACCENT);
        }
    }

    public static void input(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean focused) {
        fill(g, x, y, w, h, focused ? 0xFF101522 : PANEL_ALT);
        if (focused) {
            // A 2-pixel accent underline along the bottom edge marks the focused field.
            g.fill(x, y + h - 2, x + w, y + h, ACCENT);
        }
    }

    public static void divider(GuiGraphicsExtractor g, int x, int y, int w) {
        g.fill(x, y, x + w, y + 1, HAIRLINE);
    }

    public static void accentBar(GuiGraphicsExtractor g, int x, int y, int h, int color) {
        g.fill(x, y, x + 3, y + h, color);
    }

    public static void pill(GuiGraphicsExtractor g, int x, int y, int w, int h, int bg) {
        fill(g, x, y, w, h, bg);
    }

    public static void numberBadge(GuiGraphicsExtractor g, int x, int y, int number, int accent) {
        fill(g, x, y, 22, 22, PANEL_ALT);
        // The bottom 2 px of the 22x22 badge get the accent colour at alpha 220.
        g.fill(x, y + 20, x + 22, y + 22, withAlpha(accent, 220));
    }

    public static void mediaFrame(GuiGraphicsExtractor g, int x, int y, int w, int h, int accent) {
        fill(g, x, y, w, h, PANEL_ALT);
        g.fill(x, y + h - 3, x + w, y + h, withAlpha(accent, 190));
    }

    public static void fill(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // A zero or negative width or height draws nothing, so layouts that shrink below zero
        // never produce inverted rectangles.
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + h, color);
    }

    public static int withAlpha(int rgb, int alpha) {
        // Alpha is clamped to 0..255 and replaces the top byte, and any alpha already in rgb is
        // dropped; withAlpha(0x385EA6, 300) gives 0xFF385EA6.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    public static int lerpColor(int from, int to, float t) {
        // t is clamped to 0..1, so values outside that range return one of the two end colours.
        t = Math.max(0f, Math.min(1f, t));
        int fa = (from >>> 24) & 0xFF;
        int fr = (from >>> 16) & 0xFF;
        int fg = (from >>> 8) & 0xFF;
        int fb = from & 0xFF;
        int ta = (to >>> 24) & 0xFF;
        int tr = (to >>> 16) & 0xFF;
        int tg = (to >>> 8) & 0xFF;
        int tb = to & 0xFF;
        // Each channel is interpolated on its own and rounded; from 0xFF000000 to 0xFFFFFFFF at t
        // = 0.5, each colour channel becomes round(127.5) = 128, giving 0xFF808080.
        int a = Math.round(fa + (ta - fa) * t);
        int r = Math.round(fr + (tr - fr) * t);
        int gg = Math.round(fg + (tg - fg) * t);
        int b = Math.round(fb + (tb - fb) * t);
        return (a << 24) | (r << 16) | (gg << 8) | b;
    }
}
