/*
 * Fetches a JSON manifest over HTTP and compares its version field with the version the caller
 * passes in, raising a game toast only when the published one is greater. checkForUpdates returns
 * at once, and the response is handled in CompletableFuture stages on the HTTP client's threads.
 * The toast is handed to the game thread through Minecraft.execute. Every failure, from a bad
 * status to a missing field, ends in the exceptionally stage.
 */
package dev.xcore.client.update;

import com.google.gson.JsonParser;

import dev.xcore.client.resourcepack.XCoreResourcePackPreloader;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the published XCore client version from a manifest beside the resource-pack manifest and
 * tells the player with a toast when it is newer than the running one. The request runs off the
 * client thread; any failure is only logged.
 */
public final class XCoreUpdater {
    private static final Logger LOGGER = LoggerFactory.getLogger("XCore/Updater");
    private static final String MANIFEST_URL = "https://packs.example/xcore/update.json";
    /**
     * One client is shared by every check: it allows 15 s to connect and follows redirects, except
     * from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private XCoreUpdater() {
    }

    public static void checkForUpdates(String currentVersion) {
        // The 20 s timeout covers waiting for the response; when it expires the future fails with
        // HttpTimeoutException, which is only logged.
        HttpRequest request = HttpRequest.newBuilder(URI.create(MANIFEST_URL))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "XCore-Updater/1.0")
                .header("Accept", "application/json")
                .GET()
                .build();
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenAccept(response -> {
                    if (response.statusCode() != 200) {
                        // This is thrown inside the stage, so it reaches exceptionally below
                        // wrapped in a CompletionException instead of escaping to the caller.
                        throw new IllegalStateException("Update manifest HTTP status: " + response.statusCode());
                    }
                    // A body that is not a JSON object, or has no version key, throws here because
                    // get returns null for a missing key, and it is logged the same way.
                    String latest = JsonParser.parseString(response.body()).getAsJsonObject().get("version").getAsString().trim();
                    // Same rules as the resource-pack versions: "1.10" is newer than "1.9".
                    if (XCoreResourcePackPreloader.compareVersions(latest, currentVersion) > 0) {
                        Minecraft client = Minecraft.getInstance();
                        // Toasts are added on the game thread, not on the HTTP callback thread, so
                        // execute queues the lambda there.
                        client.execute(() -> SystemToast.add(client.getToastManager(),
                                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                Component.literal("Доступно обновление XCore"),
                                Component.literal("Версия " + latest + ", у вас " + currentVersion)));
                    }
                })
                .exceptionally(error -> {
                    // The message is that of the CompletionException, which holds the cause's
                    // class name and text. Returning null completes the chain normally, and
                    // nothing waits on it.
                    LOGGER.warn("Could not check for XCore client updates: {}", error.getMessage());
                    return null;
                });
    }
}
