package dev.ralvevo.vulkanmods.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.device.GpuDevice;

import dev.ralvevo.vulkanmods.shader.GBuffers;
import dev.ralvevo.vulkanmods.shader.ShaderPacks;

import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Two hooks on {@link ShaderManager}: the recovery after a failed
 *  post chain load is skipped for the mod's own chains, and
 *  {@link GBuffers} is told when shaders have been applied.
 *
 *  <p>A failed own chain is reported through {@link ShaderPacks#chainFailed}
 *  instead of triggering the recovery.
 */
@Mixin(ShaderManager.class)
public class ShaderManagerMixin {

    /// ── skip the recovery, own chains only ──
    ///
    /// Chains in the `vulkanmods` and `vmpack` namespaces are reported to
    /// `ShaderPacks`; every other chain keeps the stock recovery.
    @WrapOperation(method = "getPostChain", require = 1,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/ShaderManager;"
                            + "tryTriggerRecovery(Ljava/lang/Exception;)V"))
    private void vulkanmods$noRecovery(ShaderManager self, Exception e,
                             Operation<Void> original,
                             @Local(argsOnly = true) Identifier id) {
        // Only exact namespace matches are diverted; every other chain gets the stock recovery.
        if (!id.getNamespace().equals("vulkanmods")
                && !id.getNamespace().equals("vmpack")) {
            original.call(self, e);
            return;
        }
        // For own chains the exception goes only to ShaderPacks; tryTriggerRecovery is not called.
        ShaderPacks.chainFailed(id, e);
    }

    /// ── reload hook ──
    ///
    /// At the tail of `apply`, once the reloaded shaders are in place.
    @Inject(method = "apply", at = @At("TAIL"))
    private void vulkanmods$applied(GpuDevice device, @Coerce Object results, CallbackInfo ci) {
        // TAIL runs after the body of apply, once for every apply call.
        GBuffers.shadersReloaded();
    }
}
