// Stand-in for the game's net.minecraft.client.gui.Font: holds only what this project calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Every character is 6 px wide; a line is 9 px high. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String s) { return s == null ? 0 : s.codePointCount(0, s.length()) * CHAR_WIDTH; }

    public int width(FormattedText t) { return width(t.getString()); }

    public int width(FormattedCharSequence s) {
        int[] n = {0};
        s.accept((i, style, cp) -> { n[0]++; return true; });
        return n[0] * CHAR_WIDTH;
    }

    /** Breaks at spaces (or mid-word when one word is too wide) so each line fits maxWidth. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        int max = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String para : text.getString().split("\n", -1)) {
            String rest = para;
            while (rest.length() > max) {
                int cut = rest.lastIndexOf(' ', max);
                if (cut <= 0) cut = max;
                // Every line gets Style.EMPTY, so the input's colours and formatting are lost; the
                // game keeps each span's style on the split lines.
                out.add(FormattedCharSequence.forward(rest.substring(0, cut), Style.EMPTY));
                rest = rest.substring(cut).stripLeading();
            }
            out.add(FormattedCharSequence.forward(rest, Style.EMPTY));
        }
        return out;
    }
}
