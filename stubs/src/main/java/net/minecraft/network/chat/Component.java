// Stand-in for Minecraft: a chat text.
package net.minecraft.network.chat;

/**
 * Plain text only, unlike Minecraft's styled Component interface.
 */
public class Component {
    private final String text;

    protected Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public static Component empty() {
        return new Component("");
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
