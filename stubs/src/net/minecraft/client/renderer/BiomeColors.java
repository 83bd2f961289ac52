// Stand-in for the game's net.minecraft.client.renderer.BiomeColors: holds only what this project calls.
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public class BiomeColors {
    /**
     * Only the biome at pos counts here; the game blends nearby biomes.
     */
    public static int getAverageWaterColor(ClientLevel level, BlockPos pos) { return level.getBiome(pos).value().getWaterColor(); }
}
