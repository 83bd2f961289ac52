// Stand-in for the game's net.minecraft.server.packs.repository.PackSource: holds only what this project calls.
package net.minecraft.server.packs.repository;

public record PackSource(String name) {
    public static final PackSource DEFAULT = new PackSource("default"), BUILT_IN = new PackSource("built_in"),
            FEATURE = new PackSource("feature"), WORLD = new PackSource("world"), SERVER = new PackSource("server");
}
