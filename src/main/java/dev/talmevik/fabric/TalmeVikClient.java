/*
 * Wires the session-stats flow on the client. It registers the payload and stamps each received
 * payload with System.nanoTime. The stored stats are cleared when a connection starts. On
 * disconnect, the last payload becomes final stats, which are queued for display. A tick handler
 * then opens the summary once the client has left the world, and requeues it until then.
 */
package dev.talmevik.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;

public final class TalmeVikClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        PayloadTypeRegistry.clientboundPlay().register(SessionStatsPayload.TYPE, SessionStatsPayload.CODEC);

        ClientPlayNetworking.registerGlobalReceiver(SessionStatsPayload.TYPE, (payload, context) ->
                SessionStatsState.update(payload, System.nanoTime()));

        // Clearing on connection init keeps stats from an earlier server from being reported for
        // this one.
        ClientPlayConnectionEvents.INIT.register((handler, client) -> SessionStatsState.resetSession());

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            SessionStatsState.Snapshot snapshot = SessionStatsState.snapshot();
            // Resetting right after the snapshot leaves nothing behind for a second disconnect
            // event to queue again.
            SessionStatsState.resetSession();
            if (snapshot == null) {
                return;
            }
            // Adds the time since the last sync to the play time. If the last payload arrived 2.5
            // s before disconnect, 2,500,000,000 ns / 1,000,000 = 2500 ms is added. The max guards
            // against a negative result.
            long elapsedSinceLastSync = Math.max(0L, (System.nanoTime() - snapshot.receivedAtNanos()) / 1_000_000L);
            SessionStatsPayload last = snapshot.stats();
            SessionStatsPayload finalStats = new SessionStatsPayload(
                    last.blocksMined(),
                    last.mobsKilled(),
                    last.distance(),
                    last.deaths(),
                    last.durationMillis() + elapsedSinceLastSync
            );
            SessionStatsState.queueScreen(finalStats);
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            SessionStatsPayload pending = SessionStatsState.takePendingScreen();
            if (pending == null) {
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            // Only show the summary once the client has fully left the world
            if (minecraft.getConnection() == null && minecraft.level == null) {
                minecraft.gui.setScreen(new SessionStatsScreen(pending));
            } else {
                // Requeued for the next tick. putPendingScreenBack keeps any newer summary queued
                // meanwhile.
                SessionStatsState.putPendingScreenBack(pending);
            }
        });
    }
}
