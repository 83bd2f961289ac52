// Stand-in for the game's com.mojang.renderpearl.api.pipeline.CompareOp: holds only what this project calls.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp { LESS_THAN_OR_EQUAL }
