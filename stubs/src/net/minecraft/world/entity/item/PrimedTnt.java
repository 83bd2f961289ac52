// Stand-in for the game's net.minecraft.world.entity.item.PrimedTnt: holds only what this project calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private int fuse = 80;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) { super(type, level); }

    public int getFuse() { return fuse; }
    public void setFuse(int f) { fuse = f; }
}
