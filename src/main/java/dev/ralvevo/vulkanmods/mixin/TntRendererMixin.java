/*
 * Runs after the stock state extraction, so the name tag and attachment it writes replace the
 * stock values; with the module off the state stays as extracted.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.renderer.entity.TntRenderer;
import net.minecraft.client.renderer.entity.state.TntRenderState;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Primed TNT gets a name tag with its fuse countdown, optionally colored
 *  by the seconds left, attached at the top of its bounding box. */
@Mixin(TntRenderer.class)
public class TntRendererMixin {

    @Inject(method = "extractRenderState"
            + "(Lnet/minecraft/world/entity/item/PrimedTnt;"
            + "Lnet/minecraft/client/renderer/entity/state/TntRenderState;F)V",
            at = @At("TAIL"))
    private void vulkanmods$countdown(PrimedTnt tnt, TntRenderState state,
                                float pt, CallbackInfo ci) {
        if (!Modules.TNT_COUNTDOWN.on()) {
            return;
        }
        // Ticks to seconds at 20 ticks per second, clamped at zero; for example 50 ticks gives 2.5
        // s.
        float s = Math.max(0f, state.fuseRemainingInTicks / 20f);
        Features.TntCountdown m = Modules.TNT_COUNTDOWN;
        // Above 2 s takes the first color, above 1 s up to 2 s the second, 1 s or less the third;
        // 40 ticks gives exactly 2.0 s and so the second color.
        int color = !m.colored.on() ? 0xFFFFFF
                : s > 2f ? 0x3DDC97 : s > 1f ? 0xFFD166 : 0xFF4D6D;
        // The text is built from the raw tick count rather than the clamped seconds, so its format
        // is up to m.text.
        String text = m.text(state.fuseRemainingInTicks);
        state.nameTag = L.lit(text).withColor(color);
        // Offset from the entity: straight up to the top of its bounding box, with x and z at
        // zero.
        state.nameTagAttachment = new Vec3(
                0, state.boundingBoxHeight, 0);
    }
}
