// Stand-in for the game's net.minecraft.world.entity.Leashable: holds only what this project calls.
package net.minecraft.world.entity;

public interface Leashable {
    Entity getLeashHolder();
}
