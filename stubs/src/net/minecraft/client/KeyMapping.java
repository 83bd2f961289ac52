// Stand-in for the game's net.minecraft.client.KeyMapping: holds only what this project calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named binding: its key, a held flag and a count of clicks not yet consumed. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final Category category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.category = category;
        this.defaultKey = this.key = new InputConstants.Key(type, keyCode);
        synchronized (ALL) { ALL.add(this); }
    }

    /** A press of the key: every mapping bound to it counts one click. */
    public static void click(InputConstants.Key key) {
        // Matches each mapping's current key, so a bind changed with setKey counts at once; the
        // game looks the key up in a map that only resetMapping rebuilds.
        synchronized (ALL) { for (KeyMapping k : ALL) if (k.key.equals(key)) k.clickCount++; }
    }

    /** The key goes down or up: every mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        synchronized (ALL) { for (KeyMapping k : ALL) if (k.key.equals(key)) k.setDown(down); }
    }

    public String getName() { return name; }

    public InputConstants.Key getDefaultKey() { return defaultKey; }

    /** The bound key as options.txt keeps it. */
    public String saveString() { return key.getName(); }

    /** Binds the mapping to another key (as the controls screen does). */
    public void setKey(InputConstants.Key key) { this.key = key; }

    public boolean isDown() { return down; }

    public void setDown(boolean d) { down = d; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent e) { return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == e.key(); }

    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }

    public record Category(Identifier id) {
        public static final Category MOVEMENT = new Category(Identifier.withDefaultNamespace("movement"));
        public static final Category GAMEPLAY = new Category(Identifier.withDefaultNamespace("gameplay"));
        public static final Category MULTIPLAYER = new Category(Identifier.withDefaultNamespace("multiplayer"));

        public static Category register(Identifier id) { return new Category(id); }
    }
}
