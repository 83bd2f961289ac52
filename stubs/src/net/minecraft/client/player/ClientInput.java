// Stand-in for the game's net.minecraft.client.player.ClientInput: holds only what this project calls.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** The player's movement input for one tick: the keys held and the move vector (x sideways, y forward). */
public class ClientInput {
    public Input keyPresses = Input.EMPTY;
    protected Vec2 moveVector = Vec2.ZERO;

    public void tick() {}

    public Vec2 getMoveVector() { return moveVector; }
}
