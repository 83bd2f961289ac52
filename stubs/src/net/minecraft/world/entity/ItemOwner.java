// Stand-in for the game's net.minecraft.world.entity.ItemOwner: holds only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public interface ItemOwner {
    Level level();
    Vec3 position();
}
