/*
 * Draws a tooltip with up to 27 item stacks in a 9-by-3 grid of 18-pixel slots over a tinted
 * rounded background of fixed size.
 */
package dev.ralvevo.vulkanmods.gui;

import dev.ralvevo.vulkanmods.module.Modules;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class ShulkerTooltip implements ClientTooltipComponent {
    public record Data(List<ItemStack> items, int tint) implements TooltipComponent {
    }

    private final Data data;

    public ShulkerTooltip(Data d) {
        data = d;
    }

    /**
     * 60 leaves room below the 56-pixel background, which is 3 rows of 18 plus a 2-pixel border.
     */
    public int getHeight(Font f) {
        return 60;
    }

    /**
     * 9 slots of 18 plus a 2-pixel border.
     */
    public int getWidth(Font f) {
        return 164;
    }

    public void extractImage(Font font, int x, int y, int w, int h, GuiGraphicsExtractor g) {
        // Keeps the tint's RGB and forces alpha 0xC0.
        int bg = 0xC0000000 | (data.tint() & 0xFFFFFF);
        Draw.round(g, x, y, 164, 56, bg);
        // Slots past the list or holding empty stacks show only the dark square; counts and
        // decorations are drawn only when the module setting is on.
        for (int i = 0; i < 27; i++) {
            int sx = x + 1 + (i % 9) * 18, sy = y + 1 + (i / 9) * 18;
            g.fill(sx + 1, sy + 1, sx + 17, sy + 17, 0x40000000);
            if (i >= data.items().size()) continue;
            ItemStack s = data.items().get(i);
            if (s.isEmpty()) continue;
            g.item(s, sx + 1, sy + 1);
            if (Modules.SHULKER_PREVIEW.counts.on()) g.itemDecorations(font, s, sx + 1, sy + 1);
        }
    }
}
