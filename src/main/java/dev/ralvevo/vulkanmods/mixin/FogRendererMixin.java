package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.lod.LodRenderer;
import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.ShaderSettings;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.material.FogType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts the vanilla fog: underwater visibility, lava vision, the LOD distance and the fog module. With LOD active
 * the render-distance fog is pushed out to the LOD edge; the haze setting picks where the fade starts (0 fades close
 * to the edge, 1 starts the haze early). Beyond 1024 blocks the environmental fog is scaled with the distance.
 */
@Mixin(FogRenderer.class)
public class FogRendererMixin {

    /**
     * Runs at RETURN, so it edits the FogData vanilla already computed. The steps build on each
     * other: shader tweaks, then the LOD stretch, then the fog module, which may scale or
     * overwrite all of it.
     */
    @Inject(method = "setupFog", at = @At("RETURN"))
    private void vulkanmods$fog(Camera camera, int renderDistanceChunks, DeltaTracker deltaTracker, float partialTick,
                                ClientLevel clientLevel, CallbackInfoReturnable<FogData> cir) {
        FogData d = cir.getReturnValue();
        if (d == null) {
            return;
        }

        ShaderSettings sh = Modules.SHADERS;
        if (sh.on() && camera.getFluidInCamera() == FogType.WATER) {
            // Scale the underwater fog by the visibility setting; fullbright water raises it to at least 3x.
            float k = sh.waterFullbright.on() ? Math.max(3.0F, sh.waterVisibility.f()) : sh.waterVisibility.f();
            // Example: visibility 2 doubles both edges, so 8..24 becomes 16..48.
            d.environmentalStart *= k;
            d.environmentalEnd *= k;
        }

        if (sh.on() && sh.lavaVision.on() && camera.getFluidInCamera() == FogType.LAVA) {
            // Keep terrain readable inside lava.
            d.environmentalStart = 0.0F;
            // The end only grows here; a vanilla end already past 22 blocks is kept.
            d.environmentalEnd = Math.max(d.environmentalEnd, 22.0F);
        }

        if (LodRenderer.active() && camera.getFluidInCamera() == FogType.NONE) {
            float end = LodRenderer.distance();
            float haze = Modules.LOD.haze.f();
            d.renderDistanceEnd = Math.max(d.renderDistanceEnd, end);
            // Example: LOD edge 2048 with haze 0.5 gives a start of 2048 × 0.56 = 1146.88. Haze 0
            // gives 0.92 of the edge, haze 1 gives 0.20. The max never moves a vanilla start
            // inward.
            d.renderDistanceStart = Math.max(d.renderDistanceStart, end * (0.92F - 0.72F * haze));

            // Example: an edge of 3072 gives k = 3. Environmental fog ending at 128 blocks or
            // closer is left unscaled.
            if (d.environmentalEnd > 128.0F && end > 1024.0F) {
                // Push the environmental fog out in proportion to LOD distances past 1024 blocks.
                float k = end / 1024.0F;
                d.environmentalStart *= k;
                d.environmentalEnd *= k;
            }
        }

        Features.Fog m = Modules.FOG;
        if (!m.on()) {
            return;
        }

        LocalPlayer player = Minecraft.getInstance().player;
        // With effects on, Blindness or Darkness returns early, so the module neither scales nor
        // removes that fog.
        if (m.effects.on() && player != null
                && (player.hasEffect(MobEffects.BLINDNESS) || player.hasEffect(MobEffects.DARKNESS))) {
            return;
        }

        boolean inFluid = camera.getFluidInCamera() != FogType.NONE;
        if (inFluid && !m.fluids.on()) {
            return;
        }

        // The module scales by distance only on land with a mode other than "Aus". "Aus" mode, or
        // a fluid with the fluids option on, pushes all fog to a million blocks. The end stays one
        // block past the start, so the range never collapses to zero.
        if (!m.mode.is("Aus") && !inFluid) {
            float k = m.distance.f();
            d.renderDistanceStart *= k;
            d.renderDistanceEnd *= k;
            d.environmentalStart *= k;
            d.environmentalEnd *= k;
        } else {
            d.renderDistanceStart = 1_000_000.0F;
            d.renderDistanceEnd = 1_000_001.0F;
            d.environmentalStart = 1_000_000.0F;
            d.environmentalEnd = 1_000_001.0F;
        }

    }

}
