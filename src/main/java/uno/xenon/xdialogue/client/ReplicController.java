/*
 * Tracks the active replic session and its frame, and drives the FOV and the "replic" voice
 * channel from each frame. While assets are still loading, an open or update packet is stored, and
 * only the latest one is kept; onAssetsReady shows it later. Updates that share one voice track
 * within the same session are held back until the voice clock reaches the frame's start offset,
 * and updateFromAudioClock later promotes the held frame. Closing and hardReset clear this state
 * and stop the voice.
 */
package uno.xenon.xdialogue.client;

import com.google.gson.JsonObject;

/** Shows replics, holding them back while server assets are still loading. */
public final class ReplicController {
  private static String activeSession;
  private static JsonObject activeFrame;
  private static JsonObject pendingPacket;
  private static JsonObject pendingSharedFrame;
  private static String pendingSharedSession;

  private ReplicController() {
  }

  public static void handleServerMessage(JsonObject packet) {
    if (packet == null || !packet.has("type")) return;
    String type = packet.get("type").getAsString();
    switch (type) {
      case "REPLIC_OPEN", "REPLIC_UPDATE" -> {
        if (ServerAssetManager.shouldDelayDialogue()) {
          // The copy is stored so that later changes to the incoming packet do not alter it, and a
          // newer packet replaces an older pending one.
          pendingPacket = packet.deepCopy();
        } else {
          show(packet, type);
        }
      }
      // A close without a session id closes whatever is active or pending.
      case "REPLIC_CLOSE" -> close(packet.has("session") ? packet.get("session").getAsString() : null);
      default -> {
      }
    }
  }

  public static void onAssetsReady() {
    JsonObject pending = pendingPacket;
    pendingPacket = null;
    if (pending != null) {
      // A stored packet without a type is shown as an open, which restarts the voice.
      show(pending, pending.has("type") ? pending.get("type").getAsString() : "REPLIC_OPEN");
    }
  }

  private static void show(JsonObject packet, String type) {
    if (!packet.has("session") || !packet.has("frame")) return;
    String session = packet.get("session").getAsString();
    JsonObject nextFrame = packet.getAsJsonObject("frame");
    boolean sameSession = activeSession != null && activeSession.equals(session);
    // Frames without a "shared-track" flag take the else branch below.
    boolean sharedTrack = JsonUtil.bool(JsonUtil.obj(nextFrame, "voice"), "shared-track", false);
    if (sharedTrack && sameSession && "REPLIC_UPDATE".equals(type)) {
      // Frames sharing one voice track switch only once the audio clock has
      // reached the frame's start offset; until then the frame stays pending
      // and the running track keeps playing.
      long startMs = frameStartMs(nextFrame);
      long elapsed = VoicePlayer.elapsedMs("replic");
      // A negative elapsed value keeps the frame pending, and Long.MAX_VALUE switches at once; for
      // example, with a start of 2500 ms, an elapsed time of 1800 waits and 2600 switches.
      if (elapsed < 0L || elapsed != Long.MAX_VALUE && elapsed < startMs) {
        pendingSharedFrame = nextFrame;
        pendingSharedSession = session;
        return;
      }
      activeSession = session;
      activeFrame = nextFrame;
      DialogueFovController.applyReplicFrame(activeFrame);
      pendingSharedFrame = null;
      pendingSharedSession = null;
      // The running track is not restarted; only its spatial data is taken from the new frame.
      VoicePlayer.updateSpatialFromFrame("replic", activeFrame);
    } else {
      activeSession = session;
      activeFrame = nextFrame;
      DialogueFovController.applyReplicFrame(activeFrame);
      pendingSharedFrame = null;
      pendingSharedSession = null;
      // Any other case, including a new session or a first open, starts playback from this frame.
      VoicePlayer.play("replic", activeFrame);
    }
  }

  /**
   * This does nothing unless the held frame belongs to the session that is still active, so a
   * frame from a closed or replaced session is never shown.
   */
  static void updateFromAudioClock() {
    JsonObject pending = pendingSharedFrame;
    if (pending == null || pendingSharedSession == null
      || activeSession == null || !activeSession.equals(pendingSharedSession)) return;
    long elapsed = VoicePlayer.elapsedMs("replic");
    if (elapsed < 0L || elapsed != Long.MAX_VALUE && elapsed < frameStartMs(pending)) return;
    activeFrame = pending;
    DialogueFovController.applyReplicFrame(activeFrame);
    pendingSharedFrame = null;
    pendingSharedSession = null;
    VoicePlayer.updateSpatialFromFrame("replic", activeFrame);
  }

  /**
   * A missing, negative or unreadable offset gives 0, so the frame is due at once.
   */
  private static long frameStartMs(JsonObject frame) {
    if (frame == null || !frame.has("voice-start-ms")) return 0L;
    try {
      return Math.max(0L, frame.get("voice-start-ms").getAsLong());
    } catch (Exception ignored) {
      return 0L;
    }
  }

  private static void close(String session) {
    if (pendingPacket != null) {
      String pendingSession = pendingPacket.has("session") ? pendingPacket.get("session").getAsString() : null;
      // The pending packet is dropped when either session id is missing or when the ids match.
      if (session == null || pendingSession == null || session.equals(pendingSession)) {
        pendingPacket = null;
      }
    }
    // The same matching rule applies to the active replic: a null id on either side closes it.
    if (activeSession == null || session == null || activeSession.equals(session)) {
      activeSession = null;
      activeFrame = null;
      DialogueFovController.resetReplic();
      pendingSharedFrame = null;
      pendingSharedSession = null;
      VoicePlayer.stop("replic");
    }
  }

  /**
   * This returns null when no replic is showing.
   */
  static JsonObject frame() {
    return activeFrame;
  }

  static boolean active() {
    return activeFrame != null;
  }

  /**
   * Unlike close, this clears the pending packet whatever its session.
   */
  public static void hardReset() {
    activeSession = null;
    activeFrame = null;
    DialogueFovController.resetReplic();
    pendingPacket = null;
    pendingSharedFrame = null;
    pendingSharedSession = null;
    VoicePlayer.stop("replic");
  }
}
