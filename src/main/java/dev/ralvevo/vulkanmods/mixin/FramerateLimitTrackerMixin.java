/*
 * Overrides the framerate limit the tracker returns: a bench system property pins it to the
 * configured option, otherwise the dynamic FPS module caps it while the window lacks focus.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.mojang.blaze3d.platform.Window;

import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Throttles the render loop when the window is not focused, freeing the CPU / GPU for other apps.
 */
@Mixin(FramerateLimitTracker.class)
public class FramerateLimitTrackerMixin {

    /**
     * A RETURN injection lets vanilla compute its limit first, so that limit can be read with
     * getReturnValueI and then lowered or replaced.
     */
    @Inject(method = "getFramerateLimit", at = @At("RETURN"), cancellable = true)
    private void vulkanmods$background(CallbackInfoReturnable<Integer> cir) {
        if (Boolean.getBoolean("vulkanmods.smpbench")) {
            // Bench mode: always use the configured framerate limit.
            cir.setReturnValue(Minecraft.getInstance().options.framerateLimit().get());
            return;
        }
        Features.DynamicFps m = Modules.DYNAMIC_FPS;
        if (!m.on()) {
            return;
        }
        Window window = Minecraft.getInstance().getWindow();
        if (window != null && !window.isFocused()) {
            // Math.min only ever lowers the limit: a vanilla 60 with unfocused set to 10 gives 10,
            // while unfocused 120 leaves 60.
            cir.setReturnValue(Math.min(cir.getReturnValueI(), m.unfocused.i()));
        }
    }

}
