/*
 * Drives the skin and cape features end to end against a started example game host and a local
 * AccountServer set up for the signed-in user. The host and server are started once in @BeforeAll
 * and stopped in @AfterAll, so every test reads and changes the same self account. Each test
 * asserts only the state it sets itself. Skins are built as single-colour PNGs and compared by
 * their SHA-256 hex, the form the server's skin field holds. Asynchronous work is awaited with
 * get() on returned futures or polled with waitFor.
 */
package dev.ralvevo.vulkanmods.skin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.ralvevo.vulkanmods.CustomCape;
import dev.ralvevo.vulkanmods.gui.SkinScreen;

import host.ExampleHost;
import host.accounts.AccountServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkinServiceTest {
    @TempDir static Path tmp;
    static Minecraft mc;
    static AccountServer server;
    static UUID self;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(tmp.resolve("a/game"));
        self = mc.getUser().getProfileId();
        server = new AccountServer(self, mc.getUser().getName());
        server.start(0);
        server.use();
    }

    @AfterAll
    static void stop() { server.stop(); }

    /**
     * Every pixel gets rgb with the alpha byte forced to opaque, e.g. 0x3366CC becomes 0xFF3366CC.
     */
    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0xFF000000 | rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * Lower-case hex of the SHA-256 digest, matched against the skin field that the server keeps
     * for an account.
     */
    static String hash(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    static void click(SkinScreen s, int x, int y) {
        ExampleHost.tick(mc);
        s.mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(1, 0)), false);
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about 5 seconds, and stops early once the condition
     * holds; the final assert fails the test if it never did.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void screenUploadsLibrarySkinAsSlim() throws Exception {
        byte[] skin = png(64, 64, 0x3366CC);
        Files.createDirectories(SkinScreen.libraryDir());
        Files.write(SkinScreen.libraryDir().resolve("blue.png"), skin);
        SkinScreen s = new SkinScreen(null);
        mc.gui.setScreen(s);
        // Recomputes the screen's centred panel: at most 460 by 280 and at least 12 px from every
        // edge. E.g. a 854x480 screen gives a 460x280 panel at (197,100). The click offsets below
        // depend on this layout.
        int pw = Math.min(s.width - 24, 460), ph = Math.min(s.height - 24, 280);
        int px = (s.width - pw) / 2, py = (s.height - ph) / 2;
        click(s, px + 175, py + 40);          // first library tile
        click(s, px + 100, py + 90);          // "Slim"
        click(s, px + pw - 50, py + ph - 20); // "Anwenden"
        String want = hash(skin);
        // Applying uploads in the background, so the test polls until the server holds the
        // uploaded file's hash.
        waitFor(() -> want.equals(server.account(self).skin));
        assertTrue(server.account(self).slim);
        mc.gui.setScreen(null);
    }

    @Test
    void officialCapeOnAndOff() throws Exception {
        // This is the only cape on the account and starts inactive, so index 0 is it in every
        // listing below.
        server.addCape(self, "c1", "Migrator", png(64, 32, 0xAA2222));
        var cape = SkinService.officialCapes().get().get(0);
        assertFalse(cape.active());
        // get() waits for each change to reach the server before the cape list is read again;
        // passing null clears the active cape.
        SkinService.setOfficialCape(cape).get();
        assertTrue(SkinService.officialCapes().get().get(0).active());
        SkinService.setOfficialCape(null).get();
        assertFalse(SkinService.officialCapes().get().get(0).active());
    }

    @Test
    void copiesNamedPlayersSkin() throws Exception {
        UUID alex = UUID.randomUUID();
        byte[] skin = png(64, 64, 0x22AA44);
        // The account is named Alex but looked up as alex, so the name lookup must ignore case.
        server.account(alex, "Alex");
        server.skin(alex, skin, true);
        SkinService.copyFromPlayer("alex").get();
        assertEquals(hash(skin), server.account(self).skin);
        assertTrue(server.account(self).slim);
        // The status text is compared literally, so changing its wording breaks this test.
        assertEquals("Skin von Alex übernommen.", SkinService.status);
    }

    @Test
    void unknownPlayerFailsWithStatus() {
        // The lookup's future fails, so get() throws, and status and statusError stay set for the
        // screen to show.
        assertThrows(Exception.class, () -> SkinService.copyFromPlayer("Niemand").get());
        assertEquals("Spieler Niemand nicht gefunden.", SkinService.status);
        assertTrue(SkinService.statusError);
    }

    @Test
    void customCapeFileReachesCustomCape() throws Exception {
        // Custom capes live in a folder derived from the skin library folder, and the chosen
        // file's name is written to active.txt there.
        Path dir = SkinService.capesDir(SkinScreen.libraryDir());
        Files.createDirectories(dir);
        Path file = Files.write(dir.resolve("mine.png"), png(64, 32, 0x8844FF));
        PlayerSkin base = DefaultPlayerSkin.get(self);
        SkinService.setCustomCape(file);
        // CustomCape picks up the new choice only while it is ticked, so it gets 20 ticks before
        // apply is checked.
        for (int i = 0; i < 20; i++) CustomCape.tick();
        assertNotNull(CustomCape.apply(base).cape());
        assertEquals("mine.png", Files.readString(dir.resolve("active.txt")));
        SkinService.setCustomCape(null);
        for (int i = 0; i < 20; i++) CustomCape.tick();
        assertNull(SkinService.activeCustomCape());
        // With no custom cape chosen, apply must leave the base skin's cape unchanged.
        assertEquals(base.cape(), CustomCape.apply(base).cape());
    }

    @Test
    void liveSyncReplacesChangedSkin() throws Exception {
        UUID steve = UUID.randomUUID();
        server.account(steve, "Steve");
        // Ticking with no level resets the sync, so this test starts without players recorded by
        // earlier ticks.
        SkinService.tick(mc, true); // no world: starts over
        mc.level = new ClientLevel();
        mc.connection = new ClientPacketListener(mc.level);
        PlayerInfo info = new PlayerInfo(new GameProfile(steve, "Steve"), 0);
        mc.connection.getOnlinePlayers().add(info);
        try {
            for (int i = 0; i < 100; i++) SkinService.tick(mc, true); // first pass: only recorded
            // The pause lets the first round's lookups finish before the server's skin changes, so
            // the later change is seen as new.
            Thread.sleep(500);
            server.skin(steve, png(64, 64, 0xCC8800), true);
            // The extra ticks let the sync look again and notice the new skin. Because the skin
            // was stored as slim on the server, it must arrive with the SLIM model.
            for (int i = 0; i < 1200; i++) SkinService.tick(mc, true);
            // PlayerInfoSkinMixin hands the replaced skin to the game.
            waitFor(() -> info.getSkin().model() == PlayerModelType.SLIM);
        } finally {
            // Dropping the world and ticking once more resets the sync, so later tests do not
            // inherit Steve or this level.
            mc.level = null;
            mc.connection = null;
            SkinService.tick(mc, true);
        }
    }
}
