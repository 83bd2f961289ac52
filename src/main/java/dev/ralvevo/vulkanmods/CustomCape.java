/*
 * Replaces the local player's cape with an image read from the game folder, and animates GIFs
 * frame by frame. tick polls the file, and when its stamp changes it clears the old state and
 * calls load. load decodes the frames (through readGif and toNative for GIFs), builds cumulative
 * frame end times and registers one DynamicTexture under a fresh id. apply puts that texture into
 * a PlayerSkin and, through animate, copies the frame due at the current time into the texture's
 * pixels. All state is static and shared by these calls, so clear must run before each reload to
 * release the previous texture and frames.
 */
package dev.ralvevo.vulkanmods;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import dev.ralvevo.vulkanmods.compat.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/** Legt ein lokales GIF/PNG-Cape (ralvevo/cape.gif|.png im Spielordner) auf den eigenen Spieler. */
public final class CustomCape {
    private CustomCape() {}

    private static final Path DIR = FabricLoader.getInstance().getGameDir().resolve("ralvevo");
    /**
     * Holds the path, modification time and size of the last seen file, or is empty when no file
     * exists; a change in any part triggers a reload.
     */
    private static String stamp = "";
    /**
     * Bumped on each load so every texture gets a new id instead of reusing the one just released.
     */
    private static int version;
    private static Identifier texId;
    private static DynamicTexture tex;
    private static ClientAsset.Texture asset;
    private static List<NativeImage> frames = List.of();
    /**
     * Cumulative end time in ms of each frame; the last entry is the length of one loop.
     */
    private static long[] ends = new long[0];
    /**
     * Index of the frame currently in the texture, so animate uploads only when the index changes.
     */
    private static int shown = -1;
    private static long start;
    private static int ticks;

    public static void tick() {
        // Only every 20th call does file work: calls with ticks 0, 20, 40 pass, and the rest
        // return here.
        if (ticks++ % 20 != 0) return;
        Minecraft mc = Minecraft.getInstance();
        // animiertes GIF bevorzugen, sonst PNG
        Path file = Files.exists(DIR.resolve("cape.gif")) ? DIR.resolve("cape.gif") : DIR.resolve("cape.png");
        String s;
        // Any I/O error while reading the attributes counts as no file.
        try { s = Files.exists(file) ? file + ":" + Files.getLastModifiedTime(file).toMillis() + ":" + Files.size(file) : ""; }
        catch (Exception e) { s = ""; }
        // A failed load leaves its stamp in place, so the same broken file is not retried until it
        // changes.
        if (s.equals(stamp)) return;
        stamp = s;
        clear(mc);
        if (s.isEmpty()) return;
        // If load throws, the second clear discards whatever load had already set up.
        try { load(mc, Files.readAllBytes(file)); }
        catch (Exception e) { LoggerFactory.getLogger("vulkanmods").warn("custom cape could not be loaded", e); clear(mc); }
    }

    public static PlayerSkin apply(PlayerSkin skin) {
        // Without a loaded cape the skin comes back unchanged; otherwise only the cape asset is
        // swapped, and body, elytra, model and secure flag are kept.
        if (asset == null) return skin;
        animate();
        return new PlayerSkin(skin.body(), asset, skin.elytra(), skin.model(), skin.secure());
    }

    private static void animate() {
        if (frames.size() < 2) return;
        // Example: with ends 100, 300, 400 and 1350 ms elapsed, t = 150; the loop passes frame 0
        // (150 >= 100) and stops at frame 1. Once all earlier ends are passed, the last frame is
        // taken without a check.
        long t = (System.currentTimeMillis() - start) % ends[ends.length - 1];
        int i = 0;
        while (i < ends.length - 1 && t >= ends[i]) i++;
        if (i == shown) return;
        shown = i;
        tex.getPixels().copyFrom(frames.get(i));
        tex.upload();
    }

    private static void load(Minecraft mc, byte[] bytes) throws Exception {
        List<NativeImage> imgs = new ArrayList<>();
        List<Long> delays = new ArrayList<>();
        // Detected by the leading GIF signature bytes; anything else goes to NativeImage.read as a
        // single frame.
        boolean gif = bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F';
        if (gif) {
            readGif(bytes, imgs, delays);
        } else {
            imgs.add(NativeImage.read(bytes));
            // One frame with a 1000 ms entry; animate skips single-frame capes, so this value only
            // fills ends.
            delays.add(1000L);
        }
        if (imgs.isEmpty()) throw new IllegalArgumentException("no frames");
        frames = imgs;
        ends = new long[imgs.size()];
        long acc = 0;
        for (int i = 0; i < ends.length; i++) ends[i] = (acc += delays.get(i));
        NativeImage first = imgs.get(0);
        // The texture gets its own copy of the first frame because the entries in frames are kept
        // for later copies and are closed by clear.
        NativeImage pixels = new NativeImage(first.getWidth(), first.getHeight(), false);
        pixels.copyFrom(first);
        texId = VulkanMods.id("capes/custom_" + (++version));
        tex = new DynamicTexture(() -> "vulkanmods custom cape", pixels);
        mc.getTextureManager().register(texId, tex);
        asset = new ClientAsset.ResourceTexture(texId, texId);
        shown = 0;
        start = System.currentTimeMillis();
    }

    private static void clear(Minecraft mc) {
        if (texId != null) mc.getTextureManager().release(texId);
        for (NativeImage f : frames) f.close();
        frames = List.of();
        texId = null;
        tex = null;
        asset = null;
    }

    private static void readGif(byte[] bytes, List<NativeImage> out, List<Long> delays) throws Exception {
        // Takes the first GIF reader that ImageIO offers; the finally block disposes it.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            reader.setInput(in, false);
            BufferedImage canvas = null;
            // Passing true lets the reader scan the whole stream to count the frames.
            int n = reader.getNumImages(true);
            for (int i = 0; i < n; i++) {
                BufferedImage frame = reader.read(i);
                IIOMetadata meta = reader.getImageMetadata(i);
                Node root = meta.getAsTree("javax_imageio_gif_image_1.0");
                int x = 0, y = 0;
                long delay = 100;
                String disposal = "none";
                for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c.getNodeName().equals("ImageDescriptor")) {
                        x = Integer.parseInt(attr(c, "imageLeftPosition", "0"));
                        y = Integer.parseInt(attr(c, "imageTopPosition", "0"));
                    } else if (c.getNodeName().equals("GraphicControlExtension")) {
                        // delayTime is in hundredths of a second: 5 becomes 50 ms, 0 becomes 20 ms
                        // through the lower bound, and a missing value falls back to 100 ms.
                        delay = Math.max(20, Long.parseLong(attr(c, "delayTime", "10")) * 10L);
                        disposal = attr(c, "disposalMethod", "none");
                    }
                }
                // Frames can be partial patches at an offset, so they are painted onto one
                // persistent canvas sized from the first image plus its offset; pixels of later
                // frames outside it are cut off.
                if (canvas == null) {
                    int w = reader.getWidth(0), h = reader.getHeight(0);
                    canvas = new BufferedImage(Math.max(w, frame.getWidth() + x), Math.max(h, frame.getHeight() + y), BufferedImage.TYPE_INT_ARGB);
                }
                Graphics2D g = canvas.createGraphics();
                g.drawImage(frame, x, y, null);
                g.dispose();
                // The snapshot is taken after drawing, so each frame holds everything painted onto
                // the canvas so far.
                out.add(toNative(canvas));
                delays.add(delay);
                // Clearing after the snapshot makes the area transparent only for the next frame;
                // other disposal values keep the drawn pixels.
                if (disposal.equals("restoreToBackgroundColor")) {
                    Graphics2D g2 = canvas.createGraphics();
                    g2.setComposite(AlphaComposite.Clear);
                    g2.fillRect(x, y, frame.getWidth(), frame.getHeight());
                    g2.dispose();
                }
            }
        } finally {
            reader.dispose();
        }
    }

    private static String attr(Node n, String name, String def) {
        Node a = n.getAttributes().getNamedItem(name);
        return a == null ? def : a.getNodeValue();
    }

    // BufferedImage pixelweise in ein NativeImage kopieren
    private static NativeImage toNative(BufferedImage img) {
        NativeImage n = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                n.setPixel(x, y, img.getRGB(x, y));
        return n;
    }
}
