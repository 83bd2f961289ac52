/*
 * Encodes a bottom-up RGBA readback into PNG bytes: rows are flipped, the alpha channel is
 * dropped, each row is Sub-filtered, and the image data is deflated at level 1 as a single IDAT
 * chunk. Each instance reuses its row buffer, Deflater and output stream, so an instance must not
 * be used by two threads at once.
 */
package dev.ralvevo.vulkanmods.clip;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Minimaler PNG-Encoder fuer einen gespiegelten RGBA-Readback. RGB bleibt
 * verlustfrei, Alpha entfaellt. Deflate bei Level 1 + Sub-Filter; die Zeilen
 * werden direkt aus dem Readback-Puffer gespeist.
 */
final class Png {
    private final Deflater deflater = new Deflater(1);
    private final byte[] tmp = new byte[65536];
    /**
     * Grows only, so frames of equal size reuse the same row buffer.
     */
    private byte[] raw = new byte[0];
    private final ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 20);

    byte[] encode(final byte[] rgba, final int w, final int h) {
        // For a 1920-wide frame each row takes 1 + 1920*3 = 5761 bytes.
        final int stride = 1 + w * 3; // Filterbyte + RGB, Alpha bewusst entfernt
        if (raw.length < stride * h) {
            raw = new byte[stride * h];
        }
        // Readback kommt unten-zuerst, PNG erwartet oben-zuerst.
        for (int y = 0; y < h; y++) {
            int src = (h - 1 - y) * w * 4;
            final int dst = y * stride;
            raw[dst] = 1; // Sub-Filter
            int pr = 0;
            int pg = 0;
            int pb = 0;
            for (int i = dst + 1, x = 0; x < w; x++, src += 4) {
                final int r = rgba[src] & 0xFF;
                final int g = rgba[src + 1] & 0xFF;
                final int b = rgba[src + 2] & 0xFF;
                // Sub filter: each byte is stored minus the same channel of the pixel to its left,
                // so pixels (10,20,30),(12,20,29) become 10,20,30,2,0,-1.
                raw[i++] = (byte) (r - pr);
                raw[i++] = (byte) (g - pg);
                raw[i++] = (byte) (b - pb);
                pr = r;
                pg = g;
                pb = b;
            }
        }
        out.reset();
        out.writeBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10});
        final ByteBuffer ihdr = ByteBuffer.allocate(13);
        // Width, height, 8 bits per channel, colour type 2 (RGB without alpha), then default
        // compression and filter methods and no interlacing.
        ihdr.putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk("IHDR", ihdr.array(), 13);
        deflater.reset();
        deflater.setInput(raw, 0, stride * h);
        deflater.finish();
        final ByteArrayOutputStream z = new ByteArrayOutputStream(stride * h / 3);
        while (!deflater.finished()) {
            final int n = deflater.deflate(tmp);
            z.write(tmp, 0, n);
        }
        final byte[] idat = z.toByteArray();
        chunk("IDAT", idat, idat.length);
        chunk("IEND", new byte[0], 0);
        return out.toByteArray();
    }

    /**
     * Writes one chunk as length, type, data and a CRC32 computed over the type and the data.
     */
    private void chunk(final String type, final byte[] data, final int len) {
        final byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(ByteBuffer.allocate(4).putInt(len).array());
        out.writeBytes(t);
        out.write(data, 0, len);
        final CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data, 0, len);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
