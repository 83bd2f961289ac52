// Stand-in for the game's net.minecraft.network.chat.SubStringSource: holds only what this project calls.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

public class SubStringSource {
    private final String plain;

    private SubStringSource(String plain) { this.plain = plain; }

    public static SubStringSource create(FormattedText text) { return new SubStringSource(text.getString()); }

    public String getPlainText() { return plain; }

    public List<FormattedCharSequence> substring(int from, int len, boolean reverse) {
        String s = plain.substring(from, from + len);
        if (reverse) s = new StringBuilder(s).reverse().toString();
        // Every character gets the empty style here, while the game's class keeps each character's
        // own style.
        return List.of(FormattedCharSequence.forward(s, Style.EMPTY));
    }
}
