// Stand-in for the game's net.minecraft.client.input.MouseButtonEvent: holds only what this project calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }

    public boolean hasShiftDown() { return (buttonInfo.modifiers() & 1) != 0; }
}
