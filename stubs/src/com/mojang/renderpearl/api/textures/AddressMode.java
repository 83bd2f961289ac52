// Stand-in for the game's com.mojang.renderpearl.api.textures.AddressMode: holds only what this project calls.
package com.mojang.renderpearl.api.textures;

public enum AddressMode { REPEAT, CLAMP_TO_EDGE }
