// Stand-in for Minecraft: a keyboard focus move (Tab or arrows).
package net.minecraft.client.gui.navigation;

/**
 * Minecraft's is an interface with Tab and arrow kinds.
 */
public record FocusNavigationEvent(boolean forward) {
}
