/*
 * Wraps each GlslCompiler.compileToSpv call in PipelineBuilder.generateBackendCreateInfo, so every
 * shader source first passes through ShaderPatcher.patch, along with the pipeline it belongs to.
 * There are two guarded stages. A RuntimeException from the patcher leaves the source unpatched. A
 * failed compile of the patched source retries with the original. Both problems are printed to
 * standard error instead of being thrown, so a patching problem alone does not stop the pipeline
 * build.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.SpvModule;
import com.mojang.renderpearl.frontend.shaders.GlslCompiler;
import com.mojang.renderpearl.frontend.shaders.PipelineBuilder;

import dev.ralvevo.vulkanmods.shader.ShaderPatcher;

import net.minecraft.client.renderer.ShaderDefines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Patches each shader source before the GLSL->SPIR-V compile, with the pipeline it belongs to.
@Mixin(PipelineBuilder.class)
public class PipelineBuilderMixin {
    @WrapOperation(method = "generateBackendCreateInfo",
            at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/frontend/shaders/GlslCompiler;compileToSpv(Ljava/lang/String;Ljava/lang/String;Lcom/mojang/renderpearl/api/pipeline/ShaderType;Lnet/minecraft/client/renderer/ShaderDefines;Lcom/mojang/renderpearl/api/pipeline/ShaderSource;)Lcom/mojang/renderpearl/backend/api/SpvModule;"),
            require = 1)
    private SpvModule vulkanmods$emissiveTag(GlslCompiler instance, String name, String source,
                                             ShaderType type, ShaderDefines defines, ShaderSource shaderSource,
                                             Operation<SpvModule> original,
                                             @Local(argsOnly = true) RenderPipeline pipeline) {
        // A shader that fails to patch is compiled unpatched — log, don't throw.
        String patched;
        try {
            patched = ShaderPatcher.patch(pipeline, name, source, type);
        } catch (RuntimeException e) {
            System.err.println("[VulkanMods] Emissive tag: could not patch " + name
                    + " (" + pipeline.getLocation() + "): " + e);
            patched = source;
        }

        // The same reference back means the patcher changed nothing.
        if (patched != source) {
            // If the patched source fails to compile, fall back to the original source.
            try {
                // Only Exception is caught here, so an Error from the compiler still propagates.
                return original.call(instance, name, patched, type, defines, shaderSource);
            } catch (Exception ex) {
                System.err.println("[VulkanMods] Emissive tag not applied to " + name
                        + " (" + pipeline.getLocation() + "): " + ex);
            }
        }
        // Reached when nothing was patched, when patching threw, or when the patched compile
        // failed; an exception from this unpatched compile is not caught and reaches the caller.
        return original.call(instance, name, source, type, defines, shaderSource);
    }
}
