/*
 * Starts a local Modrinth server and an in-process game host once for the whole class. Tests then
 * drive ContentScreen with simulated clicks at fixed GUI coordinates, or call Modrinth.install
 * directly on a folder. Each test registers its projects and versions on the shared server before
 * searching, because search and install both ask that server. close() clears the screen and leaves
 * any world after every test, so the next one starts from the same client state.
 * reloadModsWaitsForANewMod instead runs this class's main in a child JVM.
 */
package dev.ralvevo.vulkanmods.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvevo.vulkanmods.gui.ContentScreen;
import dev.ralvevo.vulkanmods.gui.TextFrame;
import dev.ralvevo.vulkanmods.module.Modules;

import host.ExampleHost;
import host.modrinth.ModrinthServer;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Downloads (J71): Modrinth search and install through the local Modrinth stand-in. */
class ContentTest {
    /**
     * Static so one folder outlives all tests; the game folder and the folders of the direct
     * install tests are made under it.
     */
    @TempDir static Path tmp;
    static Minecraft mc;
    static ModrinthServer modrinth;
    /**
     * Passed both to the server's version entries and to Modrinth.install, so the version the
     * tests register is the one the client asks for.
     */
    static final String V = SharedConstants.getCurrentVersion().name();

    @BeforeAll
    static void start() throws Exception {
        modrinth = new ModrinthServer();
        modrinth.start(0);
        // The server is started and selected before the host starts, so the game only comes up
        // once the server is in place.
        modrinth.use();
        mc = ExampleHost.start(tmp.resolve("game"));
    }

    @AfterAll
    static void stop() { modrinth.stop(); }

    @AfterEach
    void close() {
        // Leaving the world matters after datapackGoesIntoTheOpenWorldAndIsReloaded, which loads
        // one; the other tests open screens from the menu state.
        mc.gui.setScreen(null);
        mc.disconnectWithSavingScreen();
    }

    static void click(int x, int y) {
        // Ticks once before each click, so a screen just opened by an action has been through a
        // tick before it gets input.
        ExampleHost.tick(mc);
        mc.gui.screen().mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(1, 0)), false);
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Polls at most 100 times, 50 ms apart (about 5 s), then asserts once more, so a timeout
        // fails instead of passing silently.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    /** Opens the screen from its action, picks the kind (its tab at x) and installs the first result. */
    static void installFirst(int kindX) throws Exception {
        Modules.CONTENT.action.run();
        ContentScreen cs = (ContentScreen) mc.gui.screen();
        click(kindX, 30);
        // The regex needs loading=false and a result count whose first digit is 1 to 9, so a
        // running search or zero results keep the loop waiting.
        waitFor(() -> cs.debugState().matches(".* loading=false results=[1-9].*"));
        click(350, 99); // "Installieren" of the first row
    }

    /** A game started by the launcher (RALVEVO_RELAUNCH=1): the Mods tab with nothing installed, a click on "Mods neu laden". */
    public static void main(String[] a) throws Exception {
        // Runs in the child JVM started by reloadModsWaitsForANewMod; a[0] is the game folder it
        // passes.
        mc = ExampleHost.start(Path.of(a[0]));
        Modules.CONTENT.action.run();
        click(385, 30); // the "Mods" tab
        click(280, 212); // "Mods neu laden"
        // Exits with 0 only when both clicks returned without throwing; the parent test asserts
        // that exit value.
        System.exit(0);
    }

    @Test
    void reloadModsWaitsForANewMod() throws Exception {
        Path game = tmp.resolve("launched");
        // The child uses this JVM's own java command, plus its -javaagent arguments so the same
        // agent is loaded there too.
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow()));
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (arg.startsWith("-javaagent:")) cmd.add(arg);
        cmd.addAll(List.of("-Dvulkanmods.api.modrinth=" + System.getProperty("vulkanmods.api.modrinth"),
                "-cp", System.getProperty("java.class.path"), ContentTest.class.getName(), game.toString()));
        ProcessBuilder pb = new ProcessBuilder(cmd).inheritIO();
        // The child runs as if started by the launcher, and the test then requires that no
        // ralvevo/relaunch.json is left in its game folder.
        pb.environment().put("RALVEVO_RELAUNCH", "1");
        Process p = pb.start();
        // waitFor returns false after 60 s, which fails here rather than hanging the build.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertFalse(Files.exists(game.resolve("ralvevo/relaunch.json")));
    }

    @Test
    void resourcePackIsInstalledAndActivated() throws Exception {
        // The exact bytes are compared after install, so the file has to arrive unchanged.
        byte[] zip = {'P', 'K', 3, 4, 1};
        var p = modrinth.add("rp1", "resourcepack", "Sanftes Licht", "Weiche Texturen", 1000);
        modrinth.version(p, V, "minecraft", "sanftes-licht.zip", zip);
        installFirst(245);
        // An installed resource pack also has to be selected, where it appears as "file/" plus its
        // file name.
        waitFor(() -> mc.resourcePackRepository.getSelectedIds().contains("file/sanftes-licht.zip"));
        assertArrayEquals(zip, Files.readAllBytes(mc.getResourcePackDirectory().resolve("sanftes-licht.zip")));
    }

    @Test
    void datapackGoesIntoTheOpenWorldAndIsReloaded() throws Exception {
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        // Taken before the install so the lambda keeps checking the integrated server of this
        // world.
        var server = mc.getSingleplayerServer();
        var p = modrinth.add("dp1", "datapack", "Mehr Erze", "Erze überall", 1000);
        modrinth.version(p, V, "datapack", "mehr-erze.zip", new byte[]{1, 2, 3});
        installFirst(329);
        waitFor(() -> server.getPackRepository().getSelectedIds().contains("file/mehr-erze.zip"));
        assertTrue(Files.exists(server.getWorldPath(LevelResource.DATAPACK_DIR).resolve("mehr-erze.zip")));
    }

    @Test
    void modComesWithRequiredDependenciesOnce() throws Exception {
        var lib = modrinth.add("lib", "mod", "Kern Lib", "Bibliothek", 1, "fabric");
        modrinth.version(lib, V, "fabric", "kern-lib-1.0.jar", new byte[]{7});
        var a = modrinth.add("a", "mod", "Schnell", "Mehr FPS", 1, "fabric");
        modrinth.version(a, V, "fabric", "schnell-2.0.jar", new byte[]{8}, "lib");
        var b = modrinth.add("b", "mod", "Leise", "Weniger Lärm", 1, "fabric");
        modrinth.version(b, V, "fabric", "leise-1.0.jar", new byte[]{9}, "lib");
        Path mods = Files.createDirectories(tmp.resolve("mods"));
        // an add-on whose name begins with the dependency's slug is not the dependency
        Files.write(mods.resolve("kern-lib-extra-1.0.jar"), new byte[]{5});
        // The requested mod comes first in the result, then its dependency; kern-lib-extra-1.0.jar
        // does not count as lib being present, so kern-lib-1.0.jar is downloaded.
        assertEquals(List.of("schnell-2.0.jar", "kern-lib-1.0.jar"), Modrinth.install(Modrinth.Kind.MOD, "a", V, mods).get());
        // the dependency is in the folder already
        assertEquals(List.of("leise-1.0.jar"), Modrinth.install(Modrinth.Kind.MOD, "b", V, mods).get());
    }

    @Test
    void wrongChecksumLeavesNoFile() throws Exception {
        var p = modrinth.add("bad", "resourcepack", "Kaputt", "Falsche Prüfsumme", 1);
        modrinth.version(p, V, "minecraft", "kaputt.zip", new byte[]{1});
        // Set after the version is registered, so the checksum the server lists no longer belongs
        // to the bytes it serves.
        p.sha1 = "0000000000000000000000000000000000000000";
        Path dir = tmp.resolve("bad");
        var e = org.junit.jupiter.api.Assertions.assertThrows(ExecutionException.class,
                () -> Modrinth.install(Modrinth.Kind.RESOURCEPACK, "bad", V, dir).get());
        assertEquals("Prüfsumme stimmt nicht", e.getCause().getMessage());
        // Files.list throws if the folder is missing, so this also requires that install created
        // the folder while leaving nothing in it.
        try (var files = Files.list(dir)) { assertFalse(files.findAny().isPresent()); }
    }

    @Test
    void failedInstallTellsWhyInEnglish() throws Exception {
        // Switched before the install so the failure text comes out in English, unlike the German
        // message checked in wrongChecksumLeavesNoFile.
        mc.options.languageCode = "en_us";
        var p = modrinth.add("badmod", "mod", "Kaputte Mod", "Falsche Prüfsumme", 1_000_000, "fabric");
        modrinth.version(p, V, "fabric", "kaputt-1.0.jar", new byte[]{1});
        p.sha1 = "0000000000000000000000000000000000000000";
        installFirst(385);
        ContentScreen cs = (ContentScreen) mc.gui.screen();
        // "badmod=!" in the debug state marks the failed install of that project.
        waitFor(() -> cs.debugState().contains("badmod=!"));
        TextFrame f = new TextFrame();
        cs.extractRenderState(f, 0, 0, 0);
        assertTrue(f.strings().contains("Kaputte Mod: Checksum does not match"), f.strings().toString());
    }
}
