/*
 * Draws a final summary of one SessionStatsPayload: a centred title and subtitle, four metrics in
 * two columns, the play time across the full width, and a button back to the title screen. The
 * button in init and the rows in extractRenderState both take their vertical origin from
 * contentTop, so they stay aligned at any window height. Closing the screen also goes to the title
 * screen rather than the previous one.
 */
package dev.talmevik.fabric;

import java.text.NumberFormat;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SessionStatsScreen extends Screen {
    private static final int COLUMN_WIDTH = 190;
    private static final int COLUMN_GAP = 24;
    /**
     * 190 * 2 + 24 = 404 pixels, the span of both columns and the gap between them.
     */
    private static final int CONTENT_WIDTH = COLUMN_WIDTH * 2 + COLUMN_GAP;

    private final SessionStatsPayload stats;
    /**
     * Integers are grouped by thousands using that locale's separator, whatever the game language
     * is.
     */
    private final NumberFormat integerFormat = NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU"));

    public SessionStatsScreen(SessionStatsPayload stats) {
        super(Component.literal("Итоги сессии"));
        this.stats = stats;
    }

    private int contentTop() {
        // Centres a block about 205 pixels tall. A height of 300 gives (300 - 205) / 2 = 47, while
        // a height of 240 gives 17, which is clamped to 28 to keep a top margin.
        return Math.max(28, (height - 205) / 2);
    }

    @Override
    protected void init() {
        // 174 below the top places the button under the play-time row, which sits at top + 136.
        int buttonY = contentTop() + 174;
        addRenderableWidget(Button.builder(Component.literal("Вернуться в меню"), button ->
                        minecraft.gui.setScreen(new TitleScreen()))
                .bounds(width / 2 - 100, buttonY, 200, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int top = contentTop();
        int left = (width - CONTENT_WIDTH) / 2;
        int rightColumn = left + COLUMN_WIDTH + COLUMN_GAP;

        drawCentered(graphics, "Итоги сессии", top, 0xFFFFFFFF);
        drawCentered(graphics, "Статистика последнего подключения к серверу", top + 18, 0xFFA0A0A0);

        drawMetric(graphics, Items.IRON_PICKAXE, "Блоков добыто", format(stats.blocksMined()), left, top + 58, COLUMN_WIDTH);
        drawMetric(graphics, Items.IRON_SWORD, "Мобов убито", format(stats.mobsKilled()), rightColumn, top + 58, COLUMN_WIDTH);
        // The double distance is rounded to the nearest long before it is formatted.
        drawMetric(graphics, Items.LEATHER_BOOTS, "Пройдено блоков", format(Math.round(stats.distance())), left, top + 94, COLUMN_WIDTH);
        drawMetric(graphics, Items.SKELETON_SKULL, "Смертей", format(stats.deaths()), rightColumn, top + 94, COLUMN_WIDTH);

        // Passing CONTENT_WIDTH instead of COLUMN_WIDTH right-aligns the time with the right
        // column's outer edge.
        drawMetric(graphics, Items.CLOCK, "Время в игре", formatDuration(stats.durationMillis()), left, top + 136, CONTENT_WIDTH);
    }

    private void drawMetric(GuiGraphicsExtractor graphics, Item item, String label, String value, int x, int y, int width) {
        // The 16-pixel item icon sits at x, and the label starts 22 pixels in to clear it.
        graphics.item(new ItemStack(item), x, y);
        graphics.text(font, label, x + 22, y + 4, 0xFFFFFFFF, true);
        // The value is right-aligned so that its last glyph ends at x + width.
        int valueX = x + width - font.width(value);
        graphics.text(font, value, valueX, y + 4, 0xFFFFFFFF, true);
    }

    private void drawCentered(GuiGraphicsExtractor graphics, String text, int y, int color) {
        graphics.text(font, text, (width - font.width(text)) / 2, y, color, true);
    }

    private String format(long value) {
        // Negative counts are shown as 0.
        return integerFormat.format(Math.max(0L, value));
    }

    private String formatDuration(long millis) {
        // Negative input counts as 0, and leftover milliseconds are dropped. For example,
        // 3,725,000 ms gives 3725 s, which formats as 01:02:05. Hours are not capped, so they can
        // exceed two digits.
        long totalSeconds = Math.max(0L, millis) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(new TitleScreen());
    }
}
