/*
 * Draws a server-provided top-down map of one world into a screen rectangle, using square tiles
 * from MapTileCache around a world-space center at a given zoom in screen pixels per block. The
 * constructor clamps the settings once. Each draw picks a tile scale from the zoom, finds the tile
 * indices that overlap the visible world area, turns each tile's world corners into screen
 * coordinates and asks the cache to draw it. Where a tile is not ready yet it fills a checkerboard
 * placeholder instead. No state changes between draws.
 */
package echo.echotown.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class ServerWorldMapRenderer {
    public static final int DEFAULT_FOCUS_BLOCKS = 256;

    private final String world;
    private final int tilePixels;
    private final int maxScale;
    private final int refreshSeconds;

    public ServerWorldMapRenderer(String world, int tilePixels, int maxScale, int refreshSeconds) {
        // A null world becomes blank, which makes draw return false at once.
        this.world = world == null ? "" : world;
        // Tiles are at least 64 px and refresh no faster than every 2 seconds.
        this.tilePixels = Math.max(64, tilePixels);
        this.maxScale = normalizeMaxScale(maxScale);
        this.refreshSeconds = Math.max(2, refreshSeconds);
    }

    /**
     * Рисует тайлы карты вокруг центра; неготовые тайлы закрашиваются шахматкой.
     * Возвращает true, если готов хотя бы один тайл.
     */
    public boolean draw(GuiGraphicsExtractor g, int x, int y, int w, int h, double centerX, double centerZ, double zoom) {
        if (this.world.isBlank() || zoom <= 0.0D || w <= 0 || h <= 0) {
            return false;
        }

        int scale = this.chooseScale(zoom);
        // Blocks covered by one tile side: 256 px tiles at scale 4 cover 1024 blocks.
        double tileWorld = (double) this.tilePixels * scale;
        // Half the view in blocks; w 400 at zoom 0.5 gives 400 blocks on each side of the center.
        double halfWorldW = w / (2.0D * zoom);
        double halfWorldH = h / (2.0D * zoom);
        double minWorldX = centerX - halfWorldW;
        double maxWorldX = centerX + halfWorldW;
        double minWorldZ = centerZ - halfWorldH;
        double maxWorldZ = centerZ + halfWorldH;
        int minTileX = floorTile(minWorldX, tileWorld);
        // nextDown keeps an edge that falls exactly on a tile boundary from pulling in the next
        // tile: maxWorldX 1024 with tileWorld 1024 gives tile 0, not 1.
        int maxTileX = floorTile(Math.nextDown(maxWorldX), tileWorld);
        int minTileZ = floorTile(minWorldZ, tileWorld);
        int maxTileZ = floorTile(Math.nextDown(maxWorldZ), tileWorld);

        double screenCenterX = x + w / 2.0D;
        double screenCenterY = y + h / 2.0D;
        boolean any = false;
        for (int tz = minTileZ; tz <= maxTileZ; tz++) {
            for (int tx = minTileX; tx <= maxTileX; tx++) {
                double worldX = tx * tileWorld;
                double worldZ = tz * tileWorld;
                int drawX = (int) Math.floor(screenCenterX + (worldX - centerX) * zoom);
                int drawY = (int) Math.floor(screenCenterY + (worldZ - centerZ) * zoom);
                // Flooring the start, ceiling the end and adding 1 to the size makes neighbouring
                // tiles overlap by a pixel, so rounding leaves no seams.
                int drawX2 = (int) Math.ceil(screenCenterX + (worldX + tileWorld - centerX) * zoom);
                int drawY2 = (int) Math.ceil(screenCenterY + (worldZ + tileWorld - centerZ) * zoom);
                int drawW = Math.max(1, drawX2 - drawX + 1);
                int drawH = Math.max(1, drawY2 - drawY + 1);
                boolean ready = MapTileCache.draw(g, this.world, scale, tx, tz, drawX, drawY,
                        drawW, drawH, this.tilePixels, this.refreshSeconds);
                if (!ready) {
                    // Parity of tx + tz alternates two dark shades into a checkerboard.
                    int checker = ((tx + tz) & 1) == 0 ? 0xFF0C0C0C : 0xFF090909;
                    g.fill(drawX, drawY, drawX + drawW, drawY + drawH, checker);
                } else {
                    any = true;
                }
            }
        }
        return any;
    }

    // Наибольшая степень двойки не выше maxScale, при которой scale * zoom не превышает 2.2.
    private int chooseScale(double zoom) {
        // With maxScale 64 and zoom 0.25, doubling stops at 8, since 8 * 0.25 = 2.0 fits but 16 *
        // 0.25 = 4.0 does not; a zoom above 1.1 keeps scale 1.
        int scale = 1;
        while ((scale << 1) <= this.maxScale && (scale << 1) * zoom <= 2.2D) {
            scale <<= 1;
        }
        return scale;
    }

    private static int floorTile(double world, double tileWorld) {
        return (int) Math.floor(world / tileWorld);
    }

    // Округляет вниз до степени двойки, не более 64.
    private static int normalizeMaxScale(int configured) {
        int value = Math.max(1, configured);
        int power = 1;
        // A configured 100 gives 64, 48 gives 32, and 0 or a negative gives 1.
        while ((power << 1) <= value && power < 64) {
            power <<= 1;
        }
        return power;
    }
}
