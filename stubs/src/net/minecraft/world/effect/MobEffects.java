// Stand-in for the game's net.minecraft.world.effect.MobEffects: holds only what this project calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = reg("blindness", 0x83234E);
    public static final Holder<MobEffect> DARKNESS = reg("darkness", 0x82C3EB);
    public static final Holder<MobEffect> INSTANT_HEALTH = reg("instant_health", 0x845F68);
    public static final Holder<MobEffect> STRENGTH = reg("strength", 0x8A7D94);
    public static final Holder<MobEffect> SPEED = reg("speed", 0x723C46);
    public static final Holder<MobEffect> FIRE_RESISTANCE = reg("fire_resistance", 0x743E4A);
    public static final Holder<MobEffect> REGENERATION = reg("regeneration", 0xB9AE23);
    public static final Holder<MobEffect> RESISTANCE = reg("resistance", 0x9399DD);
    public static final Holder<MobEffect> INVISIBILITY = reg("invisibility", 0xBA4FAE);
    public static final Holder<MobEffect> JUMP_BOOST = reg("jump_boost", 0x506D4A);
    public static final Holder<MobEffect> NIGHT_VISION = reg("night_vision", 0x1DA4C3);
    public static final Holder<MobEffect> WATER_BREATHING = reg("water_breathing", 0xA99F6C);
    public static final Holder<MobEffect> SLOW_FALLING = reg("slow_falling", 0xF19FF3);
    public static final Holder<MobEffect> POISON = reg("poison", 0x8CDECF);
    public static final Holder<MobEffect> INSTANT_DAMAGE = reg("instant_damage", 0x962817);
    public static final Holder<MobEffect> WEAKNESS = reg("weakness", 0xBBA105);
    public static final Holder<MobEffect> SLOWNESS = reg("slowness", 0x73F1DF);

    static {
        // Potions name these effects, so they load once every effect exists.
        BuiltInRegistries.load("world.item.alchemy.Potions");
    }

    /**
     * Effects get only a colour, so none has a category or attribute modifiers, unlike the game's,
     * where speed raises movement speed.
     */
    private static Holder<MobEffect> reg(String id, int color) { return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, id, new MobEffect(color)); }
}
