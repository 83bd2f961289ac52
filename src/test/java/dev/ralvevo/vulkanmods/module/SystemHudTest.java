/*
 * Reads the joined text of the RAM, CPU and GPU HUD modules. The default locale is set to ROOT
 * first, so decimals print with a dot as the patterns expect. RAM in heap mode shows used MB
 * against the JVM maximum, and in "System" mode shows GB with one decimal. CPU in "Beides" mode
 * shows both the system and the "Spiel" percentage. Off Windows, GPU shows a dash and starts no
 * sampler thread.
 */
package dev.ralvevo.vulkanmods.module;

import static dev.ralvevo.vulkanmods.module.TextRec.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;

import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RAM, CPU and GPU load as the system HUD modules show them. */
class SystemHudTest {
    @TempDir static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Locale.setDefault(Locale.ROOT);
        ExampleHost.start(dir);
    }

    @Test
    void ramShowsHeapOfMaxAndSystemMemory() {
        var ram = Modules.RAM;
        // Max heap in whole MB: dividing by 1048576 (1024 × 1024) truncates, so 4294967296 bytes
        // gives 4096.
        String max = " / " + Runtime.getRuntime().maxMemory() / 1048576 + " MB";
        String v = text(ram);
        assertTrue(v.matches("RAM \\d+" + max), v);
        ram.source.set("System");
        v = text(ram);
        assertTrue(v.matches("RAM \\d+\\.\\d / \\d+\\.\\d GB"), v);
    }

    @Test
    void cpuShowsSystemAndGameLoad() {
        var cpu = Modules.CPU;
        cpu.source.set("Beides");
        String v = text(cpu);
        assertTrue(v.matches("CPU \\d+%  \\|  Spiel \\d+%"), v);
    }

    @Test
    void gpuIsUnavailableOffWindows() {
        assertTrue(!System.getProperty("os.name").toLowerCase().contains("win"));
        assertEquals("GPU –", text(Modules.GPU));
        // Reading the text must not have started a thread under the sampler's name.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("VulkanMods-GPU-Sampler")));
    }
}
