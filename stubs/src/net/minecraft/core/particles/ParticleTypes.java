// Stand-in for the game's net.minecraft.core.particles.ParticleTypes: holds only what this project calls.
package net.minecraft.core.particles;

/** Particle kinds with options (block, colour) are plain types here; the rest can be spawned as they are. */
public class ParticleTypes {
    /**
     * None of these is registered here; the game enters each in the particle type registry.
     */
    public static final SimpleParticleType ASH = new SimpleParticleType("ash");
    /**
     * The game's BLOCK, BLOCK_CRUMBLE, FALLING_DUST and DUST_PILLAR take BlockParticleOption.
     */
    public static final ParticleType<ParticleOptions> BLOCK = new ParticleType<>("block");
    public static final ParticleType<ParticleOptions> BLOCK_CRUMBLE = new ParticleType<>("block_crumble");
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType("campfire_cosy_smoke");
    public static final SimpleParticleType CAMPFIRE_SIGNAL_SMOKE = new SimpleParticleType("campfire_signal_smoke");
    public static final SimpleParticleType CHERRY_LEAVES = new SimpleParticleType("cherry_leaves");
    public static final SimpleParticleType CRIMSON_SPORE = new SimpleParticleType("crimson_spore");
    public static final SimpleParticleType CRIT = new SimpleParticleType("crit");
    public static final SimpleParticleType DAMAGE_INDICATOR = new SimpleParticleType("damage_indicator");
    public static final SimpleParticleType DRIPPING_DRIPSTONE_WATER = new SimpleParticleType("dripping_dripstone_water");
    public static final SimpleParticleType DRIPPING_WATER = new SimpleParticleType("dripping_water");
    public static final ParticleType<ParticleOptions> DUST_PILLAR = new ParticleType<>("dust_pillar");
    public static final ParticleType<ParticleOptions> EFFECT = new ParticleType<>("effect");
    public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType("enchanted_hit");
    /**
     * The game's ENTITY_EFFECT takes ColorParticleOption.
     */
    public static final ParticleType<ParticleOptions> ENTITY_EFFECT = new ParticleType<>("entity_effect");
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType("explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType("explosion_emitter");
    public static final SimpleParticleType FALLING_DRIPSTONE_WATER = new SimpleParticleType("falling_dripstone_water");
    public static final ParticleType<ParticleOptions> FALLING_DUST = new ParticleType<>("falling_dust");
    public static final SimpleParticleType FALLING_SPORE_BLOSSOM = new SimpleParticleType("falling_spore_blossom");
    public static final SimpleParticleType FALLING_WATER = new SimpleParticleType("falling_water");
    public static final SimpleParticleType FIREFLY = new SimpleParticleType("firefly");
    public static final SimpleParticleType FIREWORK = new SimpleParticleType("firework");
    public static final SimpleParticleType FLAME = new SimpleParticleType("flame");
    public static final ParticleType<ParticleOptions> FLASH = new ParticleType<>("flash");
    public static final ParticleType<ParticleOptions> INSTANT_EFFECT = new ParticleType<>("instant_effect");
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("large_smoke");
    public static final SimpleParticleType LAVA = new SimpleParticleType("lava");
    public static final SimpleParticleType MYCELIUM = new SimpleParticleType("mycelium");
    public static final SimpleParticleType PALE_OAK_LEAVES = new SimpleParticleType("pale_oak_leaves");
    public static final SimpleParticleType POOF = new SimpleParticleType("poof");
    public static final SimpleParticleType RAIN = new SimpleParticleType("rain");
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType("soul_fire_flame");
    public static final SimpleParticleType SPLASH = new SimpleParticleType("splash");
    public static final SimpleParticleType SPORE_BLOSSOM_AIR = new SimpleParticleType("spore_blossom_air");
    public static final SimpleParticleType SWEEP_ATTACK = new SimpleParticleType("sweep_attack");
    public static final ParticleType<ParticleOptions> TINTED_LEAVES = new ParticleType<>("tinted_leaves");
    public static final SimpleParticleType TOTEM_OF_UNDYING = new SimpleParticleType("totem_of_undying");
    public static final SimpleParticleType WARPED_SPORE = new SimpleParticleType("warped_spore");
    public static final SimpleParticleType WHITE_ASH = new SimpleParticleType("white_ash");
    public static final SimpleParticleType WITCH = new SimpleParticleType("witch");
}
