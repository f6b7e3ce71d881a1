/*
 * Runs client startup for the mod. It records the mod's version, shows the consent screen or the
 * XMenu in place of the title screen, and on each server join sends the sorted list of loaded mod
 * ids. Resource preloading and update checks wait for consent. startAfterConsent is called when
 * the client starts and again when the consent screen is accepted. An atomic flag ensures these
 * tasks run at most once per process.
 */
package dev.xcore.client;

import dev.xcore.client.consent.XCoreConsent;
import dev.xcore.client.consent.XCoreConsentScreen;
import dev.xcore.client.network.ModListPayload;
import dev.xcore.client.resourcepack.XCoreResourcePackPreloader;
import dev.xcore.client.update.XCoreUpdater;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

import ru.ixvelix.gui.XMenuScreen;

public final class XCoreClient implements ClientModInitializer {
    /**
     * Flipped only by the first caller that finds consent given. Without it, a start at client
     * launch and a later accept could each launch the preloader and updater.
     */
    private static final AtomicBoolean POST_CONSENT_TASKS_STARTED = new AtomicBoolean();
    private static String xcoreVersion = "0.0.0";

    @Override
    public void onInitializeClient() {
        // Falls back to "0.0.0" when no mod container with id xcore_client exists; this string is
        // what the update check receives.
        xcoreVersion = FabricLoader.getInstance()
                .getModContainer("xcore_client")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("0.0.0");

        ClientLifecycleEvents.CLIENT_STARTED.register(XCoreClient::startAfterConsent);
        // Where the title screen shows: the consent screen until consent is given, the XMenu main
        // menu after.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof TitleScreen) {
                client.execute(() -> client.gui.setScreen(XCoreConsent.hasAccepted() ? new XMenuScreen() : new XCoreConsentScreen()));
            }
        });

        // The payload type has to be registered for the serverbound play phase before
        // ClientPlayNetworking.send can encode a ModListPayload.
        PayloadTypeRegistry.serverboundPlay().register(ModListPayload.TYPE, ModListPayload.CODEC);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // distinct plus sorted give a stable string, e.g. ids minecraft, fabric-api, minecraft
            // become "fabric-api,minecraft".
            String loadedModIds = FabricLoader.getInstance().getAllMods().stream()
                    .map(mod -> mod.getMetadata().getId())
                    .distinct()
                    .sorted()
                    .collect(Collectors.joining(","));
            ClientPlayNetworking.send(new ModListPayload(loadedModIds));
        });
    }

    public static void startAfterConsent(Minecraft client) {
        // Without consent this returns before touching the flag, so the launch-time call is a
        // no-op and a later call from the consent screen can still start the tasks.
        if (!XCoreConsent.hasAccepted() || !POST_CONSENT_TASKS_STARTED.compareAndSet(false, true)) {
            return;
        }

        XCoreResourcePackPreloader.start(client);
        XCoreUpdater.checkForUpdates(xcoreVersion);
    }
}
