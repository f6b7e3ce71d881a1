/*
 * Draws a modal battle-pass screen and turns clicks and scrolling on it into server requests. The
 * season state is pulled from BattlePassNetwork on every frame and every input event, so data that
 * arrives after opening is picked up with no rebuild. Each frame recomputes a Layout from the
 * current screen size, then draws the header (progress, timer, purchase button) and two
 * horizontally scrolled reward rows, free and premium. scrollLevel is shared by drawing,
 * hit-testing and scrolling, so a tile's on-screen x is computed the same way in all three. Clicks
 * on a claim button send a claim request only when canClaim passes.
 */
package ru.ixvelix.battlepass;

import echo.echotown.client.ui.UiTheme;

import java.awt.Desktop;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

import ru.ixvelix.cosmetics.CosmeticCatalog;
import ru.ixvelix.cosmetics.CosmeticEntry;
import ru.ixvelix.cosmetics.CosmeticNetwork;
import ru.ixvelix.cosmetics.CosmeticPreviewWidget;
import ru.ixvelix.cosmetics.CosmeticSelectionStore;

public final class BattlePassScreen extends Screen {
    private final Screen parent;
    /**
     * Index of the first level drawn at the track's left edge, in whole tiles. It is reset in init
     * and clamped in drawRewardTracks and mouseScrolled, so it stays valid after the level list
     * shrinks.
     */
    private int scrollLevel;
    /**
     * One preview widget is created in init and reused for every tile card; drawRewardTile skips
     * the 3D preview while it is null.
     */
    private CosmeticPreviewWidget rewardPreview;

    /**
     * Tiles are laid out with a stride of ITEM_WIDTH + ITEM_GAP = 144 px; drawing, click tests and
     * visibleItems all depend on this same stride.
     */
    private static final int ITEM_WIDTH = 132;
    private static final int ITEM_HEIGHT = 132;
    private static final int ITEM_GAP = 12;
    private static final URI STORE_URI = URI.create("https://shop.example/store");

    public BattlePassScreen(Screen parent) {
        super(Component.literal("Боевой пропуск"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // Each init sends fresh sync and catalog requests; rendering reads the latest state every
        // frame, so replies show up whenever they arrive.
        BattlePassNetwork.requestSync();
        CosmeticNetwork.requestCatalog();
        Supplier<PlayerSkin> skinLookup = minecraft.getSkinManager().createLookup(minecraft.getGameProfile(), false);
        // The widget receives an empty-list supplier here; the entries to show are passed
        // explicitly for each card through renderCardPreview.
        rewardPreview = new CosmeticPreviewWidget(ITEM_WIDTH, ITEM_HEIGHT, skinLookup, List::of);
        scrollLevel = 0;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The backdrop covers the whole screen first, and the panel is drawn over it using the
        // same layout that the foreground uses.
        UiTheme.modalBackdrop(graphics, width, height);
        Layout l = layout();
        UiTheme.panel(graphics, l.x, l.y, l.width, l.height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Layout and state are fetched again every frame, so resizing and server updates take
        // effect without keeping anything cached.
        Layout l = layout();
        BattlePassNetwork.State state = BattlePassNetwork.state();
        drawHeader(graphics, l, state, mouseX, mouseY);
        drawRewardTracks(graphics, l, state, mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private void drawHeader(GuiGraphicsExtractor g, Layout l, BattlePassNetwork.State state, int mouseX, int mouseY) {
        boolean backHover = inside(mouseX, mouseY, l.backX, l.backY, l.backW, l.backH);
        UiTheme.fill(g, l.backX, l.backY, l.backW, l.backH, backHover ? 0xFF385EA6 : 0xFF111111);
        g.text(font, "←", l.backX + 10, l.backY + 5, 0xFFF3F3F3, false);

        HeaderLayout header = headerLayout(l, state);
        String title = state.seasonTitle().isBlank() ? "Боевой пропуск" : state.seasonTitle();
        g.text(font, fit(title, header.titleWidth), l.x + 104, l.y + 16, 0xFFF3F3F3, false);

        // Clamping keeps current non-negative and max at least 1, so the progress-fill division
        // below can never divide by zero.
        int current = Math.max(0, state.level());
        int max = Math.max(1, state.maxLevel());
        g.text(font, "УРОВЕНЬ " + current + " / " + max, header.progressX, l.y + 14,
                state.premium() ? 0xFFFFD77A : 0xFFF3F3F3, false);
        g.fill(header.progressX, l.y + 34, header.progressX + header.progressWidth, l.y + 40, 0xFF1D1D1D);
        // The product is taken in int before the division. With a width of 196 at level 12 of 40,
        // 196*12/40 gives 58.8, which is drawn as 58 px.
        int fill = header.progressWidth * Math.min(current, max) / max;
        if (fill > 0) g.fill(header.progressX, l.y + 34, header.progressX + fill, l.y + 40,
                state.premium() ? 0xFFD4A64D : 0xFF9A9A9A);
        g.text(font, fit(timerText(state), header.progressWidth), header.progressX, l.y + 47, 0xFF727272, false);

        // Hover highlighting is suppressed once premium is owned, because the button is then only
        // a "bought" label.
        boolean buyHover = !state.premium()
                && inside(mouseX, mouseY, header.buyX, header.buyY, header.buyWidth, header.buyHeight);
        String purchaseLabel = state.premium() ? "Куплено" : "Купить";
        int purchaseBackground = state.premium() ? 0xFF62676D : buyHover ? 0xFF438DD0 : 0xFF2F6FAD;
        int purchaseText = state.premium() ? 0xFFD5D7DA : 0xFFFFFFFF;
        UiTheme.fill(g, header.buyX, header.buyY, header.buyWidth, header.buyHeight, purchaseBackground);
        int labelWidth = font.width(purchaseLabel);
        g.text(font, purchaseLabel, header.buyX + (header.buyWidth - labelWidth) / 2, header.buyY + 6,
                purchaseText, false);

        // Drawn only in the wide layout; in the narrow layout the buy button sits at l.x + 104,
        // l.y + 27 and would overlap this line.
        if (!state.active() && l.width >= 560)
            g.text(font, "СЕЗОН НЕ ЗАПУЩЕН", l.x + 104, l.y + 40, 0xFFC3A66D, false);
    }

    /**
     * Chooses between two header arrangements. In the narrow layout (panel under 560 px), the buy
     * button goes under the title and the title gets 76 px; with a 400 px panel, the bar starts at
     * x + 190 and is max(80, 400 - 20 - 190) = 190 px wide. In the wide layout the bar is fixed at
     * 196 px, 222 px from the right edge, with the button 86 px before it; with a 1000 px panel,
     * buyX = x + 692 and the title width is min(210, 692 - 104 - 12) = 210.
     */
    private HeaderLayout headerLayout(Layout l, BattlePassNetwork.State state) {
        if (l.width < 560) {
            int progressX = l.x + 190;
            int progressWidth = Math.max(80, l.x + l.width - 20 - progressX);
            return new HeaderLayout(progressX, progressWidth, l.x + 104, l.y + 27, 74, 22, 76);
        }

        int progressX = l.x + l.width - 222;
        int buyX = progressX - 86;
        int titleWidth = Math.max(24, Math.min(210, buyX - (l.x + 104) - 12));
        return new HeaderLayout(progressX, 196, buyX, l.y + 27, 74, 22, titleWidth);
    }

    /**
     * Every failure, including missing desktop support, is caught and written to stderr, so a
     * click on the buy button never throws out of the input handler.
     */
    private void openStore() {
        try {
            if (!Desktop.isDesktopSupported()) {
                throw new IllegalStateException("System browser integration is unavailable");
            }
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                throw new IllegalStateException("Opening browser URLs is not supported");
            }
            desktop.browse(STORE_URI);
        } catch (Exception exception) {
            System.err.println("[XCore] Не удалось открыть магазин " + STORE_URI + ": "
                    + exception.getMessage());
        }
    }

    /**
     * The checks run in a fixed priority: inactive season, not enrolled, max level reached, paused
     * progress, and only then the countdown. Seconds are truncated: 5,430,000 ms left gives 1 h
     * and 1,830,000 / 60,000 = 30 min, shown as "1ч 30м". A deadline already in the past is
     * clamped to 0ч 0м.
     */
    private String timerText(BattlePassNetwork.State state) {
        if (!state.active()) return "Ожидание запуска";
        if (!state.enrolled()) return "Начнётся с 1-го уровня";
        if (state.level() >= state.maxLevel()) return "Максимальный уровень";
        if (state.progressPaused()) return "Прогресс начисляется только на главном сервере";
        long remaining = Math.max(0, state.nextLevelAt() - System.currentTimeMillis());
        long hours = remaining / 3_600_000L;
        long minutes = (remaining % 3_600_000L) / 60_000L;
        return "Следующий уровень: " + hours + "ч " + minutes + "м";
    }

    private void drawRewardTracks(GuiGraphicsExtractor g, Layout l, BattlePassNetwork.State state, int mouseX, int mouseY) {
        List<BattlePassNetwork.LevelReward> levels = state.levels();
        drawRowLabel(g, "БЕСПЛАТНО", l.trackX, l.freeY - 16, false);
        drawRowLabel(g, "ПРЕМИУМ", l.trackX, l.premiumY - 16, true);
        // Row labels are always drawn. An inactive season or an empty level list shows a message
        // and returns before scrollLevel is clamped or any tile is drawn.
        if (!state.active()) {
            g.text(font, state.status().isBlank() ? "Сезон ещё не запущен" : state.status(),
                    l.trackX, l.freeY + 12, 0xFFA7A7A7, false);
            return;
        }
        if (levels.isEmpty()) {
            g.text(font, "Награды пока не добавлены", l.trackX, l.freeY + 12, 0xFFA7A7A7, false);
            return;
        }
        // With a 960 px track, visibleItems gives 972 / 144 = 6 tiles, so 20 levels allow a
        // scrollLevel from 0 to 14.
        int maxScroll = Math.max(0, levels.size() - visibleItems(l));
        scrollLevel = Math.max(0, Math.min(scrollLevel, maxScroll));
        drawRewardRow(g, l, state, levels, false, mouseX, mouseY);
        drawRewardRow(g, l, state, levels, true, mouseX, mouseY);
        drawHorizontalScrollbar(g, l, levels.size());
    }

    private void drawRowLabel(GuiGraphicsExtractor g, String label, int x, int y, boolean premium) {
        g.text(font, label, x, y, premium ? 0xFFFFD77A : 0xFFBEBEBE, false);
    }

    private void drawRewardRow(GuiGraphicsExtractor g, Layout l, BattlePassNetwork.State state,
                               List<BattlePassNetwork.LevelReward> levels, boolean premium, int mouseX, int mouseY) {
        int rowY = premium ? l.premiumY : l.freeY;
        // The scissor clips tiles that are only partly inside the track to its edges; it must be
        // disabled after the loop so later drawing is not clipped.
        g.enableScissor(l.trackX, rowY, l.trackX + l.trackWidth, rowY + ITEM_HEIGHT);
        for (int i = 0; i < levels.size(); i++) {
            // This equals trackX + (i - scrollLevel) * 144; mouseClicked repeats the same formula,
            // so the two must change together.
            int x = l.trackX + i * (ITEM_WIDTH + ITEM_GAP) - scrollLevel * (ITEM_WIDTH + ITEM_GAP);
            // Tiles entirely left or right of the track are skipped, so only tiles that at least
            // partly overlap it are drawn.
            if (x + ITEM_WIDTH < l.trackX || x > l.trackX + l.trackWidth) continue;
            BattlePassNetwork.LevelReward reward = levels.get(i);
            String id = premium ? reward.premiumRewardId() : reward.freeRewardId();
            String name = premium ? reward.premiumRewardName() : reward.freeRewardName();
            boolean claimed = premium ? reward.premiumClaimed() : reward.freeClaimed();
            boolean locked = premium && !state.premium() && !claimed;
            // locked only darkens tiles for premium rewards not yet owned; whether the claim
            // button appears is decided separately by canClaim.
            boolean claimable = canClaim(reward, premium, state);
            CosmeticEntry cosmetic = CosmeticCatalog.INSTANCE.findById(id);
            // Called on every frame for each drawn tile whose id is found in the catalog.
            if (cosmetic != null) CosmeticNetwork.requestPreviewAsset(cosmetic);
            drawRewardTile(g, x, rowY, reward.level(), id, name, cosmetic, claimed, locked, claimable,
                    reward.level() == state.level(), premium,
                    inside(mouseX, mouseY, x, rowY, ITEM_WIDTH, ITEM_HEIGHT), state);
        }
        g.disableScissor();
    }

    /**
     * A reward can be claimed when it is unclaimed, the player has premium (for the premium row),
     * its level has been reached, and it has a non-blank id. The click handler checks this again
     * before sending a claim.
     */
    private boolean canClaim(BattlePassNetwork.LevelReward reward, boolean premium, BattlePassNetwork.State state) {
        String id = premium ? reward.premiumRewardId() : reward.freeRewardId();
        boolean claimed = premium ? reward.premiumClaimed() : reward.freeClaimed();
        return !claimed && (!premium || state.premium())
                && reward.level() <= state.level() && id != null && !id.isBlank();
    }

    private void drawRewardTile(GuiGraphicsExtractor g, int x, int y, int level, String rewardId, String rewardName,
                                CosmeticEntry cosmetic, boolean claimed, boolean locked,
                                boolean claimable, boolean currentLevel, boolean premium, boolean hover,
                                BattlePassNetwork.State state) {
        // Tiles are painted in layers: background, a 1 px border (the accent colour on the current
        // level), the preview or placeholder, the level badge, the name strip, the button area,
        // then the lock overlay and the claimed marker on top.
        int background = premium ? (hover ? 0xFF80602B : 0xFF62491F) : (hover ? 0xFF4A4A4D : 0xFF38383B);
        int accent = premium ? 0xFFFFD77A : 0xFFD8D8D8;
        g.fill(x, y, x + ITEM_WIDTH, y + ITEM_HEIGHT, background);
        int border = currentLevel ? accent : (premium ? 0xFF96733B : 0xFF666669);
        g.fill(x, y, x + ITEM_WIDTH, y + 1, border);
        g.fill(x, y + ITEM_HEIGHT - 1, x + ITEM_WIDTH, y + ITEM_HEIGHT, border);
        g.fill(x, y, x + 1, y + ITEM_HEIGHT, border);
        g.fill(x + ITEM_WIDTH - 1, y, x + ITEM_WIDTH, y + ITEM_HEIGHT, border);

        if (cosmetic != null && rewardPreview != null) {
            // Uses the server-provided transform for the cosmetic's category, or the default
            // transform when none is sent for it.
            BattlePassNetwork.PreviewTransform transform = state.previewSettings()
                    .getOrDefault(cosmetic.category(), BattlePassNetwork.PreviewTransform.defaults());
            // The preview area runs from y + 18 to y + 87 (ITEM_HEIGHT - 45), which is the 69 px
            // height (ITEM_HEIGHT - 63) passed to renderCardPreview. This stops the model from
            // spilling into the name strip.
            g.enableScissor(x + 3, y + 18, x + ITEM_WIDTH - 3, y + ITEM_HEIGHT - 45);
            rewardPreview.renderCardPreview(g, previewEntries(cosmetic), x + 3, y + 18, ITEM_WIDTH - 6,
                    ITEM_HEIGHT - 63, transform.offsetX(), transform.offsetY(), transform.scale(),
                    transform.rotationX(), transform.rotationY(), transform.rotationZ());
            g.disableScissor();
        } else if (rewardId != null && !rewardId.isBlank()) {
            g.fill(x + ITEM_WIDTH / 2 - 12, y + 48, x + ITEM_WIDTH / 2 + 12, y + 72, 0xFF777777);
            g.fill(x + ITEM_WIDTH / 2 - 8, y + 40, x + ITEM_WIDTH / 2 + 8, y + 48, 0xFF777777);
        } else {
            String placeholder = "—";
            int textWidth = font.width(placeholder);
            g.text(font, placeholder, x + (ITEM_WIDTH - textWidth) / 2, y + 60, 0xFF727272, false);
        }

        g.fill(x + 3, y + 3, x + 40, y + 19, 0xB8000000);
        g.text(font, Integer.toString(level), x + 9, y + 5, accent, false);

        // Display name falls back from the reward name to the raw id, and to "Пусто" when there is
        // no id.
        String name = rewardId == null || rewardId.isBlank() ? "Пусто"
                : (rewardName == null || rewardName.isBlank() ? rewardId : rewardName);
        int nameY = y + ITEM_HEIGHT - 45;
        g.fill(x + 3, nameY, x + ITEM_WIDTH - 3, y + ITEM_HEIGHT - 24, 0xD0000000);
        g.text(font, fit(name, ITEM_WIDTH - 15), x + 8, nameY + 5, 0xFFFFFFFF, false);

        // The button strip starts at y + 110 and runs to y + 129. mouseClicked tests the same
        // rectangle (x + 4, rowY + 110, width 124, height 20).
        int buttonY = y + ITEM_HEIGHT - 22;
        if (claimable) {
            int buttonColor = premium ? 0xFFB88A39 : 0xFF77777B;
            g.fill(x + 4, buttonY, x + ITEM_WIDTH - 4, y + ITEM_HEIGHT - 3, buttonColor);
            String label = "ЗАБРАТЬ";
            g.text(font, label, x + (ITEM_WIDTH - font.width(label)) / 2,
                    buttonY + 5, 0xFFFFFFFF, false);
        } else if (claimed) {
            g.fill(x + 4, buttonY, x + ITEM_WIDTH - 4, y + ITEM_HEIGHT - 3,
                    premium ? 0xFF59451F : 0xFF48484B);
            String label = "ПОЛУЧЕНО";
            g.text(font, label, x + (ITEM_WIDTH - font.width(label)) / 2,
                    buttonY + 5, 0xFFD5D5D5, false);
        } else if (rewardId != null && !rewardId.isBlank() && level > state.level()) {
            String label = "УРОВЕНЬ " + level;
            g.text(font, label, x + (ITEM_WIDTH - font.width(label)) / 2,
                    buttonY + 5, 0xFF727272, false);
        }

        // Drawn after the button and name so the translucent overlay darkens the whole card under
        // the lock.
        if (locked) {
            g.fill(x + 1, y + 1, x + ITEM_WIDTH - 1, y + ITEM_HEIGHT - 1, 0x99000000);
            drawLock(g, x + ITEM_WIDTH / 2 - 14, y + ITEM_HEIGHT / 2 - 15, accent);
        }
        if (claimed) g.fill(x + ITEM_WIDTH - 20, y + 4, x + ITEM_WIDTH - 8, y + 16, 0xFF43C96A);
    }

    /**
     * Builds the entries for a card preview: what the player wears in head, back and hand, with
     * the candidate replacing the item in its own category. The LinkedHashMap keeps that category
     * order; a category outside the three is appended last.
     */
    private List<CosmeticEntry> previewEntries(CosmeticEntry candidate) {
        Map<String, CosmeticEntry> preview = new LinkedHashMap<>();
        for (String category : List.of("head", "back", "hand")) {
            String equippedId = CosmeticSelectionStore.get(category);
            if (equippedId == null || equippedId.isBlank()) continue;
            CosmeticEntry equipped = CosmeticCatalog.INSTANCE.findById(equippedId);
            if (equipped != null) preview.put(category, equipped);
        }
        // The candidate replaces whatever is currently worn in its category.
        preview.put(candidate.category(), candidate);
        // The returned list is unmodifiable.
        return List.copyOf(preview.values());
    }

    private void drawLock(GuiGraphicsExtractor g, int x, int y, int color) {
        g.fill(x + 4, y + 11, x + 23, y + 26, color);
        g.fill(x + 7, y + 5, x + 10, y + 14, color);
        g.fill(x + 17, y + 5, x + 20, y + 14, color);
        g.fill(x + 7, y + 3, x + 20, y + 6, color);
        g.fill(x + 12, y + 15, x + 15, y + 21, 0xFF4B391C);
    }

    /**
     * Thumb width is proportional to the visible share, with a 24 px minimum. Example: track 960,
     * 6 visible, 20 total gives max(24, 960 * 6 / 20) = 288 px; at scrollLevel 7 of 14, thumbX =
     * trackX + 672 * 7 / 14 = trackX + 336.
     */
    private void drawHorizontalScrollbar(GuiGraphicsExtractor g, Layout l, int totalItems) {
        int visible = visibleItems(l);
        // No scrollbar is drawn when every tile fits.
        if (totalItems <= visible) return;
        int y = l.scrollbarY;
        int thumbWidth = Math.max(24, l.trackWidth * visible / totalItems);
        int maxScroll = Math.max(1, totalItems - visible);
        int thumbX = l.trackX + (l.trackWidth - thumbWidth) * scrollLevel / maxScroll;
        g.fill(l.trackX, y, l.trackX + l.trackWidth, y + 2, 0xFF1D1D1D);
        g.fill(thumbX, y, thumbX + thumbWidth, y + 2, 0xFFB0B0B0);
    }

    private int visibleItems(Layout l) {
        // Adding one gap to the width counts the last tile, which needs no trailing gap: (960 +
        // 12) / 144 = 6. The result is never below 1.
        return Math.max(1, (l.trackWidth + ITEM_GAP) / (ITEM_WIDTH + ITEM_GAP));
    }

    /**
     * Shortens the string one character at a time from the end until the text plus "…" fits. Null
     * or blank input gives an empty string, and a width too small for any character gives just
     * "…".
     */
    private String fit(String value, int maxWidth) {
        if (value == null || value.isBlank()) return "";
        if (font.width(value) <= maxWidth) return value;
        String ellipsis = "…";
        int end = value.length();
        while (end > 0 && font.width(value.substring(0, end) + ellipsis) > maxWidth) end--;
        return end == 0 ? ellipsis : value.substring(0, end) + ellipsis;
    }

    private Layout layout() {
        // Panel width is clamped to 320..1000 and height to 250..420. On a screen narrower than
        // 348 px the panel is wider than the screen and x becomes negative.
        int panelWidth = Math.max(320, Math.min(1000, width - 28));
        int panelHeight = Math.max(250, Math.min(420, height - 14));
        int x = (width - panelWidth) / 2;
        int y = (height - panelHeight) / 2;
        int trackX = x + 20;
        int trackWidth = panelWidth - 40;
        // Rows are fixed offsets from the panel top, independent of panel height; the scrollbar
        // sits 8 px above the panel bottom.
        int freeY = y + 80;
        int premiumY = y + 260;
        return new Layout(x, y, panelWidth, panelHeight, trackX, trackWidth, freeY, premiumY, y + panelHeight - 8,
                x + 14, y + 12, 72, 22);
    }

    /**
     * Half-open test: the right and bottom edges are outside, matching fill's exclusive end
     * coordinates.
     */
    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button is handled here; other buttons and unmatched left clicks go to the
        // superclass.
        if (event.buttonInfo().button() == 0) {
            Layout l = layout();
            if (inside(event.x(), event.y(), l.backX, l.backY, l.backW, l.backH)) {
                onClose();
                return true;
            }

            BattlePassNetwork.State state = BattlePassNetwork.state();
            HeaderLayout header = headerLayout(l, state);
            // A click on the buy button is consumed even when premium is already owned, in which
            // case nothing happens.
            if (inside(event.x(), event.y(), header.buyX, header.buyY, header.buyWidth, header.buyHeight)) {
                if (!state.premium()) openStore();
                return true;
            }
            if (state.active() && !state.levels().isEmpty()) {
                int buttonYOffset = ITEM_HEIGHT - 22;
                for (boolean premium : new boolean[] {false, true}) {
                    int rowY = premium ? l.premiumY : l.freeY;
                    // The row rectangle is tested first; then each tile's button strip is checked
                    // using the same x formula as drawRewardRow.
                    if (inside(event.x(), event.y(), l.trackX, rowY, l.trackWidth, ITEM_HEIGHT)) {
                        for (int i = 0; i < state.levels().size(); i++) {
                            BattlePassNetwork.LevelReward reward = state.levels().get(i);
                            int x = l.trackX + i * (ITEM_WIDTH + ITEM_GAP) - scrollLevel * (ITEM_WIDTH + ITEM_GAP);
                            if (inside(event.x(), event.y(), x + 4, rowY + buttonYOffset, ITEM_WIDTH - 8, 20)) {
                                // A click on a button strip is consumed even when the reward
                                // cannot be claimed, so it never falls through to super.
                                if (canClaim(reward, premium, state)) BattlePassNetwork.claimReward(reward.level(), premium);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        Layout l = layout();
        // The scroll area runs from the free row's label (freeY - 18) to the bottom of the premium
        // row, so the gap between rows also scrolls.
        boolean overTracks = inside(mouseX, mouseY, l.trackX, l.freeY - 18, l.trackWidth,
                l.premiumY + ITEM_HEIGHT - (l.freeY - 18));
        if (overTracks) {
            // Horizontal scrolling wins when present. Any non-zero amount moves exactly one tile:
            // negative moves toward higher levels, positive toward lower ones.
            double amount = horizontalAmount != 0.0 ? horizontalAmount : verticalAmount;
            if (amount != 0.0) {
                int maxScroll = Math.max(0, BattlePassNetwork.state().levels().size() - visibleItems(l));
                int direction = amount < 0.0 ? 1 : -1;
                scrollLevel = Math.max(0, Math.min(maxScroll, scrollLevel + direction));
            }
            // Scroll input over the tracks is consumed even when scrollLevel is already at a
            // limit.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // Closing returns to the screen that opened this one, rather than closing all screens.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning true marks this as a pause screen for the client.
        return true;
    }

    /**
     * All fields are absolute screen coordinates computed by layout(); back* is the back-button
     * rectangle.
     */
    private record Layout(int x, int y, int width, int height, int trackX, int trackWidth,
                          int freeY, int premiumY, int scrollbarY, int backX, int backY, int backW, int backH) {}

    /**
     * Built by headerLayout for one frame or one click; buy* is the purchase button rectangle and
     * titleWidth is the width passed to fit for the season title.
     */
    private record HeaderLayout(int progressX, int progressWidth, int buyX, int buyY,
                                int buyWidth, int buyHeight, int titleWidth) {}
}
