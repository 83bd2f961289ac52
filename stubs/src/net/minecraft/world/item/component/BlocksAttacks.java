// Stand-in for the game's net.minecraft.world.item.component.BlocksAttacks: holds only what this project calls.
package net.minecraft.world.item.component;

public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale) {}
