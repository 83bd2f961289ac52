// Stand-in for the game's net.minecraft.core.particles.ParticleOptions: holds only what this project calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
