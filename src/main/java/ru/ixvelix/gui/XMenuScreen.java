/*
 * Builds a custom main menu that draws a video or static background, a top bar with logo,
 * navigation buttons and a battle-pass profile panel, a cosmetic player preview on the left, and a
 * three-card news panel with a scrollbar at the bottom right. No layout is stored:
 * calculateTopBarLayout, calculateNewsLayout, calculatePreviewLayout and calculateNewsScrollbar
 * are recomputed from the current screen size on init, on every frame and on mouse events, so
 * drawing and hit-testing use the same rectangles. Each frame, extractRenderState draws the
 * background, then the bar and news panel, then the widgets added in init on top. Video frames and
 * news images are copied pixel by pixel into dynamic textures registered under fixed identifiers.
 * stopVideoAndReleaseTexture closes the video and releases those textures when the screen is
 * removed and before connecting or quitting.
 */
package ru.ixvelix.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.PlayerSkin;

import ru.ixvelix.XMenuClient;
import ru.ixvelix.battlepass.BattlePassNetwork;
import ru.ixvelix.cosmetics.CosmeticPreviewWidget;
import ru.ixvelix.news.NewsFeed;
import ru.ixvelix.profile.XMenuProfileCache;
import ru.ixvelix.video.VideoBackground;

/**
 * Cannot be closed with Escape and does not pause the game; see shouldCloseOnEsc and isPauseScreen
 * at the end of the class.
 */
public final class XMenuScreen extends Screen {
    private static final Identifier LOGO = Identifier.fromNamespaceAndPath("xmenu", "textures/gui/logo.png");
    private static final Identifier FALLBACK_BACKGROUND = Identifier.fromNamespaceAndPath(
            "xmenu", "textures/gui/background_fallback.png");
    /**
     * Names no resource file: the texture behind this id is created and registered at runtime by
     * updateVideoTexture.
     */
    private static final Identifier VIDEO_TEXTURE = Identifier.fromNamespaceAndPath(
            "xmenu", "dynamic/background_video");
    /**
     * One id per news card slot. The array length sizes newsTextures and uploadedNewsItems, while
     * the card loops and scroll limits use the literal 3, so both must be changed together.
     */
    private static final Identifier[] NEWS_TEXTURES = new Identifier[]{
            Identifier.fromNamespaceAndPath("xmenu", "dynamic/news_0"),
            Identifier.fromNamespaceAndPath("xmenu", "dynamic/news_1"),
            Identifier.fromNamespaceAndPath("xmenu", "dynamic/news_2")
    };

    private static final NewsFeed NEWS_FEED = NewsFeed.INSTANCE;

    /**
     * Full pixel size of logo.png, passed as both region size and texture size so the whole image
     * is scaled into the logo rectangle.
     */
    private static final int LOGO_TEXTURE_WIDTH = 640;
    private static final int LOGO_TEXTURE_HEIGHT = 200;
    /**
     * Full size of the fallback image, used the same way to stretch all of it over the screen.
     */
    private static final int FALLBACK_WIDTH = 1920;
    private static final int FALLBACK_HEIGHT = 1080;

    /**
     * Drawn width of the scrollbar track; the thumb is drawn 1 px wider on each side.
     */
    private static final int NEWS_SCROLLBAR_WIDTH = 4;
    /**
     * The hitbox starts 4 px left of the bar, so with width 12 it reaches 4 px past the bar on
     * each side.
     */
    private static final int NEWS_SCROLLBAR_HITBOX_WIDTH = 12;
    /**
     * Space kept free at the panel's right edge: subtracted from the card width and used as the
     * bar's offset from that edge.
     */
    private static final int NEWS_SCROLLBAR_RESERVED_WIDTH = 10;

    /**
     * Applied in calculatePreviewLayout to the unscaled height; for a 480 px high screen, min(460,
     * 400) = 400 becomes 300.
     */
    private static final float MAIN_MENU_AVATAR_SCALE = 0.75F;

    /**
     * Set to null by stopVideoAndReleaseTexture and recreated from videoFile in init or added.
     */
    private VideoBackground videoBackground;
    private DynamicTexture videoTexture;
    /**
     * The last frame copied into videoTexture. It is compared by identity to skip re-uploading the
     * same frame, and it supplies the frame size for drawVideoCover.
     */
    private BufferedImage uploadedFrame;
    /**
     * Extracted once and kept across close and restart of the player.
     */
    private Path videoFile;

    /**
     * Created on the first init only and reused on later init calls, such as after a resize.
     */
    private Supplier<PlayerSkin> playerSkinLookup;
    private boolean flashbackAvailable;
    /**
     * Empty until init. calculateTopBarLayout sizes one button per entry, so it must be set before
     * any layout is computed.
     */
    private List<NavigationItem> navigationItems = List.of();
    /**
     * Per-slot texture cache. Slot i is reused only while uploadedNewsItems[i] holds the very same
     * item object.
     */
    private final DynamicTexture[] newsTextures = new DynamicTexture[NEWS_TEXTURES.length];
    private final NewsFeed.NewsItem[] uploadedNewsItems = new NewsFeed.NewsItem[NEWS_TEXTURES.length];
    /**
     * Index of the news item shown in the top card. drawNewsPanel clamps it to 0..size-3 each
     * frame.
     */
    private int newsScrollIndex;
    private boolean draggingNewsScrollbar;
    /**
     * Distance from the thumb top to the grab point, kept during a drag so the thumb does not jump
     * under the pointer.
     */
    private int newsScrollbarDragOffset;

    public XMenuScreen() {
        super(Component.literal("XMenu"));
    }

    @Override
    protected void init() {
        super.init();
        // Checked on every init, so the extra navigation entry appears only while the flashback
        // mod is loaded.
        this.flashbackAvailable = FabricLoader.getInstance().isModLoaded("flashback");
        // Must run before calculateTopBarLayout and calculatePreviewLayout below, since both read
        // navigationItems through the bar layout.
        this.navigationItems = createNavigationItems();
        NEWS_FEED.refreshIfNeeded();

        // A null id is passed when the client has no game profile.
        XMenuProfileCache.restoreLast(minecraft.getGameProfile() == null ? null : minecraft.getGameProfile().id());
        if (this.playerSkinLookup == null) {
            this.playerSkinLookup = minecraft.getSkinManager().createLookup(minecraft.getGameProfile(), false);
        }

        // The preview widget is added only when the layout fits and a skin lookup exists;
        // otherwise the left side stays empty.
        PreviewLayout previewLayout = calculatePreviewLayout();
        if (previewLayout.visible && this.playerSkinLookup != null) {
            CosmeticPreviewWidget playerPreview = new CosmeticPreviewWidget(
                    previewLayout.width,
                    previewLayout.height,
                    this.playerSkinLookup,
                    XMenuProfileCache::getEquippedCosmetics
            );
            playerPreview.setPosition(previewLayout.x, previewLayout.y);
            playerPreview.setViewportExpansion(1.5F);
            addRenderableWidget(playerPreview);
        }

        // Buttons are placed left to right at y 0 with the full bar height, each followed by
        // navGap. For example, widths 80 and 70 with gap 12 starting at x 200 give buttons at 200
        // and 292.
        TopBarLayout topBar = calculateTopBarLayout();
        int x = topBar.navStartX;
        for (int i = 0; i < navigationItems.size(); i++) {
            NavigationItem item = navigationItems.get(i);
            int buttonWidth = topBar.navButtonWidths[i];
            addRenderableWidget(new MainMenuTextButton(
                    x,
                    0,
                    buttonWidth,
                    topBar.height,
                    item.label,
                    topBar.navTextScale,
                    item.action
            ));
            x += buttonWidth + topBar.navGap;
        }

        // Extraction is attempted again on each init while it returns null, in which case the
        // fallback image is drawn.
        if (this.videoFile == null) {
            this.videoFile = VideoBackground.extractBundledVideo();
        }
        if (this.videoBackground == null && this.videoFile != null) {
            this.videoBackground = new VideoBackground(videoFile);
        }
        if (this.videoBackground != null) {
            this.videoBackground.start();
        }
    }

    @Override
    public void added() {
        super.added();
        // Unlike init, which refreshes only when needed, showing the screen forces a news refresh.
        NEWS_FEED.refreshNow();

        // Recreates the player after a previous removed() closed and nulled it; the extracted file
        // is still known.
        if (this.videoFile != null && this.videoBackground == null) {
            this.videoBackground = new VideoBackground(videoFile);
        }
        if (this.videoBackground != null) {
            this.videoBackground.start();
        }
    }

    @Override
    public void removed() {
        // Video and textures are released before the base class handles removal.
        stopVideoAndReleaseTexture();
        super.removed();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        // Фон рисуется в extractRenderState.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        // Order sets the stacking: background first, then bar and news panel, then super draws the
        // widgets added in init above both.
        drawBackground(graphics);
        drawMenu(graphics, mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    /**
     * List order is the left-to-right button order. The result is an unmodifiable copy.
     */
    private List<NavigationItem> createNavigationItems() {
        List<NavigationItem> items = new ArrayList<>();
        items.add(new NavigationItem("Начать играть", this::joinXsmp));
        items.add(new NavigationItem("Одиночная игра", this::openSingleplayer));
        items.add(new NavigationItem("Сервера", this::openServers));
        if (flashbackAvailable) {
            items.add(new NavigationItem("Flashback", this::openFlashback));
        }
        items.add(new NavigationItem("Настройки", this::openOptions));
        items.add(new NavigationItem("Выйти", this::quitGame));
        return List.copyOf(items);
    }

    private void drawBackground(GuiGraphicsExtractor graphics) {
        // The newest frame is uploaded before drawing so it appears in this same frame.
        updateVideoTexture();

        // Both are needed: the texture must exist and uploadedFrame provides the frame size for
        // cropping.
        if (this.videoTexture != null && this.uploadedFrame != null) {
            drawVideoCover(graphics, this.uploadedFrame.getWidth(), this.uploadedFrame.getHeight());
        } else {
            // The whole fallback image is stretched over the screen with no cropping, so it is
            // distorted when the screen aspect differs from 16:9.
            graphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    FALLBACK_BACKGROUND,
                    0, 0,
                    0, 0,
                    this.width, this.height,
                    FALLBACK_WIDTH, FALLBACK_HEIGHT,
                    FALLBACK_WIDTH, FALLBACK_HEIGHT
            );
        }

        // Starts a new layer so the dimming fill lies above the background.
        graphics.nextStratum();
        graphics.fill(0, 0, this.width, this.height, 0x35030A14);
    }

    /**
     * Crops the video to the screen aspect around its centre and stretches that region over the
     * full screen. For 1920x1080 on 800x600: screenAspect 1.333 < 1.778, so regionWidth =
     * round(1080 × 1.333) = 1440 and u = (1920 − 1440) / 2 = 240. Math.max(1, ...) guards against
     * a zero height.
     */
    private void drawVideoCover(GuiGraphicsExtractor graphics, int videoWidth, int videoHeight) {
        float screenAspect = (float) this.width / Math.max(1, this.height);
        float videoAspect = (float) videoWidth / Math.max(1, videoHeight);

        int u = 0;
        int v = 0;
        int regionWidth = videoWidth;
        int regionHeight = videoHeight;

        if (videoAspect > screenAspect) {
            regionWidth = Math.max(1, Math.round(videoHeight * screenAspect));
            u = (videoWidth - regionWidth) / 2;
        } else if (videoAspect < screenAspect) {
            regionHeight = Math.max(1, Math.round(videoWidth / screenAspect));
            v = (videoHeight - regionHeight) / 2;
        }

        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                VIDEO_TEXTURE,
                0, 0,
                u, v,
                this.width, this.height,
                regionWidth, regionHeight,
                videoWidth, videoHeight
        );
    }

    private void updateVideoTexture() {
        if (this.videoBackground == null) {
            return;
        }

        BufferedImage frame = this.videoBackground.latestFrame();
        // Returns early when the player has no frame yet or returns the same object as last time,
        // so no pixels are copied.
        if (frame == null || frame == this.uploadedFrame) {
            return;
        }

        // A texture is created for the first frame and again whenever the frame size changes, and
        // it is registered under VIDEO_TEXTURE.
        if (this.videoTexture == null ||
                this.videoTexture.getPixels().getWidth() != frame.getWidth() ||
                this.videoTexture.getPixels().getHeight() != frame.getHeight()) {
            this.videoTexture = new DynamicTexture(
                    "XMenu background video",
                    frame.getWidth(),
                    frame.getHeight(),
                    true
            );
            minecraft.getTextureManager().register(VIDEO_TEXTURE, this.videoTexture);
        }

        NativeImage pixels = this.videoTexture.getPixels();
        // Every pixel is copied with getRGB and the image is uploaded once, so the cost grows with
        // the frame area on each new frame.
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                pixels.setPixel(x, y, frame.getRGB(x, y));
            }
        }
        this.videoTexture.upload();
        // Recorded only after a successful upload, so the identity check above skips this frame
        // from now on.
        this.uploadedFrame = frame;
    }

    private void drawMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Recomputed from the current size; init built the buttons from the same calculation, so
        // the bar and buttons line up.
        TopBarLayout layout = calculateTopBarLayout();

        graphics.nextStratum();
        // Dark bar behind the buttons, plus a 1 px line along its bottom edge.
        graphics.fill(0, 0, this.width, layout.height, 0xB0000000);
        graphics.fill(0, layout.height - 1, this.width, layout.height, 0xFF3A3A3A);

        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                LOGO,
                layout.logoX, layout.logoY,
                0, 0,
                layout.logoWidth, layout.logoHeight,
                LOGO_TEXTURE_WIDTH, LOGO_TEXTURE_HEIGHT,
                LOGO_TEXTURE_WIDTH, LOGO_TEXTURE_HEIGHT
        );

        drawPlayerInfo(graphics, layout);
        drawNewsPanel(graphics, mouseX, mouseY);
    }

    /**
     * Profile panel in the bar's right part: skin head, nickname, battle-pass line and a progress
     * bar.
     */
    private void drawPlayerInfo(GuiGraphicsExtractor graphics, TopBarLayout layout) {
        int panelX = layout.profileX;
        int panelY = 5;
        int panelHeight = layout.height - 10;
        int panelWidth = layout.profileWidth;
        BattlePassNetwork.State battlePass = BattlePassNetwork.state();

        // profileWidth is 40–52 below 600 px of screen width and at least 150 above, so this
        // short-label branch is taken exactly on narrow screens.
        if (panelWidth < 100) {
            String label = "БП";
            graphics.text(this.font, label,
                    panelX + (panelWidth - this.font.width(label)) / 2,
                    panelY + (panelHeight - this.font.lineHeight) / 2,
                    0xFFFFFFFF,
                    true);
            return;
        }

        // Head is at most 30 px and leaves 6 px above and below; with a 58 px bar, panelHeight is
        // 48 and headSize is 30.
        int headSize = Math.min(30, panelHeight - 12);
        int headX = panelX;
        int headY = panelY + (panelHeight - headSize) / 2;
        if (this.playerSkinLookup != null) {
            PlayerSkin skin = this.playerSkinLookup.get();
            if (skin != null) {
                // Draws the 8x8 face at (8, 8) of the 64x64 skin and then the overlay layer at
                // (40, 8) over it, both scaled to headSize.
                Identifier skinTexture = skin.body().texturePath();
                graphics.blit(
                        RenderPipelines.GUI_TEXTURED,
                        skinTexture,
                        headX, headY,
                        8.0F, 8.0F,
                        headSize, headSize,
                        8, 8,
                        64, 64
                );
                graphics.blit(
                        RenderPipelines.GUI_TEXTURED,
                        skinTexture,
                        headX, headY,
                        40.0F, 8.0F,
                        headSize, headSize,
                        8, 8,
                        64, 64
                );
            }
        }

        // Text starts 8 px right of the head and gets at least 24 px even when the panel is too
        // narrow.
        int textX = headX + headSize + 8;
        int textWidth = Math.max(24, panelX + panelWidth - textX - 2);
        int nicknameY = headY;
        graphics.text(this.font, fitText(minecraft.getUser().getName(), textWidth), textX, nicknameY, 0xFFFFFFFF, true);
        // Level and maximum are clamped only for display: the level to at least 0 and the maximum
        // to at least 1.
        String levelLine = battlePass.active()
                ? "Боевой пропуск · " + Math.max(0, battlePass.level()) + "/" + Math.max(1, battlePass.maxLevel())
                : "Боевой пропуск · не активен";
        graphics.text(this.font, fitText(levelLine, textWidth), textX, nicknameY + this.font.lineHeight + 2,
                battlePass.premium() ? 0xFFFFD98A : 0xFFD0D0D0, false);
        // The 3 px bar is aligned with the bottom of the head, under the two text lines.
        int barHeight = 3;
        int barY = headY + headSize - barHeight;
        int barWidth = Math.max(12, textWidth);
        graphics.fill(textX, barY, textX + barWidth, barY + barHeight, 0xFF34383D);
        // Filled part is progress times width; progress 0.25 on a 120 px bar fills 30 px, and a
        // result of 0 draws only the track.
        int filledWidth = (int) Math.round(barWidth * battlePassProgress(battlePass));
        if (filledWidth > 0) {
            graphics.fill(textX, barY, textX + filledWidth, barY + barHeight,
                    battlePass.premium() ? 0xFFD4A64D : 0xFFB7B7B7);
        }
    }

    /**
     * Progress toward the next level in 0..1. It is 0 when the pass is inactive or not enrolled,
     * and 1 at or above the maximum. When paused it is progressMillis over one day (86,400,000
     * ms). Otherwise it is the part of a one-day window already elapsed before nextLevelAt: with 6
     * h left, remaining = 21,600,000 and the result is 1 − 0.25 = 0.75. A non-positive nextLevelAt
     * gives 0.
     */
    private double battlePassProgress(BattlePassNetwork.State state) {
        if (!state.active() || !state.enrolled()) return 0.0;
        int maxLevel = Math.max(1, state.maxLevel());
        if (state.level() >= maxLevel) return 1.0;
        if (state.progressPaused()) return Math.max(0.0, Math.min(1.0, state.progressMillis() / 86_400_000D));
        if (state.nextLevelAt() <= 0L) return 0.0;
        long remaining = Math.max(0L, state.nextLevelAt() - System.currentTimeMillis());
        return Math.max(0.0, Math.min(1.0, 1.0 - (remaining / 86_400_000D)));
    }

    private void drawNewsPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Called every frame; the feed decides whether a fetch is actually due.
        NEWS_FEED.refreshIfNeeded();

        NewsLayout layout = calculateNewsLayout();
        List<NewsFeed.NewsItem> items = NEWS_FEED.getNews();
        // Clamping here keeps the top card valid when the list shrinks: with 5 items and index 4,
        // the maximum is 2, so the index becomes 2.
        int maxNewsScrollIndex = Math.max(0, items.size() - 3);
        this.newsScrollIndex = Math.max(0, Math.min(this.newsScrollIndex, maxNewsScrollIndex));

        graphics.nextStratum();
        graphics.fill(layout.x, layout.y, layout.x + layout.width, layout.y + layout.height, 0x99050A10);
        graphics.outline(layout.x, layout.y, layout.width, layout.height, 0x45FFFFFF);

        String header = fitText("Последние новости", layout.width - 24);
        graphics.text(this.font, header, layout.x + 12, layout.y + 9, 0xFFFFFFFF, true);

        // With no items, a single message replaces the cards: loading takes priority over an
        // error, and the no-news text is shown otherwise.
        if (items.isEmpty()) {
            int messageY = layout.y + layout.headerHeight + 16;
            String message = NEWS_FEED.isLoading()
                    ? "Загрузка новостей..."
                    : NEWS_FEED.getErrorMessage() != null
                    ? "Новости временно недоступны"
                    : "Пока нет новостей";
            graphics.text(this.font, fitText(message, layout.width - 24), layout.x + 12, messageY, 0xFFD4DCE5, true);
            if (NEWS_FEED.isLoading()) {
                graphics.text(this.font, "Подключаемся к play.server.example", layout.x + 12, messageY + this.font.lineHeight + 5, 0xFF9EABB9, false);
            }
            return;
        }

        // Only existing items fill the three slots; the remaining slots get placeholder cards, so
        // the panel layout stays fixed.
        int visibleCount = Math.min(3, items.size() - this.newsScrollIndex);
        for (int i = 0; i < 3; i++) {
            if (i < visibleCount) {
                NewsFeed.NewsItem item = items.get(this.newsScrollIndex + i);
                // Image loading is requested for each visible item on every frame; drawNewsCard
                // shows a placeholder until item.image() is set.
                NEWS_FEED.loadImage(item);
                drawNewsCard(graphics, layout, i, item);
            } else {
                drawEmptyNewsCard(graphics, layout, i);
            }
        }

        // The scrollbar exists only with more than three items, the same condition mouseClicked
        // uses for its hit test.
        if (items.size() > 3) {
            drawNewsScrollbar(graphics, layout, items.size(), mouseX, mouseY);
        }
    }

    /**
     * Panel width minus 8 px margins on both sides and the scrollbar's reserved strip, with a
     * minimum of 1.
     */
    private int newsCardWidth(NewsLayout layout) {
        return Math.max(1, layout.width - 16 - NEWS_SCROLLBAR_RESERVED_WIDTH);
    }

    private void drawNewsScrollbar(GuiGraphicsExtractor graphics, NewsLayout layout, int totalNewsCount, int mouseX, int mouseY) {
        NewsScrollbar scrollbar = calculateNewsScrollbar(layout, totalNewsCount);
        // The hover test uses the wider hitbox shifted 4 px left, matching the click test in
        // mouseClicked.
        int hitTestX = scrollbar.x - 4;
        boolean trackHovered = contains(hitTestX, scrollbar.trackY, NEWS_SCROLLBAR_HITBOX_WIDTH, scrollbar.trackHeight, mouseX, mouseY);
        boolean thumbHovered = contains(hitTestX, scrollbar.thumbY, NEWS_SCROLLBAR_HITBOX_WIDTH, scrollbar.thumbHeight, mouseX, mouseY);

        graphics.nextStratum();
        graphics.fill(
                scrollbar.x,
                scrollbar.trackY,
                scrollbar.x + NEWS_SCROLLBAR_WIDTH,
                scrollbar.trackY + scrollbar.trackHeight,
                trackHovered ? 0x884260F5 : 0x554260F5
        );

        // The thumb stays highlighted during a drag even after the pointer leaves it.
        int thumbColor = thumbHovered || this.draggingNewsScrollbar ? 0xFF6D83FF : 0xFF4260F5;
        graphics.fill(
                scrollbar.x - 1,
                scrollbar.thumbY,
                scrollbar.x + NEWS_SCROLLBAR_WIDTH + 1,
                scrollbar.thumbY + scrollbar.thumbHeight,
                thumbColor
        );
    }

    /**
     * Thumb height is proportional to the visible share, with a minimum of 18 and no more than the
     * track. A 300 px track with 6 items gives 150, and with 30 items 30. maxNewsScrollIndex is at
     * least 1 to avoid division by zero. Index 2 of max 3 with 150 px travel puts the thumb 100 px
     * below trackY.
     */
    private NewsScrollbar calculateNewsScrollbar(NewsLayout layout, int totalNewsCount) {
        int trackY = layout.y + layout.headerHeight + 7;
        int trackHeight = Math.max(1, layout.cardHeight * 3 + layout.cardGap * 2);
        int maxVisible = 3;
        int thumbHeight = Math.max(18, Math.round(trackHeight * (maxVisible / (float) Math.max(maxVisible, totalNewsCount))));
        thumbHeight = Math.min(trackHeight, thumbHeight);
        int maxNewsScrollIndex = Math.max(1, totalNewsCount - maxVisible);
        int thumbTravel = Math.max(0, trackHeight - thumbHeight);
        float progress = Math.max(0.0F, Math.min(1.0F, this.newsScrollIndex / (float) maxNewsScrollIndex));
        int thumbY = trackY + Math.round(thumbTravel * progress);
        int x = layout.x + layout.width - NEWS_SCROLLBAR_RESERVED_WIDTH;
        return new NewsScrollbar(x, trackY, NEWS_SCROLLBAR_WIDTH, trackHeight, thumbY, thumbHeight);
    }

    /**
     * Inverse of calculateNewsScrollbar: maps a wanted thumb top to the nearest index. With travel
     * 150, a top 75 px below trackY and max index 3, progress is 0.5 and round(1.5) gives 2.
     */
    private void updateNewsScrollFromMouse(double desiredThumbTop) {
        int totalNewsCount = NEWS_FEED.getNews().size();
        int maxNewsScrollIndex = Math.max(0, totalNewsCount - 3);
        if (maxNewsScrollIndex == 0) {
            this.newsScrollIndex = 0;
            return;
        }

        NewsLayout layout = calculateNewsLayout();
        NewsScrollbar scrollbar = calculateNewsScrollbar(layout, totalNewsCount);
        // At least 1 so a thumb filling the whole track cannot cause division by zero.
        int thumbTravel = Math.max(1, scrollbar.trackHeight - scrollbar.thumbHeight);
        double progress = (desiredThumbTop - scrollbar.trackY) / thumbTravel;
        progress = Math.max(0.0, Math.min(1.0, progress));
        this.newsScrollIndex = (int) Math.round(progress * maxNewsScrollIndex);
    }

    private void drawEmptyNewsCard(GuiGraphicsExtractor graphics, NewsLayout layout, int index) {
        int cardX = layout.x + 8;
        int cardWidth = newsCardWidth(layout);
        // Uses the same vertical slot formula as drawNewsCard so empty and filled cards line up.
        int cardY = layout.y + layout.headerHeight + 7 + index * (layout.cardHeight + layout.cardGap);

        graphics.nextStratum();
        graphics.fill(cardX, cardY, cardX + cardWidth, cardY + layout.cardHeight, 0x4D0A111A);
        graphics.outline(cardX, cardY, cardWidth, layout.cardHeight, 0x24FFFFFF);
        String label = "НОВЫХ НОВОСТЕЙ ПОКА НЕТ";
        String fittedLabel = fitText(label, cardWidth - 16);
        graphics.text(
                this.font,
                fittedLabel,
                cardX + (cardWidth - this.font.width(fittedLabel)) / 2,
                cardY + (layout.cardHeight - this.font.lineHeight) / 2,
                0xFF8795A4,
                false
        );
    }

    private void drawNewsCard(GuiGraphicsExtractor graphics, NewsLayout layout, int index, NewsFeed.NewsItem item) {
        int cardX = layout.x + 8;
        int cardWidth = newsCardWidth(layout);
        int cardY = layout.y + layout.headerHeight + 7 + index * (layout.cardHeight + layout.cardGap);
        int cardHeight = layout.cardHeight;

        int imageX = cardX + 1;
        int imageY = cardY + 1;
        int imageWidth = cardWidth - 2;
        // Image height aims for 16:9 of the image width, limited to 22 px..half the card. It is
        // then cut so a title line fits below it, but not under 20. Card 300x100: 16:9 gives 168,
        // half is 50, so 50; the limit max(20, 100 − 9 − 12) = 79 keeps 50.
        int imageHeight = Math.max(22, Math.min(cardHeight / 2, Math.round(imageWidth * 9.0F / 16.0F)));
        imageHeight = Math.min(imageHeight, Math.max(20, cardHeight - this.font.lineHeight - 12));

        graphics.nextStratum();
        graphics.fill(cardX, cardY, cardX + cardWidth, cardY + cardHeight, 0x720A111A);
        graphics.outline(cardX, cardY, cardWidth, cardHeight, 0x35FFFFFF);

        BufferedImage image = item.image();
        // A texture is uploaded only when the feed has an image; until then a placeholder block is
        // drawn in the same rectangle.
        boolean imageLoaded = image != null && updateNewsTexture(index, item, image);
        if (imageLoaded) {
            drawNewsImage(graphics, NEWS_TEXTURES[index], image, imageX, imageY, imageWidth, imageHeight);
        } else {
            graphics.fill(imageX, imageY, imageX + imageWidth, imageY + imageHeight, 0xFF1A2632);
            String placeholder = item.imageFailed() ? "ИЗОБРАЖЕНИЕ НЕДОСТУПНО" : "ЗАГРУЗКА ИЗОБРАЖЕНИЯ...";
            int placeholderWidth = this.font.width(placeholder);
            // The placeholder text is omitted when it does not fit with 4 px margins, leaving only
            // the plain block.
            if (placeholderWidth <= imageWidth - 8) {
                graphics.text(
                        this.font,
                        placeholder,
                        imageX + (imageWidth - placeholderWidth) / 2,
                        imageY + (imageHeight - this.font.lineHeight) / 2,
                        0xFF9EABB9,
                        false
                );
            }
        }

        int textX = cardX + 8;
        int textWidth = cardWidth - 16;
        int textY = imageY + imageHeight + 5;

        // A blank title is replaced by a default label so the card never shows an empty heading.
        String title = item.title().isBlank() ? "Новость XSMP" : item.title();
        graphics.text(this.font, fitText(title, textWidth), textX, textY, 0xFFFFFFFF, true);

        int descriptionY = textY + this.font.lineHeight + 3;
        // Lines fit between the description top and 4 px above the card bottom, with at most 4; a
        // negative space gives 0 and draws nothing.
        int descriptionAvailableHeight = cardY + cardHeight - 4 - descriptionY;
        int descriptionLines = Math.max(0, Math.min(4, descriptionAvailableHeight / Math.max(1, this.font.lineHeight)));
        if (descriptionLines > 0 && !item.description().isBlank()) {
            List<String> lines = wrapText(item.description(), textWidth, descriptionLines);
            for (int i = 0; i < lines.size(); i++) {
                graphics.text(this.font, lines.get(i), textX, descriptionY + i * this.font.lineHeight, 0xFFB8C4D0, false);
            }
        }
    }

    /**
     * Reuses the slot texture while the same item object sits in that slot. Otherwise it releases
     * the old texture, uploads the new image at full size and records the item. The result is true
     * on every path shown.
     */
    private boolean updateNewsTexture(int index, NewsFeed.NewsItem item, BufferedImage source) {
        if (this.newsTextures[index] != null && this.uploadedNewsItems[index] == item) {
            return true;
        }
        if (this.newsTextures[index] != null) {
            minecraft.getTextureManager().release(NEWS_TEXTURES[index]);
            this.newsTextures[index] = null;
        }

        DynamicTexture texture = new DynamicTexture("XMenu news image " + index, source.getWidth(), source.getHeight(), true);
        NativeImage pixels = texture.getPixels();
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                pixels.setPixel(x, y, source.getRGB(x, y));
            }
        }
        texture.upload();
        minecraft.getTextureManager().register(NEWS_TEXTURES[index], texture);
        this.newsTextures[index] = texture;
        this.uploadedNewsItems[index] = item;
        return true;
    }

    /**
     * Same centre-crop as drawVideoCover, applied to the card's image rectangle instead of the
     * screen.
     */
    private void drawNewsImage(GuiGraphicsExtractor graphics, Identifier texture, BufferedImage source,
                               int x, int y, int width, int height) {
        float targetAspect = width / (float) Math.max(1, height);
        float sourceAspect = source.getWidth() / (float) Math.max(1, source.getHeight());

        int u = 0;
        int v = 0;
        int regionWidth = source.getWidth();
        int regionHeight = source.getHeight();

        if (sourceAspect > targetAspect) {
            regionWidth = Math.max(1, Math.round(source.getHeight() * targetAspect));
            u = (source.getWidth() - regionWidth) / 2;
        } else if (sourceAspect < targetAspect) {
            regionHeight = Math.max(1, Math.round(source.getWidth() / targetAspect));
            v = (source.getHeight() - regionHeight) / 2;
        }

        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                texture,
                x, y,
                u, v,
                width, height,
                regionWidth, regionHeight,
                source.getWidth(), source.getHeight()
        );
    }

    /**
     * Greedy word wrap: words split on whitespace join the current line while it fits, otherwise
     * that line is flushed. Reaching maxLines marks the text as truncated, and the last line then
     * gets "...". For maxLines 2 and three words of one line each: A and B are flushed, C finds
     * two lines and stops, and "B" becomes "B...".
     */
    private List<String> wrapText(String text, int maxWidth, int maxLines) {
        List<String> lines = new ArrayList<>();
        // Null, blank text or non-positive limits give an empty list rather than an exception.
        if (text == null || text.isBlank() || maxLines <= 0 || maxWidth <= 0) {
            return lines;
        }

        String[] words = text.trim().split("\\s+");
        StringBuilder current = new StringBuilder();
        boolean truncated = false;

        for (int wordIndex = 0; wordIndex < words.length; wordIndex++) {
            String word = words[wordIndex];
            String candidate = current.isEmpty() ? word : current + " " + word;
            if (this.font.width(candidate) <= maxWidth) {
                current.setLength(0);
                current.append(candidate);
                continue;
            }

            if (!current.isEmpty()) {
                lines.add(current.toString());
                current.setLength(0);
            }

            // Checked after the flush, so a line is added only while there is room.
            if (lines.size() >= maxLines) {
                truncated = true;
                break;
            }

            // A word wider than the whole line is cut with its own ellipsis and ends wrapping;
            // words after it only mark the text as truncated.
            current.append(fitText(word, maxWidth));
            if (this.font.width(word) > maxWidth) {
                wordIndex++;
                truncated = wordIndex < words.length;
                break;
            }
        }

        // Leftover text becomes the last line if there is room; otherwise it is dropped and counts
        // as truncation.
        if (!current.isEmpty() && lines.size() < maxLines) {
            lines.add(current.toString());
        } else if (!current.isEmpty()) {
            truncated = true;
        }

        if (truncated && !lines.isEmpty()) {
            String last = lines.get(lines.size() - 1);
            lines.set(lines.size() - 1, fitTextWithEllipsis(last, maxWidth));
        }
        return lines;
    }

    /**
     * Unlike fitText, this appends "..." even when the text already fits. It drops characters from
     * the end until text plus "..." fits, and returns "..." alone when no character fits.
     */
    private String fitTextWithEllipsis(String text, int maxWidth) {
        String result = text;
        while (!result.isEmpty() && this.font.width(result + "...") > maxWidth) {
            result = result.substring(0, result.length() - 1);
        }
        return result.isEmpty() ? "..." : result + "...";
    }

    // Правая новостная панель прижата к нижнему краю экрана.
    private NewsLayout calculateNewsLayout() {
        // Width is 27% of the screen clamped to 210..350. x is the greater of 56% of the width and
        // right-alignment with an 18 px margin, and the width is then stretched to that margin. At
        // 1000 px: desired 270, x = max(560, 712) = 712, width 270.
        int desiredWidth = Math.min(350, Math.max(210, (int) (this.width * 0.27F)));
        int preferredX = Math.max(0, (int) (this.width * 0.56F));
        int x = Math.max(preferredX, this.width - desiredWidth - 18);
        int width = Math.max(120, this.width - x - 18);

        // The panel ends 14 px above the screen bottom, is at most 78% of the screen height and
        // stays 20 px below the top bar, with a minimum of 110.
        int topBarHeight = calculateTopBarLayout().height;
        int outerBottom = this.height - 14;
        int maxHeight = Math.max(110, outerBottom - topBarHeight - 20);
        int height = Math.max(110, Math.min(maxHeight, (int) (this.height * 0.78F)));

        int headerHeight = Math.max(25, Math.min(34, (int) (this.height * 0.045F)));
        int cardGap = 7;
        int bottomPadding = 8;
        // Cards share the height left after the header and padding, at least 34 px each, retried
        // with a 28 px minimum if too tall. The panel then shrinks to the needed height. At 480 px
        // high: height 374, header 25, card (374 − 71) / 3 = 101, required 366, y = 466 − 366 =
        // 100.
        int cardHeight = Math.max(34, (height - headerHeight - 24 - cardGap * 2 - bottomPadding) / 3);
        int required = headerHeight + 8 + cardHeight * 3 + cardGap * 2 + 8 + bottomPadding;
        if (required > height) {
            cardHeight = Math.max(28, (height - headerHeight - 24 - cardGap * 2 - bottomPadding) / 3);
            required = headerHeight + 8 + cardHeight * 3 + cardGap * 2 + 8 + bottomPadding;
        }
        height = Math.min(height, required);

        // y is taken from the bottom after shrinking, so the panel keeps its bottom edge and loses
        // space at the top.
        int y = outerBottom - height;
        return new NewsLayout(x, y, width, height, headerHeight, cardHeight, cardGap);
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it removes one character at a time from the
     * end until the prefix plus "..." fits, returning "..." alone if nothing does.
     */
    private String fitText(String text, int maxWidth) {
        if (this.font.width(text) <= maxWidth) {
            return text;
        }

        String ellipsis = "...";
        int end = text.length();
        while (end > 0 && this.font.width(text.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }

        return end > 0 ? text.substring(0, end) + ellipsis : ellipsis;
    }

    /**
     * The preview uses the left column between an 8% margin and the news panel and is centred
     * vertically below the bar. It is hidden when narrower than 112 px. At 854x480: height
     * min(300, 394) = 300, x 68, width min(196, 606 − 68 − 24) = 196, y = 58 + 14 + 47 = 119.
     */
    private PreviewLayout calculatePreviewLayout() {
        TopBarLayout topBar = calculateTopBarLayout();
        NewsLayout news = calculateNewsLayout();

        int availableHeight = Math.max(80, this.height - topBar.height - 28);
        int unscaledHeight = Math.min(460, this.height - 80);
        int desiredHeight = Math.max(80, Math.round(unscaledHeight * MAIN_MENU_AVATAR_SCALE));
        int height = Math.min(desiredHeight, availableHeight);

        int x = Math.max(18, Math.round(this.width * 0.08F));
        int preferredWidth = Math.min(300, Math.max(150, Math.round(this.width * 0.23F)));
        int availableWidth = news.x - x - 24;
        int width = Math.min(preferredWidth, availableWidth);
        if (width < 112 || height < 80) {
            return new PreviewLayout(0, 0, 0, 0, false);
        }

        int y = topBar.height + 14 + Math.max(0, (availableHeight - height) / 2);
        return new PreviewLayout(x, y, width, height, true);
    }

    /**
     * Bar height is 9% of the screen clamped to 58..72. The logo is 12% of the width clamped to
     * 82..160, with height from the 640:200 ratio and at least 26. The profile panel is
     * right-aligned. Nav buttons use the space between the logo and the profile panel, 12 px from
     * each.
     */
    private TopBarLayout calculateTopBarLayout() {
        int height = Math.max(58, Math.min(72, (int) (this.height * 0.09F)));
        int leftMargin = 18;
        int rightMargin = 18;

        int logoWidth = Math.min(160, Math.max(82, Math.round(this.width * 0.12F)));
        int logoHeight = Math.max(26, Math.round(logoWidth * (LOGO_TEXTURE_HEIGHT / (float) LOGO_TEXTURE_WIDTH)));
        int logoX = leftMargin;
        int logoY = (height - logoHeight) / 2;

        // At 600 px and above the profile panel is 19% of the width clamped to 150..250; below
        // that it is a 40..52 px box.
        int profileWidth = this.width >= 600
                ? Math.min(250, Math.max(150, Math.round(this.width * 0.19F)))
                : Math.min(52, Math.max(40, this.width / 10));
        // The panel is pushed right so it never starts less than 8 px after the logo.
        int profileX = Math.max(logoX + logoWidth + 8, this.width - rightMargin - profileWidth);

        int navStartX = logoX + logoWidth + 12;
        int navEndX = profileX - 12;
        int navAvailableWidth = Math.max(0, navEndX - navStartX);

        int naturalTotal = 0;
        int[] naturalWidths = new int[navigationItems.size()];
        for (int i = 0; i < naturalWidths.length; i++) {
            // Natural width is the label width plus 14 px of padding.
            naturalWidths[i] = this.font.width(navigationItems.get(i).label) + 14;
            naturalTotal += naturalWidths[i];
        }

        int navGap = 12;
        float navTextScale = 1.0F;
        // If the natural widths plus 12 px gaps overflow, the gap drops to 4 and all widths share
        // one scale clamped to 0.55..1. With 300 px free, a 400 px total and 6 items: (300 − 20) /
        // 400 = 0.7. A single item is never scaled.
        if (naturalWidths.length > 1 && naturalTotal + navGap * (naturalWidths.length - 1) > navAvailableWidth) {
            navGap = 4;
            float scale = (navAvailableWidth - navGap * (naturalWidths.length - 1))
                    / (float) Math.max(1, naturalTotal);
            navTextScale = Math.min(1.0F, Math.max(0.55F, scale));
        }

        int[] buttonWidths = new int[naturalWidths.length];
        for (int i = 0; i < buttonWidths.length; i++) {
            // Each button keeps at least 20 px whatever the scale.
            buttonWidths[i] = Math.max(20, Math.round(naturalWidths[i] * navTextScale));
        }

        return new TopBarLayout(height, logoX, logoY, logoWidth, logoHeight, navStartX,
                navGap, buttonWidths, navTextScale, profileX, profileWidth);
    }

    /**
     * All edges are inclusive, so a box of width w accepts w + 1 pixel columns.
     */
    private static boolean contains(int x, int y, int buttonWidth, int buttonHeight, double mouseX, double mouseY) {
        return mouseX >= x && mouseX <= x + buttonWidth && mouseY >= y && mouseY <= y + buttonHeight;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button (0) can start a scrollbar drag; other buttons go straight to the
        // base class.
        if (event.buttonInfo().button() != 0) {
            return super.mouseClicked(event, doubleClick);
        }

        double mouseX = event.x();
        double mouseY = event.y();
        List<NewsFeed.NewsItem> items = NEWS_FEED.getNews();
        if (items.size() > 3) {
            NewsLayout layout = calculateNewsLayout();
            NewsScrollbar scrollbar = calculateNewsScrollbar(layout, items.size());
            int hitTestX = scrollbar.x - 4;
            // A hit on the track, thumb included, starts a drag. Both the screen's own flag and
            // the base dragging state are set; they are cleared together in mouseReleased and
            // stopVideoAndReleaseTexture.
            if (contains(hitTestX, scrollbar.trackY, NEWS_SCROLLBAR_HITBOX_WIDTH, scrollbar.trackHeight, mouseX, mouseY)) {
                this.draggingNewsScrollbar = true;
                setDragging(true);
                // A grab on the thumb keeps its offset so the thumb stays put; a click on the bare
                // track centres the thumb under the pointer and jumps there at once.
                if (mouseY >= scrollbar.thumbY && mouseY <= scrollbar.thumbY + scrollbar.thumbHeight) {
                    this.newsScrollbarDragOffset = (int) mouseY - scrollbar.thumbY;
                } else {
                    this.newsScrollbarDragOffset = scrollbar.thumbHeight / 2;
                }
                updateNewsScrollFromMouse(mouseY - this.newsScrollbarDragOffset);
                return true;
            }
        }

        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // While dragging, every drag event moves the scrollbar, even when the pointer has left it.
        if (this.draggingNewsScrollbar) {
            updateNewsScrollFromMouse(event.y() - this.newsScrollbarDragOffset);
            return true;
        }

        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The release that ends a scrollbar drag is consumed and does not reach the widgets.
        if (this.draggingNewsScrollbar) {
            this.draggingNewsScrollbar = false;
            setDragging(false);
            return true;
        }

        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        NewsLayout layout = calculateNewsLayout();
        // Only the panel area reacts to the wheel; elsewhere, or with nothing to scroll, the event
        // goes to the base class.
        if (contains(layout.x, layout.y, layout.width, layout.height, mouseX, mouseY)) {
            List<NewsFeed.NewsItem> items = NEWS_FEED.getNews();
            int maxNewsScrollIndex = Math.max(0, items.size() - 3);
            if (maxNewsScrollIndex > 0 && scrollY != 0.0) {
                // Moves one item per event whatever the wheel amount; a positive scrollY moves
                // toward the first item.
                this.newsScrollIndex = Math.max(0, Math.min(maxNewsScrollIndex, this.newsScrollIndex + (scrollY > 0.0 ? -1 : 1)));
                return true;
            }
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // A confirmation key acts like the first navigation button and plays the same click sound.
        if (event.isConfirmation()) {
            playButtonClickSound();
            joinXsmp();
            return true;
        }
        return super.keyPressed(event);
    }

    private void playButtonClickSound() {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    private void joinXsmp() {
        // The video and textures are released before connecting, and this screen is passed as the
        // parent of the connect screen.
        stopVideoAndReleaseTexture();
        ServerData server = new ServerData("XSMP", "play.server.example", ServerData.Type.OTHER);
        ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString("play.server.example"), server, false, null);
    }

    private void openSingleplayer() {
        // The opened screens get this one as parent; coming back runs added, which restarts the
        // video.
        minecraft.gui.setScreen(new SelectWorldScreen(this));
    }

    private void openServers() {
        minecraft.gui.setScreen(new JoinMultiplayerScreen(this));
    }

    private void openOptions() {
        minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options));
    }

    private void openFlashback() {
        // The mod is checked again at click time as well as through the flag set in init.
        if (!flashbackAvailable || !FabricLoader.getInstance().isModLoaded("flashback")) {
            return;
        }

        try {
            // Loaded by name through reflection, so this class has no compile-time link to the
            // mod. It needs a public constructor taking a parent Screen.
            Class<?> replayScreenClass = Class.forName(
                    "com.moulberry.flashback.screen.select_replay.SelectReplayScreen",
                    true,
                    XMenuScreen.class.getClassLoader()
            );
            Constructor<?> constructor = replayScreenClass.getConstructor(Screen.class);
            Object replayScreen = constructor.newInstance(this);
            if (replayScreen instanceof Screen screen) {
                minecraft.gui.setScreen(screen);
            } else {
                throw new IllegalStateException("Flashback replay selector is not a Minecraft Screen");
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            XMenuClient.LOGGER.error("Flashback is loaded, but its replay selector could not be opened", exception);
            minecraft.gui.setScreen(new AlertScreen(
                    () -> minecraft.gui.setScreen(this),
                    Component.literal("Flashback"),
                    Component.literal("Не удалось открыть интерфейс Flashback. Проверьте совместимость версии мода.")
            ));
        }
    }

    private void quitGame() {
        // The video is closed and textures released before the client shuts down.
        stopVideoAndReleaseTexture();
        minecraft.stop();
    }

    /**
     * Each resource is null-checked and then nulled, so a second call, such as removed() after
     * joinXsmp, only clears the drag flags. Clearing uploadedNewsItems makes the next draw upload
     * the news images again.
     */
    private void stopVideoAndReleaseTexture() {
        this.draggingNewsScrollbar = false;
        setDragging(false);
        if (this.videoBackground != null) {
            this.videoBackground.close();
            this.videoBackground = null;
        }
        if (this.videoTexture != null) {
            minecraft.getTextureManager().release(VIDEO_TEXTURE);
            this.videoTexture = null;
        }
        this.uploadedFrame = null;
        for (int i = 0; i < this.newsTextures.length; i++) {
            if (this.newsTextures[i] != null) {
                minecraft.getTextureManager().release(NEWS_TEXTURES[i]);
                this.newsTextures[i] = null;
                this.uploadedNewsItems[i] = null;
            }
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape does not close the main menu.
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * visible false with zero values tells init not to add the preview.
     */
    private record PreviewLayout(int x, int y, int width, int height, boolean visible) {
    }

    private record NewsLayout(int x, int y, int width, int height, int headerHeight, int cardHeight, int cardGap) {
    }

    private record NewsScrollbar(int x, int trackY, int trackWidth, int trackHeight, int thumbY, int thumbHeight) {
    }

    /**
     * navButtonWidths runs parallel to navigationItems: entry i is the width of button i.
     */
    private record TopBarLayout(
            int height,
            int logoX,
            int logoY,
            int logoWidth,
            int logoHeight,
            int navStartX,
            int navGap,
            int[] navButtonWidths,
            float navTextScale,
            int profileX,
            int profileWidth
    ) {
    }

    private record NavigationItem(String label, Runnable action) {
    }

    /**
     * Text-only button: the label is drawn scaled around the button's centre with no frame.
     */
    private final class MainMenuTextButton extends AbstractWidget {
        private final Runnable action;
        private final float textScale;

        private MainMenuTextButton(
                int x,
                int y,
                int width,
                int height,
                String label,
                float textScale,
                Runnable action
        ) {
            super(x, y, width, height, Component.literal(label));
            // Clamped to the same 0.55..1 range calculateTopBarLayout uses.
            this.textScale = Math.max(0.55F, Math.min(1.0F, textScale));
            this.action = action;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            // Keyboard focus uses the same colour as mouse hover.
            boolean hovered = this.active && this.isHoveredOrFocused();
            int color = hovered ? 0xFF9AA4B2 : 0xFFFFFFFF;
            String label = getMessage().getString();
            float centerX = getX() + getWidth() / 2.0F;
            float centerY = getY() + getHeight() / 2.0F;

            // Translate to the centre, then scale. The text offsets are in unscaled font units, so
            // the label stays centred at any scale. Push and pop keep the transform from reaching
            // later draws.
            graphics.pose().pushMatrix();
            graphics.pose().translate(centerX, centerY);
            graphics.pose().scale(this.textScale, this.textScale);
            graphics.text(
                    XMenuScreen.this.font,
                    label,
                    -XMenuScreen.this.font.width(label) / 2,
                    -XMenuScreen.this.font.lineHeight / 2,
                    color,
                    true
            );
            graphics.pose().popMatrix();

            if (hovered) {
                graphics.requestCursor(CursorTypes.POINTING_HAND);
            }
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // The action runs only while the button is active and visible.
            if (this.active && this.visible && this.action != null) {
                this.action.run();
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }

        @Override
        public void playDownSound(SoundManager soundManager) {
            // The same UI click sound that keyPressed plays for the confirmation key.
            soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
    }
}
