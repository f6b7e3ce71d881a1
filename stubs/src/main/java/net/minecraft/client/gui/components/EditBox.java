// Stand-in for Minecraft: a one-line text field; it takes typed characters and Backspace while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;
    private boolean textShadow = true;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextShadow(boolean shadow) {
        this.textShadow = shadow;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !active) {
            return false;
        }
        // Characters are always appended at the end and none is filtered; Minecraft's EditBox
        // inserts at the cursor and drops disallowed characters.
        if (value.length() < maxLength) {
            value += Character.toString(event.codepoint());
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Backspace (GLFW 259) is handled, always cutting the last code point; Minecraft's
        // EditBox also handles cursor keys, Delete, selection and the clipboard.
        if (!isFocused() || event.key() != 259) {
            return false;
        }
        if (!value.isEmpty()) {
            value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
        }
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, 0xFFA0A0A0);
        }
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, getX(), getY() + (height - 8) / 2, 0xFF808080, textShadow);
        } else {
            graphics.text(font, value, getX(), getY() + (height - 8) / 2, textColor, textShadow);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
