// Stand-in for the Fabric loader's net.fabricmc.loader.api.ModContainer: holds only what this project calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

public interface ModContainer {
    ModMetadata getMetadata();

    List<Path> getRootPaths();
}
