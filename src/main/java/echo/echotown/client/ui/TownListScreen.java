/*
 * Shows a searchable, scrollable list of towns from a model supplied at construction, with a
 * profile panel for the selected town on wide layouts. init computes the layout rectangles that
 * the background, render and mouse handlers all read, so those handlers depend on init having run
 * first. filtered() rebuilds the list on every draw, click and scroll, matching the search text
 * against name, owner and description and sorting by name. Selection is kept as an owner id rather
 * than a row index, so it survives filtering and re-sorting. The header buttons send commands
 * built from that id through EchoTownClient.send.
 */
package echo.echotown.client.ui;

import echo.echotown.client.EchoTownClient;
import echo.echotown.client.net.UiProtocol;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class TownListScreen extends EchoTownScreen {
    private final UiProtocol.TownListModel model;
    private EditBox search;
    /**
     * Owner id of the selected town, null only when the model had no towns at construction; it may
     * point to a town the current filter hides, in which case no row is highlighted but the
     * details and buttons still use it.
     */
    private String selectedTownId;
    /**
     * Index of the first visible row in the filtered list, clamped in both drawList and
     * mouseScrolled because the filter can shrink the list between frames.
     */
    private int scroll;
    private int contentX;
    private int contentY;
    private int contentW;
    private int contentH;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int detailX;
    private int detailY;
    private int detailW;
    private int detailH;
    private int searchY;
    private boolean compact;

    public TownListScreen(UiProtocol.TownListModel model) {
        super(Component.literal("Список городов"));
        this.model = model;
        // Preselects the first town in model order, not the first in the name-sorted list, so the
        // highlighted row need not be at the top.
        if (!model.towns().isEmpty()) selectedTownId = model.towns().getFirst().ownerId();
    }

    @Override
    protected void init() {
        UiLayout.Box box = UiLayout.window(width, height);
        contentX = box.x() + 20;
        contentY = box.y() + 20;
        contentW = box.w() - 40;
        contentH = box.h() - 40;
        // Below 600 px of content width the profile panel is dropped; for example a content width
        // of 560 gives the compact layout with a full-width list.
        compact = contentW < 600;
        addRenderableWidget(new ColorButton(contentX, contentY, 78, 24, "Назад", "", () -> EchoTownClient.send("LIST_BACK")));
        int mapButtonW = compact ? 82 : 92;
        int trackButtonW = compact ? 88 : 104;
        int right = contentX + contentW;
        addRenderableWidget(new ColorButton(right - mapButtonW, contentY, mapButtonW, 24, "На карте", "", this::openSelectedOnMap));
        addRenderableWidget(new ColorButton(right - mapButtonW - 8 - trackButtonW, contentY, trackButtonW, 24, "Отслеживать", "", this::trackSelected));
        // The body starts 62 px below the top, leaving room for the 24 px button row and the title
        // line drawn at contentY + 40.
        int bodyY = contentY + 62;
        searchY = bodyY + 16;
        listX = contentX;
        listY = searchY + 44;
        if (compact) {
            // На узком экране карточка профиля скрыта, а список занимает всю ширину контента.
            listW = contentW;
            listH = contentY + contentH - listY;
            detailX = contentX + contentW;
            detailY = bodyY;
            detailW = 0;
            detailH = 0;
        } else {
            // The list takes 54% of the content width but at least 300 px; for example contentW
            // 800 gives listW 432, so the panel starts at listX + 446 and is 354 px wide.
            listW = Math.max(300, contentW * 54 / 100);
            detailX = listX + listW + 14;
            detailY = bodyY;
            detailW = contentX + contentW - detailX;
            detailH = contentH - (detailY - contentY);
            listH = contentY + contentH - listY;
        }
        // Текст поиска центрируется по вертикали внутри поля высотой 32.
        int searchTextY = searchY + Math.max(0, (32 - font.lineHeight) / 2);
        // The box starts 44 px into the list so the search icon drawn at listX + 27 fits to its
        // left, and is 60 px narrower than the list to stay inside the input frame inset 12 px on
        // each side.
        search = new EditBox(font, listX + 44, searchTextY, listW - 60, font.lineHeight + 2,
                Component.literal("Поиск города"));
        search.setBordered(false);
        search.setTextColor(UiTheme.TEXT);
        search.setTextShadow(false);
        search.setHint(Component.literal("Поиск города"));
        search.setMaxLength(64);
        addRenderableWidget(search);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        UiTheme.modalBackdrop(g, width, height);
        UiTheme.modal(g, contentX - 20, contentY - 20, contentW + 40, contentH + 40);
        int listSurfaceY = contentY + 62;
        UiTheme.glass(g, listX, listSurfaceY, listW, contentH - (listSurfaceY - contentY));
        if (!compact) UiTheme.glass(g, detailX, detailY, detailW, detailH);
        // The null check covers a background pass before init has created the search box.
        UiTheme.input(g, listX + 12, searchY, listW - 24, 32, search != null && search.isFocused());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        drawChrome(g);
        drawList(g, mouseX, mouseY);
        if (!compact) drawDetails(g);
        // Widgets are drawn after the custom list, so the buttons and the search box appear on top
        // of it.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    private void drawChrome(GuiGraphicsExtractor g) {
        g.text(font, "Города сервера", contentX, contentY + 40, UiTheme.TEXT, false);
        // Справа показываем общее число городов.
        String count = model.towns().size() + " городов";
        g.text(font, count, contentX + contentW - font.width(count), contentY + 40, UiTheme.TEXT_MUTED, false);

        UiAssets.draw(g, UiAssets.SEARCH, listX + 27, searchY + 11, 10, 10, 64, 64);
        if (!compact) g.text(font, "Профиль города", detailX + 16, detailY + 16, UiTheme.TEXT_DIM, false);
    }

    private void drawList(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        List<UiProtocol.TownSummary> towns = filtered();
        final int rowH = 58;
        final int gap = 6;
        // Rows are 64 px apart, 58 plus a 6 px gap; with listH 300 that is 4 rows, and at least
        // one row counts as visible even if the list is shorter.
        int visible = Math.max(1, listH / (rowH + gap));
        int maxScroll = Math.max(0, towns.size() - visible);
        // Clamped again here because typing in the search box can shrink the filtered list without
        // any scroll event.
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        if (towns.isEmpty()) {
            g.text(font, "Ничего не найдено", listX + 18, listY + 18, UiTheme.TEXT_MUTED, false);
            return;
        }
        for (int i = 0; i < visible && scroll + i < towns.size(); i++) {
            UiProtocol.TownSummary t = towns.get(scroll + i);
            int y = listY + i * (rowH + gap);
            boolean selected = t.ownerId().equals(selectedTownId);
            boolean hovered = inside(mouseX, mouseY, listX + 10, y, listW - 20, rowH);
            int bg = selected ? UiTheme.ACCENT_SOFT : hovered ? UiTheme.SURFACE_HOVER : UiTheme.PANEL_ALT;
            UiTheme.fill(g, listX + 10, y, listW - 20, rowH, bg);
            if (selected) g.fill(listX + 10, y, listX + 13, y + rowH, UiTheme.ACCENT);
            int thumbX = listX + 18;
            int thumbY = y + 9;
            TownImageCache.draw(g, t.avatar(), thumbX, thumbY, 40, 40);
            int tx = listX + 70;
            g.text(font, UiKit.shorten(t.name(), 28), tx, y + 11, UiTheme.TEXT, false);
            g.text(font, UiKit.shorten(t.ownerName(), 24), tx, y + 29, UiTheme.TEXT_MUTED, false);
            // The resident count is shown only when the list is at least 380 px wide.
            if (listW >= 380) {
                String residents = t.residents() + "/" + t.memberSlots();
                int right = listX + listW - 28;
                g.text(font, residents, right - font.width(residents), y + 13, UiTheme.TEXT_MUTED, false);
            }
        }
        if (maxScroll > 0) {
            int trackX = listX + listW - 7;
            // Thumb height is proportional to visible over total with a 22 px minimum; for example
            // listH 300 with 4 of 20 towns visible gives 60 px, and scroll 8 of maxScroll 16
            // places it at listY + 120.
            int thumbH = Math.max(22, listH * visible / Math.max(visible, towns.size()));
            int thumbY = listY + (listH - thumbH) * scroll / maxScroll;
            UiTheme.fill(g, trackX, listY, 2, listH, UiTheme.SURFACE_BRIGHT);
            UiTheme.fill(g, trackX, thumbY, 2, thumbH, UiTheme.ACCENT);
        }
    }

    private void drawDetails(GuiGraphicsExtractor g) {
        UiProtocol.TownSummary town = selected();
        int x = detailX + 16, y = detailY + 45;
        if (town == null) { g.text(font, "Выбери город", x, y, UiTheme.TEXT_MUTED, false); return; }

        // The banner is a quarter of the panel height, clamped to the range 88 to 126 px.
        int imageH = Math.min(126, Math.max(88, detailH / 4));
        TownImageCache.draw(g, town.banner(), x, y, detailW - 32, imageH);
        y += imageH + 14;
        g.text(font, UiKit.shorten(town.name(), 28), x, y, UiTheme.TEXT, false);
        g.text(font, "Владелец: " + UiKit.shorten(town.ownerName(), 24), x, y + 16, UiTheme.TEXT_MUTED, false);
        g.text(font, "Координаты: " + town.centerX() + ", " + town.centerZ(), x, y + 31, UiTheme.TEXT_MUTED, false);
        UiKit.badge(g, font, x, y + 47, town.abandoned() ? "Заброшен" : "Активен", !town.abandoned());
        y += 74;

        int gap = 8;
        int sw = (detailW - 32 - gap) / 2;
        UiKit.stat(g, font, x, y, sw, "Жители", town.residents() + " / " + town.memberSlots(), UiTheme.MINT);
        UiKit.stat(g, font, x + sw + gap, y, sw, "Очки", Integer.toString(town.cityPoints()), UiTheme.AMBER);
        y += 62;
        g.text(font, "Описание", x, y, UiTheme.TEXT_DIM, false);
        y += 15;
        // Описание переносится по словам с учётом ширины панели и обрезается по её нижнему краю.
        for (String line : wrap(town.description(), Math.max(22, (detailW - 32) / 6))) {
            if (y > detailY + detailH - 16) break;
            g.text(font, line, x, y, UiTheme.TEXT_MUTED, false);
            y += 11;
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so a click on the search box or a button never changes the
        // selection.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (event.button() != 0 || event.x() < listX || event.x() > listX + listW
                || event.y() < listY || event.y() > listY + listH) return false;
        List<UiProtocol.TownSummary> towns = filtered();
        final int rowH = 58;
        final int gap = 6;
        // For a click at listY + 130 this gives idx 2 and rowY listY + 128, which hits the third
        // row; a click at listY + 60 gives idx 0 and falls past the 58 px row, so it is ignored.
        int idx = (int) ((event.y() - listY) / (rowH + gap));
        int rowY = listY + idx * (rowH + gap);
        // A click in the 6 px gap between rows, or below the last row drawn, selects nothing.
        if (event.y() > rowY + rowH || idx >= Math.max(1, listH / (rowH + gap))) return false;
        int dataIndex = scroll + idx;
        if (dataIndex < 0 || dataIndex >= towns.size()) return false;
        selectedTownId = towns.get(dataIndex).ownerId();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (mouseX < listX || mouseX > listX + listW || mouseY < listY || mouseY > listY + listH || verticalAmount == 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // Moves one row per wheel event whatever the magnitude; a positive amount moves toward the
        // start of the list.
        scroll -= (int) Math.signum(verticalAmount);
        // 64 is the row height plus gap used in drawList, so this limit matches the rows actually
        // drawn.
        int visible = Math.max(1, listH / 64);
        scroll = Math.max(0, Math.min(scroll, Math.max(0, filtered().size() - visible)));
        return true;
    }

    private List<UiProtocol.TownSummary> filtered() {
        // The query is trimmed and lowercased with the root locale; an empty query keeps every
        // town.
        String q = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        return model.towns().stream()
                .filter(t -> q.isBlank()
                        || t.name().toLowerCase(Locale.ROOT).contains(q)
                        || t.ownerName().toLowerCase(Locale.ROOT).contains(q)
                        || t.description().toLowerCase(Locale.ROOT).contains(q))
                .sorted(Comparator.comparing(UiProtocol.TownSummary::name, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    private UiProtocol.TownSummary selected() {
        if (selectedTownId == null) return null;
        // Searches the full model, not the filtered list, so a town hidden by the search stays
        // selected.
        return model.towns().stream().filter(t -> t.ownerId().equals(selectedTownId)).findFirst().orElse(null);
    }

    private void trackSelected() {
        UiProtocol.TownSummary town = selected();
        if (town != null) EchoTownClient.send("MAP_TOWN_TRACK|" + town.ownerId());
    }

    private void openSelectedOnMap() {
        UiProtocol.TownSummary town = selected();
        // Without a selection the map opens with no focus.
        if (town == null) EchoTownClient.send("MAP_OPEN");
        else EchoTownClient.send("MAP_OPEN_FOCUS|" + town.ownerId());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /**
     * Greedy word wrap that splits on runs of whitespace; a word longer than maxChars stays
     * unbroken on its own line, and a null or blank value yields one placeholder line.
     */
    private static List<String> wrap(String value, int maxChars) {
        if (value == null || value.isBlank()) return List.of("Описание не задано");
        ArrayList<String> result = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : value.trim().split("\\s+")) {
            if (!line.isEmpty() && line.length() + 1 + word.length() > maxChars) {
                result.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) result.add(line.toString());
        return result;
    }
}
