/*
 * Cancels both vanilla cloud render paths, the normal one and the OIT one, at their start. This
 * happens while ShaderRuntime.vmFeatures() holds and the shaders module's clouds option is on;
 * otherwise vanilla draws its clouds as usual.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.shader.ShaderRuntime;

import net.minecraft.client.renderer.CloudRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips vanilla cloud rendering while the shader features draw their own clouds. */
@Mixin(CloudRenderer.class)
public class CloudRendererMixin {
    /**
     * Both render paths share this one check, so they are always either both skipped or both
     * drawn.
     */
    private static boolean vulkanmods$custom() {
        return ShaderRuntime.vmFeatures() && Modules.SHADERS.clouds.on();
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$render(CallbackInfo ci) {
        if (vulkanmods$custom()) ci.cancel();
    }

    @Inject(method = "renderOit", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$renderOit(CallbackInfo ci) {
        if (vulkanmods$custom()) ci.cancel();
    }
}
