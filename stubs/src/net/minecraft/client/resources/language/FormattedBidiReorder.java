// Stand-in for the game's net.minecraft.client.resources.language.FormattedBidiReorder: holds only what this project calls.
package net.minecraft.client.resources.language;

import java.text.Bidi;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Puts text into visual order (java.text.Bidi runs, right-to-left runs reversed). */
public class FormattedBidiReorder {
    public static FormattedCharSequence reorder(FormattedText text, boolean defaultRightToLeft) {
        String s = text.getString();
        Bidi bidi = new Bidi(s, defaultRightToLeft ? Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT : Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        int n = bidi.getRunCount();
        byte[] levels = new byte[n];
        String[] runs = new String[n];
        for (int i = 0; i < n; i++) {
            String run = s.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
            levels[i] = (byte) bidi.getRunLevel(i);
            runs[i] = (levels[i] & 1) != 0 ? new StringBuilder(run).reverse().toString() : run;
        }
        Bidi.reorderVisually(levels, 0, runs, 0, n);
        // Every style of the input is dropped, since the result carries Style.EMPTY throughout,
        // whereas the game keeps each character's style through the reordering.
        return FormattedCharSequence.forward(String.join("", runs), Style.EMPTY);
    }
}
