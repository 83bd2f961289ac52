/*
 * Encodes a synthetic RGBA frame with FastJpeg and decodes it with ImageIO, then checks that the
 * size survives, that the mean per-channel error stays under 6 of 255 at quality 85, and that
 * quality 40 gives fewer bytes than 85.
 */
package dev.ralvevo.vulkanmods.clip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class FastJpegTest {
    // 852x474: neither side a multiple of 16, so the encoder pads both ways
    private static final int W = 852, H = 474;

    // Gradient with flat blocks of colour at unaligned places.
    private static byte[] frame() {
        byte[] rgba = new byte[W * H * 4];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Red grows across, green grows down, and blue is 128 plus (x-y)/8, which stays
                // within 69..234; for example x=426, y=237 gives r=127, g=127, b=151.
                int r = x * 255 / W, g = y * 255 / H, b = 128 + (x - y) / 8;
                // The rectangle starts at x 101 and y 53, neither a multiple of 8, so its edges
                // cut through the encoder's blocks.
                if (x >= 101 && x < 301 && y >= 53 && y < 151) { r = 200; g = 30; b = 40; }
                if (x >= 700 && y >= 400) { r = 20; g = 40; b = 220; }
                int p = (y * W + x) * 4;
                rgba[p] = (byte) r; rgba[p + 1] = (byte) g; rgba[p + 2] = (byte) b; rgba[p + 3] = (byte) 255;
            }
        }
        return rgba;
    }

    @Test
    void decodesAtSizeWithSmallError() throws IOException {
        byte[] rgba = frame();
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(new FastJpeg().encode(rgba, W, H, 85)));
        assertEquals(W, img.getWidth());
        assertEquals(H, img.getHeight());
        long sum = 0;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int c = img.getRGB(x, y), p = (y * W + x) * 4;
                // k walks R, G, B: shifts of 16, 8 and 0 on the ARGB int are compared with bytes
                // p, p+1 and p+2; alpha is not compared.
                for (int k = 0; k < 3; k++) sum += Math.abs((c >> (16 - 8 * k) & 0xFF) - (rgba[p + k] & 0xFF));
            }
        }
        // The sum covers three channels of every pixel, so the mean is in 0..255 units.
        double mean = sum / (3.0 * W * H);
        assertTrue(mean < 6, "mean channel error " + mean);
    }

    @Test
    void lowerQualityIsSmaller() {
        byte[] rgba = frame();
        FastJpeg jpeg = new FastJpeg();
        assertTrue(jpeg.encode(rgba, W, H, 40).length < jpeg.encode(rgba, W, H, 85).length);
    }
}
