// Stand-in for the game's net.minecraft.world.level.block.ShulkerBoxBlock: holds only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public class ShulkerBoxBlock extends Block {
    private final DyeColor color;

    public ShulkerBoxBlock(DyeColor color, Properties p) { super(p); this.color = color; }

    public DyeColor getColor() { return color; }
}
