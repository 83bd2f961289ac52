// Stand-in for the game's com.mojang.renderpearl.api.pipeline.ShaderType: holds only what this project calls.
package com.mojang.renderpearl.api.pipeline;

public enum ShaderType { VERTEX, FRAGMENT }
