// Stand-in for the game's net.minecraft.network.chat.ComponentContents: holds only what this project calls.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();

    record Literal(String text) implements ComponentContents {}
}
