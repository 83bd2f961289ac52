// Stand-in for the game's com.mojang.blaze3d.Blaze3D: holds only what this project calls.
package com.mojang.blaze3d;

import java.nio.file.Path;

public class Blaze3D {
    /** Hands a folder or file to the desktop; the stand-in has no desktop and only logs it. */
    public static void openPath(Path path) {
        System.out.println("[Blaze3D] open " + path.toAbsolutePath());
    }
}
