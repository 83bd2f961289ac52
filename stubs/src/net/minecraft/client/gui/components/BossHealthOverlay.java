// Stand-in for the game's net.minecraft.client.gui.components.BossHealthOverlay: holds only what this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.BossEvent;

/** Boss bars: one 182 x 5 sprite per color, with an overlay sprite for each notched style. */
public class BossHealthOverlay {
    private void extractBar(GuiGraphicsExtractor g, int x, int y, BossEvent event, int width, Identifier[] sprites, Identifier[] overlays) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sprites[event.getColor().ordinal()], 182, 5, 0, 0, x, y, width, 5);
        if (event.getOverlay() != BossEvent.BossBarOverlay.PROGRESS)
            g.blitSprite(RenderPipelines.GUI_TEXTURED, overlays[event.getOverlay().ordinal() - 1], 182, 5, 0, 0, x, y, width, 5);
    }
}
