// Stand-in for Minecraft: a mouse button and the modifier keys held.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
