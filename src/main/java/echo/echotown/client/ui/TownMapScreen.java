/*
 * Displays an interactive map of the overworld or nether layer from a server-supplied MapModel. It
 * draws terrain tiles or a coordinate grid, town territories or hyperloop stations, the player's
 * waypoints, the current tracking target and the player's own arrow. World coordinates become
 * screen pixels through centerX, centerZ and zoom, where zoom is pixels per block. Every pan, zoom
 * and focus change ends in clampViewToConfiguredBounds, which keeps the view inside any configured
 * bounds. Clicks and scrolls go, in priority order, to the town detail side panel, the towns and
 * markers dropdowns, and then the map. Actions go to the server as pipe-separated text commands
 * through EchoTownClient.send.
 */
package echo.echotown.client.ui;

import echo.echotown.client.EchoTownClient;
import echo.echotown.client.net.UiProtocol;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The screen's state is kept in fields: a layout computed in init and recomputed every frame while
 * the detail panel animates, a view (center and zoom), and flags for the open dropdowns and a
 * pending pan.
 */
public final class TownMapScreen extends EchoTownScreen {
    /**
     * Fill colors for town territories, stored as plain RGB with the alpha OR-ed in at draw time.
     * townColor picks an entry from the owner id's hash, so a given owner keeps the same color on
     * every frame and every time the screen opens.
     */
    private static final int[] TOWN_COLORS = {
            0x4fa3ff, 0xa16eff, 0x34c98f, 0xe0a94a, 0xe56d84,
            0x41c6d9, 0x7fcb55, 0xcf7bd8, 0xd98945, 0x5e86e5
    };

    /**
     * Never reassigned. Towns, branches, zoom limits, bounds and default zooms are all read from
     * it each time they are needed.
     */
    private final UiProtocol.MapModel model;
    /**
     * Draws overworld surface tiles. It is built once from the model's tile size, max scale and
     * refresh settings, and only the overworld layer uses it.
     */
    private final ServerWorldMapRenderer serverMap;

    /**
     * Chosen once in the constructor and never changed, so every layer-dependent branch takes the
     * same path for the life of the screen.
     */
    private final Layer layer;
    /**
     * Owner id of the selected town, compared against MapTown.ownerId. Null means no selection. It
     * stays set while the detail panel slides shut and is cleared only when that animation reaches
     * zero.
     */
    private String selectedTownId;

    /**
     * Outer window box from UiLayout.window. The content rectangle below sits 20 px inside it on
     * every side.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentHeight;

    /**
     * Map viewport in screen pixels. mapWidth shrinks and grows every frame while the detail panel
     * animates, and all world/screen conversions read these four fields.
     */
    private int mapX;
    private int mapY;
    private int mapWidth;
    private int mapHeight;

    /**
     * Area below the 38 px header, which the map and detail panel share side by side.
     */
    private int bodyY;
    private int bodyHeight;
    private int detailX;
    private int detailY;
    private int detailWidth;
    private int detailHeight;
    /**
     * True when the content is narrower than 520 px. In that mode the detail panel never opens,
     * the header buttons are narrower, refresh shows only an icon, and the title text is hidden.
     */
    private boolean compact;

    /**
     * Linear open progress of the detail panel, from 0 (closed) to 1 (open). It is passed through
     * smoothStep before it positions the panel.
     */
    private double detailAnim;
    /**
     * Direction the detail panel is animating toward. The track button and its click area exist
     * only while this is true.
     */
    private boolean detailTargetOpen;
    /**
     * Timestamp of the previous animation step, used to turn frame time into animation progress.
     */
    private long detailAnimLastNanos;
    private static final double DETAIL_ANIM_SECONDS = 0.22;

    /**
     * Header button rectangles kept here so dropdown placement and outside-click tests can use the
     * same geometry the buttons were built with.
     */
    private int citiesButtonX;
    private int citiesButtonY;
    private int citiesButtonWidth;
    private int citiesButtonHeight;
    private boolean townDropdownOpen;

    private int markersButtonX;
    private int markersButtonY;
    private int markersButtonWidth;
    private int markersButtonHeight;
    private boolean markerDropdownOpen;

    /**
     * View state: centerX/centerZ are the world coordinates shown at the middle of the map
     * rectangle. The starting zoom of 0.10 pixels per block means one pixel covers 10 blocks.
     */
    private double centerX;
    private double centerZ;
    private double zoom = 0.10;
    /**
     * init runs again when the window is resized. This flag makes only the first run pick a
     * starting view; later runs just re-clamp the existing one.
     */
    private boolean viewInitialized;
    /**
     * A left press inside the map sets panArmed. mapDragged becomes true once the cursor moves a
     * whole pixel, so the release can tell a click from a drag.
     */
    private boolean panArmed;
    private boolean mapDragged;
    private double lastDragMouseX;
    private double lastDragMouseY;
    private int townListScroll;
    private int markerListScroll;
    /**
     * Countdown in ticks until the next tile-cache status request. It starts at 0, so the first
     * qualifying tick sends a request at once.
     */
    private int cacheStatusTick;

    public TownMapScreen(UiProtocol.MapModel model) {
        super(Component.literal("Карта"));
        this.model = model;
        // Non-positive model values fall back to 128, 32 and 5. The refresh seconds are capped at
        // Integer.MAX_VALUE before narrowing so the cast cannot wrap.
        this.serverMap = new ServerWorldMapRenderer(
                model.overworldWorld(),
                model.surfaceTilePixels() > 0 ? model.surfaceTilePixels() : 128,
                model.surfaceMaxScale() > 0 ? model.surfaceMaxScale() : 32,
                model.surfaceRefreshSeconds() > 0 ? (int) Math.min(Integer.MAX_VALUE, model.surfaceRefreshSeconds()) : 5);
        // Any value other than a case-insensitive "NETHER", null included, selects the overworld.
        this.layer = "NETHER".equalsIgnoreCase(model.initialLayer()) ? Layer.NETHER : Layer.OVERWORLD;
        // A null or blank focus id leaves nothing selected. Otherwise the detail panel is set to
        // open.
        this.selectedTownId = model.focusTownId() == null || model.focusTownId().isBlank() ? null : model.focusTownId();
        this.detailTargetOpen = selectedTownId != null;
        // The panel starts fully closed and slides open over the first frames when a focus town
        // was supplied.
        this.detailAnim = 0D;
        this.detailAnimLastNanos = System.nanoTime();
    }

    @Override
    protected void init() {
        // The window box depends on the current screen size, so this whole layout is rebuilt on
        // each init.
        UiLayout.Box panel = UiLayout.window(this.width, this.height);
        this.panelX = panel.x();
        this.panelY = panel.y();
        this.panelWidth = panel.w();
        this.panelHeight = panel.h();
        this.contentX = panelX + 20;
        this.contentY = panelY + 20;
        this.contentWidth = panelWidth - 40;
        this.contentHeight = panelHeight - 40;
        // The compact cutoff is tested against the padded content width, not the window width.
        this.compact = contentWidth < 520;

        int headerHeight = 38;
        this.bodyY = contentY + headerHeight;
        // The body keeps at least 132 px of height even when that runs past the bottom of the
        // panel on very short windows.
        this.bodyHeight = Math.max(132, contentY + contentHeight - bodyY);
        // Depends on compact and on the selected town, so it must run after compact is set and
        // before anything reads mapWidth.
        layoutMapAndDetails();

        this.addRenderableWidget(new ColorButton(contentX, contentY, 68, 24, "Назад", "", () -> EchoTownClient.send("MAP_BACK")));

        int refreshWidth = compact ? 70 : 82;
        int gap = 8;
        this.citiesButtonWidth = compact ? 82 : 104;
        this.citiesButtonHeight = 24;
        this.citiesButtonY = contentY;
        this.markersButtonWidth = compact ? 82 : 104;
        this.markersButtonHeight = 24;
        this.markersButtonY = contentY;

        // Buttons are laid out right to left with 8 px gaps. For example, with contentX 100,
        // contentWidth 600 and not compact: refreshX = 618, citiesButtonX = 618 − 8 − 104 = 506,
        // markersButtonX = 506 − 8 − 104 = 394.
        int refreshX = contentX + contentWidth - refreshWidth;
        this.citiesButtonX = refreshX - gap - citiesButtonWidth;
        this.markersButtonX = citiesButtonX - gap - markersButtonWidth;
        this.addRenderableWidget(new ColorButton(markersButtonX, markersButtonY, markersButtonWidth, markersButtonHeight,
                "Метки ▾", "", () -> {
            // Opening one dropdown closes the other and resets its scroll to the top. It also
            // clears any pending pan so a stale press cannot move the map.
            markerDropdownOpen = !markerDropdownOpen;
            townDropdownOpen = false;
            markerListScroll = 0;
            panArmed = false;
            mapDragged = false;
        }));
        this.addRenderableWidget(new ColorButton(citiesButtonX, citiesButtonY, citiesButtonWidth, citiesButtonHeight,
                "Города ▾", "", () -> {
            townDropdownOpen = !townDropdownOpen;
            markerDropdownOpen = false;
            townListScroll = 0;
            panArmed = false;
            mapDragged = false;
        }));
        this.addRenderableWidget(new ColorButton(refreshX, contentY, refreshWidth, 24, compact ? "↻" : "Обновить", "", () -> EchoTownClient.send("MAP_REFRESH")));

        // On a later init the map size may have changed. minZoom depends on mapWidth and
        // mapHeight, so the zoom and center are re-clamped instead of re-centered.
        if (!viewInitialized) {
            centerView();
            viewInitialized = true;
        } else {
            this.zoom = clamp(zoom, minZoom(), maxZoom());
            clampViewToConfiguredBounds();
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The countdown is decremented only while the overworld surface cache is enabled, because
        // the && stops early. Once reset to 40, it takes 40 decrements before it reads 0 again, so
        // a request is sent every 41 qualifying ticks.
        if (layer == Layer.OVERWORLD && model.surfaceReady() && cacheStatusTick-- <= 0) {
            cacheStatusTick = 40;
            MapTileCache.requestStatus(model.overworldWorld());
        }
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Advances the detail animation, which also recomputes the map and panel rectangles,
        // before the background is filled with them.
        updateDetailPanelAnimation();
        UiTheme.modalBackdrop(graphics, this.width, this.height);
        UiTheme.modal(graphics, panelX, panelY, panelWidth, panelHeight);
        // Opaque backdrop for the map area. The detail panel's glass is drawn only while
        // detailPanelVisible holds.
        UiTheme.fill(graphics, mapX, mapY, mapWidth, mapHeight, 0xff111111);
        if (detailPanelVisible()) {
            UiTheme.glass(graphics, detailX, detailY, detailWidth, detailHeight);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Panning is also updated here, not only in mouseDragged, so the map follows the cursor on
        // every frame while the button is held.
        updatePanningFromCursor(mouseX, mouseY);
        drawMap(graphics, delta);
        drawTownDetails(graphics, mouseX, mouseY);
        if (!compact) {
            graphics.text(this.font, "Карта мира", contentX + 84, contentY + 3, 0xfff3f3f3, false);
            graphics.text(this.font, activeWorldLabel(), contentX + 84, contentY + 16, 0xff727272, false);
        }
        // Both dropdowns are drawn after the map and detail panel so they cover them. The widgets
        // created in init are drawn last by super.
        drawTownDropdown(graphics, mouseX, mouseY);
        drawMarkerDropdown(graphics, mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private void drawMap(GuiGraphicsExtractor graphics, float delta) {
        // Scissor clips every map layer to the viewport. Off-screen towns, grid lines and labels
        // can be drawn without bounds checks, and disableScissor at the end must stay paired with
        // this call.
        graphics.enableScissor(mapX, mapY, mapX + mapWidth, mapY + mapHeight);
        drawTerrain(graphics);
        // The grid and hyperloop network belong to the nether layer only. Towns and the tile-cache
        // progress belong to the overworld. Waypoints, the tracking target and the player are
        // drawn on both.
        if (layer == Layer.NETHER) {
            drawGrid(graphics);
        }
        if (layer == Layer.OVERWORLD) {
            drawTowns(graphics);
        } else {
            drawHyperloop(graphics);
        }
        drawWaypoints(graphics);
        drawTrackingTarget(graphics);
        drawPlayer(graphics, delta);
        if (layer == Layer.OVERWORLD) {
            drawCacheProgress(graphics);
        }
        graphics.disableScissor();
    }

    private void updateDetailPanelAnimation() {
        long now = System.nanoTime();
        if (detailAnimLastNanos == 0L) {
            detailAnimLastNanos = now;
        }
        // Elapsed time is clamped to 0–50 ms, so a long gap between frames moves the panel at most
        // 0.05 / 0.22 ≈ 23 % of its travel at once. At 60 fps, dt ≈ 0.0167 s gives a step of ≈
        // 0.076, so a full open takes about 13 frames, or 0.22 s.
        double dt = Math.min(0.05D, Math.max(0D, (now - detailAnimLastNanos) / 1_000_000_000.0D));
        detailAnimLastNanos = now;

        // The panel aims to be open only when opening was requested, the layout is not compact,
        // and the selected id still matches a town in the model.
        double target = detailTargetOpen && !compact && selectedTown() != null ? 1D : 0D;
        if (Math.abs(detailAnim - target) > 0.0001D) {
            double step = dt / DETAIL_ANIM_SECONDS;
            if (detailAnim < target) {
                detailAnim = Math.min(target, detailAnim + step);
            } else {
                detailAnim = Math.max(target, detailAnim - step);
            }
        } else {
            detailAnim = target;
        }

        // The selection is dropped only after the closing slide ends, so the panel keeps the
        // town's data on screen while it slides away.
        if (!detailTargetOpen && detailAnim <= 0.0001D) {
            selectedTownId = null;
        }

        // Runs every frame so mapWidth and detailX track the current animation value.
        layoutMapAndDetails();
    }

    /**
     * Cubic ease 3t² − 2t³ with the input clamped to 0–1. For example, 0.25 gives 0.15625 and 0.5
     * gives 0.5, so motion is slow at both ends.
     */
    private static double smoothStep(double value) {
        double t = Math.max(0D, Math.min(1D, value));
        return t * t * (3D - 2D * t);
    }

    private void layoutMapAndDetails() {
        this.mapX = contentX;
        this.mapY = bodyY;
        this.mapHeight = bodyHeight;
        this.detailY = mapY;
        this.detailHeight = mapHeight;

        UiProtocol.MapTown selected = selectedTown();
        // Collapsed case: the map takes the full width and the panel is parked just past the right
        // edge with zero width, which makes detailPanelVisible false.
        if (compact || selected == null || (!detailTargetOpen && detailAnim <= 0.0001D)) {
            this.mapWidth = contentWidth;
            this.detailX = contentX + contentWidth + 10;
            this.detailWidth = 0;
            return;
        }

        int gap = 10;
        // The preferred panel width is 34 % of the content, clamped to 230–330. It is then capped
        // so the map keeps 270 px plus the gap, but it is never cut below 210. For example,
        // contentWidth 800 gives round(272) = 272, the cap is max(210, 520) = 520, so detailWidth
        // = 272.
        int desiredDetail = Math.max(230, Math.min(330, (int) Math.round(contentWidth * 0.34D)));
        int maxDetail = Math.max(210, contentWidth - 270 - gap);
        this.detailWidth = Math.min(desiredDetail, maxDetail);
        double eased = smoothStep(detailAnim);
        // The map gives up an eased share of panel width plus gap. With detailWidth 272 and eased
        // 1, occupied = 282, so mapWidth = 518. The 260 px floor can let the panel overlap the map
        // on narrow layouts.
        int occupied = (int) Math.round(eased * (detailWidth + gap));
        this.mapWidth = Math.max(260, contentWidth - occupied);
        int closedX = contentX + contentWidth + gap;
        int openX = contentX + contentWidth - detailWidth;
        // The panel slides from closedX (just off the right edge) to openX (flush with the right
        // edge) by the same eased amount.
        this.detailX = (int) Math.round(closedX + (openX - closedX) * eased);
    }

    private boolean detailPanelVisible() {
        // Uses a 0.001 threshold, which is looser than the 0.0001 the animation uses. A panel
        // almost fully closed stops drawing slightly before the selection is cleared.
        return !compact && detailWidth > 0 && detailAnim > 0.001D && selectedTown() != null;
    }

    private void drawTownDetails(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!detailPanelVisible()) {
            return;
        }
        UiProtocol.MapTown town = selectedTown();
        if (town == null) {
            return;
        }

        int pad = 14;
        // The banner is a quarter of the panel height, clamped to 88–124 px. The avatar below is
        // placed to overlap the banner's bottom edge by 26 px.
        int bannerH = Math.min(124, Math.max(88, detailHeight / 4));
        TownImageCache.draw(graphics, town.banner(), detailX, detailY, detailWidth, bannerH);
        graphics.fill(detailX, detailY + bannerH - 22, detailX + detailWidth, detailY + bannerH, 0x76000000);

        int closeSize = 22;
        int closeX = detailX + detailWidth - closeSize - 8;
        int closeY = detailY + 8;
        boolean closeHover = insideRect(mouseX, mouseY, closeX, closeY, closeSize, closeSize);
        UiTheme.fill(graphics, closeX, closeY, closeSize, closeSize, closeHover ? 0xd92a2f36 : 0xb3121519);
        // The close button's position and size are repeated in insideTownDetailsClose. Both must
        // change together or clicks will miss the drawn button.
        graphics.text(font, "×", closeX + Math.max(5, (closeSize - font.width("×")) / 2), closeY + 6, 0xfff3f3f3, false);

        int avatarSize = 52;
        int avatarX = detailX + pad;
        int avatarY = detailY + bannerH - 26;
        UiTheme.fill(graphics, avatarX - 2, avatarY - 2, avatarSize + 4, avatarSize + 4, 0xff0b0d10);
        TownImageCache.drawSquare(graphics, town.avatar(), avatarX, avatarY, avatarSize);

        int nameX = avatarX + avatarSize + 12;
        int nameY = detailY + bannerH + 5;
        // Roughly six pixels per character, with at least 12 characters for the name. The owner
        // line gets three characters fewer, but at least 10.
        int nameChars = Math.max(12, (detailX + detailWidth - pad - nameX) / 6);
        graphics.text(font, shorten(town.name(), nameChars), nameX, nameY, 0xfff3f3f3, false);
        graphics.text(font, "Владелец: " + shorten(town.ownerName(), Math.max(10, nameChars - 3)), nameX, nameY + 15, 0xffa7a7a7, false);

        int y = Math.max(avatarY + avatarSize + 14, nameY + 38);
        int innerX = detailX + pad;
        int innerW = detailWidth - pad * 2;
        int gap = 8;
        int statW = (innerW - gap) / 2;
        UiKit.stat(graphics, font, innerX, y, statW, "Жители", town.residents() + " / " + town.memberSlots(), 0xff7fa68b);
        UiKit.stat(graphics, font, innerX + statW + gap, y, innerW - statW - gap, "Очки", Integer.toString(town.cityPoints()), 0xffc3a66d);

        y += 61;
        graphics.text(font, "Координаты", innerX, y, 0xff727272, false);
        String coords;
        // In the nether layer a town with a station shows the station's coordinates. Otherwise the
        // town center is shown, even in the nether.
        if (layer == Layer.NETHER && town.hasHyperloop()) {
            coords = "X: " + town.hyperloopX() + "  Z: " + town.hyperloopZ();
        } else {
            coords = "X: " + town.centerX() + "  Z: " + town.centerZ();
        }
        graphics.text(font, coords, innerX + innerW - font.width(coords), y, 0xffa7a7a7, false);
        y += 16;
        graphics.text(font, "Территория", innerX, y, 0xff727272, false);
        String territory = town.territorySize() + " × " + town.territorySize();
        graphics.text(font, territory, innerX + innerW - font.width(territory), y, 0xffa7a7a7, false);
        y += 16;
        graphics.text(font, "Статус", innerX, y, 0xff727272, false);
        String status = town.abandoned() ? "Заброшен" : "Активен";
        graphics.text(font, status, innerX + innerW - font.width(status), y, town.abandoned() ? 0xffd36f79 : 0xff385ea6, false);

        y += 21;
        UiTheme.divider(graphics, innerX, y, innerW);
        y += 12;
        graphics.text(font, "Описание", innerX, y, 0xff727272, false);
        y += 15;

        // Description lines are 11 px apart, and drawing stops once the next line would come
        // within 10 px of the track button. Text that does not fit is dropped.
        int trackButtonY = townDetailsTrackButtonY();
        int bottom = trackButtonY - 10;
        // The wrap width is innerW / 6 characters, never below 18. An empty or blank description
        // wraps to a single "—".
        for (String line : wrap(town.description(), Math.max(18, innerW / 6))) {
            if (y + 10 > bottom) {
                break;
            }
            graphics.text(font, line, innerX, y, 0xffa7a7a7, false);
            y += 11;
        }

        // The track button disappears as soon as closing starts, even though the panel is still
        // sliding. insideTownDetailsTrack checks the same flag so hidden buttons cannot be
        // clicked.
        if (detailTargetOpen) {
            boolean tracked = isTrackedTown(town);
            int bx = townDetailsTrackButtonX();
            int by = trackButtonY;
            int bw = townDetailsTrackButtonWidth();
            int bh = 30;
            boolean hovered = insideRect(mouseX, mouseY, bx, by, bw, bh);
            // Tracked towns get a stop-style fill. Untracked towns gain an underline accent only
            // on hover.
            int fill = tracked
                    ? (hovered ? 0xff6b2930 : 0xff241013)
                    : (hovered ? 0xff385ea6 : 0xff1d1d1d);
            UiTheme.fill(graphics, bx, by, bw, bh, fill);
            if (!tracked && hovered) {
                UiTheme.fill(graphics, bx + 8, by + bh - 2, Math.max(12, bw - 16), 2, 0xff4a70b8);
            }
            String label = tracked ? "Остановить отслеживание" : "Отслеживать";
            int textColor = tracked || hovered ? 0xfff3f3f3 : 0xffa7a7a7;
            graphics.text(font, label, bx + Math.max(10, (bw - font.width(label)) / 2), by + 10, textColor, false);
        }
    }

    private void drawTerrain(GuiGraphicsExtractor graphics) {
        if (layer == Layer.OVERWORLD) {
            graphics.fill(mapX, mapY, mapX + mapWidth, mapY + mapHeight, 0xff080808);
            if (model.surfaceReady()) {
                // The return value tells whether any tile was drawn. When none was, the map shows
                // a "being prepared on the server" message instead of the light overlay.
                boolean any = serverMap.draw(graphics, mapX, mapY, mapWidth, mapHeight, centerX, centerZ, zoom);
                if (any) {
                    // Лёгкое затемнение поверх отрисованной карты.
                    graphics.fill(mapX, mapY, mapX + mapWidth, mapY + mapHeight, 0x06000000);
                } else {
                    graphics.text(this.font, "Карта подготавливается на сервере…", mapX + 14, mapY + 14, 0xffa7a7a7, false);
                }
            } else {
                graphics.text(this.font, "Серверный кэш карты отключён", mapX + 14, mapY + 14, 0xffa7a7a7, false);
            }
            return;
        }

        // The nether layer has no terrain, only the plain backdrop; the grid and network are drawn
        // over it.
        graphics.fill(mapX, mapY, mapX + mapWidth, mapY + mapHeight, 0xff080808);
    }

    private void drawCacheProgress(GuiGraphicsExtractor graphics) {
        MapTileCache.CacheStatus status = MapTileCache.status(model.overworldWorld());
        // When the status is missing or reports no tiles, another request is sent and nothing is
        // drawn this frame. This can repeat every frame until a status arrives.
        if (status == null || status.total() <= 0) {
            MapTileCache.requestStatus(model.overworldWorld());
            return;
        }

        int percent = status.percent();
        // The overlay hides once every tile is ready or the percent reaches 100, so it is shown
        // only while warming up or waiting.
        if (status.ready() >= status.total() || percent >= 100) {
            return;
        }

        String state = status.active() ? "прогрев" : "ожидание";
        String line = "Карта: " + percent + "% • " + state + " • " + status.ready() + "/" + status.total() + " тайлов";
        int textX = mapX + 12;
        int textY = mapY + mapHeight - 18;
        int textW = font.width(line);
        // A translucent box 5 px wider than the text on each side keeps the progress line readable
        // over the tiles.
        graphics.fill(textX - 5, textY - 4, textX + textW + 5, textY + 12, 0xb8000000);
        graphics.text(font, line, textX, textY, percent >= 100 ? 0xfff3f3f3 : 0xff385ea6, false);
    }

    private void drawGrid(GuiGraphicsExtractor graphics) {
        // Gets the visible world range from the map edges. floor/ceil add one line past each edge,
        // and the scissor clips those off.
        double interval = gridInterval();
        double minX = screenToWorldX(mapX);
        double maxX = screenToWorldX(mapX + mapWidth);
        double minZ = screenToWorldZ(mapY);
        double maxZ = screenToWorldZ(mapY + mapHeight);
        long firstX = (long) Math.floor(minX / interval);
        long lastX = (long) Math.ceil(maxX / interval);
        long firstZ = (long) Math.floor(minZ / interval);
        long lastZ = (long) Math.ceil(maxZ / interval);

        for (long i = firstX; i <= lastX; i++) {
            double wx = i * interval;
            int sx = worldToScreenX(wx);
            // The line where the world coordinate is 0 gets a distinct color, so the origin axes
            // stand out.
            int color = Math.abs(wx) < 0.001 ? 0xff31435f : 0xff15171b;
            graphics.verticalLine(sx, mapY, mapY + mapHeight, color);
            // Labels that would crowd the map's edges are skipped. The right margin of 36 px
            // leaves room for text such as "12k".
            if (sx >= mapX + 3 && sx <= mapX + mapWidth - 36) {
                graphics.text(font, compactCoord(wx), sx + 3, mapY + mapHeight - 11, 0xff636a75, false);
            }
        }
        for (long i = firstZ; i <= lastZ; i++) {
            double wz = i * interval;
            int sy = worldToScreenY(wz);
            int color = Math.abs(wz) < 0.001 ? 0xff31435f : 0xff15171b;
            graphics.horizontalLine(mapX, mapX + mapWidth, sy, color);
            if (sy >= mapY + 2 && sy <= mapY + mapHeight - 12) {
                graphics.text(font, compactCoord(wz), mapX + 4, sy + 2, 0xff636a75, false);
            }
        }
    }

    private void drawTowns(GuiGraphicsExtractor graphics) {
        for (UiProtocol.MapTown town : visibleOverworldTowns()) {
            // The territory is a square of territorySize blocks centered on the town. After
            // conversion the corners are swapped if needed so fill always gets the smaller
            // coordinate first.
            double half = town.territorySize() / 2.0;
            int x0 = worldToScreenX(town.centerX() - half);
            int x1 = worldToScreenX(town.centerX() + half);
            int y0 = worldToScreenY(town.centerZ() - half);
            int y1 = worldToScreenY(town.centerZ() + half);
            if (x0 > x1) {
                int t = x0;
                x0 = x1;
                x1 = t;
            }
            if (y0 > y1) {
                int t = y0;
                y0 = y1;
                y1 = t;
            }

            int rgb = town.abandoned() ? 0xb85a64 : townColor(town.ownerId());
            // Territories are translucent. The selected town's fill uses a higher alpha and a 1–3
            // px rail along its left edge.
            int fill = 0x44000000 | rgb;
            if (town.ownerId().equals(selectedTownId)) {
                fill = 0x80000000 | rgb;
            }
            int minW = 4;
            // Territories under 4 px across are widened to a 4 px square around their center so
            // they remain visible when zoomed far out.
            if (x1 - x0 < minW) {
                int cx = (x0 + x1) / 2;
                x0 = cx - 2;
                x1 = cx + 2;
            }
            if (y1 - y0 < minW) {
                int cy = (y0 + y1) / 2;
                y0 = cy - 2;
                y1 = cy + 2;
            }
            graphics.fill(x0, y0, x1, y1, fill);
            if (town.ownerId().equals(selectedTownId)) {
                int rail = Math.min(3, Math.max(1, x1 - x0));
                graphics.fill(x0, y0, x0 + rail, y1, 0xff385ea6);
            }

            int labelX = worldToScreenX(town.centerX()) - font.width(town.name()) / 2;
            int labelY = worldToScreenY(town.centerZ()) - 4;
            // Names are drawn from zoom 0.035 (about 28.6 blocks per pixel) and closer, and at any
            // zoom for the selected town.
            if (zoom >= 0.035 || town.ownerId().equals(selectedTownId)) {
                graphics.fill(labelX - 3, labelY - 2, labelX + font.width(town.name()) + 3, labelY + 10, 0xd9050505);
                graphics.text(font, shorten(town.name(), 22), labelX, labelY, 0xfff3f3f3, false);
            }
        }
    }

    private void drawHyperloop(GuiGraphicsExtractor graphics) {
        // Each branch in the nether world is a 2 px-thick segment from its hub to its end, with a
        // square marking the hub.
        for (UiProtocol.MapBranch branch : model.branches()) {
            if (!sameWorld(branch.world(), model.netherWorld())) {
                continue;
            }
            int color = 0xff000000 | branch.color();
            drawWorldLine(graphics, branch.hubX(), branch.hubZ(), branch.endX(), branch.endZ(), color, 2);

            int hx = worldToScreenX(branch.hubX());
            int hy = worldToScreenY(branch.hubZ());
            graphics.fill(hx - 3, hy - 3, hx + 4, hy + 4, 0xff385ea6);
        }

        for (UiProtocol.MapTown town : model.towns()) {
            if (!town.hasHyperloop() || !sameWorld(town.hyperloopWorld(), model.netherWorld())) {
                continue;
            }
            // A station whose branch key matches no branch gets a neutral color and no connector.
            // Otherwise a thin line joins the station to the closest point on its branch segment.
            UiProtocol.MapBranch branch = branchFor(town.hyperloopBranch());
            int color = branch == null ? 0xffb8c4d1 : 0xff000000 | branch.color();
            if (branch != null) {
                double[] near = nearestPointOnSegment(
                        town.hyperloopX(), town.hyperloopZ(),
                        branch.hubX(), branch.hubZ(),
                        branch.endX(), branch.endZ());
                drawWorldLine(graphics, town.hyperloopX(), town.hyperloopZ(), near[0], near[1], color, 1);
            }
            int sx = worldToScreenX(town.hyperloopX());
            int sy = worldToScreenY(town.hyperloopZ());
            boolean selected = town.ownerId().equals(selectedTownId);
            // The selected station's dark frame is one pixel larger on each side and uses the
            // accent color.
            graphics.fill(sx - (selected ? 5 : 4), sy - (selected ? 5 : 4), sx + (selected ? 6 : 5), sy + (selected ? 6 : 5), selected ? 0xff385ea6 : 0xff1d1d1d);
            graphics.fill(sx - 2, sy - 2, sx + 3, sy + 3, color);
            if (zoom >= 0.020 || selected) {
                graphics.text(font, shorten(town.name(), 20), sx + 7, sy - 4, 0xfff3f3f3, false);
            }
        }
    }

    private void drawWaypoints(GuiGraphicsExtractor graphics) {
        WaypointClientState.Tracking tracking = WaypointClientState.tracking();
        for (WaypointClientState.Marker marker : WaypointClientState.markers()) {
            // Only markers in the active layer's world are drawn. A hidden marker is still drawn
            // while it is the tracking target.
            if (!sameWorld(marker.world(), activeWorld())) {
                continue;
            }
            boolean tracked = tracking != null && "WAYPOINT".equalsIgnoreCase(tracking.type()) && marker.id().equals(tracking.id());
            if (!marker.visible() && !tracked) {
                continue;
            }

            int sx = worldToScreenX(marker.x());
            int sy = worldToScreenY(marker.z());
            // A tracked marker gets a larger icon and a label at any zoom. Other markers are
            // labeled only at zoom 0.035 and above.
            int iconSize = tracked ? 18 : 16;
            MapIconCatalog.draw(graphics, marker.icon(), sx - iconSize / 2, sy - iconSize / 2, iconSize);

            if (tracked || zoom >= 0.035) {
                graphics.text(font, shorten(marker.name(), 20), sx + iconSize / 2 + 5, sy - 4, tracked ? 0xffffd45a : 0xfff3f3f3, false);
            }
        }
    }

    private void drawTrackingTarget(GuiGraphicsExtractor graphics) {
        WaypointClientState.Tracking target = WaypointClientState.tracking();
        if (target == null || !sameWorld(target.world(), activeWorld())) {
            return;
        }
        int sx = worldToScreenX(target.x());
        int sy = worldToScreenY(target.z());
        // The wall clock switches the radius between 8 and 10 every 350 ms. The outline is built
        // from four 2 px fills, for the top, bottom, left and right edges.
        int pulse = (int) ((System.currentTimeMillis() / 350L) % 2L);
        int r = pulse == 0 ? 8 : 10;
        int color = 0xffffd45a;
        graphics.fill(sx - r, sy - r, sx + r + 1, sy - r + 2, color);
        graphics.fill(sx - r, sy + r - 1, sx + r + 1, sy + r + 1, color);
        graphics.fill(sx - r, sy - r, sx - r + 2, sy + r + 1, color);
        graphics.fill(sx + r - 1, sy - r, sx + r + 1, sy + r + 1, color);
    }

    private void drawPlayer(GuiGraphicsExtractor graphics, float delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // Uses the live client player position, not the position snapshot in the model, so the
        // arrow moves while the screen is open.
        int sx = worldToScreenX(mc.player.getX());
        int sy = worldToScreenY(mc.player.getZ());
        // Yaw plus 180° is converted to radians for the pose rotation. delta interpolates the yaw
        // between ticks.
        float rotation = (float) Math.toRadians(mc.player.getViewYRot(delta) + 180.0F);
        int size = 16;
        // Push and pop keep the translation and rotation confined to this icon.
        graphics.pose().pushMatrix();
        graphics.pose().translate(sx, sy);
        graphics.pose().rotate(rotation);
        UiAssets.draw(graphics, UiAssets.MAP_PLAYER_INDICATOR, -size / 2, -size / 2, size, size, size, size);
        graphics.pose().popMatrix();
    }

    private void drawTownDropdown(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!townDropdownOpen) {
            return;
        }
        List<UiProtocol.MapTown> towns = townsForCurrentLayer();
        int x = townDropdownX();
        int y = townDropdownY();
        int w = townDropdownWidth();
        int rowH = townListRowHeight();
        int visibleRows = townListVisibleRows();
        int headerH = 38;
        // Height is 38 px header + rows × 44 px + footer, where the footer is 24 px when a page
        // label is needed and 10 px otherwise. An empty list still reserves one row for its
        // message. insideTownDropdown repeats this calculation.
        int footerH = towns.size() > visibleRows ? 24 : 10;
        int h = headerH + Math.max(rowH, Math.min(visibleRows, Math.max(1, towns.size())) * rowH) + footerH;
        UiTheme.glass(graphics, x, y, w, h);
        UiTheme.fill(graphics, x, y, 3, h, 0xff385ea6);
        graphics.text(font, "Города", x + 12, y + 9, 0xfff3f3f3, false);
        String sub = layer == Layer.OVERWORLD ? towns.size() + " • обычный мир" : towns.size() + " • хайперлуп";
        graphics.text(font, shorten(sub, 26), x + 12, y + 22, 0xff727272, false);

        int maxScroll = Math.max(0, towns.size() - visibleRows);
        // The scroll is clamped here as well, because the list can shrink between scroll events
        // and draws.
        townListScroll = Math.max(0, Math.min(townListScroll, maxScroll));
        int listY = townDropdownListY();
        if (towns.isEmpty()) {
            graphics.text(font, layer == Layer.OVERWORLD ? "Городов пока нет" : "Нет городов с хайперлупом", x + 12, listY + 13, 0xffa7a7a7, false);
        } else {
            for (int row = 0; row < visibleRows; row++) {
                int index = townListScroll + row;
                if (index >= towns.size()) {
                    break;
                }
                UiProtocol.MapTown town = towns.get(index);
                int ry = listY + row * rowH;
                boolean selected = town.ownerId().equals(selectedTownId);
                // Hover covers the row minus its 2 px gap, the same strip filled below.
                boolean hovered = mouseX >= x + 8 && mouseX <= x + w - 8 && mouseY >= ry && mouseY < ry + rowH - 2;
                int fill = selected ? 0xff1d1d1d : (hovered ? 0xff171717 : 0xff111111);
                UiTheme.fill(graphics, x + 8, ry, w - 16, rowH - 2, fill);
                if (selected) {
                    UiTheme.fill(graphics, x + 8, ry, 3, rowH - 2, 0xff385ea6);
                }
                int avatarSize = 32;
                int avatarX = x + 15;
                int avatarY = ry + (rowH - 2 - avatarSize) / 2;
                TownImageCache.drawSquare(graphics, town.avatar(), avatarX, avatarY, avatarSize);
                if (town.abandoned()) {
                    graphics.fill(avatarX, avatarY + avatarSize - 3, avatarX + avatarSize, avatarY + avatarSize, 0xffd36f79);
                }

                // The drawn track button is 68 px wide. townTrackFromDropdown accepts clicks in
                // the last 80 px of the row, so its hit area is a little wider than the drawing.
                int trackW = 68;
                int textX = avatarX + avatarSize + 9;
                int textW = Math.max(40, x + w - 18 - trackW - textX);
                graphics.text(font, shorten(town.name(), Math.max(10, textW / 6)), textX, ry + 8, selected ? 0xfff3f3f3 : 0xffa7a7a7, false);
                graphics.text(font, "@" + shorten(town.ownerName(), Math.max(8, textW / 7)), textX, ry + 22, 0xff727272, false);

                boolean trackedTown = isTrackedTown(town);
                int tx = x + w - trackW - 12;
                int ty = ry + 10;
                UiTheme.fill(graphics, tx, ty, trackW, 22, trackedTown ? 0xff385ea6 : 0xff1d1d1d);
                String trackText = trackedTown ? "Стоп" : "Отслеж.";
                graphics.text(font, trackText, tx + Math.max(4, (trackW - font.width(trackText)) / 2), ty + 7, trackedTown ? 0xff0b0d10 : 0xfff3f3f3, false);
            }
        }

        if (towns.size() > visibleRows) {
            // Shows the 1-based range of visible rows. For example, scroll 3 with 7 visible rows
            // and 12 towns gives "4–10 / 12".
            String page = (townListScroll + 1) + "–" + Math.min(towns.size(), townListScroll + visibleRows) + " / " + towns.size();
            graphics.text(font, page, x + 12, y + h - 16, 0xff4b4b4b, false);
        }
    }

    private void drawMarkerDropdown(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!markerDropdownOpen) {
            return;
        }
        List<WaypointClientState.Marker> markers = markersForCurrentWorld();
        int x = markerDropdownX();
        int y = markerDropdownY();
        int w = markerDropdownWidth();
        int rowH = markerListRowHeight();
        int visibleRows = markerListVisibleRows();
        int headerH = 38;
        int addH = 30;
        int footerH = markers.size() > visibleRows ? 24 : 10;
        int rowsH = Math.max(rowH, Math.min(visibleRows, Math.max(1, markers.size())) * rowH);
        // Height is 38 px header + 30 px add row + rows × 46 px + footer. markerDropdownListY and
        // insideMarkerDropdown rely on the same 68 px offset.
        int h = headerH + addH + rowsH + footerH;
        UiTheme.glass(graphics, x, y, w, h);
        UiTheme.fill(graphics, x, y, 3, h, 0xff385ea6);
        graphics.text(font, "Метки", x + 12, y + 9, 0xfff3f3f3, false);
        graphics.text(font, markers.size() + " • " + activeWorldLabel(), x + 12, y + 22, 0xff727272, false);

        int addY = y + headerH;
        boolean addHover = mouseX >= x + 8 && mouseX <= x + w - 8 && mouseY >= addY && mouseY < addY + 26;
        UiTheme.fill(graphics, x + 8, addY, w - 16, 26, addHover ? 0xff171717 : 0xff1d1d1d);
        graphics.text(font, "+ Новая метка", x + 16, addY + 9, 0xff385ea6, false);

        int maxScroll = Math.max(0, markers.size() - visibleRows);
        markerListScroll = Math.max(0, Math.min(markerListScroll, maxScroll));
        int listY = markerDropdownListY();
        String actionTooltip = null;
        if (markers.isEmpty()) {
            graphics.text(font, "Нет своих меток", x + 14, listY + 15, 0xffa7a7a7, false);
        } else {
            for (int row = 0; row < visibleRows; row++) {
                int index = markerListScroll + row;
                if (index >= markers.size()) {
                    break;
                }
                WaypointClientState.Marker marker = markers.get(index);
                int ry = listY + row * rowH;
                boolean hovered = mouseX >= x + 8 && mouseX <= x + w - 8 && mouseY >= ry && mouseY < ry + rowH - 2;
                UiTheme.fill(graphics, x + 8, ry, w - 16, rowH - 2, hovered ? 0xff171717 : 0xff111111);
                boolean tracked = isTrackedMarker(marker);
                if (tracked) {
                    UiTheme.fill(graphics, x + 8, ry, 3, rowH - 2, 0xffffd45a);
                }

                int actionsW = 100;
                int iconSize = 18;
                int iconX = x + 15;
                int iconY = ry + 12;
                MapIconCatalog.draw(graphics, marker.icon(), iconX, iconY, iconSize);
                int textX = iconX + iconSize + 8;
                int textW = Math.max(50, x + w - 12 - actionsW - textX - 4);
                graphics.text(font, shorten(marker.name(), Math.max(8, textW / 6)), textX, ry + 8, marker.visible() ? 0xfff3f3f3 : 0xff727272, false);
                graphics.text(font, marker.x() + ", " + marker.z() + (marker.visible() ? "" : " • скрыта"), textX, ry + 23, 0xff727272, false);

                // Four 22 px action buttons at a 25 px pitch fill the last 100 px of each row.
                // Their order (track, visibility, edit, delete) must match the action index
                // computed in handleMarkerDropdownClick.
                int ax = x + w - 12 - actionsW;
                String[] tips = {
                        tracked ? "Остановить отслеживание" : "Отслеживать метку",
                        marker.visible() ? "Скрыть метку" : "Показать метку",
                        "Редактировать метку",
                        "Удалить метку"
                };
                for (int a = 0; a < 4; a++) {
                    int bx = ax + a * 25;
                    int by = ry + 10;
                    boolean actionHover = mouseX >= bx && mouseX < bx + 22 && mouseY >= by && mouseY < by + 22;
                    int actionFill = (a == 0 && tracked) ? 0xffffd45a : (actionHover ? 0xff171717 : 0xff1d1d1d);
                    UiTheme.fill(graphics, bx, by, 22, 22, actionFill);
                    Identifier actionIcon = switch (a) {
                        case 0 -> tracked ? UiAssets.MARKER_UNTRACK : UiAssets.MARKER_TRACK;
                        case 1 -> marker.visible() ? UiAssets.MARKER_HIDE : UiAssets.MARKER_SHOW;
                        case 2 -> UiAssets.MARKER_EDIT;
                        default -> UiAssets.MARKER_DELETE;
                    };
                    UiAssets.draw(graphics, actionIcon, bx + 4, by + 4, 14, 14, 32, 32);
                    if (actionHover) {
                        actionTooltip = tips[a];
                    }
                }
            }
        }

        if (markers.size() > visibleRows) {
            String page = (markerListScroll + 1) + "–" + Math.min(markers.size(), markerListScroll + visibleRows) + " / " + markers.size();
            graphics.text(font, page, x + 12, y + h - 16, 0xff4b4b4b, false);
        }

        // The tooltip is drawn after every row so later rows cannot cover it.
        if (actionTooltip != null) {
            drawMarkerActionTooltip(graphics, actionTooltip, mouseX, mouseY);
        }
    }

    private void drawMarkerActionTooltip(GuiGraphicsExtractor graphics, String text, int mouseX, int mouseY) {
        int tooltipW = font.width(text) + 12;
        int tooltipH = 20;
        // Placed 10 px below and to the right of the cursor, then pulled back inside the screen
        // with a 6 px margin. The max calls come last, so the left and top margins win on very
        // small screens.
        int tx = Math.min(width - tooltipW - 6, mouseX + 10);
        int ty = Math.min(height - tooltipH - 6, mouseY + 10);
        tx = Math.max(6, tx);
        ty = Math.max(6, ty);
        UiTheme.fill(graphics, tx, ty, tooltipW, tooltipH, 0xf20b0d10);
        UiTheme.fill(graphics, tx, ty, 2, tooltipH, 0xff385ea6);
        graphics.text(font, text, tx + 7, ty + 6, 0xfff3f3f3, false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks are checked in priority order: detail close, detail track, marker dropdown, town
        // track button, town row, outside click closing a dropdown, and finally arming a pan. Only
        // button 0, the left button, is handled here; every other button goes to super.
        if (event.button() == 0) {
            // The close button is checked before the track button, so a click on the close button
            // never counts as a track click.
            if (detailPanelVisible() && insideTownDetailsClose(event.x(), event.y())) {
                closeTownDetails();
                return true;
            }
            if (detailTargetOpen && detailPanelVisible() && insideTownDetailsTrack(event.x(), event.y())) {
                UiProtocol.MapTown town = selectedTown();
                if (town != null) {
                    if (isTrackedTown(town)) {
                        EchoTownClient.send("MAP_TRACK_STOP");
                    } else {
                        EchoTownClient.send("MAP_TOWN_TRACK|" + town.ownerId());
                    }
                }
                return true;
            }
            // handleMarkerDropdownClick consumes every click inside the open markers dropdown, so
            // those clicks never reach the towns list or the map.
            if (markerDropdownOpen && handleMarkerDropdownClick(event.x(), event.y())) {
                return true;
            }
            // The track area is checked before the row, because the track button sits inside the
            // row and would otherwise select the town instead.
            UiProtocol.MapTown trackTown = townTrackFromDropdown(event.x(), event.y());
            if (trackTown != null) {
                if (isTrackedTown(trackTown)) {
                    EchoTownClient.send("MAP_TRACK_STOP");
                } else {
                    EchoTownClient.send("MAP_TOWN_TRACK|" + trackTown.ownerId());
                }
                return true;
            }
            UiProtocol.MapTown dropdownTown = townFromDropdown(event.x(), event.y());
            if (dropdownTown != null) {
                focusTown(dropdownTown);
                townDropdownOpen = false;
                return true;
            }
            // A click outside an open dropdown, other than on its own header button, only closes
            // the dropdown. It is consumed so it does not also start a pan.
            if (townDropdownOpen && !insideTownDropdown(event.x(), event.y()) && !insideCitiesButton(event.x(), event.y())) {
                townDropdownOpen = false;
                return true;
            }
            if (markerDropdownOpen && !insideMarkerDropdown(event.x(), event.y()) && !insideMarkersButton(event.x(), event.y())) {
                markerDropdownOpen = false;
                return true;
            }
            // A press on the map only arms panning. mouseReleased then decides between a drag and
            // a click that selects a town.
            if (!townDropdownOpen && !markerDropdownOpen && insideMap(event.x(), event.y())) {
                panArmed = true;
                mapDragged = false;
                lastDragMouseX = event.x();
                lastDragMouseY = event.y();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drags with any other button, or drags that started outside the map, go to super.
        if (panArmed && event.button() == 0) {
            updatePanningFromCursor(event.x(), event.y());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    /**
     * Moves the view opposite to the cursor by pixels divided by zoom, so the content under the
     * cursor follows it. For example, at zoom 0.1 a 5 px move to the right lowers centerX by 50
     * blocks.
     */
    private void updatePanningFromCursor(double mouseX, double mouseY) {
        if (!panArmed) {
            return;
        }
        double dx = mouseX - lastDragMouseX;
        double dy = mouseY - lastDragMouseY;
        if (Math.abs(dx) < 0.001 && Math.abs(dy) < 0.001) {
            return;
        }
        lastDragMouseX = mouseX;
        lastDragMouseY = mouseY;
        // Movements under one pixel do not count as a drag, so slight jitter during a click still
        // selects a town on release.
        if (Math.abs(dx) >= 1.0 || Math.abs(dy) >= 1.0) {
            mapDragged = true;
        }
        centerX -= dx / zoom;
        centerZ -= dy / zoom;
        clampViewToConfiguredBounds();
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (panArmed && event.button() == 0) {
            boolean wasDragged = mapDragged;
            panArmed = false;
            mapDragged = false;
            // A release without a drag, inside the map, selects the town under the cursor. If
            // there is none, it closes the details panel.
            if (!wasDragged && insideMap(event.x(), event.y())) {
                UiProtocol.MapTown hit = townAt(event.x(), event.y());
                if (hit != null) {
                    focusTown(hit);
                } else {
                    closeTownDetails();
                }
            }
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling over an open dropdown moves its list by one row per event, using only the sign
        // of the amount. Upward scroll lowers the index, and the result is clamped to 0–maxScroll.
        if (markerDropdownOpen && insideMarkerDropdown(mouseX, mouseY) && Math.abs(verticalAmount) >= 0.0001) {
            List<WaypointClientState.Marker> markers = markersForCurrentWorld();
            int maxScroll = Math.max(0, markers.size() - markerListVisibleRows());
            markerListScroll = Math.max(0, Math.min(maxScroll, markerListScroll - (int) Math.signum(verticalAmount)));
            return true;
        }
        if (townDropdownOpen && insideTownDropdown(mouseX, mouseY) && Math.abs(verticalAmount) >= 0.0001) {
            List<UiProtocol.MapTown> towns = townsForCurrentLayer();
            int maxScroll = Math.max(0, towns.size() - townListVisibleRows());
            townListScroll = Math.max(0, Math.min(maxScroll, townListScroll - (int) Math.signum(verticalAmount)));
            return true;
        }
        // Zoom is anchored at the cursor. The world point under the pointer is saved, zoom changes
        // by 1.2^amount, and the center is solved so that point stays under the pointer. For
        // example, zoom 0.1 and amount 1 give 0.12, and a point 100 px right of center ends with
        // centerX = point − 833.3.
        if (insideMap(mouseX, mouseY) && !(Math.abs(verticalAmount) < 0.0001)) {
            double worldXUnderCursor = screenToWorldX(mouseX);
            double worldZUnderCursor = screenToWorldZ(mouseY);
            double factor = Math.pow(1.20, verticalAmount);
            double nextZoom = clamp(zoom * factor, minZoom(), maxZoom());
            // At a zoom limit the event is still consumed, so scrolling over the map never reaches
            // super.
            if (Math.abs(nextZoom - zoom) < 0.0000001) {
                return true;
            }
            this.zoom = nextZoom;
            double screenCenterX = mapX + mapWidth / 2.0;
            double screenCenterY = mapY + mapHeight / 2.0;
            this.centerX = worldXUnderCursor - (mouseX - screenCenterX) / zoom;
            this.centerZ = worldZUnderCursor - (mouseY - screenCenterY) / zoom;
            clampViewToConfiguredBounds();
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void removed() {
        super.removed();
    }

    /**
     * Returning false keeps the game running while the map is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Returns false when nothing is selected or the selected town has no position on this layer,
     * which lets centerView fall back to its other rules.
     */
    private boolean centerOnSelected() {
        UiProtocol.MapTown town = selectedTown();
        if (town == null) {
            return false;
        }
        if (layer == Layer.OVERWORLD) {
            if (!sameWorld(town.world(), model.overworldWorld())) {
                return false;
            }
            centerX = town.centerX();
            centerZ = town.centerZ();
        } else {
            if (!town.hasHyperloop() || !sameWorld(town.hyperloopWorld(), model.netherWorld())) {
                return false;
            }
            centerX = town.hyperloopX();
            centerZ = town.hyperloopZ();
        }
        // The zoom is chosen only for the first view. A configured default wins; otherwise the
        // overworld fits 2.2× the territory, with at least 80 blocks, into the map. For example,
        // territory 100 on a 500×300 map gives size 220 and zoom min(2.27, 1.36) = 1.36.
        if (!viewInitialized) {
            double configured = defaultZoom();
            if (configured > 0) {
                zoom = configured;
            } else if (layer == Layer.OVERWORLD) {
                double size = Math.max(80, town.territorySize() * 2.2);
                zoom = Math.min(mapWidth / size, mapHeight / size);
            }
        }
        zoom = clamp(zoom, minZoom(), maxZoom());
        clampViewToConfiguredBounds();
        return true;
    }

    private void focusTown(UiProtocol.MapTown town) {
        if (town == null) {
            return;
        }
        // Opens the details unless compact and restarts the frame clock. Layout is refreshed
        // before centering so the clamp uses the current map size.
        selectedTownId = town.ownerId();
        detailTargetOpen = !compact;
        detailAnimLastNanos = System.nanoTime();
        layoutMapAndDetails();
        if (layer == Layer.OVERWORLD) {
            centerX = town.centerX();
            centerZ = town.centerZ();
        } else if (town.hasHyperloop() && sameWorld(town.hyperloopWorld(), model.netherWorld())) {
            centerX = town.hyperloopX();
            centerZ = town.hyperloopZ();
        }
        zoom = clamp(zoom, minZoom(), maxZoom());
        clampViewToConfiguredBounds();
    }

    private void closeTownDetails() {
        if (selectedTownId == null) {
            return;
        }
        // Only the target changes here. The selection is cleared later, when
        // updateDetailPanelAnimation sees the slide finish.
        detailTargetOpen = false;
        detailAnimLastNanos = System.nanoTime();
        zoom = clamp(zoom, minZoom(), maxZoom());
        clampViewToConfiguredBounds();
    }

    private boolean insideTownDetailsClose(double mouseX, double mouseY) {
        if (!detailPanelVisible()) {
            return false;
        }
        int closeSize = 22;
        // Must match the close button drawn in drawTownDetails.
        int closeX = detailX + detailWidth - closeSize - 8;
        int closeY = detailY + 8;
        return insideRect(mouseX, mouseY, closeX, closeY, closeSize, closeSize);
    }

    /**
     * Shared by drawTownDetails and insideTownDetailsTrack: a button 30 px tall, 44 px above the
     * panel's bottom, inset 14 px, and at least 80 px wide.
     */
    private int townDetailsTrackButtonX() {
        return detailX + 14;
    }

    private int townDetailsTrackButtonY() {
        return detailY + detailHeight - 44;
    }

    private int townDetailsTrackButtonWidth() {
        return Math.max(80, detailWidth - 28);
    }

    private boolean insideTownDetailsTrack(double mouseX, double mouseY) {
        if (!detailTargetOpen || !detailPanelVisible()) {
            return false;
        }
        return insideRect(mouseX, mouseY, townDetailsTrackButtonX(), townDetailsTrackButtonY(), townDetailsTrackButtonWidth(), 30);
    }


    /**
     * The first view is chosen in this order: the selected town, then the player for the
     * overworld, then a fit of the whole hyperloop network for the nether.
     */
    private void centerView() {
        if (centerOnSelected()) {
            return;
        }
        if (layer == Layer.OVERWORLD) {
            Minecraft mc = Minecraft.getInstance();
            // The live player is used when it exists; otherwise the position from the model.
            double px = mc.player == null ? model.playerX() : mc.player.getX();
            double pz = mc.player == null ? model.playerZ() : mc.player.getZ();
            this.centerX = px;
            this.centerZ = pz;
            double configured = defaultZoom();
            // The automatic overworld zoom fits 256 blocks across the shorter map side.
            double auto = Math.min(mapWidth / 256.0, mapHeight / 256.0);
            this.zoom = clamp(configured > 0 ? configured : auto, minZoom(), maxZoom());
            clampViewToConfiguredBounds();
            return;
        }

        Bounds bounds = netherBounds();
        this.centerX = (bounds.minX + bounds.maxX) / 2.0;
        this.centerZ = (bounds.minZ + bounds.maxZ) / 2.0;
        double rangeX = Math.max(80, bounds.maxX - bounds.minX);
        double rangeZ = Math.max(80, bounds.maxZ - bounds.minZ);
        // The automatic nether zoom fits the network with 18 % extra room. For example, a
        // 2000-block X range on a 600 px map gives 600 / 2360 ≈ 0.254 pixels per block.
        double fitted = Math.min(mapWidth / (rangeX * 1.18), mapHeight / (rangeZ * 1.18));
        double configured = defaultZoom();
        this.zoom = clamp(configured > 0 ? configured : fitted, minZoom(), maxZoom());
        clampViewToConfiguredBounds();
    }

    /**
     * Bounding box of all overworld territories, each at least 50 blocks across, plus the player
     * when in that world, padded by 100 blocks. With no towns it is a 1000-block square around the
     * player, or around the origin when the player is elsewhere.
     */
    private Bounds overworldBounds() {
        List<UiProtocol.MapTown> towns = visibleOverworldTowns();
        if (towns.isEmpty()) {
            double px = sameWorld(model.playerWorld(), model.overworldWorld()) ? model.playerX() : 0;
            double pz = sameWorld(model.playerWorld(), model.overworldWorld()) ? model.playerZ() : 0;
            return new Bounds(px - 500, pz - 500, px + 500, pz + 500);
        }
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (UiProtocol.MapTown town : towns) {
            double half = Math.max(25.0, town.territorySize() / 2.0);
            minX = Math.min(minX, town.centerX() - half);
            minZ = Math.min(minZ, town.centerZ() - half);
            maxX = Math.max(maxX, town.centerX() + half);
            maxZ = Math.max(maxZ, town.centerZ() + half);
        }
        if (sameWorld(model.playerWorld(), model.overworldWorld())) {
            minX = Math.min(minX, model.playerX());
            minZ = Math.min(minZ, model.playerZ());
            maxX = Math.max(maxX, model.playerX());
            maxZ = Math.max(maxZ, model.playerZ());
        }
        return new Bounds(minX - 100, minZ - 100, maxX + 100, maxZ + 100);
    }

    /**
     * Bounding box of nether branches, stations and the player. With no data it is the square from
     * −1000 to 1000.
     */
    private Bounds netherBounds() {
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        boolean any = false;
        for (UiProtocol.MapBranch branch : model.branches()) {
            if (!sameWorld(branch.world(), model.netherWorld())) {
                continue;
            }
            minX = Math.min(minX, Math.min(branch.hubX(), branch.endX()));
            minZ = Math.min(minZ, Math.min(branch.hubZ(), branch.endZ()));
            maxX = Math.max(maxX, Math.max(branch.hubX(), branch.endX()));
            maxZ = Math.max(maxZ, Math.max(branch.hubZ(), branch.endZ()));
            any = true;
        }
        for (UiProtocol.MapTown town : model.towns()) {
            if (!town.hasHyperloop() || !sameWorld(town.hyperloopWorld(), model.netherWorld())) {
                continue;
            }
            minX = Math.min(minX, town.hyperloopX());
            minZ = Math.min(minZ, town.hyperloopZ());
            maxX = Math.max(maxX, town.hyperloopX());
            maxZ = Math.max(maxZ, town.hyperloopZ());
            any = true;
        }
        if (sameWorld(model.playerWorld(), model.netherWorld())) {
            minX = Math.min(minX, model.playerX());
            minZ = Math.min(minZ, model.playerZ());
            maxX = Math.max(maxX, model.playerX());
            maxZ = Math.max(maxZ, model.playerZ());
            any = true;
        }
        if (!any) {
            return new Bounds(-1000, -1000, 1000, 1000);
        }
        // The margin is at least 150 blocks, or 4 % of the larger span. For example, a 5000-block
        // span gives 200.
        double margin = Math.max(150.0, Math.max(maxX - minX, maxZ - minZ) * 0.04);
        return new Bounds(minX - margin, minZ - margin, maxX + margin, maxZ + margin);
    }

    /**
     * Sorted by name, ignoring case. The dropdown row index maps into this order, so draws and
     * clicks agree only while they sort the same list.
     */
    private List<UiProtocol.MapTown> visibleOverworldTowns() {
        return model.towns().stream()
                .filter(town -> sameWorld(town.world(), model.overworldWorld()))
                .sorted(Comparator.comparing(UiProtocol.MapTown::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private List<UiProtocol.MapTown> townsForCurrentLayer() {
        if (layer == Layer.OVERWORLD) {
            return visibleOverworldTowns();
        }
        // Nether rows are only towns whose station lies in the model's nether world.
        return model.towns().stream()
                .filter(UiProtocol.MapTown::hasHyperloop)
                .filter(town -> sameWorld(town.hyperloopWorld(), model.netherWorld()))
                .sorted(Comparator.comparing(UiProtocol.MapTown::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private int townListRowHeight() {
        return 44;
    }

    private int townDropdownWidth() {
        // Width is map width minus 16, clamped to 190–250 px.
        return Math.max(190, Math.min(250, mapWidth - 16));
    }

    private int townDropdownX() {
        // Right-aligned with the cities button, then kept 8 px inside the map. The left limit is
        // applied last, so it wins when the map is narrower than the dropdown.
        return Math.max(mapX + 8, Math.min(citiesButtonX + citiesButtonWidth - townDropdownWidth(), mapX + mapWidth - townDropdownWidth() - 8));
    }

    private int townDropdownY() {
        return mapY + 8;
    }

    private int townDropdownListY() {
        return townDropdownY() + 38;
    }

    private int townListVisibleRows() {
        // Space left after the 38 px header and about 34 px of footer room, divided into 44 px
        // rows and kept between 1 and 7. For example, mapHeight 400 gives 328 / 44 = 7, and
        // mapHeight 200 gives 2.
        int available = Math.max(townListRowHeight(), mapHeight - 38 - 34);
        return Math.max(1, Math.min(7, available / townListRowHeight()));
    }

    private boolean insideCitiesButton(double mouseX, double mouseY) {
        return mouseX >= citiesButtonX && mouseX <= citiesButtonX + citiesButtonWidth && mouseY >= citiesButtonY && mouseY <= citiesButtonY + citiesButtonHeight;
    }

    private boolean insideTownDropdown(double mouseX, double mouseY) {
        if (!townDropdownOpen) {
            return false;
        }
        // Repeats drawTownDropdown's height formula, so the hit area matches the drawn box.
        int rows = Math.max(1, Math.min(townListVisibleRows(), Math.max(1, townsForCurrentLayer().size())));
        int footer = townsForCurrentLayer().size() > townListVisibleRows() ? 24 : 10;
        int h = 38 + rows * townListRowHeight() + footer;
        return mouseX >= townDropdownX() && mouseX <= townDropdownX() + townDropdownWidth() && mouseY >= townDropdownY() && mouseY <= townDropdownY() + h;
    }

    private UiProtocol.MapTown townFromDropdown(double mouseX, double mouseY) {
        if (!townDropdownOpen || !insideTownDropdown(mouseX, mouseY)) {
            return null;
        }
        int listY = townDropdownListY();
        if (mouseY < listY) {
            return null;
        }
        // Row gaps belong to the row above. Clicks below the last visible row or past the end of
        // the list return null.
        int row = (int) ((mouseY - listY) / townListRowHeight());
        if (row < 0 || row >= townListVisibleRows()) {
            return null;
        }
        List<UiProtocol.MapTown> towns = townsForCurrentLayer();
        int index = townListScroll + row;
        return index >= 0 && index < towns.size() ? towns.get(index) : null;
    }


    private boolean isTrackedTown(UiProtocol.MapTown town) {
        WaypointClientState.Tracking target = WaypointClientState.tracking();
        // Tracking matches a town when its type is "TOWN", ignoring case, and its id equals the
        // town's owner id.
        return target != null && "TOWN".equalsIgnoreCase(target.type()) && town.ownerId().equals(target.id());
    }

    private boolean isTrackedMarker(WaypointClientState.Marker marker) {
        WaypointClientState.Tracking target = WaypointClientState.tracking();
        return target != null && "WAYPOINT".equalsIgnoreCase(target.type()) && marker.id().equals(target.id());
    }

    private UiProtocol.MapTown townTrackFromDropdown(double mouseX, double mouseY) {
        UiProtocol.MapTown town = townFromDropdown(mouseX, mouseY);
        if (town == null) {
            return null;
        }
        int x = townDropdownX();
        int w = townDropdownWidth();
        // The last 80 px of a row count as the track button, for the row's full height.
        return mouseX >= x + w - 80 ? town : null;
    }

    private List<WaypointClientState.Marker> markersForCurrentWorld() {
        // Only markers in the active layer's world are listed, sorted by name ignoring case, in
        // the same order the draw and click paths index into.
        return WaypointClientState.markers().stream()
                .filter(marker -> sameWorld(marker.world(), activeWorld()))
                .sorted(Comparator.comparing(WaypointClientState.Marker::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private int markerListRowHeight() {
        return 46;
    }

    private int markerDropdownWidth() {
        // Width is map width minus 16, clamped to 250–350 px.
        return Math.max(250, Math.min(350, mapWidth - 16));
    }

    private int markerDropdownX() {
        return Math.max(mapX + 8, Math.min(markersButtonX + markersButtonWidth - markerDropdownWidth(), mapX + mapWidth - markerDropdownWidth() - 8));
    }

    private int markerDropdownY() {
        return mapY + 8;
    }

    private int markerDropdownListY() {
        // 68 px is the 38 px header plus the 30 px add row.
        return markerDropdownY() + 68;
    }

    private int markerListVisibleRows() {
        // Same rule as the town list with a 68 px header: for example, mapHeight 400 gives 298 /
        // 46 = 6 rows.
        int available = Math.max(markerListRowHeight(), mapHeight - 68 - 34);
        return Math.max(1, Math.min(7, available / markerListRowHeight()));
    }

    private boolean insideMarkersButton(double mouseX, double mouseY) {
        return mouseX >= markersButtonX && mouseX <= markersButtonX + markersButtonWidth && mouseY >= markersButtonY && mouseY <= markersButtonY + markersButtonHeight;
    }

    private boolean insideMarkerDropdown(double mouseX, double mouseY) {
        if (!markerDropdownOpen) {
            return false;
        }
        List<WaypointClientState.Marker> markers = markersForCurrentWorld();
        int rows = Math.max(1, Math.min(markerListVisibleRows(), Math.max(1, markers.size())));
        int footer = markers.size() > markerListVisibleRows() ? 24 : 10;
        int h = 68 + rows * markerListRowHeight() + footer;
        return mouseX >= markerDropdownX() && mouseX <= markerDropdownX() + markerDropdownWidth() && mouseY >= markerDropdownY() && mouseY <= markerDropdownY() + h;
    }

    /**
     * Returns true for every click inside the open dropdown, even on the header or empty space, so
     * the click is consumed rather than closing the dropdown or starting a pan.
     */
    private boolean handleMarkerDropdownClick(double mouseX, double mouseY) {
        if (!markerDropdownOpen || !insideMarkerDropdown(mouseX, mouseY)) {
            return false;
        }
        int x = markerDropdownX();
        int y = markerDropdownY();
        int w = markerDropdownWidth();
        int addY = y + 38;
        // The add row's hit area is 28 px tall, 2 px more than its drawn 26 px. It asks the server
        // to create a marker at the player and opens a form for the name and icon.
        if (mouseY >= addY && mouseY < addY + 28) {
            markerDropdownOpen = false;
            EchoTownClient.send("MAP_MARKER_CREATE_HERE");
            // Форма для названия и иконки новой метки
            Minecraft.getInstance().gui.setScreen(new TownFormScreen(new UiProtocol.FormModel(
                    "waypoint_create", "Новая метка", "Назови метку в текущем месте игрока.",
                    List.of(
                            new UiProtocol.FormField("name", "Название", "Метка", 32),
                            new UiProtocol.FormField("icon", "Иконка", MapIconCatalog.DEFAULT, 32)))));
            return true;
        }

        int listY = markerDropdownListY();
        if (mouseY < listY) {
            return true;
        }
        int row = (int) ((mouseY - listY) / markerListRowHeight());
        if (row < 0 || row >= markerListVisibleRows()) {
            return true;
        }
        List<WaypointClientState.Marker> markers = markersForCurrentWorld();
        int index = markerListScroll + row;
        if (index < 0 || index >= markers.size()) {
            return true;
        }
        WaypointClientState.Marker marker = markers.get(index);
        int actionsW = 100;
        int ax = x + w - 12 - actionsW;
        // The action index comes from 25 px slots starting at ax, clamped to 0–3. For example,
        // mouseX = ax + 60 gives 2, which is edit. Clicks left of the action area give −1, which
        // recenters the map on the marker and closes the dropdown.
        int action = mouseX >= ax ? Math.min(3, Math.max(0, (int) ((mouseX - ax) / 25D))) : -1;
        if (action == 0) {
            EchoTownClient.send(isTrackedMarker(marker) ? "MAP_TRACK_STOP" : "MAP_MARKER_TRACK|" + marker.id());
        } else if (action == 1) {
            EchoTownClient.send("MAP_MARKER_TOGGLE|" + marker.id());
        } else if (action == 2) {
            EchoTownClient.send("MAP_MARKER_EDIT|" + marker.id());
        } else if (action == 3) {
            EchoTownClient.send("MAP_MARKER_DELETE|" + marker.id());
        } else {
            centerX = marker.x();
            centerZ = marker.z();
            clampViewToConfiguredBounds();
            markerDropdownOpen = false;
        }
        return true;
    }

    /**
     * When bounds are set, the configured minimum is raised so that zooming out cannot show more
     * than the bounds. For example, bounds 10000 blocks wide on a 500 px map force at least 0.05.
     * The result never goes below 0.0001.
     */
    private double minZoom() {
        double configured = minZoomRaw();
        Bounds bounds = configuredBounds();
        if (bounds != null && mapWidth > 0 && mapHeight > 0) {
            double spanX = Math.max(1.0, bounds.maxX - bounds.minX);
            double spanZ = Math.max(1.0, bounds.maxZ - bounds.minZ);
            // Отдаление ограничено так, чтобы видимая область не выходила за заданные границы.
            configured = Math.max(configured, Math.max(mapWidth / spanX, mapHeight / spanZ));
        }
        return Math.max(0.0001, configured);
    }

    private double maxZoomRaw() {
        // Values of zero or less fall back to 8 pixels per block.
        double configured = layer == Layer.OVERWORLD ? model.overworldMaxZoom() : model.netherMaxZoom();
        return configured > 0.0 ? configured : 8.0;
    }

    private double maxZoom() {
        // Never below minZoom, so clamp always gets a valid range even when bounds force a high
        // minimum.
        return Math.max(minZoom(), maxZoomRaw());
    }

    private double minZoomRaw() {
        double configured = layer == Layer.OVERWORLD ? model.overworldMinZoom() : model.netherMinZoom();
        // Values of zero or less fall back to the 0.0001 floor.
        return configured > 0.0 ? configured : 0.0001;
    }

    private Bounds configuredBounds() {
        boolean enabled = layer == Layer.OVERWORLD ? model.overworldBoundsEnabled() : model.netherBoundsEnabled();
        if (!enabled) {
            return null;
        }
        // Corners can be given in either order and are sorted below. Bounds under one block wide
        // or tall count as disabled.
        double ax = layer == Layer.OVERWORLD ? model.overworldMinX() : model.netherMinX();
        double bx = layer == Layer.OVERWORLD ? model.overworldMaxX() : model.netherMaxX();
        double az = layer == Layer.OVERWORLD ? model.overworldMinZ() : model.netherMinZ();
        double bz = layer == Layer.OVERWORLD ? model.overworldMaxZ() : model.netherMaxZ();
        double minX = Math.min(ax, bx);
        double maxX = Math.max(ax, bx);
        double minZ = Math.min(az, bz);
        double maxZ = Math.max(az, bz);
        if (maxX - minX < 1.0 || maxZ - minZ < 1.0) {
            return null;
        }
        return new Bounds(minX, minZ, maxX, maxZ);
    }

    /**
     * Keeps the visible half-extent inside the bounds. For example, bounds 0–1000, a 400 px map
     * and zoom 1 allow centerX only between 200 and 800. When the view is wider than the bounds,
     * it centers on the bounds' midpoint instead.
     */
    private void clampViewToConfiguredBounds() {
        Bounds bounds = configuredBounds();
        if (bounds == null || zoom <= 0 || mapWidth <= 0 || mapHeight <= 0) {
            return;
        }
        double halfWidthBlocks = mapWidth / (2.0 * zoom);
        double halfHeightBlocks = mapHeight / (2.0 * zoom);

        double minCenterX = bounds.minX + halfWidthBlocks;
        double maxCenterX = bounds.maxX - halfWidthBlocks;
        double minCenterZ = bounds.minZ + halfHeightBlocks;
        double maxCenterZ = bounds.maxZ - halfHeightBlocks;

        centerX = minCenterX <= maxCenterX ? clamp(centerX, minCenterX, maxCenterX) : (bounds.minX + bounds.maxX) / 2.0;
        centerZ = minCenterZ <= maxCenterZ ? clamp(centerZ, minCenterZ, maxCenterZ) : (bounds.minZ + bounds.maxZ) / 2.0;
    }

    private double defaultZoom() {
        return layer == Layer.OVERWORLD ? model.overworldDefaultZoom() : model.netherDefaultZoom();
    }

    /**
     * Linear search of the model each call. The result is null when the id no longer matches any
     * town.
     */
    private UiProtocol.MapTown selectedTown() {
        if (selectedTownId == null) {
            return null;
        }
        return model.towns().stream().filter(town -> town.ownerId().equals(selectedTownId)).findFirst().orElse(null);
    }

    /**
     * In the overworld a hit is inside the territory square or within 7 px of the town center. The
     * first town in name order wins where territories overlap. In the nether a hit must be within
     * 9 px of a station.
     */
    private UiProtocol.MapTown townAt(double mouseX, double mouseY) {
        if (layer == Layer.OVERWORLD) {
            double wx = screenToWorldX(mouseX);
            double wz = screenToWorldZ(mouseY);
            for (UiProtocol.MapTown town : visibleOverworldTowns()) {
                double half = town.territorySize() / 2.0;
                if (wx >= town.centerX() - half && wx <= town.centerX() + half
                        && wz >= town.centerZ() - half && wz <= town.centerZ() + half) {
                    return town;
                }
                int sx = worldToScreenX(town.centerX());
                int sy = worldToScreenY(town.centerZ());
                if (distance(mouseX, mouseY, sx, sy) <= 7.0) {
                    return town;
                }
            }
        } else {
            for (UiProtocol.MapTown town : model.towns()) {
                if (!town.hasHyperloop() || !sameWorld(town.hyperloopWorld(), model.netherWorld())) {
                    continue;
                }
                int sx = worldToScreenX(town.hyperloopX());
                int sy = worldToScreenY(town.hyperloopZ());
                if (distance(mouseX, mouseY, sx, sy) <= 9.0) {
                    return town;
                }
            }
        }
        return null;
    }

    private UiProtocol.MapBranch branchFor(String key) {
        // The key match ignores case. A null key never matches, so the result is null.
        return model.branches().stream().filter(branch -> branch.key().equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    private String branchLabel(String key) {
        UiProtocol.MapBranch branch = branchFor(key);
        return branch == null ? key : branch.label();
    }

    private void drawWorldLine(GuiGraphicsExtractor graphics, double ax, double az, double bx, double bz, int color, int thickness) {
        int x0 = worldToScreenX(ax);
        int y0 = worldToScreenY(az);
        int x1 = worldToScreenX(bx);
        int y1 = worldToScreenY(bz);

        // Nearly vertical or horizontal segments are drawn as one rectangle. Other segments are
        // stamped as squares every 3 px or so, with at most 320 steps. thickness is the half-width
        // added on each side.
        if (Math.abs(x1 - x0) <= 1) {
            graphics.fill(x0 - thickness, Math.min(y0, y1), x0 + thickness + 1, Math.max(y0, y1) + 1, color);
            return;
        }
        if (Math.abs(y1 - y0) <= 1) {
            graphics.fill(Math.min(x0, x1), y0 - thickness, Math.max(x0, x1) + 1, y0 + thickness + 1, color);
            return;
        }

        int pixelDistance = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        int steps = Math.max(1, Math.min(320, (pixelDistance + 2) / 3));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            int x = (int) Math.round(x0 + (x1 - x0) * t);
            int y = (int) Math.round(y0 + (y1 - y0) * t);
            graphics.fill(x - thickness, y - thickness, x + thickness + 1, y + thickness + 1, color);
        }
    }

    /**
     * Projects the point onto segment a–b and clamps the parameter to 0–1, so the result never
     * goes past an endpoint. A near-zero-length segment returns a.
     */
    private double[] nearestPointOnSegment(double px, double pz, double ax, double az, double bx, double bz) {
        double abx = bx - ax;
        double abz = bz - az;
        double lengthSq = abx * abx + abz * abz;
        if (lengthSq <= 0.00001) {
            return new double[] {ax, az};
        }
        double t = ((px - ax) * abx + (pz - az) * abz) / lengthSq;
        t = Math.max(0.0, Math.min(1.0, t));
        return new double[] {ax + abx * t, az + abz * t};
    }

    /**
     * The map center plus the offset from centerX times zoom, rounded to a pixel. The
     * screenToWorld methods below are the unrounded inverses.
     */
    private int worldToScreenX(double worldX) {
        return (int) Math.round(mapX + mapWidth / 2.0 + (worldX - centerX) * zoom);
    }

    private int worldToScreenY(double worldZ) {
        return (int) Math.round(mapY + mapHeight / 2.0 + (worldZ - centerZ) * zoom);
    }

    private double screenToWorldX(double screenX) {
        return centerX + (screenX - (mapX + mapWidth / 2.0)) / zoom;
    }

    private double screenToWorldZ(double screenY) {
        return centerZ + (screenY - (mapY + mapHeight / 2.0)) / zoom;
    }

    /**
     * Inclusive of all four edges, unlike insideRect, which excludes the right and bottom edges.
     */
    private boolean insideMap(double x, double y) {
        return x >= mapX && x <= mapX + mapWidth && y >= mapY && y <= mapY + mapHeight;
    }

    private static boolean insideRect(double x, double y, int rx, int ry, int rw, int rh) {
        return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
    }

    private double gridInterval() {
        // Наименьший интервал, при котором линии сетки отстоят друг от друга не менее чем на 58 px.
        double[] candidates = {10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000};
        for (double value : candidates) {
            if (value * zoom >= 58.0) {
                return value;
            }
        }
        return 50000.0;
    }

    /**
     * Picks a format by scale. For example, zoom 2 gives "2.0 px/блок", zoom 0.25 gives "1 px =
     * 4.0 блок", and zoom 0.05 gives "1 px = 20 блоков". String.format follows the default
     * locale's decimal separator.
     */
    private String zoomLabel() {
        double blocksPerPixel = 1.0 / zoom;
        if (blocksPerPixel < 1.0) {
            return String.format("%.1f px/блок", zoom);
        }
        if (blocksPerPixel < 10.0) {
            return String.format("1 px = %.1f блок", blocksPerPixel);
        }
        return "1 px = " + Math.round(blocksPerPixel) + " блоков";
    }

    private static int townColor(String ownerId) {
        int hash = ownerId == null ? 0 : ownerId.hashCode();
        // floorMod keeps negative hash codes inside the palette's range. A null owner always gets
        // the first color.
        return TOWN_COLORS[Math.floorMod(hash, TOWN_COLORS.length)];
    }

    private static String compactCoord(double value) {
        long rounded = Math.round(value);
        long abs = Math.abs(rounded);
        if (abs >= 10_000) {
            // Long division truncates toward zero, so 12600 gives "12k" and −25400 gives "−25k".
            // Values under 10,000 in magnitude are printed in full.
            return (rounded / 1000) + "k";
        }
        return Long.toString(rounded);
    }

    private String activeWorldLabel() {
        return layer == Layer.OVERWORLD ? "Обычный мир" : "Незер";
    }

    private String activeWorld() {
        return layer == Layer.OVERWORLD ? model.overworldWorld() : model.netherWorld();
    }

    private static boolean sameWorld(String a, String b) {
        // A null on either side never matches. The comparison ignores case.
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    private static double distance(double ax, double ay, double bx, double by) {
        double dx = ax - bx;
        double dy = ay - by;
        return Math.sqrt(dx * dx + dy * dy);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Strings longer than max are cut to max − 1 characters plus an ellipsis, so the result is max
     * characters long. For example, "Stormhaven" with max 6 gives "Storm…". Null becomes an empty
     * string.
     */
    private static String shorten(String value, int max) {
        if (value == null || value.length() <= max) {
            return value == null ? "" : value;
        }
        return value.substring(0, Math.max(0, max - 1)) + "…";
    }

    /**
     * Greedy word wrap on runs of whitespace. A single word longer than maxChars stays on its own
     * line without being split. Null or blank input gives a single "—".
     */
    private static List<String> wrap(String value, int maxChars) {
        if (value == null || value.isBlank()) {
            return List.of("—");
        }
        ArrayList<String> result = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : value.trim().split("\\s+")) {
            if (!line.isEmpty() && line.length() + 1 + word.length() > maxChars) {
                result.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) {
                line.append(' ');
            }
            line.append(word);
        }
        if (!line.isEmpty()) {
            result.add(line.toString());
        }
        return result.isEmpty() ? List.of("—") : List.copyOf(result);
    }

    /**
     * Which map is shown, fixed per screen instance.
     */
    private enum Layer {
        OVERWORLD,
        NETHER
    }

    /**
     * Axis-aligned world rectangle in blocks. configuredBounds always builds it with min no
     * greater than max.
     */
    private record Bounds(double minX, double minZ, double maxX, double maxZ) {
    }
}
