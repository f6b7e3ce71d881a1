/*
 * Keeps a shared static list of at most three toasts, newest first, and draws them stacked in the
 * top-right corner on each render call. show inserts at the front, removes an earlier toast with
 * the same title and message, and drops the oldest beyond three. render first discards expired
 * entries, then for each toast computes a layout from wrapped text and slides it in and out based
 * on its age. Timing uses wall-clock milliseconds, so toasts expire by elapsed time, not by frames
 * drawn.
 */
package echo.echotown.client.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Client-side toasts. Supports short multi-line messages. */
public final class CustomToast {
    private static final int MAX_VISIBLE = 3;
    private static final long ENTER_MS = 180;
    private static final long EXIT_MS = 220;
    private static final long NORMAL_LIFETIME_MS = 3_600;
    private static final long ERROR_LIFETIME_MS = 4_800;
    /**
     * Index 0 is the newest toast and is drawn at the top of the stack.
     */
    private static final List<ToastEntry> ACTIVE = new ArrayList<>();

    private CustomToast() {}

    public static void show(String title, String message, boolean error) {
        long now = System.currentTimeMillis();
        // A blank or null title falls back to a default error or success caption.
        String cleanTitle = title == null || title.isBlank() ? (error ? "Ошибка" : "Готово") : title;
        String cleanMessage = message == null ? "" : message;
        // Showing the same title and message again restarts its timer and moves it to the top
        // instead of stacking a copy.
        ACTIVE.removeIf(toast -> toast.title.equals(cleanTitle) && toast.message.equals(cleanMessage));
        ACTIVE.add(0, new ToastEntry(cleanTitle, cleanMessage, error, now, error ? ERROR_LIFETIME_MS : NORMAL_LIFETIME_MS));
        while (ACTIVE.size() > MAX_VISIBLE) ACTIVE.remove(ACTIVE.size() - 1);
    }

    public static void clear() {
        ACTIVE.clear();
    }

    public static boolean hasActive() {
        return !ACTIVE.isEmpty();
    }

    public static void render(GuiGraphicsExtractor g, Font font, int screenW, int screenH) {
        if (ACTIVE.isEmpty()) return;

        long now = System.currentTimeMillis();
        Iterator<ToastEntry> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            ToastEntry toast = iterator.next();
            // Expired entries are removed through the iterator so the list can shrink while it is
            // being walked.
            if (now - toast.startedAt >= toast.lifetimeMs) iterator.remove();
        }
        if (ACTIVE.isEmpty()) return;

        int margin = 14;
        int gap = 8;
        int y = margin;
        // Width example: screenW 400 gives min(310, max(150, 372)) = 310; screenW 100 still gives
        // 150.
        int maxWidth = Math.min(310, Math.max(150, screenW - margin * 2));

        for (ToastEntry toast : ACTIVE) {
            ToastLayout layout = layout(font, toast, maxWidth);
            long age = now - toast.startedAt;
            float enter = clamp01(age / (float) ENTER_MS);
            long exitStart = toast.lifetimeMs - EXIT_MS;
            // Exit example: a normal toast has exitStart 3600 - 220 = 3380, so at age 3490 exit =
            // 1 - 110 / 220 = 0.5; enter similarly ramps up over the first 180 ms.
            float exit = age <= exitStart ? 1f : 1f - clamp01((age - exitStart) / (float) EXIT_MS);
            float visibility = smoothStep(Math.min(enter, exit));
            int hiddenOffset = layout.w + margin + 12;
            // At visibility 0 the offset is w + 26, which puts x at screenW + 12, fully off the
            // right edge.
            int slideOffset = Math.round((1f - visibility) * hiddenOffset);
            int x = screenW - margin - layout.w + slideOffset;

            renderToast(g, font, toast, layout, x, y, visibility);
            y += layout.h + gap;
            // Stops stacking once the next toast would start within 30 pixels of the bottom.
            if (y > screenH - 30) break;
        }
    }

    private static void renderToast(GuiGraphicsExtractor g, Font font, ToastEntry toast, ToastLayout layout, int x, int y, float visibility) {
        int accent = toast.error ? 0xFFD36F79 : 0xFF385EA6;
        // The background fades with the toast but never goes above alpha 247.
        int fill = UiTheme.withAlpha(0x0B0B0B, Math.round(247 * visibility));
        int titleColor = withVisibility(0xFFF3F3F3, visibility);
        int bodyColor = withVisibility(0xFFA7A7A7, visibility);
        int accentColor = withVisibility(accent, visibility);

        UiTheme.fill(g, x, y, layout.w, layout.h, fill);
        g.fill(x, y, x + 4, y + layout.h, accentColor);
        int markerX = x + 16;
        int markerY = y + 17;
        g.fill(markerX, markerY, markerX + 5, markerY + 5, accentColor);

        int textX = x + 31;
        g.text(font, toast.title, textX, y + 12, titleColor, false);
        int lineY = y + 30;
        for (String line : layout.lines) {
            g.text(font, line, textX, lineY, bodyColor, false);
            lineY += 11;
        }

        long now = System.currentTimeMillis();
        // The progress bar shrinks from layout.w - 4 pixels to nothing over the toast's lifetime.
        float remaining = 1f - clamp01((now - toast.startedAt) / (float) toast.lifetimeMs);
        int progressW = Math.max(0, Math.round((layout.w - 4) * remaining));
        if (progressW > 0) g.fill(x + 4, y + layout.h - 2, x + 4 + progressW, y + layout.h, accentColor);
    }

    private static ToastLayout layout(Font font, ToastEntry toast, int maxWidth) {
        // Text starts 31 pixels in, and 16 more are kept free on the right, hence the 47
        // subtracted.
        int textWidth = maxWidth - 47;
        List<String> lines = wrap(font, toast.message, textWidth);
        if (lines.isEmpty()) lines = List.of("");
        // More than four lines are cut to four, and the fourth gets an ellipsis trimmed back to
        // fit the width.
        if (lines.size() > 4) {
            List<String> clipped = new ArrayList<>(lines.subList(0, 4));
            clipped.set(3, shortenToWidth(font, clipped.get(3) + "…", textWidth));
            lines = clipped;
        }
        // Height example: two lines give 42 + 22 = 64, while one line gives 53, which is raised to
        // the 56 minimum.
        int height = 42 + lines.size() * 11;
        return new ToastLayout(maxWidth, Math.max(56, height), lines);
    }

    private static List<String> wrap(Font font, String value, int maxWidth) {
        List<String> out = new ArrayList<>();
        if (value == null || value.isBlank()) return out;
        // Carriage returns count as line breaks, and runs of breaks collapse, so blank lines
        // between paragraphs are dropped.
        String[] paragraphs = value.replace('\r', '\n').split("\\n+");
        for (String paragraph : paragraphs) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.trim().split("\\s+")) {
                if (word.isBlank()) continue;
                String candidate = line.isEmpty() ? word : line + " " + word;
                // A line breaks only when it already holds a word, so a single word wider than
                // maxWidth stays whole on its own line.
                if (!line.isEmpty() && font.width(candidate) > maxWidth) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
            }
            if (!line.isEmpty()) out.add(line.toString());
        }
        return out;
    }

    private static String shortenToWidth(Font font, String value, int maxWidth) {
        if (font.width(value) <= maxWidth) return value;
        String text = value;
        while (!text.isEmpty() && font.width(text + "…") > maxWidth) text = text.substring(0, text.length() - 1);
        return text + "…";
    }

    private static int withVisibility(int color, float visibility) {
        // Scales the colour's own alpha: 0xFF at visibility 0.5 becomes round(127.5) = 128.
        int alpha = (color >>> 24) & 0xFF;
        return UiTheme.withAlpha(color, Math.round(alpha * clamp01(visibility)));
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static float smoothStep(float value) {
        float t = clamp01(value);
        // Eases with 3t² - 2t³, so 0.25 maps to 0.15625 while 0.5 stays 0.5.
        return t * t * (3f - 2f * t);
    }

    private record ToastEntry(String title, String message, boolean error, long startedAt, long lifetimeMs) {}
    private record ToastLayout(int w, int h, List<String> lines) {}
}
