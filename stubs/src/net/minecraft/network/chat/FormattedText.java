// Stand-in for the game's net.minecraft.network.chat.FormattedText: holds only what this project calls.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String s) { return () -> s; }
}
