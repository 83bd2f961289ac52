// Stand-in for the game's net.minecraft.world.item.DyeColor: holds only what this project calls.
package net.minecraft.world.item;

public enum DyeColor {
    /**
     * These tint values differ from the game's, so dyed colors here will not match it.
     */
    WHITE(0xFFFFFF), ORANGE(0xFF8000), MAGENTA(0xC040C0), LIGHT_BLUE(0x60A0FF), YELLOW(0xFFE020), LIME(0x80E020),
    PINK(0xFF90B0), GRAY(0x505050), LIGHT_GRAY(0xA0A0A0), CYAN(0x10A0A0), PURPLE(0x8020C0), BLUE(0x2040C0),
    BROWN(0x805030), GREEN(0x408020), RED(0xC02020), BLACK(0x181818);

    private final int color;

    DyeColor(int rgb) { this.color = 0xFF000000 | rgb; }

    public int getTextureDiffuseColor() { return color; }
    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
