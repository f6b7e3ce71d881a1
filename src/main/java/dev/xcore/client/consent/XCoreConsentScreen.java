/*
 * Modal consent screen that stands in for the title screen until the player answers. init sizes
 * the panel and its two buttons. The two extract methods draw the backdrop, headings and wrapped
 * message from those bounds each frame. Accepting records consent, starts the post-consent tasks
 * and opens the XMenu. Declining stops the client. An empty onClose keeps Escape from dismissing
 * the screen.
 */
package dev.xcore.client.consent;

import dev.xcore.client.XCoreClient;

import echo.echotown.client.ui.ColorButton;
import echo.echotown.client.ui.UiTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import ru.ixvelix.gui.XMenuScreen;

public final class XCoreConsentScreen extends Screen {
    private static final String MESSAGE = "Данная модификация будет загружать текстуры, модели и звуки с нашего сервера. Если вы согласны, нажмите соответствующую кнопку снизу.";

    /**
     * Panel bounds are set in init and read by both drawing methods, so init must run before
     * anything is drawn.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    public XCoreConsentScreen() {
        super(Component.literal("Согласие на загрузку ресурсов XCore"));
    }

    @Override
    protected void init() {
        // Width is kept between 280 and 520 with a 16px margin. E.g. a 427x240 screen gives
        // min(520, max(280, 395)) = 395 wide and min(232, max(190, 208)) = 208 high, placed at
        // 16,16.
        panelWidth = Math.min(520, Math.max(280, width - 32));
        panelHeight = Math.min(232, Math.max(190, height - 32));
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;

        int buttonGap = 12;
        // Fits both buttons and the gap inside 28px side padding, capped at 176. For a 395-wide
        // panel: (395 - 56 - 12) / 2 = 163.
        int buttonWidth = Math.min(176, (panelWidth - 56 - buttonGap) / 2);
        int buttonHeight = 32;
        int buttonsWidth = buttonWidth * 2 + buttonGap;
        int buttonX = panelX + (panelWidth - buttonsWidth) / 2;
        // 32px-tall buttons starting 52px above the panel bottom leave 20px beneath them.
        int buttonY = panelY + panelHeight - 52;

        addRenderableWidget(new ColorButton(buttonX, buttonY, buttonWidth, buttonHeight,
                "Согласиться", "", this::accept));
        addRenderableWidget(new ColorButton(buttonX + buttonWidth + buttonGap, buttonY, buttonWidth, buttonHeight,
                "Отказать", "", this::decline, true));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        UiTheme.modalBackdrop(graphics, width, height);
        UiTheme.modal(graphics, panelX, panelY, panelWidth, panelHeight);
        UiTheme.accentBar(graphics, panelX, panelY, panelHeight, 0xFF385EA6);
        UiTheme.divider(graphics, panelX + 24, panelY + 58, panelWidth - 48);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.text(font, "XCORE", panelX + 26, panelY + 20, 0xFF4A70B8, false);
        graphics.text(font, "СОГЛАСИЕ НА ЗАГРУЗКУ РЕСУРСОВ", panelX + 26, panelY + 38, 0xFFF3F3F3, false);

        int textX = panelX + 26;
        int textY = panelY + 78;
        int textWidth = panelWidth - 52;
        // Text must end 66px above the panel bottom, which keeps it 14px clear of the buttons' top
        // edge.
        int bottom = panelY + panelHeight - 66;
        for (String line : wrap(MESSAGE, textWidth)) {
            // Lines that would cross that limit are dropped rather than squeezed, so a short panel
            // shows a cut-off message.
            if (textY + font.lineHeight > bottom) {
                break;
            }
            graphics.text(font, line, textX, textY, 0xFFA7A7A7, false);
            textY += font.lineHeight + 5;
        }

        // Drawing the widgets after the text puts the buttons on top.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    /**
     * Greedy wrap by measured font width. A single word wider than maxWidth still gets its own
     * line, unbroken.
     */
    private List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            // The first word on a line is always taken, even when it alone exceeds maxWidth.
            if (!line.isEmpty() && font.width(candidate) > maxWidth) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }

    private void accept() {
        XCoreConsent.accept();
        Minecraft client = Minecraft.getInstance();
        // Called after accept so hasAccepted already returns true and the tasks actually start.
        XCoreClient.startAfterConsent(client);
        client.gui.setScreen(new XMenuScreen());
    }

    private void decline() {
        // Declining shuts down the whole client instead of returning to any menu.
        Minecraft.getInstance().stop();
    }

    @Override
    public void onClose() {
    }
}
