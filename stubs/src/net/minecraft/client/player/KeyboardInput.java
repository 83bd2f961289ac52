// Stand-in for the game's net.minecraft.client.player.KeyboardInput: holds only what this project calls.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** The movement input read from the movement keys each tick. */
public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) { this.options = options; }

    @Override
    public void tick() {
        keyPresses = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(),
                options.keyRight.isDown(), options.keyJump.isDown(), options.keyShift.isDown(), options.keySprint.isDown());
        moveVector = new Vec2(axis(keyPresses.left(), keyPresses.right()), axis(keyPresses.forward(), keyPresses.backward()));
    }

    private static float axis(boolean plus, boolean minus) { return (plus ? 1 : 0) - (minus ? 1 : 0); }
}
