// Stand-in for the game's net.minecraft.world.level.block.BeaconBeamBlock: holds only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public interface BeaconBeamBlock {
    DyeColor getColor();
}
