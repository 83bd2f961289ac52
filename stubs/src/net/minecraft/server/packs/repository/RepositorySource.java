// Stand-in for the game's net.minecraft.server.packs.repository.RepositorySource: holds only what this project calls.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

public interface RepositorySource {
    void loadPacks(Consumer<Pack> result);
}
