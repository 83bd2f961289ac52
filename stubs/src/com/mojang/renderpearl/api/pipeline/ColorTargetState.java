// Stand-in for the game's com.mojang.renderpearl.api.pipeline.ColorTargetState: holds only what this project calls.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction, GpuFormat format, int writeMask) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15);

    public ColorTargetState(BlendFunction blend) { this(Optional.of(blend), GpuFormat.RGBA8_UNORM, 15); }
}
