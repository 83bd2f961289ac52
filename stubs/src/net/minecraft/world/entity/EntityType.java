// Stand-in for the game's net.minecraft.world.entity.EntityType: holds only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory; this.category = category; this.width = width; this.height = height;
    }

    public MobCategory getCategory() { return category; }
    public float width() { return width; }
    public float height() { return height; }
    /**
     * Ignores the request and feature flags, while the game returns null for a type disabled in
     * the level.
     */
    public T create(Level level, EntitySpawnRequest request) { return factory.create(this, level); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
