// Stand-in for the game's com.mojang.renderpearl.backend.api.SpvModule: holds only what this project calls.
package com.mojang.renderpearl.backend.api;

import com.mojang.renderpearl.api.pipeline.ShaderType;

/** A shader stage handed to the backend: its name, stage and the (uncompiled) source it came from. */
public record SpvModule(String name, ShaderType type, String source) {}
