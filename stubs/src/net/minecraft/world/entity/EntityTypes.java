// Stand-in for the game's net.minecraft.world.entity.EntityTypes: holds only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;

public class EntityTypes {
    /**
     * The null factory makes create throw a NullPointerException, where the game's player type has
     * a factory that returns null.
     */
    public static final EntityType<Player> PLAYER = reg("player", null, MobCategory.MISC, 0.6f, 1.8f);
    public static final EntityType<Monster> HUSK = reg("husk", Monster::new, MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<Mob> PIG = reg("pig", Mob::new, MobCategory.CREATURE, 0.9f, 0.9f);
    public static final EntityType<Chicken> CHICKEN = reg("chicken", Chicken::new, MobCategory.CREATURE, 0.4f, 0.7f);
    public static final EntityType<AbstractHorse> HORSE = reg("horse", AbstractHorse::new, MobCategory.CREATURE, 1.4f, 1.6f);
    public static final EntityType<ArmorStand> ARMOR_STAND = reg("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5f, 1.975f);
    public static final EntityType<EnderDragon> ENDER_DRAGON = reg("ender_dragon", EnderDragon::new, MobCategory.MONSTER, 16f, 8f);
    public static final EntityType<WitherBoss> WITHER = reg("wither", WitherBoss::new, MobCategory.MONSTER, 0.9f, 3.5f);
    public static final EntityType<ElderGuardian> ELDER_GUARDIAN = reg("elder_guardian", ElderGuardian::new, MobCategory.MONSTER, 2f, 2f);
    public static final EntityType<Warden> WARDEN = reg("warden", Warden::new, MobCategory.MONSTER, 0.9f, 2.9f);
    public static final EntityType<ItemEntity> ITEM = reg("item", ItemEntity::new, MobCategory.MISC, 0.25f, 0.25f);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = reg("experience_orb", ExperienceOrb::new, MobCategory.MISC, 0.5f, 0.5f);
    public static final EntityType<PrimedTnt> TNT = reg("tnt", PrimedTnt::new, MobCategory.MISC, 0.98f, 0.98f);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = reg("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0f, 0f);

    private static <T extends Entity> EntityType<T> reg(String id, EntityType.EntityFactory<T> f, MobCategory c, float w, float h) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, new EntityType<>(f, c, w, h));
    }
}
