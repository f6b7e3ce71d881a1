// Stand-in for Minecraft: shows toasts; each shown toast is printed.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;

public final class ToastManager {
    private final Minecraft minecraft;

    public ToastManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addToast(SystemToast toast) {
        // Only logs; Minecraft queues the toast for display.
        minecraft.log("toast " + toast);
    }
}
