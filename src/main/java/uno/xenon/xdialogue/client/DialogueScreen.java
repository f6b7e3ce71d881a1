/*
 * Draws one dialogue frame described by a JSON object: a nine-slice panel, an optional icon, a
 * typed speaker name, wrapped and scrollable body text, and a stack of choice buttons built from
 * the bottom up. Each render pass clears and rebuilds the list of clickable button rectangles and
 * records the text and choice areas. The mouse handlers read these, so clicks and scrolls act on
 * the layout drawn last. updateFrame swaps in a new frame and resets timing, scroll positions, the
 * choice lock and the typewriter counters. A chosen button locks input and hands its id to
 * DialogueController.
 */
package uno.xenon.xdialogue.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class DialogueScreen extends Screen {
    private String session;
    private JsonObject frame;
    /**
     * Wall-clock millis when the current frame was shown; passed to TextEffects as the start time
     * of the text animations.
     */
    private long frameStarted;
    /**
     * Index of the first body line shown; mouseScrolled may push it out of range, and
     * drawScrollableText clamps it on the next render.
     */
    private int scrollLine;
    /**
     * Pixels the choice stack is pushed down; the maximum is recomputed on each render from the
     * choice count and area height.
     */
    private int choiceScrollPx;
    private int choiceMaxScrollPx;
    /**
     * Both areas start empty, so input that arrives before the first render hits nothing; each
     * render replaces them.
     */
    private Rect textRect = new Rect(0,0,0,0);
    private Rect choicesRect = new Rect(0,0,0,0);
    /**
     * Holds only buttons that were visible in the last render, so clipped choices can't be
     * clicked.
     */
    private final List<ButtonHit> buttons = new ArrayList<>();
    /**
     * Set by the first accepted click and cleared only by updateFrame, so one frame can send at
     * most one choice.
     */
    private boolean choiceLocked;
    /**
     * Code points of speaker and body revealed at the last render; comparing against them lets
     * each newly typed character trigger a sound only once.
     */
    private int lastSpeakerTyped;
    private int lastBodyTyped;

    public DialogueScreen(String session, JsonObject frame) {
        super(Component.empty());
        this.session = session;
        this.frame = frame;
        this.frameStarted = System.currentTimeMillis();
        this.lastSpeakerTyped = 0;
        this.lastBodyTyped = 0;
    }

    /**
     * Scroll, lock and typed counts go back to zero so the new frame starts at the top with typing
     * restarted; rects and buttons are rebuilt by the next render.
     */
    public void updateFrame(String session, JsonObject frame) {
        this.session = session;
        this.frame = frame;
        this.frameStarted = System.currentTimeMillis();
        this.scrollLine = 0;
        this.choiceScrollPx = 0;
        this.choiceMaxScrollPx = 0;
        this.choiceLocked = false;
        this.lastSpeakerTyped = 0;
        this.lastBodyTyped = 0;
    }

    /**
     * Both background hooks are left empty, so no background or blur is drawn behind the panel.
     */
    @Override public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {}
    @Override protected void extractBlurredBackground(GuiGraphicsExtractor g) {}

    @Override
    public void tick() {
        // Re-hides the HUD every tick if something showed it again; this does nothing unless
        // DialogueVisualState has captured state.
        DialogueVisualState.ensureDialogueHiddenState();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (frame == null) return;
        buttons.clear();
        JsonObject layout = JsonUtil.obj(frame, "layout");
        // Default layout, traced on a 960x540 screen with bottom_center anchoring: the dialogue
        // panel is at x=480-120-270=90, y=540-26-142=372, and the choices are at
        // x=480+285-115=650, y=372. The two sit side by side with a 20px gap.
        Rect dialogue = resolve(JsonUtil.obj(layout, "dialogue"), 540, 142, -120, -26);
        Rect choices = resolve(JsonUtil.obj(layout, "choices"), 230, 142, 285, -26);
        this.choicesRect = choices;
        drawTexture(g, JsonUtil.str(frame, "background-texture", "xdialogue:textures/gui/dialogue_panel.png"), dialogue);

        String icon = JsonUtil.str(frame, "icon", "").trim();
        JsonObject iconLayout = JsonUtil.obj(layout, "icon");
        boolean hasIcon = !icon.isBlank();
        int iconX = JsonUtil.integer(iconLayout, "x", 18);
        int iconY = JsonUtil.integer(iconLayout, "y", 18);
        int iconW = Math.max(1, JsonUtil.integer(iconLayout, "width", 48));
        int iconH = Math.max(1, JsonUtil.integer(iconLayout, "height", 48));
        int iconGap = Math.max(0, JsonUtil.integer(iconLayout, "gap", 12));
        boolean reserveIconSpace = JsonUtil.bool(iconLayout, "reserve-width", true);
        if (hasIcon) {
            drawDialogueIcon(g, icon, new Rect(dialogue.x + iconX, dialogue.y + iconY, iconW, iconH));
        }

        JsonObject speakerLayout = JsonUtil.obj(layout, "speaker");
        int speakerLocalX = JsonUtil.integer(speakerLayout, "x", 22);
        // With the default icon (x 18, width 48, gap 12) the reserved edge is 78. A speaker x of
        // 22 is therefore shifted by 56, so the speaker starts just past the icon. MIN_VALUE is
        // never used in a shift because of the same condition.
        int iconReservedUntil = hasIcon && reserveIconSpace ? iconX + iconW + iconGap : Integer.MIN_VALUE;
        int speakerShift = hasIcon && reserveIconSpace ? Math.max(0, iconReservedUntil - speakerLocalX) : 0;
        int sx = dialogue.x + speakerLocalX + speakerShift;
        int sy = dialogue.y + JsonUtil.integer(speakerLayout, "y", 17);
        float speakerScale = Math.max(0.5F, JsonUtil.flt(speakerLayout, "scale", 1.15F));
        String speakerSource = JsonUtil.str(frame, "speaker", "");
        JsonObject speakerEffect = JsonUtil.obj(frame, "speaker-effect");
        String speaker = TextEffects.apply(speakerSource, speakerEffect, frameStarted, 11);
        int speakerTyped = TextEffects.typedCodePoints(speakerSource, speakerEffect, frameStarted);
        // A sound plays only if the newly revealed characters include a non-whitespace one; the
        // counter is stored afterwards so the next render compares against this one.
        if (hasNewTypedSound(speakerSource, lastSpeakerTyped, speakerTyped)) DialogueSounds.playTypewriter(frame);
        lastSpeakerTyped = speakerTyped;
        boolean speakerShadow = JsonUtil.bool(speakerLayout, "shadow", true);
        drawScaledText(g, speaker, sx, sy, JsonUtil.color(speakerLayout, "color", 0xFFFFD27A), speakerScale, speakerShadow);

        JsonObject textLayout = JsonUtil.obj(layout, "text");
        int textLocalX = JsonUtil.integer(textLayout, "x", 22);
        int textShift = hasIcon && reserveIconSpace ? Math.max(0, iconReservedUntil - textLocalX) : 0;
        int tx = dialogue.x + textLocalX + textShift;
        int ty = dialogue.y + JsonUtil.integer(textLayout, "y", 43);
        // The width shrinks by the same shift, so the right edge stays put: with a 540px panel the
        // default width is 496, and with a 56px shift it becomes 440.
        int tw = Math.max(10, JsonUtil.integer(textLayout, "width", dialogue.w - 44) - textShift);
        int th = JsonUtil.integer(textLayout, "height", dialogue.h - 58);
        float textScale = Math.max(0.5F, JsonUtil.flt(textLayout, "scale", 1.0F));
        this.textRect = new Rect(tx, ty, tw, th);
        String bodySource = JsonUtil.str(frame, "text", "");
        JsonObject bodyEffect = JsonUtil.obj(frame, "text-effect");
        boolean voiceSync = VoiceSync.enabled(frame);
        // With voice sync, how much text is revealed follows the voice player's elapsed time
        // rather than frameStarted. The typed count is then the length of the revealed string
        // itself, and no typewriter sound plays.
        String body = voiceSync ? VoiceSync.reveal(bodySource, frame, VoiceSync.frameElapsedMs(frame, VoicePlayer.elapsedMs("dialogue"))) : TextEffects.apply(bodySource, bodyEffect, frameStarted, 31);
        int bodyTyped = voiceSync ? body.codePointCount(0, body.length()) : TextEffects.typedCodePoints(bodySource, bodyEffect, frameStarted);
        if (!voiceSync && hasNewTypedSound(bodySource, lastBodyTyped, bodyTyped)) DialogueSounds.playTypewriter(frame);
        lastBodyTyped = bodyTyped;
        boolean textShadow = JsonUtil.bool(textLayout, "shadow", true);
        int textIndicatorColor = JsonUtil.color(textLayout, "scroll-indicator-color", 0xFFE8C56C);
        boolean textIndicatorShadow = JsonUtil.bool(textLayout, "scroll-indicator-shadow", textShadow);
        drawScrollableText(g, body, textRect, textScale, JsonUtil.color(textLayout, "color", 0xFFF4F4F4), textShadow, textIndicatorColor, textIndicatorShadow);
        // A missing or non-array "choices" value is treated as no choices.
        JsonArray arr = frame.has("choices") && frame.get("choices").isJsonArray() ? frame.getAsJsonArray("choices") : new JsonArray();
        JsonObject choicesLayout = JsonUtil.obj(layout, "choices");
        int gap = JsonUtil.integer(choicesLayout, "gap", 7);
        int bh = JsonUtil.integer(choicesLayout, "button-height", 32);
        int count = arr.size();
        // Example: 5 choices, 32px buttons, 7px gap give 5*32+4*7=188px; in a 142px area the
        // maximum scroll is 46.
        int totalHeight = count <= 0 ? 0 : count * bh + (count - 1) * gap;
        choiceMaxScrollPx = Math.max(0, totalHeight - choices.h);
        // Clamped again here because the choice count or area size may have changed since the
        // offset was last set.
        choiceScrollPx = Math.max(0, Math.min(choiceScrollPx, choiceMaxScrollPx));
        // The last choice is placed at the bottom of the area and earlier ones above it. In the
        // example above, index 0 starts at 46px above the top, and a full 46px scroll brings it
        // exactly to the top edge.
        int y = choices.y + choices.h - bh + choiceScrollPx;
        // Clips buttons that are only partly inside the area.
        g.enableScissor(choices.x, choices.y, choices.x + choices.w, choices.y + choices.h);
        for (int index = count - 1; index >= 0; index--) {
            JsonObject c = arr.get(index).getAsJsonObject();
            Rect r = new Rect(choices.x, y, choices.w, bh);
            // Buttons outside the area are neither drawn nor registered, but y still advances for
            // them.
            boolean visible = r.intersects(choices);
            if (visible) {
                // Hover needs the mouse inside both the area and the button, so a clipped part
                // outside the area never highlights.
                boolean hover = choices.contains(mouseX, mouseY) && r.contains(mouseX, mouseY);
                drawTexture(g, JsonUtil.str(frame, hover ? "button-hover-texture" : "button-texture", hover ? "xdialogue:textures/gui/button_hover.png" : "xdialogue:textures/gui/button.png"), r);
                // A per-choice effect object wins over the frame-wide button-effect.
                JsonObject effect = c.has("effect") && c.get("effect").isJsonObject() ? c.getAsJsonObject("effect") : JsonUtil.obj(frame, "button-effect");
                String label = TextEffects.apply(JsonUtil.str(c, "text", ""), effect, frameStarted, 100 + index);
                float scale = Math.max(0.5F, JsonUtil.flt(choicesLayout, "text-scale", 1.0F));
                int color = hover ? JsonUtil.color(choicesLayout, "hover-color", 0xFFFFFFFF) : JsonUtil.color(choicesLayout, "color", 0xFFEAEAEA);
                int textW = (int) (this.font.width(label) * scale);
                boolean choiceShadow = c.has("shadow") ? c.get("shadow").getAsBoolean() : JsonUtil.bool(choicesLayout, "shadow", true);
                // Centres the label using its width and line height multiplied by the scale,
                // matching how drawScaledText scales from the top-left corner.
                drawScaledText(g, label, r.x + (r.w - textW) / 2, r.y + (r.h - (int)(this.font.lineHeight * scale)) / 2, color, scale, choiceShadow);
                // The id sent on click defaults to the choice's index as a string.
                buttons.add(new ButtonHit(r, JsonUtil.str(c, "id", String.valueOf(index))));
            }
            y -= bh + gap;
        }
        g.disableScissor();
        // ▲ shows while earlier choices are still hidden above (offset below max); ▼ shows once
        // the stack has been pushed down and later choices hang below the bottom.
        if (choiceMaxScrollPx > 0) {
            int indicatorColor = JsonUtil.color(choicesLayout, "scroll-indicator-color", 0xFFE8C56C);
            boolean indicatorShadow = JsonUtil.bool(choicesLayout, "scroll-indicator-shadow", JsonUtil.bool(choicesLayout, "shadow", true));
            if (choiceScrollPx < choiceMaxScrollPx) g.text(font, "▲", choices.x + choices.w - font.width("▲"), choices.y, indicatorColor, indicatorShadow);
            if (choiceScrollPx > 0) g.text(font, "▼", choices.x + choices.w - font.width("▼"), choices.y + choices.h - font.lineHeight, indicatorColor, indicatorShadow);
        }
    }

    /**
     * Text is wrapped to the rect width divided by the scale, because drawing is scaled
     * afterwards: a 440px rect at scale 1.1 wraps at 400 logical pixels. Each line takes the font
     * height plus 2, times the scale.
     */
    private void drawScrollableText(GuiGraphicsExtractor g, String text, Rect r, float scale, int color, boolean shadow, int indicatorColor, boolean indicatorShadow) {
        int logicalWidth = Math.max(10, (int) (r.w / scale));
        List<String> lines = wrap(text, logicalWidth);
        int lineHeight = Math.max(1, (int) ((font.lineHeight + 2) * scale));
        int visible = Math.max(1, r.h / lineHeight);
        int maxScroll = Math.max(0, lines.size() - visible);
        // This clamp is the only bound on scrollLine, so it also limits the changes mouseScrolled
        // makes.
        scrollLine = Math.max(0, Math.min(scrollLine, maxScroll));
        g.enableScissor(r.x, r.y, r.x + r.w, r.y + r.h);
        for (int i = 0; i < visible && scrollLine + i < lines.size(); i++) drawScaledText(g, lines.get(scrollLine + i), r.x, r.y + i * lineHeight, color, scale, shadow);
        g.disableScissor();
        if (maxScroll > 0) {
            // ▼ means more lines below; ▲ appears at the last page to show that the text can be
            // scrolled back up.
            String ind = scrollLine < maxScroll ? "▼" : "▲";
            g.text(font, ind, r.x + r.w - font.width(ind), r.y + r.h - font.lineHeight, indicatorColor, indicatorShadow);
        }
    }

    private List<String> wrap(String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        // A literal backslash-n in the text also breaks lines. The -1 limit keeps trailing empty
        // paragraphs, which become blank lines.
        for (String paragraph : text.replace("\\n", "\n").split("\n", -1)) {
            if (paragraph.isEmpty()) { out.add(""); continue; }
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                // Words are packed greedily: the candidate line is kept while it fits, otherwise
                // the current line is emitted and the word starts a new one.
                if (font.width(candidate) <= maxWidth) { line.setLength(0); line.append(candidate); continue; }
                if (!line.isEmpty()) { out.add(line.toString()); line.setLength(0); }
                // A word wider than the whole width is broken into pieces by code point.
                if (font.width(word) <= maxWidth) line.append(word); else splitLong(word, maxWidth, out, line);
            }
            if (!line.isEmpty()) out.add(line.toString());
        }
        return out;
    }

    /**
     * Full-width pieces go straight to out, while the last partial piece is appended to the
     * caller's line so that following words can continue on it. A single glyph wider than the
     * limit is still placed alone, since a break needs a non-empty piece.
     */
    private void splitLong(String word, int maxWidth, List<String> out, StringBuilder remainder) {
        StringBuilder p = new StringBuilder();
        word.codePoints().forEach(cp -> {
            String s = new String(Character.toChars(cp));
            if (font.width(p.toString() + s) > maxWidth && !p.isEmpty()) { out.add(p.toString()); p.setLength(0); }
            p.append(s);
        });
        remainder.append(p);
    }

    /**
     * Clamps both counts to the source length and scans only the newly revealed code points.
     * Example: "Hi, yo" going from 3 to 5 checks ' ' and 'y', and returns true at 'y'.
     */
    private boolean hasNewTypedSound(String source, int oldCount, int newCount) {
        if (newCount <= oldCount || source == null || source.isEmpty()) return false;
        int total = source.codePointCount(0, source.length());
        int from = Math.max(0, Math.min(oldCount, total));
        int to = Math.max(from, Math.min(newCount, total));
        for (int i = from; i < to; i++) {
            int cp = source.codePointAt(source.offsetByCodePoints(0, i));
            if (!Character.isWhitespace(cp)) return true;
        }
        return false;
    }

    private void drawScaledText(GuiGraphicsExtractor g, String text, int x, int y, int color, float scale, boolean shadow) {
        // At scale 1 the pose matrix is skipped.
        if (Math.abs(scale - 1.0F) < 0.001F) {
            g.text(font, text, x, y, color, shadow);
            return;
        }
        // Translating before scaling keeps x,y in unscaled screen pixels; push and pop limit the
        // scale to this one text.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, text, 0, 0, color, shadow);
        g.pose().popMatrix();
    }

    private void drawDialogueIcon(GuiGraphicsExtractor g, String icon, Rect r) {
        // These names draw the NPC head from the frame; any other value is treated as a texture
        // id.
        if (icon.equalsIgnoreCase("npc-head") || icon.equalsIgnoreCase("npc_head") || icon.equalsIgnoreCase("npc")) {
            NpcHeadRenderer.draw(g, frame, r.x, r.y, r.w, r.h);
            return;
        }
        drawTexture(g, icon, r);
    }

    /**
     * Nine-slice drawing: corners keep their size, edges stretch along one axis and the centre
     * stretches along both. Borders are up to 16px on the left and 8px on the other sides, at
     * least 1px, and no more than a third of the texture. Example: 256x64 gives 16/8/8/8, a 232x48
     * source centre, and a 516x126 centre on a 540x142 panel.
     */
    private void drawTexture(GuiGraphicsExtractor g, String id, Rect r) {
        Identifier texture = resolveTexture(id);
        int texW = Math.max(1, ServerAssetManager.textureWidth(texture, 256));
        int texH = Math.max(1, ServerAssetManager.textureHeight(texture, 64));
        int left = Math.min(16, Math.max(1, texW / 3));
        int right = Math.min(8, Math.max(1, texW / 3));
        int top = Math.min(8, Math.max(1, texH / 3));
        int bottom = Math.min(8, Math.max(1, texH / 3));
        // When the texture or the target is too small to hold the borders, the whole texture is
        // stretched once instead.
        if (texW <= left + right || texH <= top + bottom || r.w <= left + right || r.h <= top + bottom) {
            blitScaled(g, texture, r.x, r.y, r.w, r.h, 0, 0, texW, texH, texW, texH);
            return;
        }
        int centerSrcW = texW - left - right;
        int centerSrcH = texH - top - bottom;
        int centerDstW = r.w - left - right;
        int centerDstH = r.h - top - bottom;
        blitScaled(g, texture, r.x, r.y, left, top, 0, 0, left, top, texW, texH);
        blitScaled(g, texture, r.x + left, r.y, centerDstW, top, left, 0, centerSrcW, top, texW, texH);
        blitScaled(g, texture, r.x + r.w - right, r.y, right, top, texW - right, 0, right, top, texW, texH);
        blitScaled(g, texture, r.x, r.y + top, left, centerDstH, 0, top, left, centerSrcH, texW, texH);
        blitScaled(g, texture, r.x + left, r.y + top, centerDstW, centerDstH, left, top, centerSrcW, centerSrcH, texW, texH);
        blitScaled(g, texture, r.x + r.w - right, r.y + top, right, centerDstH, texW - right, top, right, centerSrcH, texW, texH);
        blitScaled(g, texture, r.x, r.y + r.h - bottom, left, bottom, 0, texH - bottom, left, bottom, texW, texH);
        blitScaled(g, texture, r.x + left, r.y + r.h - bottom, centerDstW, bottom, left, texH - bottom, centerSrcW, bottom, texW, texH);
        blitScaled(g, texture, r.x + r.w - right, r.y + r.h - bottom, right, bottom, texW - right, texH - bottom, right, bottom, texW, texH);
    }

    /**
     * Maps the arguments to blit's order: destination position, source position, destination size,
     * source size, then texture size.
     */
    private void blitScaled(GuiGraphicsExtractor g, Identifier texture, int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh, int texW, int texH) {
        g.blit(RenderPipelines.GUI_TEXTURED, texture, dx, dy, sx, sy, dw, dh, sw, sh, texW, texH);
    }

    private Identifier resolveTexture(String s) {
        return ServerAssetManager.resolveTextureIdentifier(s);
    }

    /**
     * The anchor picks a screen point, the offsets move from it, and the rect is then shifted so
     * that point is its centre or right/bottom edge. center_left gets no x shift but is centred
     * vertically. An unknown anchor falls back to the top-left with no shift.
     */
    private Rect resolve(JsonObject o, int dw, int dh, int dx, int dy) {
        int w = JsonUtil.integer(o, "width", dw), h = JsonUtil.integer(o, "height", dh);
        int ox = JsonUtil.integer(o, "offset-x", dx), oy = JsonUtil.integer(o, "offset-y", dy);
        String anchor = JsonUtil.str(o, "anchor", "bottom_center").toLowerCase();
        int ax = switch (anchor) { case "top_center", "center", "bottom_center" -> width / 2; case "top_right", "center_right", "bottom_right" -> width; default -> 0; };
        int ay = switch (anchor) { case "center_left", "center", "center_right" -> height / 2; case "bottom_left", "bottom_center", "bottom_right" -> height; default -> 0; };
        int x = ax + ox, y = ay + oy;
        if (anchor.contains("center") && !anchor.endsWith("left") && !anchor.endsWith("right")) x -= w / 2; else if (anchor.endsWith("right")) x -= w;
        if (anchor.startsWith("center")) y -= h / 2; else if (anchor.startsWith("bottom")) y -= h;
        return new Rect(x, y, w, h);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (choiceLocked) return true;
        // Only mouse button 0 inside the choices area selects a choice.
        if (event.button() == 0 && choicesRect.contains(event.x(), event.y())) for (ButtonHit b : buttons) if (b.rect.contains(event.x(), event.y())) {
            // Locks before sending the choice, so a second click before the next frame arrives is
            // ignored.
            choiceLocked = true;
            DialogueSounds.playButton(frame);
            DialogueController.choose(b.id);
            return true;
        }
        // Every click is reported as handled, even one that missed all buttons.
        return true;
    }


    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Choices scroll by one button pitch (32+7=39px by default). Wheel up increases the
        // offset, which moves the stack down and shows earlier choices.
        if (choicesRect.contains(mouseX, mouseY) && choiceMaxScrollPx > 0) {
            JsonObject layout = JsonUtil.obj(frame, "layout");
            JsonObject choicesLayout = JsonUtil.obj(layout, "choices");
            int step = Math.max(1, JsonUtil.integer(choicesLayout, "button-height", 32) + JsonUtil.integer(choicesLayout, "gap", 7));
            choiceScrollPx += verticalAmount > 0 ? step : -step;
            choiceScrollPx = Math.max(0, Math.min(choiceScrollPx, choiceMaxScrollPx));
            return true;
        }
        if (textRect.contains(mouseX, mouseY)) {
            // Wheel down moves one line forward; the range is enforced at the next render.
            scrollLine += verticalAmount < 0 ? 1 : -1;
            return true;
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape is always consumed, and so is every other key; it closes only when allow-escape
        // is not false.
        if (event.isEscape()) {
            if (JsonUtil.bool(frame, "allow-escape", true)) DialogueController.userClose();
            return true;
        }
        return true;
    }

    @Override public boolean isPauseScreen() { return false; }

    /**
     * Closing is handed to DialogueController and the superclass close is not called; when
     * allow-escape is false nothing happens.
     */
    @Override
    public void onClose() {
        if (JsonUtil.bool(frame, "allow-escape", true)) DialogueController.userClose();
    }

    /**
     * contains is half-open on the right and bottom edges; intersects is strict, so rects that
     * only touch don't count.
     */
    private record Rect(int x, int y, int w, int h) {
        boolean contains(double px, double py) { return px >= x && py >= y && px < x + w && py < y + h; }
        boolean intersects(Rect other) { return x < other.x + other.w && x + w > other.x && y < other.y + other.h && y + h > other.y; }
    }
    private record ButtonHit(Rect rect, String id) {}
}
