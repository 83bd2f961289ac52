// Stand-in for the game's net.minecraft.world.level.material.MapColor: holds only what this project calls.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    /**
     * These col values differ from the game's own map colors, though the ids match.
     */
    public static final MapColor GRASS = new MapColor(1, 0x6AA84F);
    public static final MapColor SAND = new MapColor(2, 0xE6D690);
    public static final MapColor WATER = new MapColor(12, 0x3355DD);
    public static final MapColor STONE = new MapColor(11, 0x777777);
    public static final MapColor DIRT = new MapColor(10, 0x8B5A3C);
    public static final MapColor PLANT = new MapColor(7, 0x2E8B2E);
    public static final MapColor SNOW = new MapColor(8, 0xF8F8F8);
    public static final MapColor FIRE = new MapColor(4, 0xE03010);
    public static final MapColor WOOD = new MapColor(13, 0x9C7A4A);
    public final int id, col;

    public MapColor(int id, int col) { this.id = id; this.col = col; }
}
