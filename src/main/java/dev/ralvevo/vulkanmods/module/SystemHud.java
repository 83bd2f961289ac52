/*
 * Samples CPU, memory and GPU load on background threads and draws them as three labelled HUD
 * modules. The sampler threads write static volatile fields, and each module's draw reads them.
 * Each draw calls `sample()` or `startGpuSampler()`, so the samplers start lazily on the first
 * frame. Neither method starts a thread twice. Each module formats the latest value according to
 * its mode setting. When "colored" is on, it tints the text with `gradeColor` using the good and
 * bad thresholds.
 */
package dev.ralvevo.vulkanmods.module;

import com.sun.management.OperatingSystemMXBean;

import dev.ralvevo.vulkanmods.setting.BoolSetting;
import dev.ralvevo.vulkanmods.setting.ModeSetting;
import dev.ralvevo.vulkanmods.setting.NumberSetting;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Live system stats: CPU (system + game-process), Java heap, system RAM and GPU load.
 * A daemon thread samples the OS bean roughly once a second.
 */
public final class SystemHud {
    private SystemHud() {}

    /**
     * The cast to the com.sun.management variant gives access to CPU load and physical memory
     * sizes, which the plain java.lang.management interface lacks.
     */
    private static final OperatingSystemMXBean OS =
            (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    /**
     * Only the sampler thread writes these, and the render thread reads them. They are volatile so
     * each frame sees the latest values without locking, and they read 0 until the first loop
     * pass.
     */
    private static volatile double cpuSystem, cpuProcess;
    /**
     * `sysTotal` starts at 1 and is always clamped to at least 1, so the percentage divisions in
     * Ram can never divide by zero.
     */
    private static volatile long sysTotal = 1, sysFree;
    /**
     * This flag is read and written only inside the synchronized `sample()`, so concurrent callers
     * start a single thread.
     */
    private static boolean samplerStarted;

    /**
     * Every draw calls this method, and after the first call it returns immediately. Memory is
     * read once synchronously so the first RAM frame shows real sizes, while CPU load comes only
     * from the thread.
     */
    private static synchronized void sample() {
        if (samplerStarted) return;
        samplerStarted = true;
        sysTotal = Math.max(1, OS.getTotalMemorySize());
        sysFree = OS.getFreeMemorySize();
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    // `getCpuLoad` reports a fraction from 0 to 1, or a negative value when
                    // unavailable. The max clamps that case to 0, and the multiply turns 0.37 into
                    // 37.
                    cpuSystem = Math.max(0, OS.getCpuLoad()) * 100;
                    cpuProcess = Math.max(0, OS.getProcessCpuLoad()) * 100;
                    sysTotal = Math.max(1, OS.getTotalMemorySize());
                    sysFree = OS.getFreeMemorySize();
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the loop. Other runtime failures are
                    // swallowed and the loop retries.
                    return;
                } catch (RuntimeException ignored) {
                    // keep sampling on transient errors
                }
            }
        }, "VulkanMods-Sys-Sampler");
        // As a daemon, this endless sampler does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static String gb(long bytes) {
        // Dividing by 2^30 converts bytes to GiB with one decimal, so 8589934592 becomes "8.0".
        // The decimal separator follows the default locale.
        return String.format("%.1f", bytes / 1073741824d);
    }

    private static String mb(long bytes) {
        // Integer division truncates, so 1572864000 bytes gives "1500".
        return String.valueOf(bytes / 1048576);
    }

    public static class Cpu extends HudModule {
        final ModeSetting source = add(new ModeSetting("source", "Anzeige",
                "System", "System", "Spiel", "Beides"));
        final BoolSetting colored = add(new BoolSetting("colored", "Farbe nach Wert", false));
        final NumberSetting good = add(new NumberSetting("good", "Grün bis", 50, 10, 100, 5, " %"));
        final NumberSetting bad = add(new NumberSetting("bad", "Rot ab", 90, 10, 100, 5, " %"));

        public Cpu() {
            super("cpu", "CPU", "Prozessor-Auslastung von System und Spiel", Category.HUD, false, 0.005f, 0.255f);
            withLabel();
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            sample();
            String v;
            double pct;
            // "Beides" shows both values but grades the colour by the system load alone.
            switch (source.get()) {
                case "Spiel" -> {
                    v = Math.round(cpuProcess) + "%";
                    pct = cpuProcess;
                }
                case "Beides" -> {
                    v = Math.round(cpuSystem) + "%  |  Spiel " + Math.round(cpuProcess) + "%";
                    pct = cpuSystem;
                }
                default -> {
                    v = Math.round(cpuSystem) + "%";
                    pct = cpuSystem;
                }
            }
            labeled(g, mc.font, "CPU", v, colored.on()
                    ? gradeColor(pct, good.get().doubleValue(), bad.get().doubleValue()) : textColor.get().intValue());
            return true;
        }
    }

    public static class Ram extends HudModule {
        final ModeSetting source = add(new ModeSetting("source", "Anzeige",
                "Spiel", "Spiel", "System", "Beides"));
        final BoolSetting percent = add(new BoolSetting("percent", "Prozent statt Größe", false));
        final BoolSetting colored = add(new BoolSetting("colored", "Farbe nach Wert", false));
        final NumberSetting good = add(new NumberSetting("good", "Grün bis", 60, 10, 100, 5, " %"));
        final NumberSetting bad = add(new NumberSetting("bad", "Rot ab", 90, 10, 100, 5, " %"));

        public Ram() {
            super("ram", "RAM", "Arbeitsspeicher-Nutzung von Spiel und System", Category.HUD, false, 0.005f, 0.22f);
            withLabel();
        }

        private String game() {
            Runtime rt = Runtime.getRuntime();
            // Used heap is the committed heap minus its free part, measured against the JVM's
            // maximum heap.
            long used = rt.totalMemory() - rt.freeMemory();
            long max = rt.maxMemory();
            return percent.on() ? Math.round(100.0 * used / max) + "%"
                    : mb(used) + " / " + mb(max) + " MB";
        }

        private String system() {
            sample();
            long total = sysTotal;
            // With 16 GiB total and 4 GiB free, used is 12 GiB, which shows as "75%" or "12.0 /
            // 16.0 GB".
            long used = total - sysFree;
            return percent.on() ? Math.round(100.0 * used / total) + "%"
                    : gb(used) + " / " + gb(total) + " GB";
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            Runtime rt = Runtime.getRuntime();
            // Both percentages are computed regardless of mode, because the colour needs a
            // percentage even when sizes are shown.
            double gamePct = 100.0 * (rt.totalMemory() - rt.freeMemory()) / rt.maxMemory();
            sample();
            // With `sysFree` at a quarter of `sysTotal`, this gives 100 × (1 − 0.25) = 75.
            double sysPct = 100.0 * (1.0 - (double) sysFree / sysTotal);
            String v;
            double pct;
            switch (source.get()) {
                case "System" -> { v = system(); pct = sysPct; }
                // Combined mode colours by whichever load is higher.
                case "Beides" -> { v = game() + "  |  " + system(); pct = Math.max(gamePct, sysPct); }
                default -> { v = game(); pct = gamePct; }
            }
            labeled(g, mc.font, "RAM", v, colored.on()
                    ? gradeColor(pct, good.get().doubleValue(), bad.get().doubleValue()) : textColor.get().intValue());
            return true;
        }
    }

    // ---- GPU (Windows only): engine utilisation via a long-lived PowerShell perf-counter streamer ----

    private static volatile double gpuLoad = -1;
    private static boolean gpuStarted;

    /**
     * The flag is set before the OS check, so non-Windows systems test only once. `gpuLoad` then
     * stays at -1 and the module shows a dash.
     */
    private static synchronized void startGpuSampler() {
        if (gpuStarted) return;
        gpuStarted = true;
        String os = System.getProperty("os.name", "").toLowerCase();
        if (!os.contains("win")) return;
        Thread t = new Thread(() -> {
            try {
                // The PowerShell loop sums utilisation over all GPU engine instances of type 3D.
                // It prints that sum as an integer about every 800 ms and treats a missing result
                // as 0.
                String ps = "while($true){$s=(Get-CimInstance Win32_PerfFormattedData_GPUPerformanceCounters_GPUEngine | Where-Object {$_.Name -like '*engtype_3D*'} | Measure-Object UtilizationPercentage -Sum).Sum;if($null -eq $s){$s=0};[Console]::Out.WriteLine([int]$s);Start-Sleep -Milliseconds 800}";
                Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", ps)
                        .redirectErrorStream(true).start();
                // The shutdown hook kills the PowerShell child at JVM exit, which ending the
                // daemon thread alone would not do.
                Runtime.getRuntime().addShutdownHook(new Thread(p::destroyForcibly));
                try (var r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    // Each line is one reading, and the loop ends when the process closes its
                    // output. Non-numeric lines, including merged error output, are skipped.
                    // Summed engines can exceed 100, so readings are capped at 100.
                    while ((line = r.readLine()) != null) {
                        try {
                            gpuLoad = Math.min(100, Double.parseDouble(line.trim()));
                        } catch (NumberFormatException ignored) {}
                    }
                }
            } catch (Exception ignored) {}
            gpuLoad = -1; // sampler ended -> show "unavailable" instead of a frozen value
        }, "VulkanMods-GPU-Sampler");
        t.setDaemon(true);
        t.start();
    }

    public static class Gpu extends HudModule {
        final BoolSetting colored = add(new BoolSetting("colored", "Farbe nach Wert", false));
        final NumberSetting good = add(new NumberSetting("good", "Grün bis", 60, 10, 100, 5, " %"));
        final NumberSetting bad = add(new NumberSetting("bad", "Rot ab", 95, 10, 100, 5, " %"));

        public Gpu() {
            super("gpu", "GPU", "Grafikkarten-Auslastung (3D), nur Windows", Category.HUD, false, 0.005f, 0.290f);
            withLabel();
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            startGpuSampler();
            double v = gpuLoad;
            // A negative value means the sampler never ran or has stopped. In that case a dash is
            // drawn in the plain text colour.
            if (v < 0) {
                labeled(g, mc.font, "GPU", "–", textColor.get().intValue());
            } else {
                labeled(g, mc.font, "GPU", Math.round(v) + "%", colored.on()
                        ? gradeColor(v, good.get().doubleValue(), bad.get().doubleValue()) : textColor.get().intValue());
            }
            return true;
        }
    }
}
