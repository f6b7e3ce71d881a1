package echo.echotown.client.ui;

import echo.echotown.client.EchoTownClient;
import echo.echotown.client.net.UiProtocol;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Shows the upgrades page of the city window. init sizes the window and adds a back button, the
 * city tabs and up to three UpgradeCards, each sending "UPGRADE|" plus its branch key through
 * EchoTownClient.send. The layout fields set in init are read by the background and render
 * methods, so those need init to have run first. The model comes from the constructor and is not
 * refreshed here.
 */
public final class UpgradesScreen extends EchoTownScreen {
    private final UiProtocol.UpgradesModel model;
    private int x;
    private int y;
    private int w;
    private int h;
    private int bodyX;
    private int bodyY;
    private int bodyW;
    private int bodyH;

    public UpgradesScreen(UiProtocol.UpgradesModel model) {
        super(Component.literal("Улучшения"));
        this.model = model;
    }

    @Override
    protected void init() {
        UiLayout.Box box = UiLayout.window(width, height);
        x = box.x();
        y = box.y();
        w = box.w();
        h = box.h();
        addRenderableWidget(new ColorButton(x + 20, y + 16, 74, 24,
                "Назад", "",
                () -> EchoTownClient.send("PROFILE_BACK")));
        for (TabButton tab : CityTabs.create(x, y, w, CityTabs.Tab.UPGRADES)) {
            addRenderableWidget(tab);
        }
        bodyX = x + 20;
        bodyY = y + CityTabs.BODY_TOP;
        bodyW = w - 40;
        bodyH = h - CityTabs.BODY_TOP - 18;

        int gap = 16;
        int sidePadding = 22;
        int startY = bodyY + 46;
        int bottomPadding = 12;
        int cardAreaW = bodyW - sidePadding * 2;
        // Height left for the cards below the heading and above the bottom padding, never less
        // than 1.
        int availableH = Math.max(1, (bodyY + bodyH - bottomPadding) - startY);
        // Three cards in a row, each keeping 5:8 proportions.
        int maxCardW = Math.max(1, (cardAreaW - gap * 2) / 3);
        // Picks the largest unit that fits five units across and eight down; with cardAreaW 500
        // and availableH 240, maxCardW = (500 - 32) / 3 = 156, so min(31, 30) = 30 and each card
        // is 150x240.
        int ratioUnit = Math.max(1, Math.min(maxCardW / 5, availableH / 8));
        int cardW = ratioUnit * 5;
        int cardH = ratioUnit * 8;
        int totalCardsW = cardW * 3 + gap * 2;
        // The row is centred across the full body width, not only the padded area.
        int cardAreaX = bodyX + (bodyW - totalCardsW) / 2;
        // Branches beyond the third are not shown; with fewer branches, fewer cards are added, but
        // the row is still placed as if it were three cards wide.
        for (int i = 0; i < Math.min(3, model.branches().size()); i++) {
            UiProtocol.UpgradeBranch branch = model.branches().get(i);
            int cx = cardAreaX + i * (cardW + gap);
            addRenderableWidget(new UpgradeCard(cx, startY, cardW, cardH, branch,
                    () -> EchoTownClient.send("UPGRADE|" + branch.key())));
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        UiTheme.modalBackdrop(g, width, height);
        UiTheme.modal(g, x, y, w, h);
        UiTheme.surface(g, bodyX, bodyY, bodyW, bodyH, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        CityTabs.renderTrack(g, x, y, w);
        g.text(font, "Улучшения города", bodyX + 16, bodyY + 15, UiTheme.TEXT, false);
        String points = "Очки города: " + model.cityPoints();
        g.text(font, points, bodyX + bodyW - 16 - font.width(points), bodyY + 15, UiTheme.TEXT_MUTED, false);
        // The heading and points text are drawn before super, so the widgets are drawn on top of
        // them.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
