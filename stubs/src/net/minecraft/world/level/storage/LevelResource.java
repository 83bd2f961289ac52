// Stand-in for the game's net.minecraft.world.level.storage.LevelResource: holds only what this project calls.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");

    public String getId() { return id; }
}
