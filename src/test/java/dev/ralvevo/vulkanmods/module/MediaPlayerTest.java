package dev.ralvevo.vulkanmods.module;

import static dev.ralvevo.vulkanmods.module.TextRec.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvevo.vulkanmods.media.McMusic;
import dev.ralvevo.vulkanmods.media.MediaBridge;

import host.ExampleHost;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The media player: Minecraft's music as a playlist, and the system source off Windows. */
class MediaPlayerTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        event("music.game", "music/game/calm1", "music/game/hal2");
        event("music.creative", "music/game/creative/creative1");
    }

    private static void event(String id, String... sounds) {
        var ev = new WeighedSoundEvents();
        for (String s : sounds) ev.addSound(new Sound(Identifier.withDefaultNamespace(s), 1));
        mc.getSoundManager().register(Identifier.withDefaultNamespace(id), ev);
    }

    private static void press(MediaPlayer mp, String label) {
        mp.buttons().stream().filter(b -> b.label().equals(label)).findFirst().orElseThrow().action().run();
    }

    @Test
    void minecraftPlaylistPlaysSkipsAndPauses() {
        int[] menuStarts = {0}; // the game's music manager starts the menu music (no world here)
        mc.getSoundManager().register(Identifier.withDefaultNamespace("music.menu"), new WeighedSoundEvents() {
            @Override public Sound getSound() { menuStarts[0]++; return super.getSound(); }
        });
        var mp = Modules.MEDIA_PLAYER;
        mp.source.set("Minecraft");
        mp.playlist.set("Overworld");
        mp.shuffle.set(false);
        mp.setEnabled(true);
        ExampleHost.tick(mc);
        ExampleHost.tick(mc);
        assertEquals(0, menuStarts[0]); // held back while the playlist plays
        assertEquals(List.of("Minecraft", "Overworld"), TextRec.draw(mp).texts.subList(1, 3));
        press(mp, "Weiter");
        assertEquals("2 Titel in der Playlist, jetzt: Living Mice.", mp.statusLine().get());
        press(mp, "Abspielen / Pause");
        assertEquals(List.of("Living Mice", "II Overworld"), TextRec.draw(mp).texts.subList(1, 3));
        mp.setEnabled(false);
        assertNull(McMusic.currentTrack());
        assertFalse(McMusic.playing());
    }

    @Test
    void playlistListsTheGamesMusicFromTheStartAndIsRebuiltAfterASoundReload() {
        Modules.MEDIA_PLAYER.playlist.set("Schallplatten");
        int discs = McMusic.count();
        assertTrue(discs > 0);
        event("music_disc.pigstep", "records/pigstep");
        mc.reloadResourcePacks();
        assertEquals(discs + 1, McMusic.count());
    }

    @Test
    void bridgeScriptShipsAndHandlesEveryCommandSent() throws Exception {
        String script;
        try (InputStream in = MediaBridge.class.getResourceAsStream("/vulkanmods/media_bridge.ps1")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Set<String> sent = new TreeSet<>();
        try (var files = Files.walk(Path.of("src/main/java"))) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                Matcher m = Pattern.compile("MediaBridge\\.send\\(\"(\\w+)\"\\)").matcher(Files.readString(f));
                while (m.find()) sent.add(m.group(1));
            }
        }
        assertFalse(sent.isEmpty());
        for (String c : sent) assertTrue(script.contains("'" + c + "' {"), c);
    }

    @Test
    void systemSourceNeedsWindows() {
        var mp = Modules.MEDIA_PLAYER;
        mp.source.set("System");
        mp.setEnabled(true);
        ExampleHost.tick(mc);
        assertTrue(mp.statusLine().get().startsWith("Die System-Quelle gibt es nur unter Windows."));
        assertNull(text(mp));
        mp.setEnabled(false);
    }
}
