// Stand-in for the game's net.minecraft.server.packs.PathPackResources: holds only what this project calls.
package net.minecraft.server.packs;

import java.nio.file.Path;
import net.minecraft.server.packs.repository.Pack;

public record PathPackResources(PackLocationInfo location, Path root) implements PackResources {
    public record PathResourcesSupplier(Path content) implements Pack.ResourcesSupplier {
        @Override public PackResources openPrimary(PackLocationInfo location) { return new PathPackResources(location, content); }
    }
}
