// Stand-in for the game's net.minecraft.client.KeyboardHandler: holds only what this project calls.
package net.minecraft.client;

/** The clipboard, held in memory. */
public class KeyboardHandler {
    private String clipboard = "";

    /**
     * The game reads the system clipboard through GLFW; here only what setClipboard stored comes
     * back.
     */
    public String getClipboard() { return clipboard; }

    public void setClipboard(String s) { clipboard = s; }
}
