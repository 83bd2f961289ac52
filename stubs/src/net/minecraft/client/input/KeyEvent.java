// Stand-in for the game's net.minecraft.client.input.KeyEvent: holds only what this project calls.
package net.minecraft.client.input;

/** key is the SDL scancode; modifier bit 1 = shift. */
public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
}
