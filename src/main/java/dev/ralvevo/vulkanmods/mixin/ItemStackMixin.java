package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.gui.FoodTooltip;
import dev.ralvevo.vulkanmods.gui.ShulkerTooltip;
import dev.ralvevo.vulkanmods.module.Modules;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.ShulkerBoxBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public class ItemStackMixin {

    // Shiny Potions: adds the glint to stacks the SHINY_POTS module picks, if they have none yet.
    @Inject(method = "hasFoil", at = @At("RETURN"), cancellable = true)
    private void vulkanmods$shinyPots(CallbackInfoReturnable<Boolean> cir) {
        // This only turns false into true. A stack that already has foil, or the module being off,
        // leaves the vanilla result.
        if (cir.getReturnValueZ() || !Modules.SHINY_POTS.on()) return;
        if (Modules.SHINY_POTS.shiny((ItemStack) (Object) this)) cir.setReturnValue(true);
    }

    // Food tooltip with nutrition and saturation for stacks with the FOOD component.
    @Inject(method = "getTooltipImage", at = @At("RETURN"), cancellable = true)
    private void vulkanmods$food(CallbackInfoReturnable<Optional<TooltipComponent>> cir) {
        // Both getTooltipImage hooks return early when an image is already present, so whichever
        // sets one first wins and neither overwrites the other. Both the module and its tooltip
        // option must be on.
        if (cir.getReturnValue().isPresent() || !Modules.SATURATION.on() || !Modules.SATURATION.tooltip.on()) return;
        FoodProperties fp = ((ItemStack) (Object) this).get(DataComponents.FOOD);
        // Items without the FOOD component keep the vanilla tooltip.
        if (fp == null) return;
        cir.setReturnValue(Optional.of(new FoodTooltip.Data(
                fp.nutrition(), fp.saturation(), Modules.SATURATION.barColor.get().intValue())));
    }

    // Shulker Preview: shows a filled shulker box's contents as a grid tooltip.
    @Inject(method = "getTooltipImage", at = @At("RETURN"), cancellable = true)
    private void vulkanmods$shulker(CallbackInfoReturnable<Optional<TooltipComponent>> cir) {
        if (!Modules.SHULKER_PREVIEW.on()) return;
        if (cir.getReturnValue().isPresent()) return; // another tooltip image already set
        // needShift: only preview while Shift is held.
        if (Modules.SHULKER_PREVIEW.needShift.on() && !Minecraft.getInstance().hasShiftDown()) return;
        ItemStack self = (ItemStack) (Object) this;
        // Only shulker box block items pass. The pattern bindings supply the block, which is
        // needed later for its colour.
        if (!(self.getItem() instanceof BlockItem bi) || !(bi.getBlock() instanceof ShulkerBoxBlock box)) return;
        ItemContainerContents c = self.get(DataComponents.CONTAINER);
        if (c == null || c.nonEmptyItemCopyStream().findAny().isEmpty()) return; // empty box: keep the default tooltip
        // Sized to a shulker box's 27 slots and pre-filled with EMPTY, so slots the contents do
        // not cover are never null.
        NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
        c.copyInto(items);
        DyeColor dye = box.getColor(); // null = undyed
        // The box's dye is used only when tint is on and the box is dyed. Otherwise the fixed
        // colour is used.
        int tint = Modules.SHULKER_PREVIEW.tint.on() && dye != null
                ? dye.getTextureDiffuseColor() : 0x7C5CFF; // colour for undyed boxes
        cir.setReturnValue(Optional.of(new ShulkerTooltip.Data(items, tint)));
    }
}
