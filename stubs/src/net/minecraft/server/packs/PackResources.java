// Stand-in for the game's net.minecraft.server.packs.PackResources: holds only what this project calls.
package net.minecraft.server.packs;

public interface PackResources {
    PackLocationInfo location();
}
