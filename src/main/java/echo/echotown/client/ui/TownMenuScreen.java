/*
 * Renders a menu model as a grid of buttons, eight per page, where each button sends its entry's
 * slot as a CLICK command. Paging is done on the client by opening a new screen instance for the
 * neighbouring page, so localPage is fixed for each instance and clamped in the constructor.
 * Models whose kind is UPGRADES get the city tab strip, a back-to-profile button and taller
 * buttons, while every other kind gets a plain titled panel. init fills the content and shell
 * rectangles that the two render methods then read.
 */
package echo.echotown.client.ui;

import echo.echotown.client.EchoTownClient;
import echo.echotown.client.net.UiProtocol;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class TownMenuScreen extends EchoTownScreen {
    private static final int ITEMS_PER_PAGE = 8;
    private final UiProtocol.MenuModel model;
    private final int localPage;
    private int contentX;
    private int contentY;
    private int contentW;
    private int contentH;
    private int shellX;
    private int shellY;
    private int shellW;
    private int shellH;

    public TownMenuScreen(UiProtocol.MenuModel model) {
        this(model, 0);
    }

    private TownMenuScreen(UiProtocol.MenuModel model, int localPage) {
        super(Component.literal(model.title()));
        this.model = model;
        // Ceiling division with at least one page; for example 17 entries give 3 pages, so a
        // requested page 5 is clamped to index 2, and an empty model gives 1 page.
        int pages = Math.max(1, (model.entries().size() + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE);
        this.localPage = Math.max(0, Math.min(localPage, pages - 1));
    }

    @Override
    protected void init() {
        // Меню апгрейдов города получает вкладки города и кнопку возврата в профиль.
        boolean cityUpgrades = isCityUpgrades();
        var box = UiLayout.window(width, height);
        contentX = box.x();
        contentY = box.y();
        contentW = box.w();
        contentH = box.h();

        if (cityUpgrades) {
            shellX = contentX + 20;
            shellY = contentY + CityTabs.BODY_TOP;
            shellW = contentW - 40;
            shellH = contentH - CityTabs.BODY_TOP - 16;
            addRenderableWidget(new ColorButton(contentX + 20, contentY + 16, 74, 24,
                    "Назад", "", () -> EchoTownClient.send("PROFILE_BACK")));
            for (TabButton tab : CityTabs.create(contentX, contentY, contentW, CityTabs.Tab.UPGRADES)) {
                addRenderableWidget(tab);
            }
        } else {
            shellX = contentX + 20;
            shellY = contentY + 64;
            shellW = contentW - 40;
            shellH = contentH - 84;
        }

        int gap = 12;
        int left = shellX + (cityUpgrades ? 0 : 14);
        int top = shellY + (cityUpgrades ? 22 : 18);
        int bodyW = cityUpgrades ? shellW : shellW - 28;
        // One column below 520 px of window width, otherwise two; for example bodyW 600 with two
        // columns gives buttons (600 - 12) / 2 = 294 px wide.
        int cols = contentW < 520 ? 1 : 2;
        int buttonW = (bodyW - gap * (cols - 1)) / cols;
        int buttonH = cityUpgrades ? 62 : 48;
        int start = localPage * ITEMS_PER_PAGE;
        int end = Math.min(model.entries().size(), start + ITEMS_PER_PAGE);
        // start never passes the end of the list because localPage is clamped to the last page;
        // with no entries both bounds are 0 and no buttons are made.
        List<UiProtocol.MenuEntry> entries = model.entries().subList(start, end);
        for (int i = 0; i < entries.size(); i++) {
            UiProtocol.MenuEntry entry = entries.get(i);
            int col = i % cols, row = i / cols;
            int bx = left + col * (buttonW + gap);
            int by = top + row * (buttonH + gap);
            // Labels containing either substring get the danger style; this toLowerCase uses the
            // default locale, unlike the root-locale lowercasing in the town list.
            boolean danger = entry.label().toLowerCase().contains("удал")
                    || entry.label().toLowerCase().contains("кик");
            addRenderableWidget(new ColorButton(bx, by, buttonW, buttonH, entry.label(), entry.description(),
                    () -> EchoTownClient.send("CLICK|" + entry.slot()), danger));
        }

        int pages = pageCount();
        if (pages > 1) {
            // Page navigation sits 42 px above the bottom of the window box.
            int navY = contentY + contentH - 42;
            if (localPage > 0) {
                addRenderableWidget(new ColorButton(contentX + 20, navY, 88, 22, "Назад", "",
                        () -> minecraft.gui.setScreen(new TownMenuScreen(model, localPage - 1))));
            }
            if (localPage + 1 < pages) {
                addRenderableWidget(new ColorButton(contentX + contentW - 108, navY, 88, 22, "Далее", "",
                        () -> minecraft.gui.setScreen(new TownMenuScreen(model, localPage + 1))));
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        UiTheme.modalBackdrop(g, width, height);
        if (isCityUpgrades()) {
            UiTheme.modal(g, contentX, contentY, contentW, contentH);
            UiTheme.surface(g, shellX, shellY, shellW, shellH, false);
        } else {
            UiTheme.modal(g, contentX, contentY, contentW, contentH);
            UiTheme.glass(g, shellX, shellY, shellW, shellH);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (isCityUpgrades()) {
            CityTabs.renderTrack(g, contentX, contentY, contentW);
            g.text(font, "Развитие города", shellX + 16, shellY + 12, UiTheme.TEXT_MUTED, false);
        } else {
            // Заголовок выводим без тени в верхнем поле карточки.
            g.text(font, model.title(), contentX + 20, contentY + 24, UiTheme.TEXT, false);
        }
        if (pageCount() > 1) {
            String page = (localPage + 1) + " / " + pageCount();
            // The page indicator is 1-based and right-aligned 20 px from the window edge.
            g.text(font, page, contentX + contentW - 20 - font.width(page), contentY + 24, UiTheme.TEXT_DIM, false);
        }
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    private boolean isCityUpgrades() {
        return "UPGRADES".equalsIgnoreCase(model.kind());
    }

    private int pageCount() {
        return Math.max(1, (model.entries().size() + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE);
    }
}
