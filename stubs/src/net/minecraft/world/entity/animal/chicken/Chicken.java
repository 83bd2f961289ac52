// Stand-in for the game's net.minecraft.world.entity.animal.chicken.Chicken: holds only what this project calls.
package net.minecraft.world.entity.animal.chicken;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Chicken extends Mob {
    public Chicken(EntityType<? extends Chicken> type, Level level) { super(type, level); }
}
