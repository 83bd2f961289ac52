// Stand-in for the game's com.mojang.renderpearl.api.textures.FilterMode: holds only what this project calls.
package com.mojang.renderpearl.api.textures;

public enum FilterMode { NEAREST, LINEAR }
