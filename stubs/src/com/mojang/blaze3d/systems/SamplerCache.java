// Stand-in for the game's com.mojang.blaze3d.systems.SamplerCache: holds only what this project calls.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import java.util.HashMap;
import java.util.Map;

public class SamplerCache {
    private final Map<GpuSampler, GpuSampler> samplers = new HashMap<>();

    public GpuSampler getSampler(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, boolean mipmaps) {
        GpuSampler s = new GpuSampler(u, v, min, mag, mipmaps);
        return samplers.computeIfAbsent(s, k -> k);
    }

    public GpuSampler getRepeat(FilterMode filter) { return getSampler(AddressMode.REPEAT, AddressMode.REPEAT, filter, filter, false); }
    public GpuSampler getClampToEdge(FilterMode filter) { return getSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, filter, filter, false); }
}
