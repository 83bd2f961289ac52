// Stand-in for the game's net.minecraft.client.gui.components.Tooltip: holds only what this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public record Tooltip(Component message) {
    public static Tooltip create(Component message) { return new Tooltip(message); }
}
