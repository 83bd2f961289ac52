/*
 * Adjusts the lightmap render state after vanilla extraction has filled it. Underwater brightness
 * from the shader settings takes priority and returns early. Otherwise the fullbright module sets
 * the brightness to its strength, unless it is switched off for the current nether or end
 * dimension. Each override also sets needsUpdate.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.ShaderSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Fullbright: raises the lightmap brightness after the vanilla extraction.
@Mixin(LightmapRenderStateExtractor.class)
public class LightmapMixin {
    @Inject(method = "extract", at = @At("TAIL"))
    private void vulkanmods$fullbright(LightmapRenderState state, float partialTicks, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();

        // Underwater fullbright when the shader water option is on.
        ShaderSettings sh = Modules.SHADERS;
        // mc.level is checked before the camera's fog type is read from the game renderer's
        // current level render state.
        if (sh.on() && sh.waterFullbright.on() && mc.level != null && mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.fogType == FogType.WATER) {
            state.brightness = 15.0F;
            state.needsUpdate = true;
            return;
        }

        Features.Fullbright m = Modules.FULLBRIGHT;
        // Without a loaded level there is no dimension to test, so nothing changes.
        if (!m.on() || mc.level == null) return;
        ResourceKey<Level> dim = mc.level.dimension();
        if (dim == Level.NETHER && !m.nether.on()) return; // disabled for the nether
        if (dim == Level.END && !m.end.on()) return;       // disabled for the end
        // The strength replaces the vanilla brightness outright rather than adding to it.
        state.brightness = Modules.FULLBRIGHT.strength.f();
        state.needsUpdate = true;
    }
}
