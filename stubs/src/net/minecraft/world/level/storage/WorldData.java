// Stand-in for the game's net.minecraft.world.level.storage.WorldData: holds only what this project calls.
package net.minecraft.world.level.storage;

public record WorldData(String levelName) {
    public String getLevelName() { return levelName; }
}
