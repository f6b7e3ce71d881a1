/*
 * Shows one town's profile from the ProfileModel passed in at construction, in one of two layouts
 * chosen by model.ownerView(): a settings page with tabs and action buttons, or a public card.
 * init computes the centred window, adds the back and map buttons shared by both layouts, then
 * fills the layout fields for the chosen layout. The background and render methods only read those
 * fields, so init must run before anything is drawn. Owner buttons are bound to server-supplied
 * actions by matching label substrings, and clicking one sends a CLICK command carrying that
 * action's slot. Image picking and upload progress go through ImageFileUploader.
 */
package echo.echotown.client.ui;

import echo.echotown.client.EchoTownClient;
import echo.echotown.client.net.UiProtocol;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Профиль города. Владелец видит страницу настроек, остальные — компактную публичную карточку.
 */
public final class TownProfileScreen extends EchoTownScreen {

    /**
     * The field is final, so the screen always shows the data it was built with.
     */
    private final UiProtocol.ProfileModel model;
    /**
     * Every layout field is recomputed in init, which Minecraft calls again on resize, so the
     * layout follows the window size.
     */
    private int x, y, w, h;
    private int bodyY;
    private int profileX, profileY, profileW, profileH;
    private int bannerX, bannerY, bannerW, bannerH;
    private int avatarX, avatarY, avatarSize;
    /**
     * Settings column geometry is set only by the owner layout and keeps its default of zero on
     * the public card, where nothing reads it.
     */
    private int settingsX, settingsY, settingsW;

    public TownProfileScreen(UiProtocol.ProfileModel model) {
        super(Component.literal(model.name()));
        this.model = model;
    }

    @Override
    protected void init() {
        // The window box is centred on screen; every other coordinate here is relative to its x,
        // y, w and h.
        UiLayout.Box box = UiLayout.window(width, height);
        this.x = box.x();
        this.y = box.y();
        this.w = box.w();
        this.h = box.h();

        addRenderableWidget(new ColorButton(x + UiLayout.PAD, y + 16, 74, 24, "Назад", "",
                () -> EchoTownClient.send("PROFILE_BACK")));
        // The owner id is appended after the bar in the MAP_OPEN_FOCUS command string.
        addRenderableWidget(new ColorButton(x + w - 108, y + 16, 88, 24, "На карте", "",
                () -> EchoTownClient.send("MAP_OPEN_FOCUS|" + model.ownerId())));

        if (model.ownerView()) {
            // Tabs exist only in the owner view, with SETTINGS passed as the tab argument.
            for (TabButton tab : CityTabs.create(x, y, w, CityTabs.Tab.SETTINGS)) addRenderableWidget(tab);
            initOwnerSettings();
        } else {
            initPublicProfile();
        }
    }

    private void initOwnerSettings() {
        bodyY = y + CityTabs.BODY_TOP;
        int pad = 20, gap = 18;
        int bodyW = w - pad * 2;
        // The profile column takes 41% of the body width, clamped to 232..276. For w=720,
        // bodyW=680 and 680*41/100=278 gives 276. For w=600, the result of 229 is raised to 232.
        // The settings column takes whatever remains after the 18 px gap.
        profileW = Math.min(276, Math.max(232, bodyW * 41 / 100));
        // profileH is also the height of the settings column and positions the delete button, so
        // both columns end 20 px above the window bottom.
        profileH = (y + h) - bodyY - 20;
        profileX = x + pad;
        profileY = bodyY;
        settingsX = profileX + profileW + gap;
        settingsY = bodyY;
        settingsW = (x + w - pad) - settingsX;

        int profilePad = 14;
        bannerX = profileX + profilePad;
        bannerY = profileY + profilePad;
        bannerW = profileW - profilePad * 2;
        // Banner height is 5/12 of its width, clamped to 82..112. With profileW=276, bannerW=248
        // and 248*5/12=103.
        bannerH = Math.max(82, Math.min(112, bannerW * 5 / 12));
        avatarSize = Math.min(68, Math.max(54, profileW / 4));
        avatarX = bannerX + 14;
        // The avatar sits half over the banner's bottom edge. Its size is profileW/4 clamped to
        // 54..68, so 276 gives 69, clamped to 68.
        avatarY = bannerY + bannerH - avatarSize / 2;

        int settingsPad = 14;
        int sx = settingsX + settingsPad;
        int usable = settingsW - settingsPad * 2;
        int buttonGap = 10;
        // Two equal buttons per row with a 10 px gap. For w=720, settingsW=386, usable=358 and
        // half=174.
        int half = (usable - buttonGap) / 2;
        int row1 = settingsY + 34;
        int row2 = settingsY + 102;

        // Each action is the first one in model.actions() order whose label contains the
        // substring, ignoring case. An action the server did not send yields null, and its button
        // is simply left out.
        UiProtocol.ProfileAction rename = actionContaining("назван");
        UiProtocol.ProfileAction description = actionContaining("описан");
        UiProtocol.ProfileAction hyperloop = actionContaining("хайпер");
        UiProtocol.ProfileAction transfer = actionContaining("переда");
        // Delete is chosen by the danger flag or by its label, so it may coincide with an action
        // already matched above.
        UiProtocol.ProfileAction delete = deleteAction();

        if (rename != null) addRenderableWidget(new ColorButton(sx, row1, half, 38,
                "Название", "Изменить название", () -> click(rename)));
        if (description != null) addRenderableWidget(new ColorButton(sx + half + buttonGap, row1, half, 38,
                "Описание", "Изменить описание", () -> click(description)));
        // Avatar and banner buttons are always shown because they open a local file picker rather
        // than a server action. The string argument selects which image is uploaded.
        addRenderableWidget(new ColorButton(sx, row2, half, 38,
                "Аватарка", "Выбрать файл", () -> ImageFileUploader.choose(this, "AVATAR")));
        addRenderableWidget(new ColorButton(sx + half + buttonGap, row2, half, 38,
                "Баннер", "Выбрать файл", () -> ImageFileUploader.choose(this, "BANNER")));

        int advancedY = settingsY + 184;
        if (hyperloop != null) addRenderableWidget(new ColorButton(sx, advancedY, half, 36,
                "Хайперлуп", "Управление линией", () -> click(hyperloop)));
        if (transfer != null) addRenderableWidget(new ColorButton(sx + half + buttonGap, advancedY, half, 36,
                "Передача", "Передать город", () -> click(transfer)));

        // The button is placed from profileH so it stays at the bottom of the settings column,
        // below the danger-zone divider drawn at profileH-68.
        if (delete != null) addRenderableWidget(new ColorButton(sx, settingsY + profileH - 48, usable, 34,
                "Удалить город", "Действие необратимо", () -> click(delete), true));
    }

    private void initPublicProfile() {
        // The public card has no tab strip, so its body starts 54 px below the window top. The
        // banner takes at most half the width and never more than 360 px.
        bodyY = y + 54;
        profileX = x + 20;
        profileY = bodyY;
        profileW = w - 40;
        profileH = h - 72;
        bannerX = profileX;
        bannerY = profileY;
        bannerW = Math.min(360, profileW / 2);
        // Banner height is clamped to 90..140. For profileW=680, bannerW=340 and 340*5/12=141,
        // which becomes 140.
        bannerH = Math.max(90, Math.min(140, bannerW * 5 / 12));
        avatarSize = 72;
        avatarX = bannerX + 14;
        avatarY = bannerY + bannerH - avatarSize / 2;
    }

    private void click(UiProtocol.ProfileAction action) {
        // Only the slot number goes to the server, not the label.
        EchoTownClient.send("CLICK|" + action.slot());
    }

    /**
     * Actions with a null label are skipped. The result is null when nothing matches, including
     * when the action list is empty.
     */
    private UiProtocol.ProfileAction actionContaining(String needle) {
        String n = needle.toLowerCase();
        for (UiProtocol.ProfileAction action : model.actions()) {
            if (action.label() != null && action.label().toLowerCase().contains(n)) return action;
        }
        return null;
    }

    private UiProtocol.ProfileAction deleteAction() {
        for (UiProtocol.ProfileAction action : model.actions()) {
            // Unlike actionContaining, a null label counts as empty, so a danger-flagged action
            // without a label still matches.
            String label = action.label() == null ? "" : action.label().toLowerCase();
            if (action.danger() || label.contains("удал")) return action;
        }
        return null;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        UiTheme.modalBackdrop(g, width, height);
        UiTheme.modal(g, x, y, w, h);
        // Both column surfaces use profileH, so the two columns always have equal height.
        if (model.ownerView()) {
            UiTheme.surface(g, profileX, profileY, profileW, profileH, false);
            UiTheme.surface(g, settingsX, settingsY, settingsW, profileH, false);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (model.ownerView()) renderOwnerSettings(g);
        else renderPublicProfile(g);
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    private void renderOwnerSettings(GuiGraphicsExtractor g) {
        CityTabs.renderTrack(g, x, y, w);

        // A dark fill is laid under the banner image, followed by a 3 px accent strip along the
        // banner's bottom edge.
        UiTheme.fill(g, bannerX, bannerY, bannerW, bannerH, 0xFF111111);
        TownImageCache.draw(g, model.banner(), bannerX, bannerY, bannerW, bannerH);
        g.fill(bannerX, bannerY + bannerH - 3, bannerX + bannerW, bannerY + bannerH, 0xFF385EA6);
        UiTheme.fill(g, avatarX, avatarY, avatarSize, avatarSize, 0xFF111111);
        TownImageCache.drawSquare(g, model.avatar(), avatarX, avatarY, avatarSize);

        int nameX = avatarX + avatarSize + 14;
        int nameY = bannerY + bannerH + 10;
        g.text(font, UiKit.shorten(model.name(), 24), nameX, nameY, 0xFFF3F3F3, false);
        g.text(font, "X: " + model.centerX() + "  Z: " + model.centerZ(), nameX, nameY + 17, 0xFFA7A7A7, false);

        int infoX = profileX + 14;
        // The info block starts 18 px below the avatar, which hangs below the banner.
        int infoY = avatarY + avatarSize + 18;
        g.text(font, "Владелец", infoX, infoY, 0xFF727272, false);
        g.text(font, UiKit.shorten(model.ownerName(), 28), infoX, infoY + 14, 0xFFF3F3F3, false);
        g.text(font, "Жители: " + model.residents() + "/" + model.memberSlots(), infoX, infoY + 38, 0xFFA7A7A7, false);
        g.text(font, "Очки: " + model.cityPoints(), infoX, infoY + 54, 0xFFA7A7A7, false);
        g.text(font, "Территория: " + model.territorySize() + "×" + model.territorySize(), infoX, infoY + 70, 0xFFA7A7A7, false);
        int descY = infoY + 96;
        g.text(font, "Описание", infoX, descY, 0xFF727272, false);
        int yy = descY + 15;
        // The wrap width in characters is the column width minus padding, divided by 6, with a
        // minimum of 24. For profileW=276 this is 248/6=41. The loop checks the bottom limit only
        // after drawing a line, so later lines are dropped once yy passes 14 px above the column
        // bottom.
        for (String line : wrap(model.description(), Math.max(24, (profileW - 28) / 6))) {
            g.text(font, line, infoX, yy, 0xFFA7A7A7, false);
            yy += 12;
            if (yy > profileY + profileH - 14) break;
        }

        int sx = settingsX + 14;
        g.text(font, "ПРОФИЛЬ", sx, settingsY + 14, 0xFF385EA6, false);
        UiTheme.divider(g, sx, settingsY + 78, settingsW - 28);
        g.text(font, "ИЗОБРАЖЕНИЯ", sx, settingsY + 86, 0xFF727272, false);
        // The picker message takes precedence over upload progress. Both share the line at +144,
        // just below the image buttons, which end at +140.
        if (ImageFileUploader.pickerOpen()) {
            g.text(font, "Открыт проводник — выбери изображение", sx, settingsY + 144, 0xFF385EA6, false);
        } else if (ImageFileUploader.active()) {
            g.text(font, "Загрузка: " + ImageFileUploader.progressPercent() + "%", sx, settingsY + 144, 0xFF385EA6, false);
        }
        // The heading appears under the same conditions as the hyperloop and transfer buttons, and
        // the lookup is repeated every frame.
        boolean hasAdvanced = actionContaining("хайпер") != null || actionContaining("переда") != null;
        if (hasAdvanced) {
            UiTheme.divider(g, sx, settingsY + 160, settingsW - 28);
            g.text(font, "ДОПОЛНИТЕЛЬНО", sx, settingsY + 168, 0xFF727272, false);
        }
        // The danger-zone divider and heading are drawn even when no delete action exists.
        UiTheme.divider(g, sx, settingsY + profileH - 68, settingsW - 28);
        g.text(font, "ОПАСНАЯ ЗОНА", sx, settingsY + profileH - 62, 0xFFD36F79, false);
    }

    private void renderPublicProfile(GuiGraphicsExtractor g) {
        UiTheme.fill(g, bannerX, bannerY, bannerW, bannerH, 0xFF111111);
        TownImageCache.draw(g, model.banner(), bannerX, bannerY, bannerW, bannerH);
        g.fill(bannerX, bannerY + bannerH - 3, bannerX + bannerW, bannerY + bannerH, 0xFF385EA6);
        UiTheme.fill(g, avatarX, avatarY, avatarSize, avatarSize, 0xFF111111);
        TownImageCache.drawSquare(g, model.avatar(), avatarX, avatarY, avatarSize);

        // The text column starts 24 px to the right of the banner.
        int tx = bannerX + bannerW + 24;
        int ty = bannerY + 8;
        g.text(font, UiKit.shorten(model.name(), 34), tx, ty, 0xFFF3F3F3, false);
        g.text(font, "Владелец: " + UiKit.shorten(model.ownerName(), 28), tx, ty + 22, 0xFFA7A7A7, false);
        g.text(font, "Координаты: " + model.centerX() + ", " + model.centerZ(), tx, ty + 40, 0xFFA7A7A7, false);
        g.text(font, "Жители: " + model.residents() + "/" + model.memberSlots(), tx, ty + 58, 0xFFA7A7A7, false);
        g.text(font, "Очки: " + model.cityPoints(), tx, ty + 76, 0xFFA7A7A7, false);
        g.text(font, "Территория: " + model.territorySize() + "×" + model.territorySize(), tx, ty + 94, 0xFFA7A7A7, false);

        // Description starts below whichever is lower, the avatar or the banner. With avatarSize
        // 72 the avatar bottom is bannerY+bannerH+36, so +36+18=54 wins over +28.
        int descY = Math.max(avatarY + avatarSize + 18, bannerY + bannerH + 28);
        g.text(font, "Описание", profileX, descY, 0xFFF3F3F3, false);
        int yy = descY + 16;
        // Here the wrap width is profileW/6 with a minimum of 36, so 680 gives 113 characters.
        // Lines stop 18 px above the window bottom rather than the profile box.
        for (String line : wrap(model.description(), Math.max(36, profileW / 6))) {
            g.text(font, line, profileX, yy, 0xFFA7A7A7, false);
            yy += 11;
            if (yy > y + h - 18) break;
        }
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Greedy word wrap: a word goes on the current line unless the line plus a space plus the word
     * exceeds max. A word longer than max gets its own line and is not split. Null or blank input
     * yields a single placeholder line. For example, max=10 with "aaa bbbb cc" gives "aaa bbbb" (8
     * characters), then "cc", because 8+1+2=11 exceeds 10.
     */
    private static List<String> wrap(String value, int max) {
        if (value == null || value.isBlank()) return List.of("Описание не задано");
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : value.trim().split("\\s+")) {
            if (!line.isEmpty() && line.length() + word.length() + 1 > max) {
                out.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }
}
