// Stand-in for Minecraft: a mouse button press at a GUI position; 0 is the left button.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }
}
