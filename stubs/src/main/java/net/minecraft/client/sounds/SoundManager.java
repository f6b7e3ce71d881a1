// Stand-in for Minecraft: plays sounds; each is printed as a "sound" line.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public void play(SimpleSoundInstance sound) {
        Minecraft.getInstance().log("sound " + sound.sound().location() + " pitch " + sound.pitch());
    }
}
