// Stand-in for the Fabric loader's net.fabricmc.loader.api.metadata.ModMetadata: holds only what this project calls.
package net.fabricmc.loader.api;

public interface ModMetadata {
    String getId();

    String getName();
}
