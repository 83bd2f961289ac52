// Stand-in for the game's com.mojang.renderpearl.api.textures.GpuSampler: holds only what this project calls.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter, boolean mipmaps) {}
