/*
 * Gives each MeshData a field for a FaceCull split through FaceCull.Holder, so a split computed
 * elsewhere travels with its mesh.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.vertex.MeshData;

import dev.ralvevo.vulkanmods.perf.FaceCull;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

// Per-mesh slot that carries a FaceCull split with the MeshData.
@Mixin(MeshData.class)
public class MeshDataMixin implements FaceCull.Holder {
    /**
     * Stays null until a split is set; readers must handle a mesh that never got one.
     */
    @Unique
    private FaceCull.Split vulkanmods$split;

    @Override
    public FaceCull.Split vulkanmods$split() {
        return this.vulkanmods$split;
    }

    @Override
    public void vulkanmods$setSplit(final FaceCull.Split split) {
        this.vulkanmods$split = split;
    }
}
