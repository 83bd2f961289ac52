// Stand-in for the game's net.minecraft.data.registries.VanillaRegistries: holds only what this project calls.
package net.minecraft.data.registries;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public class VanillaRegistries {
    /** A lookup of the built-in world registries; the stand-in holds no entries in them. */
    public static HolderLookup.Provider createWorldLookup() {
        return new HolderLookup.Provider() {
            // Any key is accepted here; the game throws for a registry it lacks.
            public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
                return new HolderLookup.RegistryLookup<>() {
                    public ResourceKey<? extends Registry<? extends T>> key() { return key; }
                    public Optional<Holder<T>> get(ResourceKey<T> k) { return Optional.empty(); }
                };
            }
        };
    }
}
