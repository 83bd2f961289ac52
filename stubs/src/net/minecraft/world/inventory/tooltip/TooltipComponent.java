// Stand-in for the game's net.minecraft.world.inventory.tooltip.TooltipComponent: holds only what this project calls.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {}
