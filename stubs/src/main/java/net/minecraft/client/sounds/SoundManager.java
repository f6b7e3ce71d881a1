// Stand-in for Minecraft: plays game sounds; here each one played is a host output line.
package net.minecraft.client.sounds;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
        // Only logs; Minecraft plays the sound.
        Minecraft.getInstance().log(String.format(Locale.ROOT, "sound %s pitch %.2f volume %.2f", sound.sound().location(), sound.pitch(), sound.volume()));
    }
}
