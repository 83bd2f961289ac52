/*
 * Replaces boss-bar drawing with a tinted version when the boss-bar module returns a colour for
 * the event, and otherwise leaves vanilla's bar untouched.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.BossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BossHealthOverlay.class)
public class BossHealthOverlayMixin {

    @Inject(method = "extractBar(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IILnet/minecraft/world/BossEvent;I[Lnet/minecraft/resources/Identifier;[Lnet/minecraft/resources/Identifier;)V",
        at = @At("HEAD"), cancellable = true)
    private void vulkanmods$color(GuiGraphicsExtractor g, int x, int y, BossEvent event, int width,
        Identifier[] sprites, Identifier[] overlays, CallbackInfo ci) {
        Integer color = Modules.BOSS_BAR.colorFor(event);
        if (color == null) return;
        // the white sprite, tinted with the chosen color
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sprites[BossEvent.BossBarColor.WHITE.ordinal()], 182, 5, 0, 0, x, y, width, 5, color);
        if (event.getOverlay() != BossEvent.BossBarOverlay.PROGRESS) {
            // The overlay sprite index is the overlay's ordinal minus one, so the overlay at
            // ordinal 1 uses overlays[0]; PROGRESS is excluded by the check above.
            g.blitSprite(RenderPipelines.GUI_TEXTURED, overlays[event.getOverlay().ordinal() - 1], 182, 5, 0, 0, x, y, width, 5, color);
        }
        // Cancelling keeps vanilla from drawing its own bar over the tinted one; both blits draw a
        // 182 by 5 sprite cropped to width.
        ci.cancel();
    }
}
