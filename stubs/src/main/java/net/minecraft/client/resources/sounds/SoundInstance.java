// Stand-in for Minecraft: one playing of a sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public interface SoundInstance {
    SoundEvent sound();

    float pitch();

    float volume();
}
