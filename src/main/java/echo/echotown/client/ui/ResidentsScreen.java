/*
 * Shows a town's residents as a scrollable grid of cards inside a modal panel, built from the
 * ResidentsModel given at construction. init works out the panel and grid geometry and adds the
 * buttons; in owner view it also adds the city tabs and an invite button and moves the grid down.
 * Rendering draws the subtitle, the visible cards, a scrollbar and an optional context menu.
 * mouseClicked, mouseScrolled and residentAt use the same card-width and row-pitch formulas as
 * drawing, so hit-testing matches what is on screen. The scroll offset and the selected resident
 * are state shared between drawing and input, and server actions go out as plain strings through
 * EchoTownClient.send.
 */
package echo.echotown.client.ui;

import echo.echotown.client.EchoTownClient;
import echo.echotown.client.net.UiProtocol;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class ResidentsScreen extends EchoTownScreen {
    private final UiProtocol.ResidentsModel model;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int gridX;
    private int gridY;
    private int gridW;
    private int gridH;
    private int columns;
    /**
     * Card height; with gap it gives a row pitch of 66 px, which drawing, scrolling and
     * hit-testing all divide by.
     */
    private int rowH = 58;
    private int gap = 8;
    /**
     * Number of whole rows scrolled past the top; it is clamped to 0..totalRows-visibleRows on
     * every draw and on every scroll.
     */
    private int scrollRows;
    /**
     * Resident whose action menu is open, or null when the menu is closed; contextX and contextY
     * hold the menu's top-left corner in screen coordinates.
     */
    private UiProtocol.Resident contextResident;
    private int contextX;
    private int contextY;
    private int contextW = 154;
    private int contextH = 42;

    public ResidentsScreen(UiProtocol.ResidentsModel model) {
        super(Component.literal("Жители города"));
        this.model = model;
    }

    @Override
    protected void init() {
        UiLayout.Box panel = UiLayout.window(this.width, this.height);
        this.panelX = panel.x();
        this.panelY = panel.y();
        this.panelW = panel.w();
        this.panelH = panel.h();

        this.addRenderableWidget(new ColorButton(this.panelX + 20, this.panelY + 16, 74, 24, "Назад", "",
                () -> EchoTownClient.send("PROFILE_BACK")));

        if (this.model.ownerView()) {
            for (TabButton tab : CityTabs.create(this.panelX, this.panelY, this.panelW, CityTabs.Tab.RESIDENTS)) {
                this.addRenderableWidget(tab);
            }
            this.addRenderableWidget(new ColorButton(this.panelX + this.panelW - 108, this.panelY + 16, 88, 24,
                    "Пригласить", "", () -> EchoTownClient.send("RESIDENT_ADD")));
        }

        this.gridX = this.panelX + 20;
        // Owner view needs a taller header for the tab track and for the subtitle at panelY+82, so
        // the grid starts lower and loses more height.
        this.gridY = this.panelY + (this.model.ownerView() ? 104 : 74);
        this.gridW = this.panelW - 40;
        this.gridH = this.panelH - (this.model.ownerView() ? 126 : 90);
        // Column count follows the usable width: a gridW of 600 gives 3 columns, 400 gives 2 and
        // 300 gives 1.
        this.columns = this.gridW >= 570 ? 3 : this.gridW >= 390 ? 2 : 1;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        UiTheme.modalBackdrop(g, this.width, this.height);
        UiTheme.modal(g, this.panelX, this.panelY, this.panelW, this.panelH);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (this.model.ownerView()) {
            CityTabs.renderTrack(g, this.panelX, this.panelY, this.panelW);
        }
        // Subtitle shows the town name and used versus total member slots, for example "Town  •  4
        // / 10".
        String subtitle = this.model.townName() + "  •  " + this.model.residents().size() + " / " + this.model.memberSlots();
        int subtitleY = this.panelY + (this.model.ownerView() ? 82 : 49);
        // Text is cut to roughly one character per 7 px of panel width, and never to fewer than 24
        // characters.
        g.text(this.font, UiKit.shorten(subtitle, Math.max(24, this.panelW / 7)), this.panelX + 20, subtitleY, UiTheme.TEXT_MUTED, false);
        this.drawResidents(g, mouseX, mouseY);
        this.drawContextMenu(g, mouseX, mouseY);
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    private void drawResidents(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        List<UiProtocol.Resident> residents = this.model.residents();
        // Splits the grid width evenly after removing the gaps between columns, for example gridW
        // 600 with 3 columns gives (600 - 16) / 3 = 194.
        int cardW = (this.gridW - this.gap * (this.columns - 1)) / this.columns;
        // Whole rows that fit, for example gridH 300 / 66 = 4; at least 1, so the scroll math
        // never divides by zero.
        int visibleRows = Math.max(1, this.gridH / (this.rowH + this.gap));
        // Ceiling division, so 7 residents in 3 columns make 3 rows; an empty list still counts as
        // 1 row, which keeps maxScroll at 0.
        int totalRows = Math.max(1, (residents.size() + this.columns - 1) / this.columns);
        int maxScroll = Math.max(0, totalRows - visibleRows);
        // Re-clamped here because init may have resized the grid since the last scroll, leaving a
        // stored offset past the new maximum.
        this.scrollRows = Math.max(0, Math.min(this.scrollRows, maxScroll));

        // The scissor clips the extra, partly visible row at the bottom to the grid box.
        g.enableScissor(this.gridX, this.gridY, this.gridX + this.gridW, this.gridY + this.gridH);
        for (int i = 0; i < residents.size(); i++) {
            int absoluteRow = i / this.columns;
            int row = absoluteRow - this.scrollRows;
            // One row past visibleRows is still drawn so that a row cut by the grid's bottom edge
            // shows its upper part.
            if (row < 0 || row >= visibleRows + 1) {
                continue;
            }
            int col = i % this.columns;
            int x = this.gridX + col * (cardW + this.gap);
            int y = this.gridY + row * (this.rowH + this.gap);
            if (y + this.rowH < this.gridY || y > this.gridY + this.gridH) {
                continue;
            }
            UiProtocol.Resident resident = residents.get(i);
            boolean hovered = inside(mouseX, mouseY, x, y, cardW, this.rowH);
            UiTheme.card(g, x, y, cardW, this.rowH, hovered);

            int head = 38;
            int hx = x + 12;
            int hy = y + 10;
            UiTheme.fill(g, hx, hy, head, head, UiTheme.PANEL_SOFT);
            ResidentHeadCache.draw(g, resident.uuid(), hx, hy, head);
            // Small online-status square in the bottom-right corner of the head image.
            g.fill(hx + head - 7, hy + head - 7, hx + head - 2, hy + head - 2, resident.online() ? UiTheme.ACCENT : UiTheme.TEXT_FAINT);

            int tx = hx + head + 12;
            // Name length is limited to about one character per 6 px of space to the right of the
            // head, with at least 10 characters.
            g.text(this.font, UiKit.shorten(resident.name(), Math.max(10, (cardW - (tx - x) - 12) / 6)),
                    tx, y + 13, UiTheme.TEXT, false);
            g.text(this.font, resident.owner() ? "Владелец" : "Житель", tx, y + 29,
                    resident.owner() ? UiTheme.ACCENT_STRONG : UiTheme.TEXT_MUTED, false);
            int dot = resident.online() ? UiTheme.ACCENT : UiTheme.TEXT_FAINT;
            g.fill(tx, y + 44, tx + 4, y + 48, dot);
            g.text(this.font, resident.online() ? "онлайн" : "офлайн", tx + 8, y + 42, UiTheme.TEXT_DIM, false);
        }
        g.disableScissor();

        if (maxScroll > 0) {
            int trackX = this.panelX + this.panelW - 8;
            // Thumb length is proportional to the visible share of rows, with a minimum of 28 px;
            // gridH 300 with 4 of 10 rows visible gives 120.
            int thumbH = Math.max(28, this.gridH * visibleRows / totalRows);
            // Thumb travel is proportional to the scroll position: scrollRows 3 of maxScroll 6
            // with a 120 px thumb puts it (300 - 120) * 3 / 6 = 90 px below gridY.
            int thumbY = this.gridY + (this.gridH - thumbH) * this.scrollRows / maxScroll;
            UiTheme.fill(g, trackX, this.gridY, 2, this.gridH, UiTheme.SURFACE_BRIGHT);
            UiTheme.fill(g, trackX, thumbY, 2, thumbH, UiTheme.ACCENT);
        }

        if (this.model.ownerView()) {
            // Hint line along the panel's bottom edge, below the grid area.
            g.text(this.font, "ПКМ по жителю — действия", this.gridX, this.panelY + this.panelH - 14, UiTheme.TEXT_FAINT, false);
        }
    }

    /**
     * Draws only while a resident is selected; the action row's rectangle (x + 6, actionY - 2,
     * width contextW - 12, height 17) must stay identical to the one mouseClicked tests.
     */
    private void drawContextMenu(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (this.contextResident == null) {
            return;
        }

        UiTheme.fill(g, this.contextX, this.contextY, this.contextW, this.contextH, UiTheme.PANEL_ALT);
        g.fill(this.contextX, this.contextY, this.contextX + 3, this.contextY + this.contextH, UiTheme.ACCENT);
        g.text(this.font, UiKit.shorten(this.contextResident.name(), 22), this.contextX + 10, this.contextY + 8, UiTheme.TEXT_MUTED, false);

        int actionY = this.contextY + 22;
        if (this.contextResident.canKick()) {
            boolean hover = inside(mouseX, mouseY, this.contextX + 6, actionY - 2, this.contextW - 12, 17);
            UiTheme.fill(g, this.contextX + 6, actionY - 2, this.contextW - 12, 17, hover ? 0xFF542127 : 0xFF171717);
            g.text(this.font, "Исключить из города", this.contextX + 12, actionY + 2, UiTheme.DANGER, false);
        } else {
            UiTheme.fill(g, this.contextX + 6, actionY - 2, this.contextW - 12, 17, UiTheme.PANEL_SOFT);
            g.text(this.font, "Нет доступных действий", this.contextX + 12, actionY + 2, UiTheme.TEXT_FAINT, false);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any left click while the menu is open either hits the kick row or closes the menu and
        // then goes on as a normal click; a right click leaves the menu alone unless it lands on
        // another card.
        if (this.contextResident != null && event.button() == 0) {
            int actionY = this.contextY + 22;
            if (this.contextResident.canKick() && inside(event.x(), event.y(), this.contextX + 6, actionY - 2, this.contextW - 12, 17)) {
                // The uuid is read before contextResident is cleared.
                String target = this.contextResident.uuid();
                this.contextResident = null;
                EchoTownClient.send("RESIDENT_KICK|" + target);
                return true;
            }
            this.contextResident = null;
        }

        // Widgets get the click before the grid, so buttons win over right-click selection.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }

        if (event.button() == 1) {
            UiProtocol.Resident resident = this.residentAt(event.x(), event.y());
            if (resident != null) {
                this.contextResident = resident;
                // Keeps the menu inside the panel with an 8 px margin; a click near the right edge
                // pulls the 154 px menu left until it fits.
                this.contextX = Math.max(this.panelX + 8, Math.min((int) event.x(), this.panelX + this.panelW - this.contextW - 8));
                this.contextY = Math.max(this.panelY + 8, Math.min((int) event.y(), this.panelY + this.panelH - this.contextH - 8));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel event moves exactly one row whatever its size; signum makes an upward
        // (positive) scroll lower scrollRows. The menu is closed because it would no longer sit
        // next to its card.
        if (inside(mouseX, mouseY, this.gridX, this.gridY, this.gridW, this.gridH) && verticalAmount != 0.0D) {
            int totalRows = Math.max(1, (this.model.residents().size() + this.columns - 1) / this.columns);
            int visibleRows = Math.max(1, this.gridH / (this.rowH + this.gap));
            this.scrollRows -= (int) Math.signum(verticalAmount);
            this.scrollRows = Math.max(0, Math.min(this.scrollRows, Math.max(0, totalRows - visibleRows)));
            this.contextResident = null;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Maps a screen point to a card using the same pitch as drawResidents; points in gaps return
     * null, e.g. with cardW 194 and gap 8, localX 200 gives column 0 but 200 % 202 = 200 ≥ 194, so
     * it is a gap.
     */
    private UiProtocol.Resident residentAt(double mx, double my) {
        if (!inside(mx, my, this.gridX, this.gridY, this.gridW, this.gridH)) {
            return null;
        }
        int cardW = (this.gridW - this.gap * (this.columns - 1)) / this.columns;
        int localX = (int) mx - this.gridX;
        int localY = (int) my - this.gridY;
        int col = localX / (cardW + this.gap);
        int row = localY / (this.rowH + this.gap);
        // col >= columns catches the leftover pixels at the right edge that come from integer
        // division of the card width.
        if (col < 0 || col >= this.columns || localX % (cardW + this.gap) >= cardW || localY % (this.rowH + this.gap) >= this.rowH) {
            return null;
        }
        // Adding scrollRows turns the on-screen row into an absolute row; empty slots in the last
        // row fall past the list size and give null.
        int index = (row + this.scrollRows) * this.columns + col;
        return index >= 0 && index < this.model.residents().size() ? this.model.residents().get(index) : null;
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running in single player while this screen is open.
        return false;
    }

    /**
     * Both edges are inclusive, so a box w wide accepts w + 1 pixel positions.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }
}
