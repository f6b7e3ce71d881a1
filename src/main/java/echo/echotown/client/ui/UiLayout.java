/*
 * Computes the centred window rectangle shared by the screens, plus its inner content area inset
 * by PAD on every side.
 */
package echo.echotown.client.ui;

/**
 * Размеры окна EchoTown UI.
 */
public final class UiLayout {

    /** Максимальный размер рабочей области. */
    public static final int MAX_W = 720;
    public static final int MAX_H = 430;

    /** Отступ окна от краёв экрана. */
    public static final int SCREEN_MARGIN = 24;

    /** Единые внутренние интервалы. */
    public static final int PAD = 20;
    public static final int GAP = 12;
    public static final int SMALL_GAP = 8;

    /** Высота шапки. */
    public static final int HEADER_H = 56;

    private UiLayout() {}

    public static Box window(int screenW, int screenH) {
        // Available space is the screen minus a margin on each side, but never less than 280×240.
        // On very small screens the window can therefore exceed the screen, and x or y goes
        // negative. For 854×480, w=720 with x=67, and h=min(430, 432)=430 with y=25.
        int availableW = Math.max(280, screenW - SCREEN_MARGIN * 2);
        int availableH = Math.max(240, screenH - SCREEN_MARGIN * 2);
        int w = Math.min(MAX_W, availableW);
        int h = Math.min(MAX_H, availableH);
        return new Box((screenW - w) / 2, (screenH - h) / 2, w, h);
    }

    /**
     * The inner helpers shrink the box by PAD on each side, so innerW is w-40.
     */
    public static int innerX(Box box) { return box.x + PAD; }

    public static int innerY(Box box) { return box.y + PAD; }

    public static int innerW(Box box) { return box.w - PAD * 2; }

    public static int innerH(Box box) { return box.h - PAD * 2; }

    /** Положение и размер окна. */
    public record Box(int x, int y, int w, int h) {}
}
