/*
 * Client entry point for a pipe-separated string UI protocol. Incoming strings are handled on the
 * client thread. They pass first through the cache and state handlers, then the handshake replies,
 * then UiProtocol.parse, which chooses a screen to open or a toast to show. A tick handler sends
 * the HELLO|19 handshake once per connection, as soon as the channel can send. It also turns map
 * key presses into MAP_OPEN requests. JOIN clears the handshake flag along with all per-connection
 * caches.
 */
package echo.echotown.client;

import com.mojang.blaze3d.platform.InputConstants;

import echo.echotown.client.net.UiPayload;
import echo.echotown.client.net.UiProtocol;
import echo.echotown.client.ui.CustomToast;
import echo.echotown.client.ui.EchoTownScreen;
import echo.echotown.client.ui.ImageFileUploader;
import echo.echotown.client.ui.MapTileCache;
import echo.echotown.client.ui.NavigationHologram;
import echo.echotown.client.ui.NetherGpsRouteRenderer;
import echo.echotown.client.ui.ResidentHeadCache;
import echo.echotown.client.ui.ResidentsScreen;
import echo.echotown.client.ui.TownFormScreen;
import echo.echotown.client.ui.TownHomeScreen;
import echo.echotown.client.ui.TownImageCache;
import echo.echotown.client.ui.TownListScreen;
import echo.echotown.client.ui.TownMapScreen;
import echo.echotown.client.ui.TownMenuScreen;
import echo.echotown.client.ui.TownProfileScreen;
import echo.echotown.client.ui.UpgradesScreen;
import echo.echotown.client.ui.WaypointClientState;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class EchoTownClient implements ClientModInitializer {
    /**
     * Cleared on JOIN and set after the first HELLO is sent, limiting the handshake to one per
     * connection.
     */
    private static boolean handshakeSent;

    private static KeyMapping openMapKey;

    @Override
    public void onInitializeClient() {
        PayloadTypeRegistry.clientboundPlay().register(UiPayload.TYPE, UiPayload.CODEC);
        // The same type and codec are registered in both directions, so client and server exchange
        // the same single-string payload.
        PayloadTypeRegistry.serverboundPlay().register(UiPayload.TYPE, UiPayload.CODEC);

        KeyMapping.Category kbCategory = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("xcore", "echotown"));
        openMapKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.xcore.open_echotown_map",
                InputConstants.Type.KEYBOARD,
                // GLFW_KEY_M
                77,
                kbCategory
        ));

        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("echotown", "nether_gps_route"),
                (graphics, deltaTracker) -> NetherGpsRouteRenderer.render(graphics));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("echotown", "navigation_hologram"),
                (graphics, deltaTracker) -> NavigationHologram.render(graphics));
        // Toasts in game; the EchoTown screens draw them over themselves.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("echotown", "toasts"), (graphics, deltaTracker) -> {
            if (!(Minecraft.getInstance().gui.screen() instanceof EchoTownScreen))
                CustomToast.render(graphics, Minecraft.getInstance().font, graphics.guiWidth(), graphics.guiHeight());
        });

        ClientPlayNetworking.registerGlobalReceiver(UiPayload.TYPE, (payload, context) ->
                context.client().execute(() -> handleServerPayload(payload.data())));

        // Per-connection state is dropped so images, tiles, waypoints and pending uploads from a
        // previous server don't carry over.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            handshakeSent = false;
            ImageFileUploader.reset();
            CustomToast.clear();
            MapTileCache.clear();
            WaypointClientState.clear();
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The uploader is ticked every client tick, before any key or handshake handling.
            ImageFileUploader.tick();
            if (openMapKey != null) {
                // Drains every click queued since the last tick. Each click sends MAP_OPEN only
                // when a player exists, no screen is open and the channel can send; otherwise the
                // click is discarded.
                while (openMapKey.consumeClick()) {
                    if (client.player != null && client.gui.screen() == null && ClientPlayNetworking.canSend(UiPayload.TYPE)) {
                        send("MAP_OPEN");
                    }
                }
            }
            // The handshake waits until canSend reports the channel open, then goes out exactly
            // once.
            if (!handshakeSent && ClientPlayNetworking.canSend(UiPayload.TYPE)) {
                send("HELLO|19");
                handshakeSent = true;
            }
        });
    }

    public static void send(String data) {
        // Messages are silently dropped while the channel cannot send.
        if (ClientPlayNetworking.canSend(UiPayload.TYPE)) {
            ClientPlayNetworking.send(new UiPayload(data));
        }
    }

    private static void handleServerPayload(String payload) {
        // The first handler that returns true consumes the message. Handlers later in the chain
        // never see it, so their order decides who wins on overlapping prefixes.
        if (TownImageCache.accept(payload)) {
            return;
        }
        if (MapTileCache.accept(payload)) {
            return;
        }
        if (ResidentHeadCache.accept(payload)) {
            return;
        }
        if (WaypointClientState.accept(payload)) {
            return;
        }
        if (payload != null && payload.startsWith("HELLO_OK|")) {
            return;
        }
        if (payload != null && payload.startsWith("HELLO_MISMATCH|")) {
            // Splitting with -1 keeps empty fields. For "HELLO_MISMATCH|20" the parts are
            // ["HELLO_MISMATCH", "20"], so required is "20". With no separator at all, it falls
            // back to "19".
            String[] parts = payload.split("\\|", -1);
            String required = parts.length >= 2 ? parts[1] : "19";
            CustomToast.show("EchoTown", "Несовместимые версии мода и плагина. Нужен протокол " + required + ".", true);
            return;
        }

        // Strings that parse to none of the models below fall through every branch and are
        // ignored.
        Object parsed = UiProtocol.parse(payload);
        Minecraft client = Minecraft.getInstance();
        if (parsed instanceof UiProtocol.MenuModel menu) {
            // A menu whose kind equals "MAIN", ignoring case, opens the home screen. Every other
            // kind uses the generic menu screen.
            if ("MAIN".equalsIgnoreCase(menu.kind())) {
                client.gui.setScreen(new TownHomeScreen(menu));
            } else {
                client.gui.setScreen(new TownMenuScreen(menu));
            }
        } else if (parsed instanceof UiProtocol.ProfileModel profile) {
            // Create-form image previews are cleared before the profile screen opens.
            ImageFileUploader.clearCreatePreviews();
            client.gui.setScreen(new TownProfileScreen(profile));
        } else if (parsed instanceof UiProtocol.TownListModel list) {
            client.gui.setScreen(new TownListScreen(list));
        } else if (parsed instanceof UiProtocol.ResidentsModel residents) {
            client.gui.setScreen(new ResidentsScreen(residents));
        } else if (parsed instanceof UiProtocol.UpgradesModel upgrades) {
            client.gui.setScreen(new UpgradesScreen(upgrades));
        } else if (parsed instanceof UiProtocol.FormModel form) {
            client.gui.setScreen(new TownFormScreen(form));
        } else if (parsed instanceof UiProtocol.MapModel map) {
            client.gui.setScreen(new TownMapScreen(map));
        } else if (parsed instanceof UiProtocol.PopupModel popup) {
            // Popups are shown as toasts too, the same way as toast messages.
            CustomToast.show(popup.title(), popup.message(), popup.error());
        } else if (parsed instanceof UiProtocol.ToastModel toast) {
            CustomToast.show(toast.title(), toast.message(), toast.error());
        } else if (parsed == UiProtocol.Close.INSTANCE) {
            CustomToast.clear();
            if (client.gui.screen() instanceof TownMenuScreen || client.gui.screen() instanceof TownHomeScreen
                    || client.gui.screen() instanceof TownProfileScreen || client.gui.screen() instanceof TownListScreen
                    || client.gui.screen() instanceof ResidentsScreen || client.gui.screen() instanceof UpgradesScreen
                    || client.gui.screen() instanceof TownFormScreen || client.gui.screen() instanceof TownMapScreen) {
                // Only the EchoTown screens listed above are closed, so an unrelated screen the
                // player has open stays up.
                client.gui.setScreen(null);
            }
        }
    }
}
