// Stand-in for Minecraft: the game options (none are read here).
package net.minecraft.client;

/**
 * Empty, unlike Minecraft's Options, which holds every game setting.
 */
public class Options {
}
