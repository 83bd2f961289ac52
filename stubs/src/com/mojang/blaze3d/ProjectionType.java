// Stand-in for the game's com.mojang.blaze3d.ProjectionType: holds only what this project calls.
package com.mojang.blaze3d;

public enum ProjectionType { PERSPECTIVE, ORTHOGRAPHIC }
