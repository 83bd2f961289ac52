// Stand-in for the game's net.minecraft.client.gui.components.EditBox: holds only what this project calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A one-line text field: the value, its limit, a responder told of each change; Backspace (42) deletes. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String v) {
        value = v.length() > maxLength ? v.substring(0, maxLength) : v;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int n) {
        maxLength = n;
        if (value.length() > n) setValue(value);
    }

    public void setBordered(boolean b) { bordered = b; }

    public void setHint(Component h) { hint = h; }

    public void setResponder(Consumer<String> r) { responder = r; }

    @Override public void onClick(MouseButtonEvent e, boolean doubleClick) { setFocused(true); }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (!isFocused() || e.key() != 42 || value.isEmpty()) return false;
        // The game deletes the code point before its cursor; this stub has no cursor and always
        // drops the last code point.
        setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        return true;
    }
}
