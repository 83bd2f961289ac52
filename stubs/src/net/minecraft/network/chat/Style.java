// Stand-in for the game's net.minecraft.network.chat.Style: holds only what this project calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean underlined, boolean obfuscated, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, false, false, null);

    public boolean isObfuscated() { return obfuscated; }

    public ClickEvent getClickEvent() { return clickEvent; }

    public Style withColor(int rgb) { return new Style(rgb, underlined, obfuscated, clickEvent); }

    public Style withClickEvent(ClickEvent e) { return new Style(color, underlined, obfuscated, e); }

    public Style applyFormat(ChatFormatting f) {
        if (f.getColor() != null) return withColor(f.getColor());
        // Bold, italic and strikethrough leave the style unchanged here, while the game's Style
        // sets them.
        return new Style(color, underlined || f == ChatFormatting.UNDERLINE, obfuscated || f == ChatFormatting.OBFUSCATED, clickEvent);
    }
}
