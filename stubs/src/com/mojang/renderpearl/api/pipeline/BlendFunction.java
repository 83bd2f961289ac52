// Stand-in for the game's com.mojang.renderpearl.api.pipeline.BlendFunction: holds only what this project calls.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction { TRANSLUCENT, TRANSLUCENT_PREMULTIPLIED_ALPHA }
