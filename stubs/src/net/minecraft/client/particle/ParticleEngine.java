// Stand-in for the game's net.minecraft.client.particle.ParticleEngine: holds only what this project calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleOptions;

/** The live particles; createParticle makes one, adds it and hands it back. */
public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        // Always made here, unlike the game's engine, which gives null for a particle type with no
        // provider.
        Particle p = new Particle(options, x, y, z, xd, yd, zd);
        add(p);
        return p;
    }

    public void add(Particle particle) { particles.add(particle); }

    public List<Particle> particles() { return particles; }

    public void clearParticles() {
        particles.forEach(Particle::remove);
        particles.clear();
    }
}
