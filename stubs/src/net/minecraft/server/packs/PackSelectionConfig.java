// Stand-in for the game's net.minecraft.server.packs.PackSelectionConfig: holds only what this project calls.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {}
