// Stand-in for Minecraft: one typed character (a Unicode code point).
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
