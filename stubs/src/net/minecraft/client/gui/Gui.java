// Stand-in for the game's net.minecraft.client.gui.Gui: holds only what this project calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

/** The open screen, the overlay and the HUD. */
public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;
    private Overlay overlay;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    public Overlay overlay() { return overlay; }

    public void setOverlay(Overlay o) { overlay = o; }

    /** Stores the screen and inits it with the window's GUI-scaled size. */
    public void setScreen(Screen s) {
        if (screen != null && screen != s) screen.removed();
        screen = s;
        if (s != null) {
            Window w = minecraft.getWindow();
            s.init(w.getGuiScaledWidth(), w.getGuiScaledHeight());
        }
    }
}
