// Stand-in for the game's net.minecraft.client.renderer.ShaderDefines: holds only what this project calls.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Set;

public record ShaderDefines(Map<String, String> values, Set<String> flags) {
    public static final ShaderDefines EMPTY = new ShaderDefines(Map.of(), Set.of());
}
