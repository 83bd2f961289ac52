// Stand-in for the game's net.minecraft.world.level.border.WorldBorder: holds only what this project calls.
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centerX, centerZ, size = 6.0E7;

    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public void setSize(double size) { this.size = size; }
    public double getSize() { return size; }
    /**
     * Plain centre minus half the size; the game also clamps these bounds.
     */
    public double getMinX() { return centerX - size / 2; }
    public double getMaxX() { return centerX + size / 2; }
    public double getMinZ() { return centerZ - size / 2; }
    public double getMaxZ() { return centerZ + size / 2; }
}
