// Stand-in for Minecraft: a named key binding that counts its presses until they are consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public boolean matches(InputConstants.Type pressedType, int pressedKey) {
        // Compares only with the key given at construction, because this stub has no rebinding
        // from the options as Minecraft has.
        return type == pressedType && key == pressedKey;
    }

    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
