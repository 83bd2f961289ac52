// Stand-in for the game's com.mojang.blaze3d.platform.NativeImage: holds only what this project calls.
package com.mojang.blaze3d.platform;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import net.minecraft.util.ARGB;
import org.lwjgl.system.MemoryUtil;

/** RGBA pixels (R first in memory) in native memory; getPixel/setPixel speak ARGB ints. */
public class NativeImage implements AutoCloseable {
    /**
     * Only RGBA exists here; the game's NativeImage also has RGB and luminance formats.
     */
    public enum Format { RGBA }

    private final Format format;
    private final int width, height;
    private long pointer;
    private ByteBuffer pixels;

    public NativeImage(int width, int height, boolean clear) { this(Format.RGBA, width, height, clear); }

    public NativeImage(Format format, int width, int height, boolean clear) {
        this.format = format;
        this.width = width;
        this.height = height;
        long size = (long) width * height * 4;
        this.pointer = clear ? MemoryUtil.nmemCalloc(1, size) : MemoryUtil.nmemAlloc(size);
        this.pixels = MemoryUtil.memByteBuffer(pointer, (int) size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static NativeImage read(byte[] bytes) throws IOException { return read(new ByteArrayInputStream(bytes)); }

    /**
     * Decodes any image format ImageIO can read, while the game's NativeImage accepts only PNG
     * data and throws on anything else.
     */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage b = ImageIO.read(in);
        if (b == null) throw new IOException("Not a readable image");
        NativeImage img = new NativeImage(b.getWidth(), b.getHeight(), false);
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) img.setPixel(x, y, b.getRGB(x, y));
        return img;
    }

    public Format format() { return format; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public long getPointer() {
        check();
        return pointer;
    }

    public int getPixel(int x, int y) {
        int abgr = pixels.getInt(index(x, y));
        return abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF;
    }

    public void setPixel(int x, int y, int argb) {
        pixels.putInt(index(x, y), argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF);
    }

    public void copyFrom(NativeImage other) {
        check();
        MemoryUtil.memCopy(other.getPointer(), pointer, Math.min(pixels.capacity(), other.pixels.capacity()));
    }

    public Transparency computeTransparency(int x0, int y0, int w, int h) {
        boolean transparent = false, translucent = false;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                int a = ARGB.alpha(getPixel(x, y));
                if (a == 0) transparent = true;
                else if (a < 255) translucent = true;
            }
        }
        return new Transparency(transparent, translucent);
    }

    /** Copies the pixels row by row into an RGBA8 texture. */
    public void writeToGpuTexture(CommandEncoder encoder, GpuTexture texture) {
        check();
        int n = Math.min(texture.data().length, pixels.capacity());
        pixels.get(0, texture.data(), 0, n);
    }

    public byte[] asByteArray() throws IOException {
        BufferedImage b = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) b.setRGB(x, y, getPixel(x, y));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(b, "png", out);
        return out.toByteArray();
    }

    public void writeToFile(Path path) throws IOException { Files.write(path, asByteArray()); }

    private int index(int x, int y) {
        check();
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        return (y * width + x) * 4;
    }

    private void check() {
        if (pointer == 0) throw new IllegalStateException("Image is not allocated.");
    }

    @Override
    public void close() {
        if (pointer != 0) MemoryUtil.nmemFree(pointer);
        pointer = 0;
        pixels = null;
    }
}
