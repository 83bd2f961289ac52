// Stand-in for the game's net.minecraft.client.MouseHandler: holds only what this project calls.
package net.minecraft.client;

public class MouseHandler {
    private boolean leftPressed;

    public boolean isLeftPressed() { return leftPressed; }

    public void setLeftPressed(boolean pressed) { leftPressed = pressed; }

    /** A wheel turn: the open screen scrolls, else the hotbar selection moves one slot per step. */
    public void onScroll(long window, double xOffset, double yOffset) {
        Minecraft mc = Minecraft.getInstance();
        // Passes 0, 0 as the pointer position, where the game passes the cursor's scaled position.
        if (mc.gui.screen() != null) mc.gui.screen().mouseScrolled(0, 0, xOffset, yOffset);
        else if (mc.player != null && yOffset != 0) {
            var inv = mc.player.getInventory();
            inv.setSelectedSlot(Math.floorMod(inv.getSelectedSlot() - (int) Math.signum(yOffset), 9));
        }
    }
}
