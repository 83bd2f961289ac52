/*
 * Adjusts first-person held items by translating and scaling the pose before vanilla renders them.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public class ItemInHandRendererMixin {

    /** Item scale: the held item is offset (X mirrored for the left hand) and scaled in its hand's pose. */
    @Inject(method = "renderItem", at = @At("HEAD"))
    private void vulkanmods$scale(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                                  SubmitNodeCollector collector, int light, CallbackInfo ci) {
        Features.ItemScale m = Modules.ITEM_SCALE;
        // Empty stacks and every display context other than the two first-person hands leave the
        // pose as it was.
        if (!m.on() || stack.isEmpty()) return;
        boolean right = ctx == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
        if (!right && ctx != ItemDisplayContext.FIRST_PERSON_LEFT_HAND) return;
        // The boolean is true when the drawn hand is the main arm. For a left-handed player's left
        // hand, false == false gives true, so the main-hand scale applies.
        float s = m.scaleFor(stack, right == (entity.getMainArm() == HumanoidArm.RIGHT));
        // Translating before scaling keeps the offsets in unscaled units instead of multiplying
        // them by s.
        pose.translate(right ? m.ox.f() : -m.ox.f(), m.oy.f(), m.oz.f());
        pose.scale(s, s, s);
    }
}
