// Stand-in for the game's net.minecraft.client.gui.components.PlayerFaceExtractor: holds only what this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

/** Draws a skin's face; drawing records nothing. */
public class PlayerFaceExtractor {
    public static void extractRenderState(GuiGraphicsExtractor g, PlayerSkin skin, int x, int y, int size) {}
}
