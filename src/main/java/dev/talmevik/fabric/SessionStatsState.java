/*
 * Static, lock-guarded state shared by the payload receiver, the disconnect handler and the tick
 * handler. It holds the latest stats with their receive time, plus one pending summary that is
 * handed from disconnect to the next tick. Every method is synchronized on the class, so the stats
 * and their timestamp are always read and written as a pair.
 */
package dev.talmevik.fabric;

public final class SessionStatsState {
    private static SessionStatsPayload latest;
    private static long receivedAtNanos;
    private static SessionStatsPayload pendingScreen;

    private SessionStatsState() {
    }

    public static synchronized void update(SessionStatsPayload payload, long nowNanos) {
        latest = payload;
        receivedAtNanos = nowNanos;
    }

    /**
     * Returns null when nothing has arrived since the last reset.
     */
    public static synchronized Snapshot snapshot() {
        if (latest == null) {
            return null;
        }
        return new Snapshot(latest, receivedAtNanos);
    }

    public static synchronized void resetSession() {
        latest = null;
        receivedAtNanos = 0L;
    }

    public static synchronized void queueScreen(SessionStatsPayload payload) {
        pendingScreen = payload;
    }

    /**
     * Taking the payload clears the slot, so each queued summary is opened at most once.
     */
    public static synchronized SessionStatsPayload takePendingScreen() {
        SessionStatsPayload result = pendingScreen;
        pendingScreen = null;
        return result;
    }

    public static synchronized void putPendingScreenBack(SessionStatsPayload payload) {
        // A newer payload queued in the meantime is never overwritten by the one being returned.
        if (pendingScreen == null) {
            pendingScreen = payload;
        }
    }

    public record Snapshot(SessionStatsPayload stats, long receivedAtNanos) {
    }
}
