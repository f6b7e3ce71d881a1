// Stand-in for Minecraft: a toast with a title and a message.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public final class SystemToast {
    private final Component title;
    private final Component message;

    private SystemToast(Component title, Component message) {
        this.title = title;
        this.message = message;
    }

    /**
     * The id is ignored; in Minecraft it sets how long the toast shows.
     */
    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.addToast(new SystemToast(title, message));
    }

    @Override
    public String toString() {
        return "\"" + title.getString() + "\" \"" + message.getString() + "\"";
    }

    public enum SystemToastId {
        PERIODIC_NOTIFICATION
    }
}
