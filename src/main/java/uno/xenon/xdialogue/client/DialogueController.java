/*
 * Keeps the single active dialogue session and routes server dialogue packets to the client
 * subsystems. An OPEN or UPDATE packet is shown right away, or parked as the one pending packet
 * while server assets are loading; onAssetsReady releases it. Showing a frame passes it to NPC
 * freeze, voice, visual state, camera and FOV, then opens or updates the DialogueScreen. Closing,
 * whether by the user or the server, tears these down and gives the camera the last frame for its
 * return blend, while hardReset drops everything at once, including the pending packet.
 */
package uno.xenon.xdialogue.client;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;

public final class DialogueController {
    private static String activeSession;
    private static JsonObject activeFrame;
    /**
     * A single slot: a second packet queued before assets are ready replaces the first.
     */
    private static JsonObject pendingPacket;

    private DialogueController() {}

    public static void handleServerMessage(JsonObject packet) {
        if (packet == null || !packet.has("type")) return;
        String type = packet.get("type").getAsString();
        switch (type) {
            case "OPEN", "UPDATE" -> {
                if (ServerAssetManager.shouldDelayDialogue()) {
                    pendingPacket = packet.deepCopy();
                    System.out.println("[XDialogue] Dialogue frame queued until server assets finish loading.");
                } else show(packet);
            }
            case "CLOSE" -> closeFromServer(packet.has("session") ? packet.get("session").getAsString() : null);
            default -> { }
        }
    }

    public static void onAssetsReady() {
        // Taken and cleared before showing, so the packet is shown only once.
        JsonObject pending = pendingPacket;
        pendingPacket = null;
        if (pending != null) show(pending);
    }

    private static void show(JsonObject packet) {
        // Packets without both session and frame are ignored and leave the current dialogue
        // untouched.
        if (packet == null || !packet.has("session") || !packet.has("frame")) return;
        activeSession = packet.get("session").getAsString();
        activeFrame = packet.getAsJsonObject("frame");

        NpcFreezeController.begin(activeFrame);
        VoicePlayer.play("dialogue", activeFrame);
        DialogueVisualState.enter();
        CameraController.applyFrame(activeFrame);
        DialogueFovController.applyFrame(activeFrame);

        Minecraft mc = Minecraft.getInstance();
        // An open dialogue screen is updated in place instead of being replaced.
        if (mc.gui.screen() instanceof DialogueScreen screen) {
            screen.updateFrame(activeSession, activeFrame);
        } else {
            mc.gui.setScreen(new DialogueScreen(activeSession, activeFrame));
        }
    }

    public static void choose(String choiceId) {
        if (activeSession != null) DialogueNetwork.choose(activeSession, choiceId);
    }

    public static void userClose() {
        // Tells the server first, but closes locally even with no session.
        if (activeSession != null) DialogueNetwork.closed(activeSession);
        closeLocal();
    }

    private static void closeFromServer(String session) {
        if (pendingPacket != null) {
            String pendingSession = pendingPacket.has("session") ? pendingPacket.get("session").getAsString() : null;
            // A null on either side acts as a wildcard, so a CLOSE without a session also drops
            // any pending packet.
            if (session == null || pendingSession == null || session.equals(pendingSession)) pendingPacket = null;
        }
        // The same wildcard rule applies: a CLOSE for a different session leaves the active
        // dialogue open.
        if (activeSession == null || session == null || activeSession.equals(session)) closeLocal();
    }

    private static void closeLocal() {
        // Kept before clearing, because CameraController.end reads its return-duration-ms.
        JsonObject frame = activeFrame;
        activeSession = null;
        activeFrame = null;
        NpcFreezeController.endDialogue();
        CameraController.end(frame);
        DialogueFovController.reset();
        VoicePlayer.stop("dialogue");
        DialogueVisualState.exit();
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof DialogueScreen) mc.gui.setScreen(null);
    }

    public static void hardReset() {
        activeSession = null;
        activeFrame = null;
        pendingPacket = null;
        // Unlike closeLocal, the camera override is dropped immediately, with no return blend.
        CameraController.reset();
        DialogueFovController.reset();
        NpcFreezeController.hardReset();
        VoicePlayer.stop("dialogue");
        DialogueVisualState.reset();
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof DialogueScreen) mc.gui.setScreen(null);
    }
}
