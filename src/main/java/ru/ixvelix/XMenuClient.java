/*
 * Client entry point that starts the cosmetic and battle-pass network handlers and adds a cosmetic
 * render layer to player renderers. It also rebuilds the pause screen once the player is connected
 * to a server that has sent a cosmetic catalog. On each such pause-screen init it requests a
 * battle-pass sync and the catalog. The vanilla buttons are shifted to a left margin, and a 3D
 * avatar preview with a customization button goes on the right when there is room. A profile card
 * sits bottom-left with the battle-pass button inside the card's reserved right strip. The preview
 * gets equipped cosmetics from the selection store, resolved through the catalog.
 */
package ru.ixvelix;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.PlayerSkin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixvelix.battlepass.BattlePassNetwork;
import ru.ixvelix.battlepass.BattlePassScreen;
import ru.ixvelix.cosmetics.CosmeticCatalog;
import ru.ixvelix.cosmetics.CosmeticEntry;
import ru.ixvelix.cosmetics.CosmeticNetwork;
import ru.ixvelix.cosmetics.CosmeticPreviewWidget;
import ru.ixvelix.cosmetics.CosmeticRenderLayer;
import ru.ixvelix.cosmetics.CosmeticSelectionStore;
import ru.ixvelix.cosmetics.CosmeticsScreen;

public final class XMenuClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("XMenu");

    @Override
    public void onInitializeClient() {
        CosmeticNetwork.initialize();
        BattlePassNetwork.initialize();

        LivingEntityRenderLayerRegistrationCallback.EVENT.register((entityType, entityRenderer, helper, context) -> {
            // Only the player entity type with an AvatarRenderer gets the cosmetic layer; other
            // living entities are left unchanged.
            if (entityType == EntityTypes.PLAYER && entityRenderer instanceof AvatarRenderer<?> avatarRenderer) {
                // The wildcard-typed renderer is used through its RenderLayerParent view, which is
                // the type CosmeticRenderLayer takes.
                RenderLayerParent<AvatarRenderState, PlayerModel> parent = avatarRenderer;
                helper.register(new CosmeticRenderLayer(parent));
            }
        });

        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof PauseScreen && client.player != null && client.getCurrentServer() != null) {
                // Without a server catalog the pause screen keeps its vanilla layout, and no sync
                // or catalog request is sent.
                if (!CosmeticCatalog.INSTANCE.hasServerCatalog()) {
                    return;
                }
                BattlePassNetwork.requestSync();
                CosmeticNetwork.requestCatalog();
                List<AbstractWidget> widgets = Screens.getWidgets(screen);
                List<Button> nativeButtons = widgets.stream()
                        .filter(Button.class::isInstance)
                        .map(Button.class::cast)
                        .sorted(Comparator.comparingInt(AbstractWidget::getY).thenComparingInt(AbstractWidget::getX))
                        .toList();

                // Both margins scale as 1/32 of the screen width, with floors of 18 and 20 px; at
                // 960 px both are 30.
                int leftX = Math.max(18, scaledWidth / 32);
                int rightMargin = Math.max(20, scaledWidth / 32);
                int originalLeft = nativeButtons.stream().mapToInt(AbstractWidget::getX).min().orElse(leftX);
                // Moves every button by the same amount so the leftmost one lands on leftX and
                // their relative layout is kept; with no buttons the shift is 0.
                int shiftX = leftX - originalLeft;
                for (Button button : nativeButtons) {
                    button.setPosition(button.getX() + shiftX, button.getY());
                }

                // Rightmost edge of the shifted buttons, or leftX + 200 when there are none; the
                // preview must fit to the right of it.
                int shiftedRight = nativeButtons.stream()
                        .mapToInt(nativeButton -> nativeButton.getX() + nativeButton.getWidth())
                        .max()
                        .orElse(leftX + 200);

                int profileHeight = 54;
                int profileY = scaledHeight - profileHeight - 14;
                int previewGap = 20;
                int minPreviewWidth = 140;
                // The preferred width is a fifth of twice the screen width, clamped to [180, 380].
                // At 640 px that is 256, with available = 640 − 20 − 224 − 20 = 376 when the
                // buttons end at 224, so the preview is 256 wide.
                int preferredPreviewWidth = Math.min(380, Math.max(180, (int) (scaledWidth / 2.5F)));
                int availablePreviewWidth = scaledWidth - rightMargin - shiftedRight - previewGap;
                int previewWidth = Math.min(preferredPreviewWidth, availablePreviewWidth);
                // Under 140 px the preview and customization button are left out, and a width of 0
                // puts previewX at the right margin.
                boolean showAvatarPreview = previewWidth >= minPreviewWidth;
                if (!showAvatarPreview) {
                    previewWidth = 0;
                }
                int previewX = scaledWidth - previewWidth - rightMargin;
                int previewTop = 26;
                // Preview height fills the screen minus 112 px, but is never below 130.
                int previewHeight = Math.max(130, scaledHeight - 112);
                // One skin lookup is shared by the preview and the profile card.
                Supplier<PlayerSkin> skinLookup = client.getSkinManager().createLookup(client.getGameProfile(), false);

                if (showAvatarPreview) {
                    CosmeticPreviewWidget avatar = new CosmeticPreviewWidget(
                            previewWidth,
                            previewHeight,
                            skinLookup,
                            XMenuClient::getEquippedCosmetics);
                    avatar.setPosition(previewX, previewTop);
                    avatar.setAdditionalPreviewOffsetY(-0.10F);
                    avatar.setViewportExpansion(1.50F);
                    widgets.add(avatar);

                    // The button is at most 176 px wide, centred under the preview and 48 px from
                    // the bottom.
                    int customizeWidth = Math.min(176, previewWidth);
                    int customizeX = previewX + (previewWidth - customizeWidth) / 2;
                    int customizeY = scaledHeight - 48;
                    Button customizeButton = Button.builder(
                                    Component.literal("Кастомизация"),
                                    pressed -> client.gui.setScreen(new CosmeticsScreen(screen)))
                            .bounds(customizeX, customizeY, customizeWidth, 22)
                            .build();
                    widgets.add(customizeButton);
                }

                // The card fills the space between the left margin and the preview less 18 px,
                // clamped to [210, 320]. At 640 px, previewX = 364, so 364 − 20 − 18 = 326, which
                // clamps to 320.
                int profileWidth = Math.min(320, Math.max(210, previewX - leftX - 18));
                // Reserved as the card's right strip, so the text and bar stop before the
                // battle-pass button.
                int profileActionSpace = 42;
                PauseProfileWidget profile = new PauseProfileWidget(
                        leftX,
                        profileY,
                        profileWidth,
                        profileHeight,
                        skinLookup,
                        profileActionSpace);
                widgets.add(profile);

                int profileActionSize = 26;
                // The 26 px square sits 8 px from the card's right edge and is centred vertically,
                // (54 − 26) / 2 = 14. Its 34 px total fits inside the 42 px reserved strip.
                BattlePassButtonWidget battlePassButton = new BattlePassButtonWidget(
                        leftX + profileWidth - profileActionSize - 8,
                        profileY + (profileHeight - profileActionSize) / 2,
                        profileActionSize,
                        profileActionSize,
                        () -> {
                            // Requests fresh battle-pass data before the screen opens.
                            BattlePassNetwork.requestSync();
                            client.gui.setScreen(new BattlePassScreen(screen));
                        });
                widgets.add(battlePassButton);
            }
        });

        LOGGER.info("XMenu for Minecraft 26.3 has been initialized with server-folder cosmetics.");
    }

    /**
     * Used as the preview's cosmetic supplier and checks the back, head and hand slots in that
     * order. Blank ids and ids the catalog cannot find are skipped. A preview-asset request is
     * sent for every entry found on each call. The result is an unmodifiable list of at most three
     * entries.
     */
    private static List<CosmeticEntry> getEquippedCosmetics() {
        Map<String, String> equipped = CosmeticSelectionStore.snapshot();
        List<CosmeticEntry> result = new ArrayList<>(3);
        for (String category : List.of("back", "head", "hand")) {
            String id = equipped.getOrDefault(category, "");
            if (id.isBlank()) continue;
            CosmeticEntry entry = CosmeticCatalog.INSTANCE.findById(id);
            if (entry == null) continue;
            CosmeticNetwork.requestPreviewAsset(entry);
            result.add(entry);
        }
        return List.copyOf(result);
    }
}
