// Stand-in for the game's net.minecraft.client.particle.Particle: holds only what this project calls.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public class Particle {
    public final ParticleOptions options;
    protected double x, y, z, xd, yd, zd;
    private boolean removed;

    public Particle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        this.options = options;
        this.x = x;
        this.y = y;
        this.z = z;
        // Velocity is kept as given; the game's constructor adds random spread.
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }
}
