/*
 * Starts fourteen in-game harness runs as separate host JVMs before any test, then lets each test
 * wait for its own run's output and check its marker lines. start builds the command through
 * HarnessesATest.command and submits a job to a four-thread pool. The job runs the process with
 * its output sent to a per-harness text file and returns that text; the job's Future is stored in
 * RUNS under the harness name. out blocks on that Future, so test order does not matter, and has
 * and count are the text checks. The files under the shared @TempDir are written before the first
 * start, because packtest and glowtest read them as soon as they run.
 */
package dev.ralvevo.vulkanmods.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The in-game harnesses J114-J127, each run from the start (host.ExampleHost with the mixin agent) in its own JVM. */
class HarnessesBTest {
    /** A harness that ends with mc.stop() gets far more ticks than its schedule: the run only ends in time if it stops itself. */
    static final int UNTIL_STOP = 1_000_000;

    @TempDir static Path dir;
    /**
     * Four threads cap how many host JVMs run at once; the fifth and later submissions wait in the
     * pool's queue until a run finishes.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    /**
     * Written only from the test thread in startAll, before any test reads it; the pool threads
     * hand their results back through the Futures alone.
     */
    private static final Map<String, Future<String>> RUNS = new HashMap<>();

    /** The host JVMs run four at a time; each test reads its own harness's output. */
    @BeforeAll
    static void startAll() throws Exception {
        // a plain GLSL pack (OptiFine style) for packtest, beside the broken one it writes itself
        Files.writeString(Files.createDirectories(dir.resolve("samples")).resolve("dim.glsl"), """
                uniform sampler2D gcolor;
                varying vec4 texcoord;
                void main() { gl_FragColor = vec4(texture2D(gcolor, texcoord.st).rgb * 0.5, 1.0); }
                """);
        // the user's pack that glowtest switches on for its run
        Files.createDirectories(dir.resolve("glowtest/resourcepacks"));
        // An empty file is enough here; the glowtest check later expects the line "VMGLOW pack
        // enabled".
        Files.createFile(dir.resolve("glowtest/resourcepacks/Enchantment Outlines.zip"));
        // Submission order is queue order: the first four calls start at once and the rest start
        // as earlier runs finish.
        start("shaderbench", UNTIL_STOP);
        // fpsbench measures per frame in real time: 5 s, then 1 s warm-up and 0.5 s per view
        start("fpsbench", UNTIL_STOP, "-Dvulkanmods.fpsbench.ms=500");
        start("checktest", UNTIL_STOP);
        start("lighttest", UNTIL_STOP);
        start("icetest", UNTIL_STOP);
        start("shadertest", UNTIL_STOP);
        start("minitest", UNTIL_STOP);
        start("profiletest", UNTIL_STOP);
        start("poptest", UNTIL_STOP);
        start("culltest", UNTIL_STOP);
        start("glowtest", UNTIL_STOP);
        start("upscaletest", UNTIL_STOP);
        // Points the harness at the samples folder written above, so it finds dim.glsl; the
        // packtest check expects it listed beside zz_broken.glsl.
        start("packtest", UNTIL_STOP, "-Dvulkanmods.packtest.dir=" + dir.resolve("samples"));
        start("smpbench", UNTIL_STOP);
    }

    /**
     * shutdownNow interrupts the pool threads still waiting on a process and drops the queued runs
     * that never started.
     */
    @AfterAll
    static void stop() { POOL.shutdownNow(); }

    /** Runs the host with -Dvulkanmods.&lt;name&gt;=true in a world for at most the given ticks, in its own game folder. */
    private static void start(String name, int ticks, String... props) {
        List<String> cmd = HarnessesATest.command(name, ticks, dir.resolve(name), true, props);
        Path out = dir.resolve(name + ".txt");
        RUNS.put(name, POOL.submit(() -> {
            // Merging stderr into stdout puts both streams in the one file, so an "Exception in
            // thread" printed on stderr is also caught below.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
            // A run that ignores its schedule is killed after 90 seconds; its exit code then fails
            // the check below instead of hanging the suite.
            if (!p.waitFor(90, TimeUnit.SECONDS)) p.destroyForcibly();
            // Read only after the process has ended, so the file holds its complete output.
            String s = Files.readString(out);
            // An assertion that fails inside the job is rethrown by Future.get wrapped in an
            // ExecutionException, so it fails only the test that reads this harness.
            assertEquals(0, p.waitFor(), name + " exit: " + s);
            assertFalse(s.contains("Exception in thread"), s);
            return s;
        }));
    }

    private static String out(String name) throws Exception {
        // 180 seconds is longer than the per-run cap of 90 because a run may first wait in the
        // queue behind four others; a timeout here throws TimeoutException.
        return RUNS.get(name).get(180, TimeUnit.SECONDS);
    }

    private static void has(String out, String... lines) {
        // Matches anywhere in the output, so a line given by its prefix, such as "VMICE mipmaps=",
        // passes whatever value follows it.
        for (String l : lines) assertTrue(out.contains(l), "missing '" + l + "' in:\n" + out);
    }

    private static long count(String out, String prefix) {
        // Counts only lines that begin with the prefix, unlike has, which matches text anywhere in
        // the output.
        return out.lines().filter(l -> l.startsWith(prefix)).count();
    }

    @Test
    void checktest() throws Exception {
        String o = out("checktest");
        // Exactly six screenshot lines; the named ones show that the first and last settings in
        // the schedule were reached.
        assertEquals(6, count(o, "VMCHECK shot "));
        has(o, "VMCHECK shot shadows_on", "VMCHECK shot bh_size_2.5", "VMCHECK done");
    }

    @Test
    void lighttest() throws Exception {
        String o = out("lighttest");
        assertEquals(10, count(o, "VMLIGHT shot "));
        has(o, "VMLIGHT shot light_all", "VMLIGHT shot end_lights", "VMLIGHT done");
    }

    @Test
    void icetest() throws Exception {
        String o = out("icetest");
        assertEquals(10, count(o, "VMICE shot "));
        has(o, "VMICE shot sun_shader_off", "VMICE mipmaps=", "VMICE shot ice_very_far");
    }

    @Test
    void shadertest() throws Exception {
        String o = out("shadertest");
        assertEquals(11, count(o, "VMSHADER shot "));
        has(o, "VMSHADER shot day_water shaders=true bh=true planet=true", "VMSHADER shot ui_end", "VMSHADER done");
    }

    @Test
    void minitest() throws Exception {
        String o = out("minitest");
        // the checks an unpaced run can answer; clip layers, server-side mobs and the media bridge need the real game
        has(o, "[MiniTest] ok   freecam off", "[MiniTest] ok   lossless recording started", "[MiniTest] ok   clip clip_",
                "[MiniTest] ok   particles:",
                "[MiniTest] ok   chat spam merged x3, lines per page 5", "[MiniTest] ok   chat hidden: shown=false",
                "[MiniTest] ok   game language texts", "[MiniTest] ok   menu search:", "[MiniTest] ok   media: ", "[MiniTest] RESULT ");
    }

    @Test
    void profiletest() throws Exception {
        String o = out("profiletest");
        // Zero FAIL lines is checked on its own as well, so a failing step counts even if a
        // summary line still appears.
        assertEquals(0, count(o, "[ProfileTest] FAIL"));
        has(o, "[ProfileTest] ok   list", "[ProfileTest] ok   delete B", "[ProfileTest] ALL OK");
    }

    @Test
    void poptest() throws Exception {
        has(out("poptest"), "[PopTest] count=3");
    }

    @Test
    void culltest() throws Exception {
        has(out("culltest"), "VMCULLTEST on  avg=", "VMCULLTEST off avg=", "VMCULLTEST no-wall avg=");
    }

    @Test
    void shaderbench() throws Exception {
        String o = out("shaderbench");
        // Thirty view lines, with the last case repeated on the end view, shows the bench went
        // through its whole schedule.
        assertEquals(30, count(o, "VMBENCH view="));
        has(o, "VMBENCH view=end_side case=full_again", "VMBENCH done");
    }

    @Test
    void glowtest() throws Exception {
        String o = out("glowtest");
        assertEquals(12, count(o, "VMGLOW shot "));
        has(o, "VMGLOW pack enabled", "VMGLOW shot room_ores_on", "VMGLOW shot end_low_full", "VMGLOW done");
    }

    @Test
    void upscaletest() throws Exception {
        String o = out("upscaletest");
        assertEquals(8, count(o, "VMUP shot "));
        has(o, "VMUP shot fsr ", "VMUP shot native_again ", "VMUP done");
    }

    @Test
    void packtest() throws Exception {
        String o = out("packtest");
        // each pack is built and compiled (shaderc), then a frame applies its chain; the broken one falls back
        has(o, "[PackTest] packs [dim.glsl, zz_broken.glsl]",
                "[PackTest] OK   pack=<builtin> status=eingebaut chain=vulkanmods:shader",
                "[PackTest] OK   pack=dim.glsl status=dim (OpenGL-Bridge) chain=vmpack:pack",
                "[PackTest] OK   pack=zz_broken.glsl status=Fehler", "[PackTest] done, all OK");
    }

    @Test
    void smpbench() throws Exception {
        String o = out("smpbench");
        assertEquals(8, count(o, "VMSMP sp view="));
        has(o, "VMSMP sp view=terrain_n", "VMSMP sp view=crowd_w", "VMSMP done");
    }

    @Test
    void fpsbench() throws Exception {
        String o = out("fpsbench");
        // Ten view lines plus the summary line; with 0.5 s per view set in startAll, the run stays
        // well within the 90-second cap.
        assertEquals(10, count(o, "VMFPS view="));
        has(o, "VMFPS settled after ticks=", "VMFPS view=up fps=", "VMFPS summary horizontal_avg=");
    }
}
