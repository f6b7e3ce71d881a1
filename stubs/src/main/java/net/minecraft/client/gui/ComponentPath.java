// Stand-in for Minecraft: the widget that keyboard focus would move to.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.AbstractWidget;

/**
 * Minecraft's ComponentPath leads from the screen down to the leaf, but this one holds only the
 * leaf widget.
 */
public record ComponentPath(AbstractWidget component) {
}
