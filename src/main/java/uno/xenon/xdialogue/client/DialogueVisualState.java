/*
 * Hides the HUD while a dialogue is open and restores its earlier visibility afterwards. enter
 * records the original state once; ensureDialogueHiddenState re-hides the HUD only after that;
 * exit restores the HUD and clears the record.
 */
package uno.xenon.xdialogue.client;

import net.minecraft.client.Minecraft;

public final class DialogueVisualState {
    private static boolean captured;
    private static boolean hudWasHidden;

    private DialogueVisualState() {}

    public static void enter() {
        Minecraft mc = Minecraft.getInstance();
        // Captures only on the first enter, so a repeated call doesn't record the already-hidden
        // HUD as the original state.
        if (!captured) {
            hudWasHidden = mc.gui.hud.isHidden();
            captured = true;
        }
        ensureDialogueHiddenState();
    }

    public static void ensureDialogueHiddenState() {
        if (!captured) return;
        Minecraft mc = Minecraft.getInstance();
        if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
    }

    public static void exit() {
        if (!captured) return;
        Minecraft mc = Minecraft.getInstance();
        // Toggles only when the current state differs from the recorded one.
        if (mc.gui.hud.isHidden() != hudWasHidden) mc.gui.hud.toggle();
        captured = false;
        hudWasHidden = false;
    }

    public static void reset() {
        exit();
    }
}
