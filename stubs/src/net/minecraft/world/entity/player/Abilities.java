// Stand-in for the game's net.minecraft.world.entity.player.Abilities: holds only what this project calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
}
