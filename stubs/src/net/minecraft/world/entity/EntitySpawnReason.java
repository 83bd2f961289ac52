// Stand-in for the game's net.minecraft.world.entity.EntitySpawnReason: holds only what this project calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason { NATURAL, COMMAND, SPAWN_ITEM_USE, LOAD }
