/*
 * Applies two particle modules at the particle engine. The toggle refuses to create hidden
 * particle types at all. The limit admits only a percentage of newly added particles, using a
 * running accumulator.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleEngine.class)
public class ParticleEngineMixin {

    /** Particle toggle: a hidden kind is never created, the caller gets null. */
    @Inject(method = "createParticle", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$hide(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd,
                                 CallbackInfoReturnable<Particle> cir) {
        // The check is made per particle type; returning at HEAD means the type's provider never
        // runs for a hidden kind.
        if (Modules.PARTICLE_TOGGLE.hides(options.getType())) cir.setReturnValue(null);
    }

    /**
     * A per-engine accumulator whose remainder carries across calls, which spreads the kept
     * particles evenly rather than in bursts.
     */
    @Unique private int vulkanmods$share;

    /** Particle limit: only keep % of the new particles join the live ones, evenly spread. */
    @Inject(method = "add", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$limit(Particle particle, CallbackInfo ci) {
        if (!Modules.PARTICLE_LIMIT.on()) return;
        // With keep at 30, the share goes 30, 60 and 90, cancelling each of those particles, then
        // reaches 120, admits one particle and drops back to 20. The sequence then continues 50,
        // 80, 110, so about three in ten particles survive.
        vulkanmods$share += Modules.PARTICLE_LIMIT.keep.i();
        // When keep is 100, every call reaches 100 and admits the particle; when keep is 0, every
        // particle is cancelled.
        if (vulkanmods$share < 100) ci.cancel();
        else vulkanmods$share -= 100;
    }
}
