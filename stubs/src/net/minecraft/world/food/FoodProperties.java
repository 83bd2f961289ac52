// Stand-in for the game's net.minecraft.world.food.FoodProperties: holds only what this project calls.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {}
