// Stand-in for the game's net.minecraft.world.entity.EntitySpawnRequest: holds only what this project calls.
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean shouldOffsetY) {}
