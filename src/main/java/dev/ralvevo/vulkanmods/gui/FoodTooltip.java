/*
 * Tooltip part that draws two rows of ten hunger icons, nutrition on top and rounded saturation
 * below, each followed by its value in whole icons.
 */
package dev.ralvevo.vulkanmods.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/**
 * Zeigt Nährwert und Sättigung als Essensleisten wie im Spiel, jeweils mit
 * dem Wert in Hungerkeulen daneben.
 */
public class FoodTooltip implements ClientTooltipComponent {
    public record Data(int nutrition, float saturation, int satColor) implements TooltipComponent {}

    private static final Identifier EMPTY = Identifier.withDefaultNamespace("hud/food_empty");
    private static final Identifier FULL = Identifier.withDefaultNamespace("hud/food_full");
    private static final Identifier HALF = Identifier.withDefaultNamespace("hud/food_half");

    private final Data data;

    public FoodTooltip(Data data) {
        this.data = data;
    }

    @Override
    public int getHeight(Font font) {
        // Two 9 px rows at offsets 1 and 11 fit within 22 px.
        return 22;
    }

    @Override
    public int getWidth(Font font) {
        // Ten icons 8 px apart and 9 px wide span 81 px, plus room for the widest expected label.
        return 81 + font.width("+10.0");
    }

    @Override
    public void extractImage(Font font, int x, int y, int w, int h, GuiGraphicsExtractor g) {
        row(g, font, x, y + 1, data.nutrition(), 0xFFFFFFFF, "+" + data.nutrition() / 2f);
        // Saturation is rounded to whole points and drawn in its own colour with the alpha byte
        // forced to fully opaque.
        row(g, font, x, y + 11, Math.round(data.saturation()),
                data.satColor() | 0xFF000000, "+" + Math.round(data.saturation()) / 2f);
    }

    private static void row(GuiGraphicsExtractor g, Font font, int x, int y, int points, int color, String label) {
        for (int i = 0; i < 10; i++) {
            int xo = x + i * 8;
            g.blitSprite(RenderPipelines.GUI_TEXTURED, EMPTY, xo, y, 9, 9);
            // Each icon stands for two points. With 7 points, icons 0 to 2 are full, icon 3 is
            // half, the rest stay empty, and the label reads +3.5.
            int p = points - i * 2;
            if (p >= 2) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, FULL, xo, y, 9, 9, color);
            } else if (p == 1) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, HALF, xo, y, 9, 9, color);
            }
        }
        // Removing .0 turns +3.0 into +3, while +3.5 stays.
        g.text(font, label.replace(".0", ""), x + 80 + 3, y + 1, color, true);
    }
}
