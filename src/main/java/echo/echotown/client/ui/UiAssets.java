/*
 * Holds identifiers for the mod's GUI textures, all in the echotown namespace, and static helpers
 * that blit a texture four ways: stretched, as an atlas region, fitted inside a rectangle, or
 * cropped to cover it. Every helper needs the texture's real pixel size, because the UV mapping is
 * derived from it.
 */
package echo.echotown.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Готовые текстуры интерфейса и помощники для их отрисовки.
 */
public final class UiAssets {

    /**
     * The private constructor keeps the class static-only.
     */
    private UiAssets() {}

    public static final Identifier HOME_TOWN =
            id("textures/ui/home/town.png");
    public static final Identifier HOME_DIRECTORY =
            id("textures/ui/home/directory.png");
    public static final Identifier HOME_MAP =
            id("textures/ui/home/map.png");

    public static final Identifier SEARCH =
            id("textures/ui/icons/search.png");
    public static final Identifier CITY_PLACEHOLDER =
            id("textures/ui/city_placeholder.png");
    public static final Identifier PLAYER_PLACEHOLDER =
            id("textures/ui/player_placeholder.png");
    public static final Identifier MAP_PLAYER_INDICATOR =
            id("textures/ui/map/player_indicator.png");
    public static final Identifier MARKER_TRACK =
            id("textures/ui/icons/marker_track.png");
    public static final Identifier MARKER_UNTRACK =
            id("textures/ui/icons/marker_untrack.png");
    public static final Identifier MARKER_HIDE =
            id("textures/ui/icons/marker_hide.png");
    public static final Identifier MARKER_SHOW =
            id("textures/ui/icons/marker_show.png");
    public static final Identifier MARKER_EDIT =
            id("textures/ui/icons/marker_edit.png");
    public static final Identifier MARKER_DELETE =
            id("textures/ui/icons/marker_delete.png");
    public static final Identifier BUTTON_NORMAL =
            id("textures/ui/buttons/normal.png");
    public static final Identifier BUTTON_HOVER =
            id("textures/ui/buttons/hover.png");
    public static final Identifier BUTTON_DANGER =
            id("textures/ui/buttons/danger.png");
    public static final Identifier BUTTON_DANGER_HOVER =
            id("textures/ui/buttons/danger_hover.png");

    // Компоненты экрана улучшений: карточки, плашка и заполнение прогресса.
    public static final Identifier UPGRADE_POPULATION_CARD =
            id("textures/ui/upgrades/population_card.png");
    public static final Identifier UPGRADE_TERRITORY_CARD =
            id("textures/ui/upgrades/territory_card.png");
    public static final Identifier UPGRADE_PRODUCTIVITY_CARD =
            id("textures/ui/upgrades/productivity_card.png");
    public static final Identifier UPGRADE_PROGRESS_TRACK =
            id("textures/ui/upgrades/progress_track.png");
    public static final Identifier UPGRADE_PROGRESS_FILL =
            id("textures/ui/upgrades/progress_fill.png");

    /**
     * Every path is resolved inside the echotown namespace, relative to that namespace's asset
     * root.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("echotown", path);
    }

    public static void draw(GuiGraphicsExtractor g, Identifier texture, int x, int y, int w, int h,
                            int textureW, int textureH) {
        // Non-positive target sizes draw nothing.
        if (w <= 0 || h <= 0) return;
        // The source region is the full texture, so the whole image is stretched to w×h regardless
        // of aspect ratio.
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y,
                0.0f, 0.0f, w, h, textureW, textureH, textureW, textureH);
    }

    /** Рисует вырезанную часть атласа. */
    public static void drawRegion(GuiGraphicsExtractor g, Identifier texture, int x, int y, int w, int h,
                                  int srcX, int srcY, int srcW, int srcH,
                                  int textureW, int textureH) {
        // Any non-positive target or source size skips drawing.
        if (w <= 0 || h <= 0 || srcW <= 0 || srcH <= 0) return;
        // The srcW×srcH area starting at (srcX, srcY) is scaled to w×h.
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, srcX, srcY, w, h,
                srcW, srcH, textureW, textureH);
    }

    public static void drawContain(GuiGraphicsExtractor g, Identifier texture, int x, int y, int w, int h,
                                   int textureW, int textureH) {
        if (w <= 0 || h <= 0 || textureW <= 0 || textureH <= 0) return;
        // The smaller axis ratio makes the image fit entirely inside the area. For a 100×50 area
        // and a 64×64 texture, scale=min(1.5625, 0.78125), giving a 50×50 image centred at
        // dx=x+25, dy=y.
        float scale = Math.min((float) w / textureW, (float) h / textureH);
        int dw = Math.max(1, Math.round(textureW * scale));
        int dh = Math.max(1, Math.round(textureH * scale));
        int dx = x + (w - dw) / 2;
        int dy = y + (h - dh) / 2;
        // The whole area is filled dark first, so the bars left around the fitted image are solid.
        g.fill(x, y, x + w, y + h, 0xFF111111);
        draw(g, texture, dx, dy, dw, dh, textureW, textureH);
    }

    /**
     * Заполняет область кадрированием, сохраняя пропорции.
     */
    public static void drawCover(GuiGraphicsExtractor g, Identifier texture, int x, int y, int w, int h,
                                 int textureW, int textureH) {
        if (w <= 0 || h <= 0 || textureW <= 0 || textureH <= 0) return;
        // Compares the area's aspect ratio with the texture's and crops the texture's longer side
        // around its centre. For a 200×100 area (ratio 2) and a 64×64 texture (ratio 1),
        // srcH=round(64/2)=32 and srcY=16, so the middle 64×32 band fills the area. When the
        // ratios are equal, the whole texture is used.
        float target = (float) w / h;
        float source = (float) textureW / textureH;
        int srcX = 0;
        int srcY = 0;
        int srcW = textureW;
        int srcH = textureH;
        if (source > target) {
            srcW = Math.max(1, Math.round(textureH * target));
            srcX = (textureW - srcW) / 2;
        } else if (source < target) {
            srcH = Math.max(1, Math.round(textureW / target));
            srcY = (textureH - srcH) / 2;
        }
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, srcX, srcY, w, h,
                srcW, srcH, textureW, textureH);
    }
}
