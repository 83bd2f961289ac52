// Stand-in for the game's net.minecraft.world.flag.FeatureFlagSet: holds only what this project calls.
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {
    public static FeatureFlagSet of() { return new FeatureFlagSet(Set.of()); }
}
