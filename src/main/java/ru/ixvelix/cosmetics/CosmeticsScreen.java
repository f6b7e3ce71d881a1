/*
 * Full-screen cosmetics wardrobe: a live player preview on the left and, on the right, a
 * filterable five-column card grid of catalog items with a pack dropdown, "unlocked" and
 * "equipped" toggles, category tabs and an apply button. Every frame recomputes the layout from
 * the screen size, re-validates the selection against the catalog, then draws header, preview
 * status, grid and footer, lets the base screen draw its widgets, and finally draws the tint
 * palette and pack dropdown on top. Mouse handlers rebuild the same geometry to hit-test, checking
 * open popups first. Equip, unequip and tint choices go to CosmeticNetwork, and the footer shows
 * the result as a short-lived message.
 */
package ru.ixvelix.cosmetics;

import echo.echotown.client.ui.UiTheme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class CosmeticsScreen extends Screen {
    /**
     * Twenty-four opaque RGB swatches stored without alpha; drawing ORs in 0xFF000000, and the
     * palette compares them against the item's cached colour masked to its low 24 bits. With six
     * palette columns they form exactly four rows.
     */
    private static final int[] TINT_PALETTE = {
            0xFFFFFF, 0xD9D9D9, 0x808080, 0x202020,
            0xFF5555, 0xAA0000, 0xFFAA00, 0xAA5500,
            0xFFFF55, 0xAAAA00, 0x55FF55, 0x00AA00,
            0x55FFFF, 0x00AAAA, 0x5599FF, 0x0000AA,
            0xAA55FF, 0x5500AA, 0xFF55FF, 0xAA00AA,
            0xF2C6A0, 0xC68B59, 0x8D5524, 0xE8B4B8
    };

    /**
     * Tab order here fixes each tab's position in both drawing and click hit-testing; the
     * non-"all" ids must match the collectionCategory values accepted by filteredEntries,
     * otherwise a tab shows nothing.
     */
    private static final List<TypeFilter> TYPES = List.of(
            new TypeFilter("all", "Все"),
            new TypeFilter("hats", "Шляпы"),
            new TypeFilter("backpacks", "Рюкзаки"),
            new TypeFilter("instruments", "Инструменты")
    );

    private final Screen parent;
    private CosmeticPreviewWidget playerPreview;
    /**
     * Start time in milliseconds for each label that is currently scrolling, keyed by a prefixed
     * id such as "item:" plus the entry id so different labels never share a timer; insertion
     * order is kept but not relied on.
     */
    private final Map<String, Long> marqueeStartTimes = new LinkedHashMap<>();

    /**
     * Pack id the grid is limited to; "all" disables the pack filter, and ensureSelectedEntry
     * resets it to "all" once the pack vanishes from the catalog.
     */
    private String activePack = "all";
    private String activeType = "all";
    private CosmeticEntry selectedEntry;
    /**
     * Grid scroll offset measured in whole card rows, not pixels; drawCatalogPanel clamps it to
     * the current row count each frame.
     */
    private int scrollRows;
    private String actionMessage = "";
    /**
     * Wall-clock time in milliseconds after which the footer stops showing actionMessage.
     */
    private long actionMessageUntil;
    private boolean tintPaletteOpen;
    private boolean packDropdownOpen;
    private int packDropdownScroll;
    /**
     * Top-left of the tint button that opened the palette, used by paletteLayout to position the
     * popup next to that card.
     */
    private int tintAnchorX;
    private int tintAnchorY;
    private boolean onlyUnlocked;
    private boolean onlyEquipped;
    /**
     * Geometry from the latest calculateLayout call; refreshed every frame so drawing helpers that
     * read this field match the current window size.
     */
    private Layout layout;

    public CosmeticsScreen(Screen parent) {
        super(Component.empty());
        this.parent = parent;
    }

    /**
     * Requests the catalog, then builds the preview widget with a minimum size of 110 by 140 even
     * on small screens. The widget receives previewEntries as a supplier, so it pulls the current
     * selection plus equipped items each time it needs them rather than holding a copy.
     */
    @Override
    protected void init() {
        super.init();
        CosmeticNetwork.requestCatalog();
        this.layout = calculateLayout();
        Supplier<PlayerSkin> skinLookup = minecraft.getSkinManager().createLookup(minecraft.getGameProfile(), false);
        this.playerPreview = new CosmeticPreviewWidget(
                Math.max(110, layout.characterWidth), Math.max(140, layout.characterHeight),
                skinLookup, this::previewEntries
        );
        this.playerPreview.setPosition(layout.characterX, layout.characterY);
        this.addRenderableWidget(playerPreview);
        // Picks an initial selection at once; while the catalog is still loading this returns
        // early and the per-frame call fills it in later.
        ensureSelectedEntry();
    }

    /**
     * Draws the dimmed backdrop and the right-hand panel; it computes its own layout because it
     * does not read the cached field.
     */
    public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        UiTheme.modalBackdrop(graphics, this.width, this.height);
        Layout localLayout = calculateLayout();
        UiTheme.panel(graphics, localLayout.rightX, localLayout.bodyY, localLayout.rightWidth, localLayout.bodyHeight);
    }


    /**
     * Order matters: layout and selection are refreshed before anything reads them, widgets draw
     * after the grid, and the palette and dropdown come last so they overlay everything including
     * the preview widget.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        this.layout = calculateLayout();
        ensureSelectedEntry();
        drawHeader(graphics, mouseX, mouseY);
        drawCharacterStage(graphics);
        drawCatalogPanel(graphics, mouseX, mouseY);
        drawFooter(graphics, mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        drawTintPalette(graphics, mouseX, mouseY);
        drawPackDropdownPopup(graphics, mouseX, mouseY);
    }



    private void drawHeader(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        Layout layout = this.layout;
        // The back button's label is vertically centred assuming a 9-pixel text height, the same
        // assumption used by other buttons on this screen.
        boolean hoverBack = inside(mouseX, mouseY, layout.backX, layout.backY, layout.backW, layout.backH);
        UiTheme.fill(graphics, layout.backX, layout.backY, layout.backW, layout.backH, hoverBack ? 0xFF385EA6 : 0xFF111111);
        graphics.text(this.font, "← Назад", layout.backX + 12, layout.backY + (layout.backH - 9) / 2, 0xFFF3F3F3, false);
    }

    private void drawCharacterStage(GuiGraphicsExtractor graphics) {
        Layout layout = this.layout;
        // Превью игрока рисует отдельный виджет; здесь выводим только сообщение об ошибке.
        String status = this.selectedEntry == null
                ? CosmeticCatalog.INSTANCE.getStatus()
                : CosmeticModelRenderer.getStatus(this.selectedEntry);
        if (status != null && !status.isBlank() && !status.startsWith("Модель загружена")) {
            if (status.startsWith("Ошибка")) {
                graphics.text(this.font, shorten(status, Math.max(18, layout.leftWidth / 6)), layout.leftX + 10, layout.bodyY + 26, 0xFFC3A66D, false);
            }
        }
    }

    private void drawCatalogPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        Layout layout = this.layout;
        drawPackSelector(graphics, mouseX, mouseY);
        drawCatalogFilters(graphics, mouseX, mouseY);
        drawCategoryTabs(graphics, mouseX, mouseY);

        int gridY = layout.listY;
        int gridBottom = gridY + layout.listHeight;
        UiTheme.divider(graphics, layout.rightX + 14, gridY - 7, layout.rightWidth - 28);

        List<CosmeticEntry> entries = filteredEntries();
        // The same five-column, 7-pixel-gap, 118-pixel-card geometry is rebuilt in mouseClicked
        // and mouseScrolled, so all three must change together. Example at 854x480: rightWidth 534
        // gives availableWidth 534 - 28 - 28 = 478 and cardWidth 95.
        int columns = 5;
        int gap = 7;
        int availableWidth = layout.rightWidth - 28 - gap * (columns - 1);
        int cardWidth = Math.max(1, availableWidth / columns);
        int cardHeight = 118;
        int rowStep = cardHeight + gap;
        // Ceiling division; 12 entries give 3 rows. With listHeight 232, visibleRows is (232 + 7)
        // / 125 = 1, so maxScrollRows is 2.
        int totalRows = (entries.size() + columns - 1) / columns;
        int visibleRows = Math.max(1, (layout.listHeight + gap) / rowStep);
        int maxScrollRows = Math.max(0, totalRows - visibleRows);
        // Clamping here keeps the offset valid after filters shrink the list between frames.
        this.scrollRows = Math.max(0, Math.min(this.scrollRows, maxScrollRows));

        // The scissor clips cards to the list viewport, and the loop draws one row beyond
        // visibleRows so a partially visible next row appears cut off at the bottom edge.
        graphics.enableScissor(layout.rightX + 8, gridY, layout.rightX + layout.rightWidth - 8, gridBottom);
        for (int index = 0; index < entries.size(); index++) {
            int row = index / columns - this.scrollRows;
            if (row < 0 || row >= visibleRows + 1) {
                continue;
            }
            int column = index % columns;
            int x = layout.rightX + 14 + column * (cardWidth + gap);
            int y = gridY + row * rowStep;
            CosmeticEntry entry = entries.get(index);
            drawCosmeticCard(graphics, entry, x, y, cardWidth, cardHeight, inside(mouseX, mouseY, x, y, cardWidth, cardHeight));
        }
        graphics.disableScissor();

        // The empty message picks the most specific reason in priority order: loading, then the
        // equipped filter, then the unlocked filter, then a plain empty pack.
        if (entries.isEmpty()) {
            String empty = CosmeticCatalog.INSTANCE.isLoading()
                    ? "Получаем каталог с сервера..."
                    : this.onlyEquipped
                    ? "Нет надетой косметики"
                    : this.onlyUnlocked
                    ? "Нет открытых предметов в этом наборе"
                    : "В этом наборе пока нет косметики";
            graphics.text(this.font, shorten(empty, Math.max(16, layout.rightWidth / 6)), layout.rightX + 18, gridY + 18, 0xFFA7A7A7, false);
        }

        // The scrollbar only appears when rows overflow. Example: listHeight 232, 1 of 3 rows
        // visible gives a thumb of max(24, 77) = 77 pixels; at scrollRows 1 of 2 its top sits (232
        // - 77) * 1 / 2 = 77 pixels below the list top.
        if (totalRows > visibleRows) {
            int scrollbarX = layout.rightX + layout.rightWidth - 8;
            int scrollHeight = layout.listHeight;
            int thumbHeight = Math.max(24, scrollHeight * visibleRows / Math.max(1, totalRows));
            int thumbY = gridY + (scrollHeight - thumbHeight) * this.scrollRows / Math.max(1, maxScrollRows);
            graphics.fill(scrollbarX, gridY, scrollbarX + 2, gridBottom, 0xFF1D1D1D);
            graphics.fill(scrollbarX, thumbY, scrollbarX + 2, thumbY + thumbHeight, 0xFF385EA6);
        }

    }

    private void drawPackSelector(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        Selector selector = packSelector();
        boolean hovered = inside(mouseX, mouseY, selector.x(), selector.y(), selector.width(), selector.height());
        UiTheme.fill(graphics, selector.x(), selector.y(), selector.width(), selector.height(), this.packDropdownOpen ? 0xFF1D1D1D : (hovered ? 0xFF171717 : 0xFF111111));
        graphics.text(this.font, "НАБОР", selector.x() + 8, selector.y() + 6, 0xFFA7A7A7, false);
        // The pack name gets the space between the fixed caption and the arrow, and scrolls only
        // while hovered or while the dropdown is open.
        drawScrollingText(graphics, "pack-selector:" + this.activePack, selectedPackLabel(), selector.x() + 48, selector.y() + 6, selector.width() - 70, 0xFFF3F3F3, hovered || this.packDropdownOpen);
        graphics.text(this.font, this.packDropdownOpen ? "▴" : "▾", selector.x() + selector.width() - 16, selector.y() + 5, 0xFFF3F3F3, false);
    }

    private void drawCatalogFilters(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        drawFilterToggle(graphics, unlockedToggle(), mouseX, mouseY, "Открытые", this.onlyUnlocked);
        drawFilterToggle(graphics, equippedToggle(), mouseX, mouseY, "Надетое", this.onlyEquipped);
    }

    /**
     * Draws a 12-pixel checkbox and, when selected, a green fill with a two-rectangle check mark;
     * the label is clipped to the width left after the box and padding.
     */
    private void drawFilterToggle(GuiGraphicsExtractor graphics, Selector selector, int mouseX, int mouseY, String label, boolean selected) {
        boolean hovered = inside(mouseX, mouseY, selector.x(), selector.y(), selector.width(), selector.height());
        UiTheme.fill(graphics, selector.x(), selector.y(), selector.width(), selector.height(), hovered ? 0xFF171717 : 0xFF111111);

        int boxX = selector.x() + 8;
        int boxY = selector.y() + 5;
        graphics.fill(boxX, boxY, boxX + 12, boxY + 12, 0xFF1D1D1D);
        if (selected) {
            graphics.fill(boxX + 2, boxY + 2, boxX + 10, boxY + 10, 0xFF7FA68B);
            graphics.fill(boxX + 3, boxY + 6, boxX + 5, boxY + 8, 0xFFF3F3F3);
            graphics.fill(boxX + 5, boxY + 4, boxX + 9, boxY + 6, 0xFFF3F3F3);
        }

        int textWidth = Math.max(0, selector.width() - 34);
        graphics.text(this.font, shortenToWidth(label, textWidth), boxX + 18, selector.y() + (selector.height() - 9) / 2, 0xFFF3F3F3, false);
    }

    private void drawCategoryTabs(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        Selector tabs = categoryTabs();
        int gap = 4;
        // Tab width must match the calculation in mouseClicked. Example: a strip 506 pixels wide
        // gives (506 - 3 * 4) / 4 = 123 pixels per tab, any remainder left unused at the right.
        int width = Math.max(1, (tabs.width() - gap * (TYPES.size() - 1)) / TYPES.size());
        for (int index = 0; index < TYPES.size(); index++) {
            TypeFilter type = TYPES.get(index);
            int x = tabs.x() + index * (width + gap);
            boolean selected = type.id().equals(this.activeType);
            boolean hovered = inside(mouseX, mouseY, x, tabs.y(), width, tabs.height());
            UiTheme.fill(graphics, x, tabs.y(), width, tabs.height(), selected ? 0xFF1D1D1D : (hovered ? 0xFF171717 : 0xFF111111));
            Identifier iconTexture = categoryIconTexture(type.id(), selected);
            int iconSize = 16;
            // Draws the whole 16x16 icon texture centred horizontally near the tab's top edge,
            // with the label below it.
            graphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    iconTexture,
                    x + (width - iconSize) / 2,
                    tabs.y() + 2,
                    0.0F,
                    0.0F,
                    iconSize,
                    iconSize,
                    iconSize,
                    iconSize,
                    iconSize,
                    iconSize
            );
            String label = tabLabel(type.id());
            int labelWidth = this.font.width(label);
            // Labels wider than the tab are cut by character count at about six pixels per
            // character, but never to fewer than two characters.
            if (labelWidth > width - 4) {
                label = shorten(label, Math.max(2, (width - 4) / 6));
                labelWidth = this.font.width(label);
            }
            graphics.text(this.font, label, x + (width - labelWidth) / 2, tabs.y() + 21, selected ? 0xFFF3F3F3 : 0xFF727272, false);
       }
    }

    /**
     * Lower-cases the id and replaces any character outside a-z, 0-9, slash, dot, underscore and
     * hyphen with an underscore so the result is a legal resource path; for example the selected
     * "hats" tab loads categories/hats_active.png in the xmenu namespace.
     */
    private Identifier categoryIconTexture(String id, boolean selected) {
        String safeId = id == null ? "all" : id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_");
        String state = selected ? "_active" : "";
        return Identifier.fromNamespaceAndPath("xmenu", "textures/gui/cosmetics/categories/" + safeId + state + ".png");
    }

    /**
     * Returns a shorter label than TYPES for instruments, and the "all" label for any unknown id.
     */
    private String tabLabel(String id) {
        return switch (id) {
            case "all" -> "Все";
            case "hats" -> "Шляпы";
            case "backpacks" -> "Рюкзаки";
            case "instruments" -> "Инстр.";
            default -> "Все";
        };
    }

    /**
     * Rows start at packDropdownScroll, so at most maxRows consecutive packs are shown; the
     * selected pack gets a darker row and a small green square at the right.
     */
    private void drawPackDropdownPopup(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!this.packDropdownOpen) {
            return;
        }
        List<PackOption> packs = packOptions();
        if (packs.isEmpty()) {
            return;
        }
        PackDropdownLayout dropdown = packDropdownLayout();
        UiTheme.card(graphics, dropdown.x(), dropdown.y(), dropdown.width(), dropdown.height(), true);

        int visibleRows = Math.min(dropdown.maxRows(), packs.size());
        for (int row = 0; row < visibleRows; row++) {
            int index = this.packDropdownScroll + row;
            if (index >= packs.size()) {
                break;
            }
            PackOption pack = packs.get(index);
            int y = dropdown.y() + 5 + row * dropdown.rowHeight();
            boolean selected = pack.id().equals(this.activePack);
            boolean hovered = inside(mouseX, mouseY, dropdown.x() + 4, y, dropdown.width() - 8, dropdown.rowHeight());
            if (selected || hovered) {
                UiTheme.fill(graphics, dropdown.x() + 4, y, dropdown.width() - 8, dropdown.rowHeight(), selected ? 0xFF1D1D1D : 0xFF171717);
            }
            drawScrollingText(graphics, "pack-option:" + pack.id(), pack.name(), dropdown.x() + 10, y + 4, dropdown.width() - 34, selected ? 0xFFF3F3F3 : 0xFF727272, hovered || selected);
            if (selected) {
                graphics.fill(dropdown.x() + dropdown.width() - 15, y + 6, dropdown.x() + dropdown.width() - 7, y + 14, 0xFF7FA68B);
            }
        }
    }

    /**
     * Each card layers the preview thumbnail, a dark overlay and lock icon when not owned, a
     * bottom name strip, an equipped marker in the top-left and, only for owned dyeable items, a
     * tint swatch in the top-right.
     */
    private void drawCosmeticCard(GuiGraphicsExtractor graphics, CosmeticEntry entry, int x, int y, int width, int height, boolean hovered) {
        boolean owned = CosmeticCatalog.INSTANCE.isOwned(entry.id());
        boolean equipped = CosmeticSelectionStore.isSelected(entry);
        UiTheme.card(graphics, x, y, width, height, false);

        // Called for every card drawn on every frame, so the preview asset request is repeated
        // while the card stays visible.
        CosmeticNetwork.requestPreviewAsset(entry);
        // Миниатюра показывает предмет вместе с уже надетой косметикой других категорий.
        List<CosmeticEntry> previewEntries = previewEntries(entry);
        if (this.playerPreview != null) {
            this.playerPreview.renderCardPreview(graphics, previewEntries, x + 2, y + 2, width - 4, height - 4);
        }

        if (!owned) {
            graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xA8000000);
            drawLockIcon(graphics, x + width / 2 - 6, y + height / 2 - 7);
        }

        int labelHeight = 21;
        graphics.fill(x + 2, y + height - labelHeight - 2, x + width - 2, y + height - 2, owned ? 0xB8000000 : 0xD0000000);
        // The name scrolls while the card is hovered or is the current selection; otherwise it is
        // clipped with an ellipsis.
        drawScrollingText(graphics, "item:" + entry.id(), entry.name(), x + 6, y + height - 15, width - 12, owned ? 0xFFF3F3F3 : 0xFFA7A7A7, hovered || (this.selectedEntry != null && this.selectedEntry.id().equals(entry.id())));

        if (equipped) {
            graphics.fill(x + 4, y + 4, x + 16, y + 16, 0xB0000000);
            graphics.fill(x + 6, y + 6, x + 14, y + 14, 0xFF7FA68B);
        }

        if (owned && entry.dyeable()) {
            TintButton tint = tintButtonLayout(x, y, width, height);
            int rgb = CosmeticColorCache.getLocal(entry.id());
            // The swatch border turns blue only while the palette is open for this same entry.
            graphics.fill(tint.x() - 2, tint.y() - 2, tint.x() + tint.size() + 2, tint.y() + tint.size() + 2,
                    this.tintPaletteOpen && this.selectedEntry != null && this.selectedEntry.id().equals(entry.id()) ? 0xFF4A70B8 : 0xE0000000);
            graphics.fill(tint.x(), tint.y(), tint.x() + tint.size(), tint.y() + tint.size(), rgb);
        }
    }

    private void drawLockIcon(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x + 3, y, x + 9, y + 2, 0xFFA7A7A7);
        graphics.fill(x + 2, y + 2, x + 4, y + 7, 0xFFA7A7A7);
        graphics.fill(x + 8, y + 2, x + 10, y + 7, 0xFFA7A7A7);
        graphics.fill(x, y + 6, x + 12, y + 15, 0xFFA7A7A7);
        graphics.fill(x + 5, y + 9, x + 7, y + 12, 0xFF111111);
    }

    private void drawFooter(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        Layout layout = this.layout;
        // The divider sits 8 pixels above a band 55 pixels from the body's bottom, just above the
        // apply button placed 52 pixels from the bottom.
        int footerY = layout.bodyY + layout.bodyHeight - 55;
        UiTheme.divider(graphics, layout.rightX + 14, footerY - 8, layout.rightWidth - 28);

        boolean owned = this.selectedEntry != null && CosmeticCatalog.INSTANCE.isOwned(this.selectedEntry.id());
        // Both flags are false when nothing is selected, so the button then reads as unavailable
        // with a dark fill and grey text.
        boolean equipped = owned && CosmeticSelectionStore.isSelected(this.selectedEntry);
        boolean hoverApply = inside(mouseX, mouseY, layout.applyX, layout.applyY, layout.applyW, layout.applyH);
        UiTheme.fill(graphics, layout.applyX, layout.applyY, layout.applyW, layout.applyH,
                !owned ? 0xFF111111 : (equipped ? 0xFF101713 : (hoverApply ? 0xFF385EA6 : 0xFF10182A)));

        String action = !owned ? "Недоступно" : (equipped ? "Снять" : "Надеть");
        int textWidth = this.font.width(action);
        graphics.text(this.font, action, layout.applyX + (layout.applyW - textWidth) / 2, layout.applyY + (layout.applyH - 9) / 2, owned ? 0xFFF3F3F3 : 0xFF727272, false);

        // The message is kept but hidden once its deadline passes, and replaced by the next
        // action.
        if (!this.actionMessage.isBlank() && this.actionMessageUntil > System.currentTimeMillis()) {
            graphics.text(this.font, shorten(this.actionMessage, Math.max(18, layout.rightWidth / 6)), layout.rightX + 14, layout.bodyY + layout.bodyHeight - 14, 0xFF727272, false);
        }
    }

    /**
     * The button is a 14-pixel square inset 8 pixels from the card's top-right corner;
     * mouseClicked hit-tests it with the same 2-pixel border drawn around it.
     */
    private TintButton tintButtonLayout(int x, int y, int width, int height) {
        int size = 14;
        return new TintButton(x + width - size - 8, y + 8, size);
    }

    /**
     * Six swatches of 16 pixels with 4-pixel gaps give a 132-pixel-wide popup; four rows plus a
     * 24-pixel title band give 108 pixels of height.
     */
    private PaletteLayout paletteLayout() {
        int columns = 6;
        int swatch = 16;
        int gap = 4;
        int paletteWidth = 8 + columns * swatch + (columns - 1) * gap + 8;
        int rows = (TINT_PALETTE.length + columns - 1) / columns;
        int paletteHeight = 24 + rows * swatch + (rows - 1) * gap + 8;
        // Horizontally the popup's right edge lands 18 pixels right of the anchor, 4 pixels past
        // the 14-pixel button, then is clamped to stay 6 pixels inside the screen.
        int x = Math.max(6, Math.min(this.width - paletteWidth - 6, this.tintAnchorX - paletteWidth + 18));
        int y = this.tintAnchorY - paletteHeight - 8;
        // The popup opens above the button; when that would leave less than 6 pixels at the top it
        // flips to 20 pixels below the anchor instead, limited by the screen's bottom edge.
        if (y < 6) {
            y = Math.min(this.height - paletteHeight - 6, this.tintAnchorY + 20);
        }
        return new PaletteLayout(x, y, paletteWidth, paletteHeight, columns, swatch, gap);
    }

    /**
     * Draws nothing unless the palette is open for an owned dyeable selection, the same condition
     * mouseClicked uses before hit-testing swatches.
     */
    private void drawTintPalette(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!this.tintPaletteOpen || this.selectedEntry == null || !this.selectedEntry.dyeable() || !CosmeticCatalog.INSTANCE.isOwned(this.selectedEntry.id())) {
            return;
        }
        PaletteLayout layout = paletteLayout();
        UiTheme.card(graphics, layout.x(), layout.y(), layout.width(), layout.height(), true);
        graphics.text(this.font, "ЦВЕТ ПРЕДМЕТА", layout.x() + 8, layout.y() + 7, 0xFFF3F3F3, false);

        int current = CosmeticColorCache.getLocal(this.selectedEntry.id()) & 0x00FFFFFF;
        for (int index = 0; index < TINT_PALETTE.length; index++) {
            int column = index % layout.columns();
            int row = index / layout.columns();
            int x = layout.x() + 8 + column * (layout.swatch() + layout.gap());
            int y = layout.y() + 22 + row * (layout.swatch() + layout.gap());
            int rgb = TINT_PALETTE[index];
            // The current colour is masked to 24 bits so it can equal the alpha-free palette
            // values; that swatch gets a blue frame.
            boolean selected = rgb == current;
            graphics.fill(x - 1, y - 1, x + layout.swatch() + 1, y + layout.swatch() + 1, selected ? 0xFF4A70B8 : 0xFF1D1D1D);
            graphics.fill(x, y, x + layout.swatch(), y + layout.swatch(), 0xFF000000 | rgb);
            // A hovered swatch gets a one-pixel white outline drawn as four thin rectangles.
            if (inside(mouseX, mouseY, x, y, layout.swatch(), layout.swatch())) {
                graphics.fill(x, y, x + layout.swatch(), y + 1, 0xFFFFFFFF);
                graphics.fill(x, y + layout.swatch() - 1, x + layout.swatch(), y + layout.swatch(), 0xFFFFFFFF);
                graphics.fill(x, y, x + 1, y + layout.swatch(), 0xFFFFFFFF);
                graphics.fill(x + layout.swatch() - 1, y, x + layout.swatch(), y + layout.swatch(), 0xFFFFFFFF);
            }
        }
    }

    /**
     * The pack selector, filter toggles at 54 and tabs at 82 are stacked below the body top; the
     * tabs end at 117, and the grid starts at 125 with its divider at 118.
     */
    private Selector packSelector() {
        return new Selector(this.layout.rightX + 14, this.layout.bodyY + 26, Math.max(1, this.layout.rightWidth - 28), 22);
    }

    private Selector unlockedToggle() {
        int x = this.layout.rightX + 14;
        int y = this.layout.bodyY + 54;
        int availableWidth = Math.max(2, this.layout.rightWidth - 28);
        // The two toggles split the row with an 8-pixel gap between them.
        int width = Math.max(1, (availableWidth - 8) / 2);
        return new Selector(x, y, width, 22);
    }

    /**
     * Extends to the right padding instead of reusing the left width, so an odd leftover pixel
     * goes to this toggle: with 507 pixels available the left is 249 wide and this one 250.
     */
    private Selector equippedToggle() {
        Selector unlocked = unlockedToggle();
        int x = unlocked.x() + unlocked.width() + 8;
        int right = this.layout.rightX + this.layout.rightWidth - 14;
        return new Selector(x, unlocked.y(), Math.max(1, right - x), 22);
    }


    private Selector categoryTabs() {
        return new Selector(this.layout.rightX + 14, this.layout.bodyY + 82, this.layout.rightWidth - 28, 35);
    }

    /**
     * Height is rows times 19 plus 10 pixels of padding for at most seven rows. The popup is at
     * least 160 pixels wide but no wider than the panel minus 20, and is clamped to keep 4 pixels
     * from the screen's edges and to fit above the bottom.
     */
    private PackDropdownLayout packDropdownLayout() {
        Selector selector = packSelector();
        int maxRows = 7;
        int rows = Math.min(maxRows, packOptions().size());
        int rowHeight = 19;
        int dropdownWidth = Math.min(Math.max(160, selector.width()), this.layout.rightWidth - 20);
        int x = Math.max(4, Math.min(selector.x(), this.width - dropdownWidth - 4));
        int y = Math.max(4, Math.min(selector.y() + selector.height() + 4, this.height - rows * rowHeight - 12));
        return new PackDropdownLayout(x, y, dropdownWidth, rows * rowHeight + 10, rowHeight, maxRows);
    }

    /**
     * "all" always comes first; then each pack id appears once, in case-insensitive pack-name
     * order, named by the first entry seen for it in that sorted order.
     */
    private List<PackOption> packOptions() {
        Map<String, String> packs = new LinkedHashMap<>();
        packs.put("all", "Все наборы");
        CosmeticCatalog.INSTANCE.getEntries().stream()
                .sorted(Comparator.comparing(CosmeticEntry::packName, String.CASE_INSENSITIVE_ORDER))
                .forEach(entry -> packs.putIfAbsent(entry.packId(), entry.packName()));
        return packs.entrySet().stream().map(entry -> new PackOption(entry.getKey(), entry.getValue())).toList();
    }

    /**
     * Falls back to the all-packs label when the active id has no matching option.
     */
    private String selectedPackLabel() {
        return packOptions().stream()
                .filter(pack -> pack.id().equals(this.activePack))
                .map(PackOption::name)
                .findFirst()
                .orElse("Все наборы");
    }

    /**
     * Keeps the selection when it is still in the filtered list, replacing it with the catalog's
     * current object for that id so refreshed data is used; otherwise selects the first filtered
     * entry, or null when the list is empty.
     */
    private void ensureSelectedEntry() {
        // Пока каталог загружается, набор и выбранный предмет не трогаем.
        if (CosmeticCatalog.INSTANCE.isLoading()) {
            return;
        }

        // Если выбранного набора больше нет в каталоге, возвращаемся ко всем наборам.
        if (!"all".equals(this.activePack) && packOptions().stream().noneMatch(pack -> pack.id().equals(this.activePack))) {
            // Scroll resets too, because the row offset belonged to the old pack's list.
            this.activePack = "all";
            this.scrollRows = 0;
        }

        List<CosmeticEntry> entries = filteredEntries();
        if (this.selectedEntry != null) {
            CosmeticEntry refreshed = entries.stream()
                    .filter(entry -> entry.id().equals(this.selectedEntry.id()))
                    .findFirst()
                    .orElse(null);
            if (refreshed != null) {
                this.selectedEntry = refreshed;
                return;
            }
        }
        this.selectedEntry = entries.stream().findFirst().orElse(null);
    }

    /**
     * Only entries in the three collection categories are ever listed; the remaining filters apply
     * in turn, and the result is sorted by pack name, then category, then item name, with name
     * comparisons ignoring case.
     */
    private List<CosmeticEntry> filteredEntries() {
        List<CosmeticEntry> result = new ArrayList<>();
        for (CosmeticEntry entry : CosmeticCatalog.INSTANCE.getEntries()) {
            String category = entry.collectionCategory();
            if (!"hats".equals(category) && !"backpacks".equals(category) && !"instruments".equals(category)) {
                continue;
            }
            if (!"all".equals(this.activePack) && !this.activePack.equals(entry.packId())) {
                continue;
            }
            if (!"all".equals(this.activeType) && !this.activeType.equals(category)) {
                continue;
            }
            if (this.onlyUnlocked && !CosmeticCatalog.INSTANCE.isOwned(entry.id())) {
                continue;
            }
            if (this.onlyEquipped && !CosmeticSelectionStore.isSelected(entry)) {
                continue;
            }
            result.add(entry);
        }
        result.sort(Comparator.comparing(CosmeticEntry::packName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(CosmeticEntry::collectionCategory)
                .thenComparing(CosmeticEntry::name, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    private List<CosmeticEntry> previewEntries() {
        return previewEntries(this.selectedEntry);
    }


    /**
     * Gathers the saved selection for each of the head, back and hand slots, skipping blank ids
     * and ids the catalog no longer knows. The candidate is stored under its own category,
     * replacing the saved item with the same key, and the returned list is immutable and in slot
     * order.
     */
    private List<CosmeticEntry> previewEntries(CosmeticEntry selectedForPreview) {
        Map<String, CosmeticEntry> result = new LinkedHashMap<>();
        for (String category : List.of("head", "back", "hand")) {
            String savedId = CosmeticSelectionStore.get(category);
            if (savedId.isBlank()) {
                continue;
            }
            CosmeticEntry saved = CosmeticCatalog.INSTANCE.findById(savedId);
            if (saved != null) {
                result.put(category, saved);
            }
        }
        // Кандидат заменяет надетый предмет своей категории только в превью.
        if (selectedForPreview != null) {
            result.put(selectedForPreview.category(), selectedForPreview);
        }
        return List.copyOf(result.values());
    }


    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the primary button is handled here; other buttons fall straight to the base screen.
        if (event.buttonInfo().button() != 0) {
            return super.mouseClicked(event, doubleClick);
        }
        double mouseX = event.x();
        double mouseY = event.y();
        Layout layout = calculateLayout();

        // Open popups are checked first because they are drawn on top. A click inside a popup is
        // always consumed, even between rows; a click outside only closes it and then falls
        // through to the controls below.
        if (this.packDropdownOpen) {
            PackDropdownLayout dropdown = packDropdownLayout();
            if (inside(mouseX, mouseY, dropdown.x(), dropdown.y(), dropdown.width(), dropdown.height())) {
                List<PackOption> packs = packOptions();
                for (int row = 0; row < dropdown.maxRows(); row++) {
                    int index = this.packDropdownScroll + row;
                    if (index >= packs.size()) {
                        break;
                    }
                    int y = dropdown.y() + 5 + row * dropdown.rowHeight();
                    if (inside(mouseX, mouseY, dropdown.x() + 4, y, dropdown.width() - 8, dropdown.rowHeight())) {
                        // Choosing a pack resets grid scroll, closes both popups and re-picks the
                        // selection against the new pack.
                        this.activePack = packs.get(index).id();
                        this.scrollRows = 0;
                        this.packDropdownOpen = false;
                        this.tintPaletteOpen = false;
                        ensureSelectedEntry();
                        return true;
                    }
                }
                return true;
            }
            this.packDropdownOpen = false;
        }

        // The same guard as drawTintPalette, so only a visible palette can absorb the click.
        if (this.tintPaletteOpen && this.selectedEntry != null && this.selectedEntry.dyeable() && CosmeticCatalog.INSTANCE.isOwned(this.selectedEntry.id())) {
            PaletteLayout palette = paletteLayout();
            if (inside(mouseX, mouseY, palette.x(), palette.y(), palette.width(), palette.height())) {
                for (int index = 0; index < TINT_PALETTE.length; index++) {
                    int column = index % palette.columns();
                    int row = index / palette.columns();
                    int x = palette.x() + 8 + column * (palette.swatch() + palette.gap());
                    int y = palette.y() + 22 + row * (palette.swatch() + palette.gap());
                    if (inside(mouseX, mouseY, x, y, palette.swatch(), palette.swatch())) {
                        int rgb = TINT_PALETTE[index];
                        // The returned flag only says whether the request was sent; the message
                        // stays for 2.5 seconds.
                        boolean sent = CosmeticNetwork.setTintColor(this.selectedEntry, rgb);
                        this.actionMessage = sent ? "Цвет отправлен серверу" : "Не удалось отправить цвет серверу";
                        this.actionMessageUntil = System.currentTimeMillis() + 2500L;
                        this.tintPaletteOpen = false;
                        return true;
                    }
                }
                return true;
            }
            this.tintPaletteOpen = false;
        }

        if (inside(mouseX, mouseY, layout.backX, layout.backY, layout.backW, layout.backH)) {
            onClose();
            return true;
        }

        Selector packSelector = packSelector();
        if (inside(mouseX, mouseY, packSelector.x(), packSelector.y(), packSelector.width(), packSelector.height())) {
            // Toggling the dropdown closes the tint palette so at most one popup is open.
            this.packDropdownOpen = !this.packDropdownOpen;
            this.tintPaletteOpen = false;
            return true;
        }

        Selector unlockedFilter = unlockedToggle();
        if (inside(mouseX, mouseY, unlockedFilter.x(), unlockedFilter.y(), unlockedFilter.width(), unlockedFilter.height())) {
            this.onlyUnlocked = !this.onlyUnlocked;
            this.scrollRows = 0;
            ensureSelectedEntry();
            return true;
        }

        Selector equippedFilter = equippedToggle();
        if (inside(mouseX, mouseY, equippedFilter.x(), equippedFilter.y(), equippedFilter.width(), equippedFilter.height())) {
            this.onlyEquipped = !this.onlyEquipped;
            this.scrollRows = 0;
            ensureSelectedEntry();
            return true;
        }

        Selector tabs = categoryTabs();
        int tabGap = 4;
        // Must stay in step with drawCategoryTabs so clicks land on the tab that is drawn there.
        int tabWidth = Math.max(1, (tabs.width() - tabGap * (TYPES.size() - 1)) / TYPES.size());
        for (int index = 0; index < TYPES.size(); index++) {
            int x = tabs.x() + index * (tabWidth + tabGap);
            if (inside(mouseX, mouseY, x, tabs.y(), tabWidth, tabs.height())) {
                this.activeType = TYPES.get(index).id();
                this.scrollRows = 0;
                this.tintPaletteOpen = false;
                ensureSelectedEntry();
                return true;
            }
        }

        // Equipped items are unequipped by clearing their category slot, others are equipped. The
        // click is consumed even when nothing is selected or the item is not owned, and the
        // message lasts 3.5 seconds.
        if (inside(mouseX, mouseY, layout.applyX, layout.applyY, layout.applyW, layout.applyH)) {
            if (this.selectedEntry != null && CosmeticCatalog.INSTANCE.isOwned(this.selectedEntry.id())) {
                boolean equipped = CosmeticSelectionStore.isSelected(this.selectedEntry);
                boolean sent = equipped
                        ? CosmeticNetwork.clearSelection(this.selectedEntry.category())
                        : CosmeticNetwork.setSelection(this.selectedEntry);
                this.actionMessage = sent
                        ? (equipped
                        ? "Запрос на снятие отправлен серверу"
                        : "Запрос на экипировку отправлен серверу")
                        : "Нет соединения с XCosmetics";
                this.actionMessageUntil = System.currentTimeMillis() + 3500L;
                return true;
            }
            return true;
        }

        List<CosmeticEntry> entries = filteredEntries();
        int columns = 5;
        int gap = 7;
        int availableWidth = layout.rightWidth - 28 - gap * (columns - 1);
        int cardWidth = Math.max(1, availableWidth / columns);
        int cardHeight = 118;
        int rowStep = cardHeight + gap;
        // Rows scrolled above the top are skipped, and the pointer must also be inside the list
        // viewport, so parts of cards clipped by the scissor cannot be clicked.
        for (int index = 0; index < entries.size(); index++) {
            int row = index / columns - this.scrollRows;
            int column = index % columns;
            int x = layout.rightX + 14 + column * (cardWidth + gap);
            int y = layout.listY + row * rowStep;
            if (row < 0 || !inside(mouseX, mouseY, layout.rightX + 8, layout.listY, layout.rightWidth - 16, layout.listHeight) || !inside(mouseX, mouseY, x, y, cardWidth, cardHeight)) {
                continue;
            }
            CosmeticEntry clicked = entries.get(index);
            // The tint button is checked first so clicking it opens the palette anchored to this
            // card instead of only selecting the card.
            if (CosmeticCatalog.INSTANCE.isOwned(clicked.id()) && clicked.dyeable()) {
                TintButton tint = tintButtonLayout(x, y, cardWidth, cardHeight);
                if (inside(mouseX, mouseY, tint.x() - 2, tint.y() - 2, tint.size() + 4, tint.size() + 4)) {
                    this.selectedEntry = clicked;
                    this.tintAnchorX = tint.x();
                    this.tintAnchorY = tint.y();
                    this.tintPaletteOpen = true;
                    return true;
                }
            }
            // Locked items still become the selection so the preview can show them, but the footer
            // explains they are locked.
            if (!CosmeticCatalog.INSTANCE.isOwned(clicked.id())) {
                this.selectedEntry = clicked;
                this.tintPaletteOpen = false;
                this.actionMessage = "Предмет заблокирован — доступ выдаёт администрация";
                this.actionMessageUntil = System.currentTimeMillis() + 2500L;
                return true;
            }
            this.selectedEntry = clicked;
            this.tintPaletteOpen = false;
            return true;
        }

        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        Layout layout = calculateLayout();
        if (this.packDropdownOpen) {
            PackDropdownLayout dropdown = packDropdownLayout();
            if (inside(mouseX, mouseY, dropdown.x(), dropdown.y(), dropdown.width(), dropdown.height())) {
                // Dropdown scroll is limited so the last page still shows maxRows packs; a list of
                // 10 packs can scroll 3 rows.
                int maxScroll = Math.max(0, packOptions().size() - dropdown.maxRows());
                this.packDropdownScroll = Math.max(0, Math.min(maxScroll, this.packDropdownScroll + (verticalAmount < 0 ? 1 : -1)));
                return true;
            }
        }
        // Recomputes the row counts the same way drawCatalogPanel does, so the clamp here agrees
        // with the one applied while drawing.
        if (inside(mouseX, mouseY, layout.rightX + 8, layout.listY, layout.rightWidth - 16, layout.listHeight)) {
            List<CosmeticEntry> entries = filteredEntries();
            int columns = 5;
            int totalRows = (entries.size() + columns - 1) / columns;
            int cardHeight = 118;
            int gap = 7;
            int visibleRows = Math.max(1, (layout.listHeight + gap) / (cardHeight + gap));
            int maxScroll = Math.max(0, totalRows - visibleRows);
            this.scrollRows = Math.max(0, Math.min(maxScroll, this.scrollRows + (verticalAmount < 0 ? 1 : -1)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Clears marquee timers and releases the renderer's models when the screen goes away.
     */
    @Override
    public void removed() {
        marqueeStartTimes.clear();
        CosmeticModelRenderer.releaseAll();
        super.removed();
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing all screens.
        this.minecraft.gui.setScreen(parent);
    }

    public boolean isPauseScreen() {
        return true;
    }



    /**
     * Derives all geometry from the screen size. Example at 854x480: margins 16 and 12, body at y
     * 24 with height 438, left column 274 wide, right panel at x 306 and 534 wide, list at y 149
     * and 232 tall, and a 104 by 30 apply button at (722, 410).
     */
    private Layout calculateLayout() {
        int outerX = Math.min(16, Math.max(6, this.width / 40));
        int outerY = Math.min(16, Math.max(6, this.height / 40));
        int outerWidth = Math.max(1, this.width - outerX * 2);
        int outerHeight = Math.max(1, this.height - outerY * 2);
        int panelX = outerX;
        int panelY = outerY;
        int panelWidth = outerWidth;
        int panelHeight = outerHeight;
        int bodyY = panelY + 12;
        int bodyHeight = Math.max(150, panelHeight - 18);
        int contentGap = 14;
        // The left column takes about 34 percent but at least 140 pixels, then is capped so the
        // right panel keeps at least 250; on very narrow screens the minimums win and the panels
        // can run past the screen edge.
        int leftWidth = Math.max(140, (panelWidth - contentGap) * 34 / 100);
        leftWidth = Math.min(leftWidth, Math.max(120, panelWidth - contentGap - 250));
        int rightWidth = Math.max(250, panelWidth - leftWidth - contentGap);
        int leftX = panelX + 2;
        int rightX = leftX + leftWidth + contentGap;
        int characterX = leftX + 4;
        int characterY = bodyY + 40;
        int characterWidth = leftWidth - 8;
        int characterHeight = Math.max(130, bodyHeight - 124);
        int listY = bodyY + 125;
        int listHeight = Math.max(48, bodyHeight - 206);
        int applyW = Math.max(76, Math.min(104, rightWidth / 3));
        int applyH = 30;
        int applyX = rightX + rightWidth - 14 - applyW;
        int applyY = bodyY + bodyHeight - 52;
        int backW = 84, backH = 27;
        int backX = panelX + panelWidth - backW - 6;
        int backY = panelY + 8;
        return new Layout(panelX, panelY, panelWidth, panelHeight, bodyY, bodyHeight, leftX, leftWidth, rightX, rightWidth, characterX, characterY, characterWidth, characterHeight, listY, listHeight, applyX, applyY, applyW, applyH, backX, backY, backW, backH);
    }

    /**
     * Edges are inclusive, so a point on the right or bottom border still counts as inside.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * Text that fits is drawn as is, and inactive text that is too long gets an ellipsis; both
     * drop the timer so scrolling restarts from the left next time. Active overflowing text pauses
     * 700 ms, scrolls at 28 pixels per second, then pauses 700 ms at the end.
     */
    private void drawScrollingText(GuiGraphicsExtractor graphics, String key, String value, int x, int y, int maxWidth, int color, boolean active) {
        if (value == null || value.isEmpty() || maxWidth <= 0) {
            this.marqueeStartTimes.remove(key);
            return;
        }

        int fullWidth = this.font.width(value);
        if (fullWidth <= maxWidth) {
            this.marqueeStartTimes.remove(key);
            graphics.text(this.font, value, x, y, color, false);
            return;
        }

        if (!active) {
            this.marqueeStartTimes.remove(key);
            graphics.text(this.font, shortenToWidth(value, maxWidth), x, y, color, false);
            return;
        }

        long now = System.currentTimeMillis();
        long start = this.marqueeStartTimes.computeIfAbsent(key, ignored -> now);
        int overflow = fullWidth - maxWidth;
        long delay = 700L;
        double speed = 28.0;
        // Example: 56 pixels of overflow scroll in ceil(56000 / 28) = 2000 ms, giving a 3400 ms
        // cycle; at phase 1700 the offset is 1000 * 28 / 1000 = 28 pixels. Scrolling takes at
        // least 500 ms even for small overflows.
        long scrollDuration = Math.max(500L, (long) Math.ceil((overflow * 1000.0) / speed));
        long cycle = delay + scrollDuration + delay;
        long phase = Math.max(0L, now - start) % cycle;
        double offset;
        if (phase <= delay) {
            offset = 0.0;
        } else if (phase < delay + scrollDuration) {
            offset = ((phase - delay) * speed) / 1000.0;
        } else {
            offset = overflow;
        }
        int drawX = x - Math.min(overflow, (int) Math.round(offset));

        // The scissor covers one extra pixel above and below the text so glyph edges are not cut.
        graphics.enableScissor(x, y - 1, x + maxWidth, y + this.font.lineHeight + 1);
        graphics.text(this.font, value, drawX, y, color, false);
        int gap = 18;
        int secondX = drawX + fullWidth + gap;
        if (secondX < x + maxWidth) {
            graphics.text(this.font, value, secondX, y, color, false);
        }
        graphics.disableScissor();
    }

    /**
     * Removes characters from the end until the remaining prefix plus an ellipsis fits the pixel
     * width; when even the ellipsis alone does not fit, the result is empty.
     */
    private String shortenToWidth(String value, int maxWidth) {
        if (value == null || maxWidth <= 0) {
            return "";
        }
        if (this.font.width(value) <= maxWidth) {
            return value;
        }
        String suffix = "…";
        int end = value.length();
        while (end > 0 && this.font.width(value.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        if (end == 0 && this.font.width(suffix) > maxWidth) {
            return "";
        }
        return value.substring(0, end) + suffix;
    }

    /**
     * Counts characters, not pixels: strings longer than maxLength keep maxLength - 1 characters
     * plus an ellipsis, with at least one character, so "Инструменты" with a limit of 5 becomes
     * "Инст…".
     */
    private String shorten(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        if (value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, Math.max(1, maxLength - 1)) + "…";
    }

    private record TypeFilter(String id, String name) {}
    private record PackOption(String id, String name) {}
    private record Selector(int x, int y, int width, int height) {}
    private record TintButton(int x, int y, int size) {}
    private record PaletteLayout(int x, int y, int width, int height, int columns, int swatch, int gap) {}
    private record PackDropdownLayout(int x, int y, int width, int height, int rowHeight, int maxRows) {}
    private record Layout(int panelX, int panelY, int panelWidth, int panelHeight, int bodyY, int bodyHeight,
                          int leftX, int leftWidth, int rightX, int rightWidth,
                          int characterX, int characterY, int characterWidth, int characterHeight,
                          int listY, int listHeight,
                          int applyX, int applyY, int applyW, int applyH,
                          int backX, int backY, int backW, int backH) {}
}
