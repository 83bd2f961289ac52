// Stand-in for the game's net.minecraft.world.level.biome.Biome: holds only what this project calls.
package net.minecraft.world.level.biome;

public class Biome {
    private final int grassColor, foliageColor, waterColor;

    public Biome(int grassColor, int foliageColor, int waterColor) {
        this.grassColor = grassColor; this.foliageColor = foliageColor; this.waterColor = waterColor;
    }

    /**
     * Ignores x and z; the game can vary grass colour by position.
     */
    public int getGrassColor(double x, double z) { return grassColor; }
    public int getFoliageColor() { return foliageColor; }
    public int getWaterColor() { return waterColor; }
}
