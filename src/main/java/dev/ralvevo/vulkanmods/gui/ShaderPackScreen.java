/*
 * Holds a static check that a pack name is non-empty and names a pack-folder directory or a .zip
 * file.
 */
package dev.ralvevo.vulkanmods.gui;

import dev.ralvevo.vulkanmods.shader.ShaderPacks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

final class ShaderPackScreen {
    private ShaderPackScreen() {
    }

    static boolean isIris(String name) {
        if (name.isEmpty()) return false;
        Path p = ShaderPacks.folder().resolve(name);
        // The .zip case checks only the name, case-insensitively, not the file.
        return Files.isDirectory(p) || name.toLowerCase(Locale.ROOT).endsWith(".zip");
    }
}
