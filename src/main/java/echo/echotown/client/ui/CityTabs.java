/*
 * Builds the row of three tab buttons placed above a city screen's body. Each button is flagged
 * selected when it matches the given active tab, and on click sends its own command string through
 * EchoTownClient.send.
 */
package echo.echotown.client.ui;

import echo.echotown.client.EchoTownClient;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Tab bar of the city screens. */
public final class CityTabs {
    public static final int TOP = 46;
    public static final int HEIGHT = 28;
    public static final int BODY_TOP = 88;

    public enum Tab { RESIDENTS, UPGRADES, SETTINGS }
    private CityTabs() {}

    public static List<TabButton> create(int panelX, int panelY, int panelW, Tab active) {
        int x0 = panelX + 20;
        int available = Math.min(390, panelW - 40);
        int gap = 6;
        // Width example: panelW 500 gives available min(390, 460) = 390 and width (390 - 12) / 3 =
        // 126, so tabs start at x0, x0 + 132 and x0 + 264; when the panel is narrow the 88 floor
        // wins and the row runs past available.
        int width = Math.max(88, (available - gap * 2) / 3);
        int y = panelY + TOP;

        return List.of(
                new TabButton(x0, y, width, HEIGHT, "Жители", active == Tab.RESIDENTS,
                        () -> EchoTownClient.send("OPEN_RESIDENTS")),
                new TabButton(x0 + width + gap, y, width, HEIGHT, "Улучшения", active == Tab.UPGRADES,
                        () -> EchoTownClient.send("OPEN_UPGRADES")),
                new TabButton(x0 + (width + gap) * 2, y, width, HEIGHT, "Настройки", active == Tab.SETTINGS,
                        () -> EchoTownClient.send("OPEN_SETTINGS")));
    }

    public static void renderTrack(GuiGraphicsExtractor g, int panelX, int panelY, int panelW) {
        // Draws nothing.
    }
}
