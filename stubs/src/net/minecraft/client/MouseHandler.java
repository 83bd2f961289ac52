// Stand-in for the game's net.minecraft.client.MouseHandler: holds only what this project calls.
package net.minecraft.client;

public class MouseHandler {
    private boolean leftPressed;

    public boolean isLeftPressed() { return leftPressed; }

    public void setLeftPressed(boolean pressed) { leftPressed = pressed; }
}
