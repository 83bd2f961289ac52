// Stand-in for the game's net.minecraft.client.gui.screens.inventory.tooltip.ClientBundleTooltip: holds only what this project calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.BundleContents;
import org.apache.commons.lang3.math.Fraction;

/**
 * A bundle's tooltip: its items in a grid of 24 px slots, four to a row, the selected item's name
 * above and a fill bar below (items held out of 64).
 */
public class ClientBundleTooltip implements ClientTooltipComponent {
    private final BundleContents contents;

    public ClientBundleTooltip(BundleContents contents) { this.contents = contents; }

    public int getHeight(Font font) { return backgroundHeight() + 4; }

    public int getWidth(Font font) { return 96; }

    private int backgroundHeight() { return (contents.size() + 3) / 4 * 24 + 13 + 8; }

    public void extractImage(Font font, int x, int y, int w, int h, GuiGraphicsExtractor g) {
        int count = 0;
        // The bar counts items out of 64 whatever the item, unlike the game's bar, which uses the
        // bundle's weight, where items that stack to 16 or 1 fill it faster.
        for (ItemStackTemplate t : contents.items()) count += t.count();
        extractBundleWithItemsTooltip(font, x, y, w, h, g, Fraction.getFraction(Math.min(count, 64), 64));
    }

    private void extractBundleWithItemsTooltip(Font font, int x, int y, int w, int h, GuiGraphicsExtractor g, Fraction weight) {
        for (int i = 0; i < contents.size(); i++)
            g.item(contents.items().get(i).create(), x + i % 4 * 24 + 4, y + i / 4 * 24 + 4, i + 1);
        extractSelectedItemTooltip(font, g, x, y, w);
        extractProgressbar(x + (w - 96) / 2, y + (contents.size() + 3) / 4 * 24 + 4, font, g, weight);
    }

    private void extractSelectedItemTooltip(Font font, GuiGraphicsExtractor g, int x, int y, int width) {
        int i = contents.getSelectedItemIndex();
        if (i < 0 || i >= contents.size()) return;
        ItemStack s = contents.items().get(i).create();
        g.text(font, s.getHoverName(), x + (width - font.width(s.getHoverName())) / 2, y - 12, 0xFFFFFFFF);
    }

    private static void extractProgressbar(int x, int y, Font font, GuiGraphicsExtractor g, Fraction weight) {
        g.fill(x, y, x + 96, y + 13, 0xFF000000);
        g.fill(x + 1, y + 1, x + 1 + (int) (94 * weight.doubleValue()), y + 12, 0xFF8080FF);
    }
}
