// Stand-in for the game's net.minecraft.world.item.alchemy.Potions: holds only what this project calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public class Potions {
    public static final Holder<Potion> HEALING = reg("healing", MobEffects.INSTANT_HEALTH);
    public static final Holder<Potion> STRENGTH = reg("strength", MobEffects.STRENGTH);
    public static final Holder<Potion> SWIFTNESS = reg("swiftness", MobEffects.SPEED);
    public static final Holder<Potion> FIRE_RESISTANCE = reg("fire_resistance", MobEffects.FIRE_RESISTANCE);
    public static final Holder<Potion> REGENERATION = reg("regeneration", MobEffects.REGENERATION);
    public static final Holder<Potion> TURTLE_MASTER = reg("turtle_master", MobEffects.RESISTANCE);
    public static final Holder<Potion> INVISIBILITY = reg("invisibility", MobEffects.INVISIBILITY);
    public static final Holder<Potion> LEAPING = reg("leaping", MobEffects.JUMP_BOOST);
    public static final Holder<Potion> NIGHT_VISION = reg("night_vision", MobEffects.NIGHT_VISION);
    public static final Holder<Potion> WATER_BREATHING = reg("water_breathing", MobEffects.WATER_BREATHING);
    public static final Holder<Potion> SLOW_FALLING = reg("slow_falling", MobEffects.SLOW_FALLING);
    public static final Holder<Potion> POISON = reg("poison", MobEffects.POISON);
    public static final Holder<Potion> HARMING = reg("harming", MobEffects.INSTANT_DAMAGE);
    public static final Holder<Potion> WEAKNESS = reg("weakness", MobEffects.WEAKNESS);
    public static final Holder<Potion> SLOWNESS = reg("slowness", MobEffects.SLOWNESS);

    /**
     * Every potion gets one effect of 3600 ticks here; the game varies durations (poison 900,
     * slowness 1800) and gives turtle master both slowness and resistance.
     */
    private static Holder<Potion> reg(String id, Holder<MobEffect> effect) {
        return Registry.registerForHolder(BuiltInRegistries.POTION, id, new Potion(id, new MobEffectInstance(effect, 3600)));
    }
}
