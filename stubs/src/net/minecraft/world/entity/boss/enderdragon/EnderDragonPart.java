// Stand-in for the game's net.minecraft.world.entity.boss.enderdragon.EnderDragonPart: holds only what this project calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;

public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;
    public final String name;
    private final float width, height;

    public EnderDragonPart(EnderDragon parent, String name, float width, float height) {
        super(parent.getType(), parent.level());
        this.parentMob = parent; this.name = name; this.width = width; this.height = height;
    }

    @Override public float getBbWidth() { return width; }
    @Override public float getBbHeight() { return height; }
}
