// Stand-in for the game's net.minecraft.network.chat.contents.TranslatableContents: holds only what this project calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record TranslatableContents(String key) implements ComponentContents {
    public String getKey() { return key; }

    public String text() { return key; }
}
