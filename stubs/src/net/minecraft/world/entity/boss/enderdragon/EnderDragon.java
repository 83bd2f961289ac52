// Stand-in for the game's net.minecraft.world.entity.boss.enderdragon.EnderDragon: holds only what this project calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    private final EnderDragonPart[] parts;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        // Three parts here; the game's dragon has eight, including neck and wings.
        parts = new EnderDragonPart[]{new EnderDragonPart(this, "head", 1f, 1f), new EnderDragonPart(this, "body", 5f, 3f),
                new EnderDragonPart(this, "tail", 2f, 2f)};
    }

    public EnderDragonPart[] getSubEntities() { return parts; }
}
