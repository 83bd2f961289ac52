// Stand-in for the game's net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState: holds only what this project calls.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.ScreenArea;

/** Something drawn offscreen and placed into the GUI as a picture. */
public interface PictureInPictureRenderState extends ScreenArea {
    ScreenRectangle scissorArea();
}
