// Stand-in for Minecraft: narration sink; the stand-in narrates nothing.
package net.minecraft.client.gui.narration;

/**
 * No methods here, unlike Minecraft's interface.
 */
public interface NarrationElementOutput {
}
