/*
 * Holds two FOV overrides, one for dialogue frames and one for replic frames, and chooses which
 * one replaces the game's calculated FOV. While a dialogue is active, its value wins, and if it
 * has none the vanilla FOV is used even when a replic FOV is set. A value that is missing, not
 * numeric, not finite or outside 30–110 is treated as no override.
 */
package uno.xenon.xdialogue.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Applies optional FOV overrides from the active dialogue/replic frame payload.
 */
public final class DialogueFovController {
    private static Float activeFov;
    private static boolean dialogueActive;
    private static Float replicFov;

    private DialogueFovController() {}

    public static void applyFrame(JsonObject frame) {
        // Passing null marks the dialogue as inactive, letting a replic FOV apply again.
        dialogueActive = frame != null;
        activeFov = readFov(frame);
    }

    public static void applyReplicFrame(JsonObject frame) {
        replicFov = readFov(frame);
    }

    private static Float readFov(JsonObject frame) {
        if (frame == null) return null;
        JsonElement value = frame.get("fov");
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return null;
        try {
            float fov = value.getAsFloat();
            // For example, 120 or NaN gives null, and the calculated FOV is kept.
            return Float.isFinite(fov) && fov >= 30.0F && fov <= 110.0F ? fov : null;
        } catch (NumberFormatException | UnsupportedOperationException ignored) {
            return null;
        }
    }

    public static float overrideOrVanilla(float calculatedFov) {
        if (dialogueActive) return activeFov != null ? activeFov : calculatedFov;
        return replicFov != null ? replicFov : calculatedFov;
    }

    public static void reset() {
        activeFov = null;
        dialogueActive = false;
    }

    public static void resetReplic() {
        replicFov = null;
    }
}
