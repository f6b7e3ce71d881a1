/*
 * Draws the dialogue panel on the HUD each frame from the JSON frame object that ReplicController
 * holds. render first advances the controller from the audio clock, then places the panel from an
 * anchor and offsets and draws its background texture, nine-sliced when it is large enough. It
 * then draws an optional icon, a speaker prefix and at most two clipped lines of text. With voice
 * sync on, text appears word by word as voice time passes, and auto-split breaks the full text
 * into two-line pages so the reveal moves from page to page. All wrapping goes through take, which
 * breaks at the last whitespace that fits a pixel width, and ellipsize shortens anything left
 * over.
 */
package uno.xenon.xdialogue.client;

import static uno.xenon.xdialogue.client.JsonUtil.bool;
import static uno.xenon.xdialogue.client.JsonUtil.color;
import static uno.xenon.xdialogue.client.JsonUtil.flt;
import static uno.xenon.xdialogue.client.JsonUtil.integer;
import static uno.xenon.xdialogue.client.JsonUtil.obj;
import static uno.xenon.xdialogue.client.JsonUtil.str;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class ReplicHud {
    private ReplicHud() {
    }

    /**
     * The controller is updated from the audio clock before frame() is read, so the frame shown
     * matches the current voice position. A null frame means no dialogue is active and nothing is
     * drawn.
     */
    public static void render(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        ReplicController.updateFromAudioClock();
        JsonObject frame = ReplicController.frame();
        if (frame == null) return;

        VoicePlayer.updateSpatialNow();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Font font = mc.font;
        JsonObject layout = obj(frame, "layout");
        Rect panel = resolve(layout, g.guiWidth(), g.guiHeight());
        drawTexture(g, str(frame, "texture", "xdialogue:textures/gui/dialogue_panel.png"), panel, true);

        JsonObject iconLayout = obj(layout, "icon");
        // A missing or blank icon string skips the icon entirely.
        if (frame.has("icon") && !frame.get("icon").getAsString().isBlank()) {
            int ix = panel.x + integer(iconLayout, "x", 10);
            int iy = panel.y + integer(iconLayout, "y", 10);
            int iw = Math.max(1, integer(iconLayout, "width", 52));
            int ih = Math.max(1, integer(iconLayout, "height", 52));
            drawReplicIcon(g, frame, frame.get("icon").getAsString(), new Rect(ix, iy, iw, ih));
        }

        JsonObject textLayout = obj(layout, "text");
        int tx = panel.x + integer(textLayout, "x", 76);
        int ty = panel.y + integer(textLayout, "y", 16);
        // The default width leaves room for the icon column: with the default 430 px panel it is
        // 344 px, and it is never less than 10.
        int tw = Math.max(10, integer(textLayout, "width", panel.w - 86));
        int gap = Math.max(0, integer(textLayout, "line-gap", 3));
        JsonObject speakerStyle = obj(frame, "speaker-style");
        JsonObject textStyle = obj(frame, "text-style");
        String speaker = str(frame, "speaker", "").trim();
        String rawText = normalize(str(frame, "text", ""));
        String prefix = speaker.isEmpty() ? "" : speaker + ": ";
        float speakerScale = Math.max(0.5f, flt(speakerStyle, "scale", 1.0f));
        float textScale = Math.max(0.5f, flt(textStyle, "scale", 1.0f));
        int speakerColor = color(speakerStyle, "color", 0xFFFFD27A);
        int textColor = color(textStyle, "color", 0xFFF5F5F5);
        boolean speakerShadow = bool(speakerStyle, "shadow", true);
        boolean textShadow = bool(textStyle, "shadow", true);
        // The prefix is measured at the speaker scale, and the first text line gets only the width
        // that remains after it.
        int prefixWidth = Math.round(font.width(prefix) * speakerScale);

        long globalElapsed = VoicePlayer.elapsedMs("replic");
        long frameElapsed = VoiceSync.frameElapsedMs(frame, globalElapsed);
        // Without voice sync the whole normalized text shows at once.
        String revealed = VoiceSync.enabled(frame) ? normalize(VoiceSync.reveal(rawText, frame, frameElapsed)) : rawText;
        String text = revealed;
        // Auto-split needs voice sync, because pages are chosen by how many words have been
        // revealed so far.
        if (bool(frame, "auto-split", false) && VoiceSync.enabled(frame)) {
            text = pageForReveal(rawText, revealed, Math.max(0, tw - prefixWidth), tw, textScale, font);
        }

        int firstAvailable = Math.max(0, tw - prefixWidth);
        // The first line fits beside the prefix and the second uses the full width. Any text left
        // after both is joined onto line two and cut with an ellipsis, so at most two lines are
        // ever drawn.
        Split first = take(text, firstAvailable, textScale, font);
        Split second = take(first.rest, tw, textScale, font);
        String line2 = second.part;
        if (!second.rest.isBlank()) line2 = ellipsize(line2 + " " + second.rest, tw, textScale, font);

        // The line height follows the larger of the two scales. With a 9 px font and a text scale
        // of 1.5 it is round(13.5) = 14, and the default gap of 3 gives a clip height of 31.
        int lineHeight = Math.max(Math.round(font.lineHeight * speakerScale), Math.round(font.lineHeight * textScale));
        int clipHeight = lineHeight * 2 + gap;
        // The scissor trims glyphs that round past the text box, because widths are rounded per
        // measurement.
        g.enableScissor(tx, ty, tx + tw, ty + clipHeight);
        int x = tx;
        if (!prefix.isEmpty()) {
            drawScaledText(g, font, prefix, x, ty, speakerColor, speakerScale, speakerShadow);
            x += prefixWidth;
        }
        if (!first.part.isEmpty()) {
            drawScaledText(g, font, first.part, x, ty, textColor, textScale, textShadow);
        }
        if (!line2.isEmpty()) {
            drawScaledText(g, font, line2, tx, ty + lineHeight + gap, textColor, textScale, textShadow);
        }
        g.disableScissor();
    }

    private static void drawReplicIcon(GuiGraphicsExtractor g, JsonObject frame, String icon, Rect r) {
        // The three npc head names, in any letter case, draw a head through NpcHeadRenderer. Any
        // other value is read as a texture id and stretched without nine-slicing.
        if (icon.equalsIgnoreCase("npc-head") || icon.equalsIgnoreCase("npc_head") || icon.equalsIgnoreCase("npc")) {
            NpcHeadRenderer.draw(g, frame, r.x, r.y, r.w, r.h);
            return;
        }
        drawTexture(g, icon, r, false);
    }

    /**
     * Unknown anchors land in the default branches and are placed at the top-left. With the
     * defaults on a 480x270 GUI, ay = 270 and y = 270 - 82 - 72 = 116, so the panel's bottom edge
     * sits 82 px above the screen bottom.
     */
    private static Rect resolve(JsonObject layout, int screenW, int screenH) {
        int w = Math.max(1, integer(layout, "width", 430));
        int h = Math.max(1, integer(layout, "height", 72));
        int ox = integer(layout, "offset-x", 24);
        int oy = integer(layout, "offset-y", -82);
        String anchor = str(layout, "anchor", "bottom_left").toLowerCase(Locale.ROOT);

        int ax = switch (anchor) {
            case "top_center", "center", "bottom_center" -> screenW / 2;
            case "top_right", "center_right", "bottom_right" -> screenW;
            default -> 0;
        };
        int ay = switch (anchor) {
            case "center_left", "center", "center_right" -> screenH / 2;
            case "bottom_left", "bottom_center", "bottom_right" -> screenH;
            default -> 0;
        };

        int x = ax + ox;
        int y = ay + oy;
        // Only the three center-column anchors are shifted left by half the width, and only the
        // right-side anchors by the full width.
        if (anchor.contains("center") && !anchor.endsWith("left") && !anchor.endsWith("right")) x -= w / 2;
        else if (anchor.endsWith("right")) x -= w;
        if (anchor.startsWith("center")) y -= h / 2;
        else if (anchor.startsWith("bottom")) y -= h;
        return new Rect(x, y, w, h);
    }

    /**
     * Walks the full text page by page, where each page is what fits on the prefixed first line
     * plus one full line. It returns the first words of the page that holds the last revealed
     * word. For example, with pages of 12 and 10 words and 15 words revealed, 12 are consumed and
     * the first 3 words of page two come back. Word counts rely on the revealed text starting with
     * the same words as the full text.
     */
    private static String pageForReveal(String full, String revealed, int firstLinePx, int fullLinePx, float scale, Font font) {
        full = normalize(full);
        revealed = normalize(revealed);
        if (full.isEmpty() || revealed.isEmpty()) return "";
        int visibleWords = wordCount(revealed);
        if (visibleWords <= 0) return "";
        int consumed = 0;
        String lastPage = "";
        String rest = full;
        while (!rest.isEmpty()) {
            Split first = take(rest, firstLinePx, scale, font);
            String afterFirst = first.rest;
            Split second = take(afterFirst, fullLinePx, scale, font);
            String page = joinParts(first.part, second.part);
            String nextRest = second.rest;
            // A page comes back empty when not even one glyph fits. Retrying with at least 1 px
            // lets rest shrink, and if that still fails the revealed text is returned unpaged so
            // the loop cannot spin forever.
            if (page.isEmpty()) {
                Split emergency = take(rest, Math.max(1, fullLinePx), scale, font);
                page = emergency.part;
                nextRest = emergency.rest;
                if (page.isEmpty()) return revealed;
            }
            int pageWords = wordCount(page);
            if (visibleWords <= consumed + pageWords) {
                int localVisible = Math.max(0, visibleWords - consumed);
                return firstWords(page, localVisible);
            }
            consumed += pageWords;
            lastPage = page;
            rest = nextRest;
        }
        // Reached only when the revealed text has more words than all the pages together hold.
        return lastPage.isEmpty() ? revealed : lastPage;
    }

    private static String joinParts(String first, String second) {
        // Blank sides are dropped so that no double or leading space appears.
        if (first == null || first.isBlank()) return second == null ? "" : second.trim();
        if (second == null || second.isBlank()) return first.trim();
        return first.trim() + " " + second.trim();
    }

    private static int wordCount(String text) {
        String n = normalize(text);
        // Splits on whitespace runs; normalizing first guarantees there are no empty leading
        // tokens.
        return n.isEmpty() ? 0 : n.split("\\s+").length;
    }

    private static String firstWords(String text, int count) {
        String n = normalize(text);
        if (count <= 0 || n.isEmpty()) return "";
        String[] words = n.split("\\s+");
        // When count is at least the number of words, the whole normalized text is returned.
        if (count >= words.length) return n;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) out.append(' ');
            out.append(words[i]);
        }
        return out.toString();
    }

    /**
     * Turns both the literal two-character backslash-n sequence and real line breaks into spaces,
     * then collapses whitespace. Text is therefore always a single trimmed line, and null becomes
     * an empty string.
     */
    private static String normalize(String s) {
        return s == null ? "" : s.replace("\\n", " ").replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * Returns the longest leading piece that fits maxPx, plus the trimmed remainder. It measures
     * one code point at a time, so surrogate pairs are never split. It breaks at the last
     * whitespace seen and falls back to a hard cut inside a word. For example, if only "hello wo"
     * fits within "hello world", the result is "hello" and "world".
     */
    private static Split take(String source, int maxPx, float scale, Font font) {
        source = source == null ? "" : source.trim();
        if (source.isEmpty() || maxPx <= 0) return new Split("", source);
        if (width(font, source, scale) <= maxPx) return new Split(source, "");
        int fit = 0, lastSpace = -1, cpIndex = 0;
        for (int i = 0; i < source.length(); cpIndex++) {
            int cp = source.codePointAt(i);
            int next = i + Character.charCount(cp);
            String candidate = source.substring(0, next);
            if (width(font, candidate, scale) > maxPx) break;
            fit = next;
            if (Character.isWhitespace(cp)) lastSpace = i;
            i = next;
        }
        // Even the first glyph is too wide, so nothing is taken and the whole source stays in
        // rest.
        if (fit <= 0) return new Split("", source);
        int cut = lastSpace > 0 ? lastSpace : fit;
        String part = source.substring(0, cut).trim();
        String rest = source.substring(lastSpace > 0 ? lastSpace + 1 : fit).trim();
        return new Split(part, rest);
    }

    /**
     * Builds the longest prefix that still fits once the ellipsis width is reserved. If maxPx is
     * narrower than the ellipsis, limit is 0 and the result is the ellipsis alone.
     */
    private static String ellipsize(String source, int maxPx, float scale, Font font) {
        source = normalize(source);
        String dots = "…";
        if (width(font, source, scale) <= maxPx) return source;
        int limit = Math.max(0, maxPx - width(font, dots, scale));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < source.length(); ) {
            int cp = source.codePointAt(i);
            String next = b.toString() + new String(Character.toChars(cp));
            if (width(font, next, scale) > limit) break;
            b.appendCodePoint(cp);
            i += Character.charCount(cp);
        }
        return b.toString().stripTrailing() + dots;
    }

    /**
     * Rounds the scaled width, matching how drawScaledText scales glyphs, so measured and drawn
     * widths agree.
     */
    private static int width(Font font, String text, float scale) { return Math.round(font.width(text) * scale); }

    private static void drawScaledText(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color, float scale, boolean shadow) {
        // At scale 1 the pose is left alone. Otherwise it translates before scaling so that x and
        // y stay in unscaled GUI coordinates, and the push/pop pair restores the pose for later
        // draws.
        if (Math.abs(scale - 1.0f) < 0.001f) {
            g.text(font, text, x, y, color, shadow);
            return;
        }
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, text, 0, 0, color, shadow);
        g.pose().popMatrix();
    }

    private static void drawTexture(GuiGraphicsExtractor g, String id, Rect r, boolean nineSlice) {
        Identifier texture = ServerAssetManager.resolveTextureIdentifier(id);
        // The texture size comes from ServerAssetManager, with 256 and 64 passed as defaults, and
        // is clamped to at least 1 so the slice math never divides by zero.
        int texW = Math.max(1, ServerAssetManager.textureWidth(texture, 256));
        int texH = Math.max(1, ServerAssetManager.textureHeight(texture, 64));
        if (!nineSlice) {
            blit(g, texture, r.x, r.y, r.w, r.h, 0, 0, texW, texH, texW, texH);
            return;
        }
        // Nine-slice: fixed corners, stretched edges and center
        int left = Math.min(16, Math.max(1, texW / 3));
        int right = Math.min(8, Math.max(1, texW / 3));
        int top = Math.min(8, Math.max(1, texH / 3));
        int bottom = Math.min(8, Math.max(1, texH / 3));
        // Falls back to one stretched blit when the texture or the target is too small to hold
        // both corners on an axis.
        if (texW <= left + right || texH <= top + bottom || r.w <= left + right || r.h <= top + bottom) {
            blit(g, texture, r.x, r.y, r.w, r.h, 0, 0, texW, texH, texW, texH);
            return;
        }
        int csw = texW - left - right;
        int csh = texH - top - bottom;
        int cdw = r.w - left - right;
        int cdh = r.h - top - bottom;
        // Corners are copied 1:1, top and bottom edges stretch horizontally, side edges stretch
        // vertically and the center stretches both ways.
        blit(g, texture, r.x, r.y, left, top, 0, 0, left, top, texW, texH);
        blit(g, texture, r.x + left, r.y, cdw, top, left, 0, csw, top, texW, texH);
        blit(g, texture, r.x + r.w - right, r.y, right, top, texW - right, 0, right, top, texW, texH);
        blit(g, texture, r.x, r.y + top, left, cdh, 0, top, left, csh, texW, texH);
        blit(g, texture, r.x + left, r.y + top, cdw, cdh, left, top, csw, csh, texW, texH);
        blit(g, texture, r.x + r.w - right, r.y + top, right, cdh, texW - right, top, right, csh, texW, texH);
        blit(g, texture, r.x, r.y + r.h - bottom, left, bottom, 0, texH - bottom, left, bottom, texW, texH);
        blit(g, texture, r.x + left, r.y + r.h - bottom, cdw, bottom, left, texH - bottom, csw, bottom, texW, texH);
        blit(g, texture, r.x + r.w - right, r.y + r.h - bottom, right, bottom, texW - right, texH - bottom, right, bottom, texW, texH);
    }

    /**
     * Reorders the arguments into the order g.blit takes: destination position, source position,
     * destination size, source size, then texture size.
     */
    private static void blit(GuiGraphicsExtractor g, Identifier texture, int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh, int texW, int texH) {
        g.blit(RenderPipelines.GUI_TEXTURED, texture, dx, dy, sx, sy, dw, dh, sw, sh, texW, texH);
    }

    private record Rect(int x, int y, int w, int h) {
    }

    /**
     * part is the text that fits and rest is the trimmed remainder; either may be empty.
     */
    private record Split(String part, String rest) {
    }
}
