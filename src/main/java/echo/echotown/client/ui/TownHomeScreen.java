/*
 * Shows a three-card town menu: one large card on the left and two stacked cards on the right,
 * each opening a different view through a server command. init sizes the content area from the
 * shared window box, lays out the cards into parallel coordinate arrays, then places an invisible
 * click widget over each card. Each frame, the hover values ease toward the pointer state and
 * drive the card highlight, so the render path reads the same arrays the hitboxes were built from.
 * The large card shows the town banner when the menu model has one.
 */
package echo.echotown.client.ui;

import echo.echotown.client.EchoTownClient;
import echo.echotown.client.net.UiProtocol;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class TownHomeScreen extends EchoTownScreen {
    private final UiProtocol.MenuModel model;
    /**
     * Per-card hover amount from 0 (idle) to 1 (hovered), eased a little each frame instead of
     * switching at once.
     */
    private final float[] hover = new float[3];
    private final int[] cardX = new int[3];
    private final int[] cardY = new int[3];
    private final int[] cardW = new int[3];
    private final int[] cardH = new int[3];
    private int contentX;
    private int contentY;
    private int contentW;
    private int contentH;

    public TownHomeScreen(UiProtocol.MenuModel model) {
        super(Component.literal("Города"));
        this.model = model;
    }

    @Override
    protected void init() {
        // The layout is rebuilt from the current screen size here, so the hitboxes added below
        // always match the card rectangles drawn later.
        UiLayout.Box window = UiLayout.window(width, height);
        contentX = window.x() + 20;
        contentY = window.y() + 20;
        contentW = window.w() - 40;
        contentH = window.h() - 40;
        layoutCards();
        for (int i = 0; i < 3; i++) {
            // Copies i into a new local because the lambda can only capture a variable that is
            // effectively final.
            int index = i;
            addRenderableWidget(new CardHitbox(cardX[i], cardY[i], cardW[i], cardH[i], () -> activate(index)));
        }
    }

    private void layoutCards() {
        int top = contentY + 54;
        int gap = 12;
        int h = Math.max(154, contentY + contentH - top);
        // Keeps the large card near 59% of the width, leaves at least 190 px for the side column,
        // and never goes below 260 px. For example, with contentW 600: round(354) is 354, min(410,
        // 354) is 354, and max(260, 354) is 354, so the side cards get 600 - 354 - 12 = 234.
        int primaryW = Math.max(260, Math.min(contentW - 190, Math.round(contentW * 0.59F)));
        int sideW = contentW - primaryW - gap;
        // With h 246, halfH is (246 - 12) / 2 = 117. The lower card takes the remainder (246 - 117
        // - 12 = 117), so rounding never leaves a gap at the bottom.
        int halfH = (h - gap) / 2;
        cardX[0] = contentX;
        cardY[0] = top;
        cardW[0] = primaryW;
        cardH[0] = h;
        cardX[1] = contentX + primaryW + gap;
        cardY[1] = top;
        cardW[1] = sideW;
        cardH[1] = halfH;
        cardX[2] = cardX[1];
        cardY[2] = top + halfH + gap;
        cardW[2] = sideW;
        cardH[2] = h - halfH - gap;
    }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        UiTheme.modalBackdrop(g, width, height);
        // Widens the content box back out by the 20 px margin that init removed, so the modal
        // frame covers the whole window box.
        UiTheme.modal(g, contentX - 20, contentY - 20, contentW + 40, contentH + 40);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.text(font, "ГОРОДА", contentX, contentY + 4, 0xFF385EA6, false);
        g.text(font, "Выбери, куда перейти", contentX, contentY + 22, 0xFFF3F3F3, false);
        for (int i = 0; i < 3; i++) {
            float target = inside(mouseX, mouseY, cardX[i], cardY[i], cardW[i], cardH[i]) ? 1f : 0f;
            // Moves 22% of the remaining distance each frame: from 0 toward 1 it goes 0.22, then
            // about 0.39, and so on. The next line snaps it to the target within 0.01 so it
            // settles exactly.
            hover[i] += (target - hover[i]) * 0.22F;
            if (Math.abs(target - hover[i]) < 0.01F) hover[i] = target;
            drawCard(g, i);
        }
        // Draws the registered widgets last; the hitboxes render nothing, so the cards stay
        // visible.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    private void drawCard(GuiGraphicsExtractor g, int i) {
        int x = cardX[i];
        int y = cardY[i];
        int w = cardW[i];
        int h = cardH[i];
        Identifier texture = i == 0 ? UiAssets.HOME_TOWN : i == 1 ? UiAssets.HOME_DIRECTORY : UiAssets.HOME_MAP;
        UiTheme.fill(g, x, y, w, h, 0xFF111111);
        if (i == 0 && model.hasTown() && model.primaryBanner() != null && model.primaryBanner().present()) {
            TownImageCache.draw(g, model.primaryBanner(), x, y, w, h);
        } else {
            UiAssets.drawCover(g, texture, x, y, w, h, 768, 432);
        }
        // Height of the dark strip at the bottom of the card. For the large card with h 246 it is
        // min(82, max(64, 61)) = 64. For a side card with h 117 it is min(64, max(50, 39)) = 50,
        // which is below 54, so that card shows no description line.
        int infoH = i == 0 ? Math.min(82, Math.max(64, h / 4)) : Math.min(64, Math.max(50, h / 3));
        int infoY = y + h - infoH;
        g.fill(x, infoY, x + w, y + h, UiTheme.withAlpha(0x050505, 244));
        // The accent rail grows from 3 px when idle to 7 px at full hover.
        int railW = Math.max(3, Math.round(3 + hover[i] * 4));
        g.fill(x, infoY, x + railW, y + h, 0xFF385EA6);
        if (hover[i] > 0.02F) {
            g.fill(x, y, x + w, infoY, UiTheme.withAlpha(0xFF385EA6, Math.round(hover[i] * 18)));
        }
        String title;
        String description;
        if (i == 0) {
            UiProtocol.MenuEntry primary = primaryEntry();
            title = primary == null ? "Мой город" : primary.label();
            description = primary == null ? "Профиль, жители и развитие" : primary.description();
        } else if (i == 1) {
            title = "Список городов";
            description = "Каталог и поиск";
        } else {
            title = "Карта мира";
            description = "Территории и маршруты";
        }
        int shift = Math.round(hover[i] * 2);
        int tx = x + 16 + shift;
        int ty = infoY + 12;
        g.text(font, UiKit.shorten(title, Math.max(14, w / 6)), tx, ty, 0xFFF3F3F3, false);
        if (infoH >= 54) g.text(font, UiKit.shorten(description, Math.max(18, w / 6)), tx, ty + 17, 0xFFA7A7A7, false);
        if (hover[i] > 0.22F && w > 120) {
            String action = "Открыть";
            g.text(font, action, x + w - 14 - font.width(action), infoY + 12, 0xFF4A70B8, false);
        }
    }

    private void activate(int i) {
        if (i == 0) EchoTownClient.send("OPEN_PRIMARY");
        else if (i == 1) EchoTownClient.send("OPEN_LIST");
        else EchoTownClient.send("MAP_OPEN");
    }

    private UiProtocol.MenuEntry primaryEntry() {
        for (UiProtocol.MenuEntry entry : model.entries()) {
            String label = entry.label().toLowerCase();
            // Returns the first entry whose lowercased label contains none of the three fragments.
            // If every entry matches one, it falls back to the first entry, or to null when the
            // list is empty.
            if (!label.contains("информац") && !label.contains("карт") && !label.contains("список")) return entry;
        }
        return model.entries().isEmpty() ? null : model.entries().getFirst();
    }

    public boolean isPauseScreen() { return false; }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private static final class CardHitbox extends AbstractWidget {
        private final Runnable action;

        private CardHitbox(int x, int y, int width, int height, Runnable action) {
            super(x, y, width, height, Component.empty());
            this.action = action;
        }

        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        }

        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // Runs the card action only while the widget is active and visible; double clicks are
            // treated the same as single clicks.
            if (active && visible && action != null) action.run();
        }

        protected void updateWidgetNarration(NarrationElementOutput output) {
        }
    }
}
