// Stand-in for Minecraft: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent UI_BUTTON_CLICK = new SoundEvent(Identifier.withDefaultNamespace("ui.button.click"));

    private SoundEvents() {
    }
}
