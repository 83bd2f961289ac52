/*
 * When the better-bundle module is on and the bundle holds items, this mixin takes over the
 * tooltip's width, background height and item drawing, laying items out in a grid whose column
 * count and slot size come from Modules.BETTER_BUNDLE for the current item count. All three hooks
 * use the same vulkanmods$active check and the same cols and slot values, so the size the tooltip
 * reports matches the size it draws. When the check fails, each hook returns without setting
 * anything and vanilla runs unchanged.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Modules;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientBundleTooltip;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.BundleContents;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Replaces the fixed bundle grid with auto columns and scaled vanilla slot sprites. */
@Mixin(ClientBundleTooltip.class)
public abstract class ClientBundleTooltipMixin {
    @Unique private static final net.minecraft.resources.Identifier SLOT_BG =
            net.minecraft.resources.Identifier.withDefaultNamespace("container/bundle/slot_background");
    /**
     * The highlight back sprite replaces the plain slot background under the selected item, and
     * the front sprite is drawn after the item so it lies over it.
     */
    @Unique private static final net.minecraft.resources.Identifier SLOT_HI_BACK =
            net.minecraft.resources.Identifier.withDefaultNamespace("container/bundle/slot_highlight_back");
    @Unique private static final net.minecraft.resources.Identifier SLOT_HI_FRONT =
            net.minecraft.resources.Identifier.withDefaultNamespace("container/bundle/slot_highlight_front");

    @Shadow @Final private BundleContents contents;

    @Shadow private static void extractProgressbar(int x, int y, net.minecraft.client.gui.Font font,
            net.minecraft.client.gui.GuiGraphicsExtractor graphics, org.apache.commons.lang3.math.Fraction weight) {}
    @Shadow protected abstract void extractSelectedItemTooltip(net.minecraft.client.gui.Font font,
            net.minecraft.client.gui.GuiGraphicsExtractor graphics, int x, int y, int width);

    @Unique
    private boolean vulkanmods$active() {
        // Empty bundles keep vanilla behaviour in every hook, so cols and slot are only ever asked
        // about a bundle with at least one item.
        return Modules.BETTER_BUNDLE.on() && !contents.isEmpty();
    }

    @Unique
    private int vulkanmods$rows() {
        int n = contents.size();
        int cols = Modules.BETTER_BUNDLE.cols(n);
        // Ceiling division, so a partly filled last row still counts: 10 items in 4 columns gives
        // (10 + 3) / 4 = 3 rows.
        return (n + cols - 1) / cols;
    }

    @Inject(method = "getWidth", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$width(net.minecraft.client.gui.Font font, CallbackInfoReturnable<Integer> cir) {
        if (!vulkanmods$active()) return;
        int n = contents.size();
        // The width never drops below 96, the span the progress bar is centred on during drawing;
        // 4 columns of 20 px give 80, so 96 is returned.
        cir.setReturnValue(Math.max(96, Modules.BETTER_BUNDLE.cols(n) * Modules.BETTER_BUNDLE.slot(n)));
    }

    @Inject(method = "backgroundHeight", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$height(CallbackInfoReturnable<Integer> cir) {
        if (!vulkanmods$active()) return;
        // The grid height plus 13 and 8 extra pixels, which leaves room for the progress bar drawn
        // 4 px below the last row.
        cir.setReturnValue(vulkanmods$rows() * Modules.BETTER_BUNDLE.slot(contents.size()) + 13 + 8);
    }

    /** Vanilla renderer with the grid swapped for the adaptive layout. */
    @Inject(method = "extractBundleWithItemsTooltip", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$draw(net.minecraft.client.gui.Font font, int x, int y, int w, int h,
                                 net.minecraft.client.gui.GuiGraphicsExtractor g,
                                 org.apache.commons.lang3.math.Fraction weight, CallbackInfo ci) {
        if (!vulkanmods$active()) return;
        List<ItemStackTemplate> items = contents.items();
        int n = items.size();
        int cols = Modules.BETTER_BUNDLE.cols(n);
        int s = Modules.BETTER_BUNDLE.slot(n);
        int rows = (n + cols - 1) / cols;
        // Centres the grid within the tooltip width: with w = 96 and a 4 × 20 px grid, left = x +
        // (96 - 80) / 2 = x + 8.
        int left = x + (w - cols * s) / 2;
        int selected = contents.getSelectedItemIndex();
        // Center the 16px item in the slot.
        int pad = (s - 16) / 2;
        for (int i = 0; i < n; i++) {
            int dx = left + (i % cols) * s;
            int dy = y + (i / cols) * s;
            boolean hi = i == selected;
            // The selected slot gets the highlight back sprite in place of the normal background.
            g.blitSprite(RenderPipelines.GUI_TEXTURED, hi ? SLOT_HI_BACK : SLOT_BG, dx, dy, s, s);
            ItemStack stack = items.get(i).create();
            g.item(stack, dx + pad, dy + pad, i + 1);
            g.itemDecorations(font, stack, dx + pad, dy + pad);
            if (hi) g.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT_HI_FRONT, dx, dy, s, s);
        }
        extractSelectedItemTooltip(font, g, x, y, w);
        // The bar is centred on a 96 px span and sits 4 px under the grid, whose height is rows *
        // s.
        extractProgressbar(x + (w - 96) / 2, y + rows * s + 4, font, g, weight);
        // Cancelling stops vanilla from also drawing its fixed grid after this one.
        ci.cancel();
    }
}
