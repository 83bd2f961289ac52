/*
 * Runs a scripted self-test of the mini mods from the client tick: once the property is set and a
 * level and player exist, `tick` counts ticks and each listed tick number runs one step, such as
 * enabling a module, pressing a key, queuing a server-side change or checking the result of an
 * earlier step. Server changes go through the integrated server's `execute` queue, so their checks
 * always sit some ticks later. Each check goes through `log`, which prints it and folds its
 * outcome into the shared `ok` flag; the last step prints PASS or FAIL from that flag and stops
 * the game. Static fields carry state between steps: the start position for the freecam check and
 * the UUIDs of mobs spawned on the server thread, which later steps look up on the client.
 * `verifyLayers` rebuilds sampled frames of a recording from its side-car layers file and compares
 * them with the decoded frames, and `audioTracks` reads audio stream names from the AVI header.
 */
package dev.ralvevo.vulkanmods;

import dev.ralvevo.vulkanmods.clip.ClipAudio;
import dev.ralvevo.vulkanmods.clip.ClipFile;
import dev.ralvevo.vulkanmods.clip.ClipRecorder;
import dev.ralvevo.vulkanmods.clip.LosslessRecorder;
import dev.ralvevo.vulkanmods.gui.ClipViewerScreen;
import dev.ralvevo.vulkanmods.gui.ModMenuScreen;
import dev.ralvevo.vulkanmods.media.McMusic;
import dev.ralvevo.vulkanmods.media.MediaBridge;
import dev.ralvevo.vulkanmods.module.ChatSpam;
import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.MediaPlayer;
import dev.ralvevo.vulkanmods.module.MiniMods;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.ShieldTint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.system.MemoryUtil;

/**
 * Integration test for the mini mods, enabled with {@code -Dvulkanmods.minitest}. Spawns mobs, records clips and writes PNG
 * screenshots. Progress goes to stdout and the game stops with PASS or FAIL at the end.
 */
final class MiniModsTest {
    /**
     * Holds only static members, so no instance is ever made.
     */
    private MiniModsTest() {
    }

    /**
     * Counts only ticks that passed the guard in `tick`; the switch keys every step on this value,
     * and it is never reset.
     */
    private static int ticks;
    /**
     * Player X at tick 100, when freecam is switched on; tick 160 measures both camera and player
     * distance from it.
     */
    private static double px;
    private static double pz;
    /**
     * Starts true and is ANDed with every logged result, so a single failing check turns the final
     * result into FAIL.
     */
    private static boolean ok = true;
    /**
     * Set inside a server-thread lambda at tick 432 and read on the client thread by later steps;
     * it stays null until then, and the cleanup step skips null entries.
     */
    private static UUID aimed;
    private static UUID shielded;
    private static UUID pig;

    /**
     * Parses the layers file as little-endian: a 4-byte tag that is skipped, version, frame count,
     * two ints that are not used, the module count, then per module a short-prefixed id and a
     * short-prefixed name. A long stored 12 bytes before the end gives the offset of a table with
     * one 8-byte record offset per frame. Any exception, including a missing ImageIO reader or a
     * box outside the frame, ends in the catch and logs a failure.
     */
    private static void verifyLayers(File avi, boolean exact) {
        try {
            // The layers file is expected next to the recording under the same path, with ".avi"
            // swapped for ".layers".
            File lf = new File(avi.getPath().replace(".avi", ".layers"));
            if (!lf.exists()) {
                log("layers file missing: " + lf.getName(), false);
                return;
            }
            byte[] d = Files.readAllBytes(lf.toPath());
            ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
            // Skips the 4-byte tag at the start of the file.
            b.position(4);
            int version = b.getInt();
            int frames = b.getInt();
            b.getInt();
            b.getInt();
            int mods = b.getInt();
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < mods; i++) {
                // Each module entry starts with a short length followed by the id bytes, which are
                // decoded with the platform default charset.
                byte[] id = new byte[b.getShort()];
                b.get(id);
                names.append(new String(id)).append(' ');
                int nl = b.getShort();
                // The module name is skipped by moving the position past its length.
                b.position(b.position() + nl);
            }
            // Absolute read, so the position does not move; for a 1000-byte file the table offset
            // is read from bytes 988 to 995.
            long table = b.getLong(d.length - 12);
            try (ClipFile clip = ClipFile.open(avi.toPath())) {
                // Local counter of compared pixels; it shadows the field of the same name.
                long px = 0;
                long bad = 0;
                double sum = 0;
                int checked = 0;
                int withLayers = 0;
                // Every frame record is parsed, even frames that are not compared, so `withLayers`
                // counts over all frames and a corrupt record anywhere throws.
                for (int f = 0; f < frames; f++) {
                    // Jumps to the frame's record through the table; frame 3's offset is the long
                    // at table + 24.
                    b.position((int) b.getLong((int) table + f * 8));
                    int cnt = b.getInt();
                    if (cnt > 0) {
                        withLayers++;
                    }
                    int[][] box = new int[cnt][];
                    byte[][] lays = new byte[cnt][];
                    byte[][] unds = new byte[cnt][];
                    for (int k = 0; k < cnt; k++) {
                        // Each layer record is a skipped short, then x, y, width and height as
                        // shorts, a group byte, and two length-prefixed deflate blobs.
                        b.getShort();
                        int x = b.getShort();
                        int y = b.getShort();
                        int lw = b.getShort();
                        int lh = b.getShort();
                        int grp = b.get();
                        box[k] = new int[]{x, y, lw, lh, grp};
                        // An RGBA overlay and an RGB underlay per box; a 10x4 box inflates to 160
                        // and 120 bytes.
                        lays[k] = inflate(b, lw * lh * 4);
                        unds[k] = inflate(b, lw * lh * 3);
                    }
                    // Compares at most 25 frames, only those with layers and only every fifth
                    // frame (0, 5, 10, ...); skipped frames still count toward `withLayers`.
                    if (cnt == 0 || checked >= 25 || f % 5 != 0) {
                        continue;
                    }
                    // The frame is copied into a heap array and the direct buffer is released with
                    // memFree right away, so `buf` must not be used after that line.
                    ByteBuffer buf = clip.frameDirect(f);
                    byte[] fj = new byte[buf.remaining()];
                    buf.get(fj);
                    MemoryUtil.memFree(buf);
                    BufferedImage full = ImageIO.read(new ByteArrayInputStream(fj));
                    int W = full.getWidth();
                    int H = full.getHeight();
                    // Row-major packed ARGB, so pixel (x, y) sits at index y * W + x; `out` is a
                    // separate array, so `full` keeps the original decoded frame for the
                    // comparison.
                    int[] out = full.getRGB(0, 0, W, H, null, 0, W);
                    // stage 1: write every module's underlay into its box
                    boolean[] in = new boolean[W * H];
                    for (int k = 0; k < cnt; k++) {
                        int[] bx = box[k];
                        for (int yy = 0; yy < bx[3]; yy++) {
                            for (int xx = 0; xx < bx[2]; xx++) {
                                int u = (yy * bx[2] + xx) * 3;
                                // Assumes the box lies inside the frame; otherwise the index
                                // leaves the array and the whole check fails through the catch.
                                int at = (bx[1] + yy) * W + bx[0] + xx;
                                // Underlays are 3 bytes per pixel in R, G, B order and are written
                                // fully opaque; at xx = 2, yy = 1 in a box 10 wide, the bytes
                                // start at (1 * 10 + 2) * 3 = 36.
                                out[at] = 0xFF000000 | (unds[k][u] & 0xFF) << 16 | (unds[k][u + 1] & 0xFF) << 8 | (unds[k][u + 2] & 0xFF);
                                in[at] = true;
                            }
                        }
                    }
                    // stage 2: premultiplied overlay layers composited in group order
                    for (int g = 0; g < 8; g++) {
                        for (int k = 0; k < cnt; k++) {
                            int[] bx = box[k];
                            if (bx[4] != g) {
                                continue;
                            }
                            for (int yy = 0; yy < bx[3]; yy++) {
                                for (int xx = 0; xx < bx[2]; xx++) {
                                    int o = (yy * bx[2] + xx) * 4;
                                    int at = (bx[1] + yy) * W + bx[0] + xx;
                                    int la = lays[k][o + 3] & 0xFF;
                                    int r = 0;
                                    for (int c = 0; c < 3; c++) {
                                        // Premultiplied "over": the layer channel plus the
                                        // existing channel scaled by (255 - alpha), with +127
                                        // rounding the division. With layer red 100, alpha 128 and
                                        // existing red 200, this gives 100 + (200 * 127 + 127) /
                                        // 255 = 100 + 100 = 200. The shift 16 - 8c picks red,
                                        // green, then blue, and `r` collects them back in that
                                        // order.
                                        int v = (lays[k][o + c] & 0xFF) + ((out[at] >> (16 - 8 * c) & 0xFF) * (255 - la) + 127) / 255;
                                        // Clamps channels that overflow past 255 when the
                                        // premultiplied layer is brighter than its alpha allows.
                                        r = r << 8 | Math.min(255, v);
                                    }
                                    out[at] = 0xFF000000 | r;
                                }
                            }
                        }
                    }
                    checked++;
                    for (int i = 0; i < W * H; i++) {
                        if (!in[i]) {
                            continue;
                        }
                        // Compares the recomposited pixel with the untouched decoded frame.
                        double e = diff(out[i], full.getRGB(i % W, i / W));
                        sum += e;
                        px++;
                        if (e > 0) {
                            bad++;
                        }
                    }
                }
                String msg = String.format("layers v%d (%s): %d frames, %d with modules, %d frames recomposited, mean diff %.3f, %d/%d px differ",
                        version, names.toString().trim(), frames, withLayers, checked, sum / Math.max(1, px), bad, px);
                // exact checks require every recomposited pixel to match; otherwise
                // only the mean difference has to stay within a budget
                log(msg, version == 5 && frames == clip.frames && withLayers > 0 && checked > 0
                        && (exact ? bad == 0 : sum / Math.max(1, px) < 6.0));
            }
        } catch (Exception e) {
            log("layers check failed: " + e, false);
        }
    }

    /**
     * Reads an int length, then that many compressed bytes, leaving the buffer just past the blob,
     * and inflates into a zero-filled array of the expected size. If the stream ends early, the
     * rest stays zero. `end` releases the Inflater's native memory.
     */
    private static byte[] inflate(ByteBuffer b, int size) throws DataFormatException {
        byte[] z = new byte[b.getInt()];
        b.get(z);
        Inflater inf = new Inflater();
        inf.setInput(z);
        byte[] out = new byte[size];
        for (int got = 0; got < size && !inf.finished(); ) {
            got += inf.inflate(out, got, size - got);
        }
        inf.end();
        return out;
    }

    /**
     * Reads at most the first 128 KiB of the file. ISO-8859-1 maps each byte to one char, so
     * string indexes equal byte offsets. For every "strh" chunk whose type field (8 bytes on,
     * after the id and size) is "auds", the next "strn" chunk supplies a NUL-terminated UTF-8
     * name. The result is empty when no audio stream is found.
     */
    private static List<String> audioTracks(File avi) throws IOException {
        byte[] h = new byte[128 * 1024];
        try (FileInputStream in = new FileInputStream(avi)) {
            // Stops at end of file, so for a shorter file the rest of the array stays zero.
            in.readNBytes(h, 0, h.length);
        }
        List<String> out = new ArrayList<>();
        String s = new String(h, StandardCharsets.ISO_8859_1);
        // Advances past each match so the next search starts after it.
        for (int i = 0; (i = s.indexOf("strh", i)) >= 0; i += 4) {
            boolean aud = s.startsWith("auds", i + 8);
            int n = s.indexOf("strn", i);
            if (aud && n > 0) {
                out.add(new String(h, n + 8, s.indexOf(0, n + 8) - n - 8, StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /**
     * Mean absolute difference of the R, G and B channels, ignoring alpha, in the range 0 to 255;
     * 0xFF102030 against 0xFF0F2036 gives (1 + 0 + 6) / 3 = 2.33.
     */
    private static double diff(int p, int q) {
        return (Math.abs((p >> 16 & 0xFF) - (q >> 16 & 0xFF)) + Math.abs((p >> 8 & 0xFF) - (q >> 8 & 0xFF))
                + Math.abs((p & 0xFF) - (q & 0xFF))) / 3.0;
    }

    /**
     * Is called every client tick and does nothing unless the property is set and a level and
     * player exist. Ticks without a case do nothing, and the gaps between cases give the client
     * and server time to apply a change before it is checked. Each lambda for the server captures
     * a local copy of the player UUID and looks the player up again on the server thread.
     */
    static void tick(Minecraft mc) {
        if (!Boolean.getBoolean("vulkanmods.minitest") || mc.level == null || mc.player == null) {
            return;
        }
        ticks++;
        MiniMods.FreeCam cam = Modules.FREECAM;
        switch (ticks) {
            // Tick 40 enables clips and shield status, then switches the server to peaceful and
            // the player to spectator.
            case 40 -> {
                Modules.CLIPS.setEnabled(true);
                Modules.SHIELD_STATUS.setEnabled(true);
                // respawn a dead player so the test can run
                if (mc.player.isDeadOrDying()) {
                    mc.player.respawn();
                    mc.gui.setScreen(null);
                }
                IntegratedServer server = mc.getSingleplayerServer();
                UUID id = mc.player.getUUID();
                // Queued to the integrated server thread; it runs there later, not inside this
                // tick.
                server.execute(() -> {
                    server.setDifficulty(Difficulty.PEACEFUL, true);
                    ServerPlayer sp = server.getPlayerList().getPlayer(id);
                    sp.setGameMode(GameType.SPECTATOR);
                });
            }
            case 100 -> {
                cam.setActive(mc, true);
                px = mc.player.getX();
                pz = mc.player.getZ();
                // Holds the forward key for 60 ticks while freecam is active.
                mc.options.keyUp.setDown(true);
            }
            case 160 -> {
                mc.options.keyUp.setDown(false);
                Vec3 c = mc.gameRenderer.mainCamera().position();
                // Measures horizontal distance only, from the position stored at tick 100; the
                // camera must move more than 3 blocks while the player moves less than 0.2.
                double camMoved = Math.hypot(c.x - px, c.z - pz);
                double playerMoved = Math.hypot(mc.player.getX() - px, mc.player.getZ() - pz);
                log("freecam camera moved " + fmt(camMoved) + " blocks, player moved " + fmt(playerMoved),
                        camMoved > 3 && playerMoved < 0.2);
                // Writes the screenshot to the game directory at scale 1; the result message is
                // ignored.
                Screenshot.grab(mc.gameDirectory, "minitest_freecam.png", mc.gameRenderer.mainRenderTarget(), 1, m -> {
                });
            }
            case 170 -> {
                cam.setActive(mc, false);
                log("freecam off, camera type " + mc.options.getCameraType(), !cam.active);
            }
            case 210 -> {
                // VM_NOLAYERS turns off layer recording
                Modules.CLIPS.folder.set("clips_test");
                Modules.CLIPS.ui.set(true);
                // Layers are recorded unless the variable exists, whatever its value.
                Modules.CLIPS.layers.set(System.getenv("VM_NOLAYERS") == null);
            }
            // save a clip and start a lossless recording; the note sounds below
            // give both of them audio
            case 220 -> {
                // Saves the buffered clip first, then sets the lossless frame rate from VM_RECFPS
                // or "30" before starting the lossless recorder.
                ClipRecorder.save(mc);
                Modules.CLIPS.recFps.set(System.getenv("VM_RECFPS") != null ? System.getenv("VM_RECFPS") : "30");
                LosslessRecorder.toggle(mc);
                log("lossless recording started", LosslessRecorder.recording());
            }
            // Four note sounds ten ticks apart while the lossless recorder runs, so both files get
            // audio.
            case 225, 235, 245, 255 -> mc.getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING, 1f));
            // Stops the lossless recording 60 ticks after it started.
            case 280 -> LosslessRecorder.toggle(mc);
            case 300 -> {
                File dir = ClipRecorder.folder(mc).toFile();
                log("clip folder " + dir, dir.getName().equals("clips_test"));
                // Picks the newest clip_*.avi by modification time; listFiles returns null when
                // the folder does not exist, and `newest` then stays null.
                File[] f = dir.listFiles((d, n) -> n.startsWith("clip_") && n.endsWith(".avi"));
                File newest = null;
                if (f != null) {
                    for (File x : f) {
                        if (newest == null || x.lastModified() > newest.lastModified()) {
                            newest = x;
                        }
                    }
                }
                // Counts as fresh only if it was written within the last 60 seconds.
                boolean fresh = newest != null && System.currentTimeMillis() - newest.lastModified() < 60_000;
                System.out.println("[MiniTest] clip perf: " + ClipRecorder.perf());
                // recompositing the stored layers and underlays has to rebuild
                // the encoded frames
                if (newest != null) {
                    verifyLayers(newest, false);
                }
                // the clip must carry at least one audio track
                try {
                    if (newest != null) {
                        log("clip audio tracks " + audioTracks(newest), !audioTracks(newest).isEmpty());
                    }
                } catch (IOException e) {
                    log("clip audio " + e, false);
                }
                log("clip " + (newest != null ? newest.getName() + " " + newest.length() / 1024 + " KB" : "missing")
                        + "; " + ClipRecorder.status(), fresh && newest.length() > 10_000);
            }
            case 302 -> {
                // Same newest-file search, for the lossless rec_*.avi files.
                File[] r = ClipRecorder.folder(mc).toFile().listFiles((dd, n) -> n.startsWith("rec_") && n.endsWith(".avi"));
                File rec = null;
                if (r != null) {
                    for (File x : r) {
                        if (rec == null || x.lastModified() > rec.lastModified()) {
                            rec = x;
                        }
                    }
                }
                System.out.println("[MiniTest] " + LosslessRecorder.status() + "; " + ClipAudio.status());
                if (rec == null) {
                    log("lossless recording missing", false);
                } else {
                    try (ClipFile c = ClipFile.open(rec.toPath())) {
                        // the lossless recording needs frames and an audio track
                        log("lossless " + rec.getName() + " " + c.width + "x" + c.height + " " + c.frames + " frames "
                                        + String.format("%.1f fps", c.fps) + " " + rec.length() / 1024 + " KB, audio " + audioTracks(rec),
                                c.frames > 30 && !audioTracks(rec).isEmpty());
                    } catch (IOException e) {
                        log("lossless file unreadable: " + e, false);
                    }
                    // The lossless file must recomposite with no differing pixel at all.
                    verifyLayers(rec, true);
                }
            }
            // Creates the same flame particle with the toggle off, then on, and in selection mode
            // a flame and a rain particle; the check treats a null from createParticle as a hidden
            // particle.
            case 310 -> {
                MiniMods.ParticleToggle pt = Modules.PARTICLE_TOGGLE;
                pt.setEnabled(false);
                Particle shown = mc.particleEngine.createParticle(ParticleTypes.FLAME,
                        mc.player.getX(), mc.player.getY() + 1, mc.player.getZ(), 0, 0, 0);
                pt.setEnabled(true);
                Particle hidden = mc.particleEngine.createParticle(ParticleTypes.FLAME,
                        mc.player.getX(), mc.player.getY() + 1, mc.player.getZ(), 0, 0, 0);
                // selection mode: flames stay visible, rain is hidden
                pt.mode.set("Auswahl");
                Particle flameSel = mc.particleEngine.createParticle(ParticleTypes.FLAME,
                        mc.player.getX(), mc.player.getY() + 1, mc.player.getZ(), 0, 0, 0);
                Particle rainSel = mc.particleEngine.createParticle(ParticleTypes.RAIN,
                        mc.player.getX(), mc.player.getY() + 1, mc.player.getZ(), 0, 0, 0);
                // Restores the "Alle" mode and disables the toggle so later steps see particles
                // normally.
                pt.mode.set("Alle");
                pt.setEnabled(false);
                log("particles: off=" + (shown != null) + " all-hidden=" + (hidden == null)
                                + " selection flame shown=" + (flameSel != null) + " rain hidden=" + (rainSel == null),
                        shown != null && hidden == null && flameSel != null && rainSel == null);
            }
            case 320 -> {
                Modules.CLIPS.setEnabled(false);
                // Only prints the buffer status; this log always passes.
                log("clip buffer after off: " + ClipRecorder.status(), true);
                Modules.ARMOR_HUD.setEnabled(true);
                IntegratedServer server = mc.getSingleplayerServer();
                UUID id = mc.player.getUUID();
                // Survival with flight keeps the player in the air, and invulnerability keeps the
                // mobs spawned later from hurting them; onUpdateAbilities pushes the changed
                // abilities.
                server.execute(() -> {
                    ServerPlayer sp = server.getPlayerList().getPlayer(id);
                    sp.setGameMode(GameType.SURVIVAL);
                    sp.getAbilities().mayfly = true;
                    sp.getAbilities().flying = true;
                    sp.getAbilities().invulnerable = true;
                    sp.onUpdateAbilities();
                    sp.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
                    sp.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
                    ItemStack chest = new ItemStack(Items.IRON_CHESTPLATE);
                    chest.setDamageValue(chest.getMaxDamage() / 2);
                    sp.setItemSlot(EquipmentSlot.CHEST, chest);
                    ItemStack legs = new ItemStack(Items.DIAMOND_LEGGINGS);
                    // Leaves 8 percent durability on the leggings; a maximum of 500 gives 460
                    // damage, leaving 40.
                    legs.setDamageValue(legs.getMaxDamage() * 92 / 100);
                    sp.setItemSlot(EquipmentSlot.LEGS, legs);
                    sp.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.NETHERITE_BOOTS));
                });
            }
            case 360 -> {
                // green around the ready shield in the offhand
                int tint = Modules.SHIELD_STATUS.tintFor(mc.player.getOffhandItem());
                // Tints are packed RGB with -1 meaning no tint; a ready shield passes when green
                // (bits 8 to 15) exceeds red (bits 16 to 23).
                log("shield ready tint " + Integer.toHexString(tint), tint != -1 && (tint >> 8 & 0xFF) > (tint >> 16 & 0xFF));
                shot(mc, "minitest_shield_green.png");
            }
            case 365 -> { // put the player's own shield on cooldown, as if it was disabled
                IntegratedServer server = mc.getSingleplayerServer();
                UUID id = mc.player.getUUID();
                // A 400-tick server-side cooldown on the shield; tick 385 checks it 20 ticks
                // later, with red now above green.
                server.execute(() -> server.getPlayerList().getPlayer(id).getCooldowns()
                        .addCooldown(new ItemStack(Items.SHIELD), 400));
            }
            case 385 -> {
                int tint = Modules.SHIELD_STATUS.tintFor(mc.player.getOffhandItem());
                log("shield disabled tint " + Integer.toHexString(tint), tint != -1 && (tint >> 16 & 0xFF) > (tint >> 8 & 0xFF));
                shot(mc, "minitest_shield_red.png");
            }
            case 390 -> { // chat anti-spam and line count
                Features.Chat ch = Modules.CHAT;
                ch.setEnabled(true);
                ch.antiSpam.set(true);
                ch.spamMode.set("Zusammenfassen (x2)");
                ch.customLength.set(true);
                // Five lines per page; the check below reads this back through getLinesPerPage.
                ch.lines.set(5D);
                ChatComponent chat = mc.gui.hud.getChat();
                chat.addClientSystemMessage(Component.literal("Hallo zusammen"));
                chat.addClientSystemMessage(Component.literal("Kauf jetzt VIP! -50% auf alles"));
                // three near-identical lines have to be merged with a count
                chat.addClientSystemMessage(Component.literal("kauf jetzt vip!! -40 % auf alles"));
                chat.addClientSystemMessage(Component.literal("Kauf jetzt VIP -30% auf alles"));
                // Looks up the merged entry for the last variant with a similarity of 0.8 and a
                // window of 60000; the three VIP lines must share one entry with count 3.
                ChatSpam.Entry e = ChatSpam.find("Kauf jetzt VIP -30% auf alles", 0.8, 60_000);
                int lines = chat.getLinesPerPage();
                log("chat spam merged x" + (e != null ? e.count : 0) + ", lines per page " + lines,
                        e != null && e.count == 3 && lines == 5);
            }
            case 400 -> shot(mc, "minitest_chat.png");
            case 410 -> { // hide the chat
                Modules.CHAT.visible.set(false);
            }
            case 420 -> {
                // Passes when the module reports the chat as not shown after `visible` was cleared
                // at tick 410.
                log("chat hidden: shown=" + Modules.CHAT.chatShown(mc), !Modules.CHAT.chatShown(mc));
                shot(mc, "minitest_chat_hidden.png");
            }
            case 422 -> { // mod texts follow the game language
                String a = L.t("Rüstungs-HUD");
                String b = L.t("FreeCam: 2,5 Blöcke/s");
                String c = L.t("⚠ Hose 8%");
                System.out.println("[MiniTest] i18n " + mc.options.languageCode + ": " + a + " | " + b + " | " + c);
                // Passes only when the first text came back changed and the second no longer
                // contains "Blöcke"; the third text is only printed.
                log("game language texts", !a.equals("Rüstungs-HUD") && !b.contains("Blöcke"));
                // Opens the menu here so tick 425 can query its search.
                mc.gui.setScreen(new ModMenuScreen(null));
            }
            case 425 -> { // menu search finds modules by name and option text
                if (mc.gui.screen() instanceof ModMenuScreen menu) {
                    // Each pair is a search query and the module id that must appear in its
                    // results; a miss prints the full result list instead of "ok".
                    String[][] cases = {
                            {"armor", "armor_hud"}, {"shield", "shield_status"}, {"hitbox", "hitboxes"},
                            {"particles", "particle_toggle"}, {"durability", "armor_hud"},
                            {"Rüstung", "armor_hud"}, {"colors per entity", "hitboxes"}
                    };
                    boolean all = true;
                    StringBuilder sb = new StringBuilder();
                    for (String[] c : cases) {
                        List<String> ids = menu.debugSearchIds(c[0]);
                        boolean hit = ids.contains(c[1]);
                        all &= hit;
                        sb.append(c[0]).append("=").append(hit ? "ok" : ids).append(" ");
                    }
                    log("menu search: " + sb, all);
                    // Runs one more search and discards its result before the screenshot at tick
                    // 427.
                    menu.debugSearchIds("armor");
                } else {
                    log("menu search: menu not open", false);
                }
            }
            case 427 -> shot(mc, "minitest_menu_en.png");
            case 430 -> mc.gui.setScreen(null);
            case 432 -> { // mobs for the hitbox and shield-status checks
                IntegratedServer server = mc.getSingleplayerServer();
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    ServerPlayer sp = server.getPlayerList().getPlayer(id);
                    ServerLevel lvl = sp.level();
                    server.setDifficulty(Difficulty.EASY, true);
                    // one husk straight ahead, the shielded husk and the pig further
                    // out to the right and left of the view direction
                    double yaw = Math.toRadians(sp.getYRot());
                    // yaw 0 gives forward (0, 1), along +Z, and right (-1, 0), along -X.
                    double fx = -Math.sin(yaw), fz = Math.cos(yaw); // view
                    double rx = -fz, rz = fx;                        // right hand
                    // The aimed husk is 2.2 blocks ahead, the shielded husk 4 ahead and 2 to the
                    // right, and the pig 4 ahead and 2 to the left.
                    aimed = spawn(lvl, EntityTypes.HUSK, sp.getX() + fx * 2.2, sp.getY(), sp.getZ() + fz * 2.2, null);
                    shielded = spawn(lvl, EntityTypes.HUSK, sp.getX() + fx * 4.0 + rx * 2.0, sp.getY(),
                            sp.getZ() + fz * 4.0 + rz * 2.0, new ItemStack(Items.SHIELD));
                    pig = spawn(lvl, EntityTypes.PIG, sp.getX() + fx * 4.0 - rx * 2.0, sp.getY(),
                            sp.getZ() + fz * 4.0 - rz * 2.0, null);
                    // keep the position, tilt the view slightly downwards
                    sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), 12);
                });
            }
            case 445 -> { // an enemy's disabled shield gets the red tint too
                MiniMods.Hitboxes hb = Modules.HITBOXES;
                hb.setEnabled(true);
                // The client copy of the mob, or null if it is not yet in the client's entity
                // list.
                LivingEntity sh = (LivingEntity) find(mc, shielded);
                if (sh != null) {
                    ShieldTint.markDisabled(sh, 400);
                }
                // Asks with the husk and its main-hand shield; without the husk the tint is -1 and
                // the check fails.
                int tint = sh != null ? Modules.SHIELD_STATUS.tintFor(sh, sh.getMainHandItem()) : -1;
                log("enemy shield disabled tint " + Integer.toHexString(tint), tint != -1 && (tint >> 16 & 0xFF) > (tint >> 8 & 0xFF));
            }
            case 448 -> { // move the aimed husk two blocks in front of the player
                Vec3 pos = mc.player.position();
                double yaw = Math.toRadians(mc.player.getYRot());
                // Recomputes a point 2 blocks ahead on the client from the client yaw, then
                // teleports the husk there on the server in whichever level holds that UUID.
                double x = pos.x - Math.sin(yaw) * 2.0;
                double z = pos.z + Math.cos(yaw) * 2.0;
                double y = pos.y;
                IntegratedServer server = mc.getSingleplayerServer();
                // Copied to a local because the server-thread lambda reads it later.
                UUID u = aimed;
                server.execute(() -> {
                    for (ServerLevel lvl : server.getAllLevels()) {
                        Entity e = lvl.getEntity(u);
                        if (e != null) {
                            e.teleportTo(x, y, z);
                        }
                    }
                });
            }
            case 452 -> { // look at the centre of the husk
                Entity a = find(mc, aimed);
                if (a != null) {
                    // Aims the eyes at the bounding box centre so the crosshair lands on the husk.
                    mc.player.lookAt(EntityAnchorArgument.Anchor.EYES, a.getBoundingBox().getCenter());
                }
            }
            case 455 -> {
                MiniMods.Hitboxes h = Modules.HITBOXES;
                Entity a = find(mc, aimed);
                Entity pg = find(mc, pig);
                System.out.println("[MiniTest] aim debug: husk=" + (a != null ? a.position() + " dist " + fmt(a.distanceTo(mc.player))
                        : "null") + " player=" + mc.player.position() + " pitch " + fmt(mc.player.getXRot())
                        + " hit=" + mc.hitResult + " pick=" + mc.crosshairPickEntity + " mode=" + mc.gameMode.getPlayerMode()
                        + " screen=" + mc.gui.screen());
                log("hitboxes: aimed=" + (h.target(mc) == a && a != null) + " pig colour "
                                + Integer.toHexString(pg != null ? h.colorFor(pg) : 0),
                        a != null && h.target(mc) == a && pg != null && h.colorFor(pg) == h.passiveColor.get());
                shot(mc, "minitest_hitboxes.png");
            }
            case 458 -> mc.gui.setScreen(new ClipViewerScreen(null));
            // Starts playback in the viewer opened at tick 458; tick 470 checks it 8 ticks later.
            case 462 -> { // replay the recorded clip in the viewer
                if (mc.gui.screen() instanceof ClipViewerScreen v) {
                    v.debugPlay();
                }
            }
            case 470 -> {
                if (mc.gui.screen() instanceof ClipViewerScreen v) {
                    log("clip viewer: " + v.debugClipCount() + " clips, frame " + v.debugShownFrame()
                                    + ", at " + fmt(v.debugPosition()) + " s, playing " + v.debugPlaying(),
                            v.debugClipCount() > 0 && v.debugShownFrame() > 5 && v.debugPosition() > 0.3);
                } else {
                    log("clip viewer not open", false);
                }
                shot(mc, "minitest_clipviewer.png");
            }
            case 480 -> {
                mc.gui.setScreen(null);
                MediaPlayer p = Modules.MEDIA_PLAYER;
                // Uses the built-in playlist in order, with autoplay, so a track should be playing
                // by tick 560.
                p.source.set("Minecraft");
                p.shuffle.set(false);
                p.autoplay.set(true);
                p.setEnabled(true);
            }
            case 560 -> { // the Minecraft playlist has to be playing
                McMusic.Track tr = McMusic.currentTrack();
                log("media: " + McMusic.count() + " tracks, playing '" + (tr != null ? tr.name() + "' (" + tr.group() + ")" : "none"),
                        tr != null && McMusic.count() > 5 && McMusic.playing());
                shot(mc, "minitest_media.png");
                // raise the volume, then skip to the next track
                Modules.MEDIA_PLAYER.volume.set(20D);
                Modules.MEDIA_PLAYER.next(mc);
            }
            case 600 -> { // button path next, then pause
                McMusic.Track tr = McMusic.currentTrack();
                log("media next -> '" + (tr != null ? tr.name() : "none") + "'", tr != null && McMusic.playing());
                // Pauses; tick 610 checks the pause and toggles again, and tick 620 checks that
                // playback resumed.
                Modules.MEDIA_PLAYER.toggle(mc);
            }
            case 610 -> {
                log("media paused", McMusic.paused());
                Modules.MEDIA_PLAYER.toggle(mc);
            }
            case 620 -> { // switch to the system player
                log("media resumed", McMusic.playing());
                // Switching the source must start the media bridge and stop the built-in playlist,
                // which tick 700 checks.
                Modules.MEDIA_PLAYER.source.set("System");
            }
            case 700 -> { // the system source runs the media bridge
                log("media bridge running: " + MediaBridge.running() + ", state ok=" + MediaBridge.state().ok()
                        + ", error=" + MediaBridge.error(), MediaBridge.running());
                log("media minecraft playlist stopped after switching source", McMusic.currentTrack() == null);
                Modules.MEDIA_PLAYER.setEnabled(false);
                // Disabling the player must also stop the bridge.
                log("media bridge stopped when off", !MediaBridge.running());
            }
            case 710 -> {
                mc.gui.setScreen(null);
                // Clears the folder override set at tick 210.
                Modules.CLIPS.folder.set("");
                Modules.HITBOXES.setEnabled(false);
                IntegratedServer server = mc.getSingleplayerServer();
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    ServerPlayer sp = server.getPlayerList().getPlayer(id);
                    ServerLevel lvl = sp.level();
                    // Removes any of the three test mobs still in the player's level; null UUIDs
                    // are skipped.
                    for (UUID u : new UUID[]{aimed, shielded, pig}) {
                        Entity e = u != null ? lvl.getEntity(u) : null;
                        if (e != null) {
                            e.discard();
                        }
                    }
                    server.setDifficulty(Difficulty.PEACEFUL, true);
                    sp.getAbilities().invulnerable = false;
                    sp.setGameMode(GameType.SPECTATOR);
                });
                // Restores chat visibility before the chat module is turned off.
                Modules.CHAT.visible.set(true);
                Modules.CHAT.setEnabled(false);
                Modules.ARMOR_HUD.setEnabled(false);
                Modules.SHIELD_STATUS.setEnabled(false);
                // Prints the combined result of every check, then stops the client.
                System.out.println("[MiniTest] RESULT " + (ok ? "PASS" : "FAIL"));
                mc.stop();
            }
        }
    }

    /**
     * Must run on the server thread. Creates the mob through a command spawn request, places it
     * with yaw and pitch 0, turns off its AI so it stays still and marks it persistent so it does
     * not despawn. The optional item goes into the main hand, and the returned UUID is how
     * client-side steps find the mob again.
     */
    private static UUID spawn(ServerLevel lvl, EntityType<? extends Mob> type, double x, double y, double z, ItemStack hand) {
        Mob e = type.create(lvl, new EntitySpawnRequest(
                EntitySpawnReason.COMMAND, true));
        e.snapTo(x, y, z, 0, 0);
        e.setNoAi(true);
        e.setPersistenceRequired();
        if (hand != null) {
            e.setItemSlot(EquipmentSlot.MAINHAND, hand);
        }
        lvl.addFreshEntity(e);
        return e.getUUID();
    }

    /**
     * Linear search of the client's rendered entities; returns null when the entity is not present
     * on the client.
     */
    private static Entity find(Minecraft mc, UUID id) {
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e.getUUID().equals(id)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Saves the current main render target at scale 1 under the given name in the game directory;
     * the result message is ignored.
     */
    private static void shot(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, name, mc.gameRenderer.mainRenderTarget(), 1, m -> {
        });
    }

    /**
     * Two decimals in the default locale, so the decimal separator follows it.
     */
    private static String fmt(double d) {
        return String.format("%.2f", d);
    }

    /**
     * Prints a fixed-width ok or FAIL tag so the lines line up in stdout.
     */
    private static void log(String s, boolean pass) {
        ok &= pass;
        System.out.println("[MiniTest] " + (pass ? "ok   " : "FAIL ") + s);
    }
}
