/*
 * Plays the typewriter and button-click sounds for a dialogue frame. Each reads its own object
 * under the frame's "sounds" key ("typewrite" or "button"), which may turn the sound off or
 * override its id, volume and pitch. Built-in defaults apply when a field is missing.
 */
package uno.xenon.xdialogue.client;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

final class DialogueSounds {
    private DialogueSounds() {}

    static void playTypewriter(JsonObject frame) {
        JsonObject cfg = JsonUtil.obj(JsonUtil.obj(frame, "sounds"), "typewrite");
        play(cfg, "minecraft:block.note_block.hat", 0.35F, 1.0F);
    }

    static void playButton(JsonObject frame) {
        JsonObject cfg = JsonUtil.obj(JsonUtil.obj(frame, "sounds"), "button");
        play(cfg, "minecraft:ui.button.click", 1.0F, 1.0F);
    }

    private static void play(JsonObject cfg, String defaultId, float defaultVolume, float defaultPitch) {
        // Plays nothing when the sound is disabled, the id is blank, or the volume is zero or
        // below. Pitch is floored at 0.01.
        if (!JsonUtil.bool(cfg, "enabled", true)) return;
        String raw = JsonUtil.str(cfg, "sound", defaultId).trim();
        if (raw.isEmpty()) return;
        float volume = Math.max(0.0F, JsonUtil.flt(cfg, "volume", defaultVolume));
        if (volume <= 0.0F) return;
        float pitch = Math.max(0.01F, JsonUtil.flt(cfg, "pitch", defaultPitch));
        // Any failure while building or playing the sound is swallowed, so a malformed id simply
        // plays nothing.
        try {
            Identifier id = parse(raw);
            SoundEvent event = SoundEvent.createVariableRangeEvent(id);
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, volume));
        } catch (Exception ignored) {}
    }

    private static Identifier parse(String raw) {
        int colon = raw.indexOf(':');
        // An id without a colon goes to the default namespace; otherwise the text before the first
        // colon is the namespace.
        return colon < 0 ? Identifier.withDefaultNamespace(raw) : Identifier.fromNamespaceAndPath(raw.substring(0, colon), raw.substring(colon + 1));
    }
}
