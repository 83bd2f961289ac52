/*
 * Sets the vulkanmods.gpuprof property in a static initializer, so it is in place before any test
 * in the class runs. The test starts the host, loads a world, enables shaders, applies the shader
 * configs found in the selected resource packs and renders six frames. It then reads GpuProf's
 * private static sums map by reflection. At least one key must begin with ~, and the message lists
 * all the keys if none does.
 */
package dev.ralvevo.vulkanmods.perf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.ralvevo.vulkanmods.module.Modules;

import host.ExampleHost;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.server.packs.PathPackResources;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J89 GPU profiler: with -Dvulkanmods.gpuprof every frame-graph pass is timed per frame. */
class GpuProfTest {
    static {
        System.setProperty("vulkanmods.gpuprof", "true");
    }

    @Test
    void framePassesAreTimed(@TempDir Path dir) throws Exception {
        Minecraft mc = ExampleHost.start(dir);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        Modules.SHADERS.setEnabled(true);
        var roots = mc.resourcePackRepository.getSelectedPacks().stream()
                .map(p -> ((PathPackResources) p.open()).root()).toList();
        mc.getShaderManager().apply(RenderSystem.getDevice(), ShaderManager.Configs.load(roots));
        for (int i = 0; i < 6; i++) {
            mc.gameRenderer.update(mc.getDeltaTracker());
            mc.gameRenderer.render(mc.getDeltaTracker(), true);
        }
        var f = GpuProf.class.getDeclaredField("sums");
        f.setAccessible(true);
        Map<?, ?> sums = (Map<?, ?>) f.get(null);
        // Only the key's string form is checked, so the map's key type does not matter here.
        assertTrue(sums.keySet().stream().anyMatch(k -> k.toString().startsWith("~")), sums.keySet().toString());
    }
}
