// Stand-in for Minecraft: a sound played once, not placed in the world (UI sounds).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(SoundEvent sound, float pitch, float volume) implements SoundInstance {
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, pitch, volume);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        // Volume 1.0 here; Minecraft's two-argument forUI uses 0.25.
        return forUI(sound, pitch, 1.0F);
    }
}
