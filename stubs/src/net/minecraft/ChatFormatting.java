// Stand-in for the game's net.minecraft.ChatFormatting: holds only what this project calls.
package net.minecraft;

public enum ChatFormatting {
    GRAY(0xAAAAAA), GOLD(0xFFAA00), GREEN(0x55FF55), YELLOW(0xFFFF55), UNDERLINE(null), OBFUSCATED(null);

    private final Integer color;

    ChatFormatting(Integer color) { this.color = color; }

    public Integer getColor() { return color; }
}
