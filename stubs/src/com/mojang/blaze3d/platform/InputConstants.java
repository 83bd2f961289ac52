// Stand-in for the game's com.mojang.blaze3d.platform.InputConstants: holds only what this project calls.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

/** Keys are SDL scancodes; mouse buttons are 1 = left, 2 = middle, 3 = right. */
public class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    public enum Type { KEYSYM, MOUSE }

    /** The key a name from {@link Key#getName()} stands for. */
    public static Key getKey(String name) {
        // Only names ending in a number parse, so a game name such as key.keyboard.a throws
        // NumberFormatException here.
        return new Key(name.startsWith("key.mouse.") ? Type.MOUSE : Type.KEYSYM, Integer.parseInt(name.substring(name.lastIndexOf('.') + 1)));
    }

    public record Key(Type type, int value) {
        public int getValue() { return value; }

        public Type getType() { return type; }

        public String getName() { return (type == Type.MOUSE ? "key.mouse." : "key.keyboard.") + value; }

        public Component getDisplayName() {
            return Component.literal(value < 0 ? "None" : (type == Type.MOUSE ? "Mouse " : "Key ") + value);
        }
    }
}
