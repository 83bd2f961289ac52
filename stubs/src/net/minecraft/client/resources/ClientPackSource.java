// Stand-in for the game's net.minecraft.client.resources.ClientPackSource: holds only what this project calls.
package net.minecraft.client.resources;

import java.util.function.Consumer;

import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;

/** The source of the game's own resource packs; the stand-in has none. */
public class ClientPackSource implements RepositorySource {
    /**
     * Adds no pack at all, unlike the game, whose pack source supplies its built-in resources.
     */
    @Override
    public void loadPacks(Consumer<Pack> result) {}
}
