/*
 * Turns one RGBA frame into a complete baseline JPEG byte array. encode checks the frame and
 * rebuilds the scaled quantisation tables when the quality changes. It then writes the headers and
 * walks the image one MCU strip at a time. A strip method converts up to 16 rows to level-shifted
 * Y, Cb and Cr. block runs the separable DCT, quantises in zigzag order and queues the block's
 * Huffman codes, and put packs those codes into the output with byte stuffing. The static
 * initialiser builds the zigzag map and the four canonical code tables once. Each instance holds
 * its own strip buffers, bit accumulator, write position and output buffer.
 */
package dev.ralvevo.vulkanmods.clip;

import java.util.Arrays;

/**
 * Baseline JPEG encoder for one RGBA frame (rows top-down, alpha ignored).
 * YCbCr, 4:2:0 below quality 90 and 4:4:4 from 90 up; the standard tables of
 * Annex K, scaled by quality, are written into every stream.
 *
 * Not thread-safe: the strip, block and output buffers are reused across calls.
 */
public final class FastJpeg {
    // Annex K.1 / K.2 quantisation tables, natural order
    private static final int[] LUMA_Q = {
            16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
            14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
            18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
            49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99};
    private static final int[] CHROMA_Q = new int[64];
    // Annex K.3 - K.6 Huffman tables: code counts per length 1..16, then the
    // symbols of the short codes; the 16-bit codes take all remaining AC
    // symbols in ascending order (see acValues).
    private static final int[] DC_L_BITS = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] DC_C_BITS = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
    private static final int[] DC_VALS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static final int[] AC_L_BITS = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 125};
    private static final int[] AC_C_BITS = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 119};
    /**
     * The 37 listed symbols plus the 125 that acValues appends make 162, the sum of AC_L_BITS.
     */
    private static final int[] AC_L_VALS = acValues(
            0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
            0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
            0x24, 0x33, 0x62, 0x72, 0x82);
    /**
     * The 43 listed symbols plus the 119 appended make 162, the sum of AC_C_BITS.
     */
    private static final int[] AC_C_VALS = acValues(
            0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
            0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
            0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1);
    // code and length per symbol: [0] DC luma, [1] AC luma, [2] DC chroma, [3] AC chroma
    private static final int[][] CODE = new int[4][256], LEN = new int[4][256];
    // ZZ[k] = natural index of zigzag position k
    private static final int[] ZZ = new int[64];
    // cos(k*pi/16)
    private static final float C1 = cos(1), C2 = cos(2), C3 = cos(3), C4 = cos(4), C5 = cos(5), C6 = cos(6), C7 = cos(7);

    static {
        // K.2 is 99 except for the upper-left corner
        Arrays.fill(CHROMA_Q, 99);
        int[] c = {17, 18, 24, 47, 18, 21, 26, 66, 24, 26, 56, 99, 47, 66, 99, 99};
        // i walks the 4x4 corner row by row: i >> 2 is the row and i & 3 the column, so i = 5
        // lands on natural index 9.
        for (int i = 0; i < 16; i++) CHROMA_Q[(i >> 2) * 8 + (i & 3)] = c[i];
        for (int k = 0, s = 0; s < 15; s++) {   // diagonal s: even runs up, odd runs down
            int lo = Math.max(0, s - 7), hi = Math.min(s, 7);
            for (int i = lo; i <= hi; i++) {
                // Even diagonals list rows from hi down to lo, odd ones from lo up, and the column
                // is s - row. For s = 2 the rows are 2, 1, 0, so ZZ[3..5] = 16, 9, 2.
                int row = (s & 1) == 0 ? hi - (i - lo) : i;
                ZZ[k++] = row * 8 + s - row;
            }
        }
        // Table t holds DC codes and t + 1 the matching AC codes, which is how block reaches both
        // from one index.
        huff(0, DC_L_BITS, DC_VALS); huff(1, AC_L_BITS, AC_L_VALS);
        huff(2, DC_C_BITS, DC_VALS); huff(3, AC_C_BITS, AC_C_VALS);
    }

    private static float cos(int k) { return (float) Math.cos(k * Math.PI / 16); }

    /**
     * Pads the listed symbols to all 162 AC symbols (16 runs x 10 sizes, plus 0x00 and 0xF0). Each
     * symbol not already listed is appended once, in ascending order.
     */
    private static int[] acValues(int... head) {
        int[] v = Arrays.copyOf(head, 162);
        boolean[] used = new boolean[256];
        for (int s : head) used[s] = true;
        int n = head.length;
        for (int s = 0; s < 256; s++) {
            int size = s & 15;
            boolean ok = s == 0 || s == 0xF0 || size >= 1 && size <= 10;
            if (ok && !used[s]) v[n++] = s;
        }
        return v;
    }

    // Canonical codes (Annex C): consecutive within a length, shifted left between lengths.
    private static void huff(int t, int[] bits, int[] vals) {
        // Example with DC_L_BITS: length 1 has no codes, so code is 0 at length 2 and symbol 0
        // gets 00; code then becomes 1, shifted to 2, so symbols 1 to 5 get the 3-bit codes 010 to
        // 110.
        for (int len = 1, code = 0, k = 0; len <= 16; len++, code <<= 1) {
            for (int i = 0; i < bits[len - 1]; i++, code++, k++) {
                CODE[t][vals[k]] = code;
                LEN[t][vals[k]] = len;
            }
        }
    }

    /**
     * Scaled tables in natural order; header writes them out through ZZ, while block reads the f
     * factors by natural index.
     */
    private final int[] qLuma = new int[64], qChroma = new int[64];
    // 1 / (4 * q): the DCT's 1/4 and the quantiser in one factor, natural order
    private final float[] fLuma = new float[64], fChroma = new float[64];
    /**
     * -1 matches no clamped quality, so the first encode always builds the tables.
     */
    private int lastQuality = -1;
    /**
     * Strip buffers grow to the largest padded width seen and are never shrunk; colOff holds each
     * padded column's byte offset within a row.
     */
    private float[] ys = new float[0], cbs = new float[0], crs = new float[0];
    private int[] colOff = new int[0];
    /**
     * blk is the DCT workspace; zz receives the quantised coefficients in zigzag order.
     */
    private final float[] blk = new float[64];
    private final int[] zz = new int[64];
    // one block's codes, value bits included: DC, up to 63 AC, 3 ZRL and EOB
    private final int[] vbits = new int[68], vlen = new int[68];
    /**
     * put writes without bounds checks, relying on the headroom checks in encode that double this
     * buffer.
     */
    private byte[] out = new byte[1 << 16];
    /**
     * pos is the next output byte; the low nbits bits of acc are coded but not yet written.
     */
    private int pos;
    private long acc;
    private int nbits;

    public FastJpeg() {}

    public byte[] encode(byte[] rgba, int w, int h, int quality) {
        // The long product keeps the size check from overflowing, since 65535 x 65535 x 4 exceeds
        // int range. 65535 is the most that SOF0's 16-bit dimensions hold.
        if (w <= 0 || h <= 0 || w > 65535 || h > 65535 || rgba.length < (long) w * h * 4)
            throw new IllegalArgumentException("bad frame " + w + "x" + h + " (" + rgba.length + " bytes)");
        quality = Math.max(1, Math.min(100, quality));
        // Tables are rebuilt only when the clamped quality differs from the previous call's.
        if (quality != lastQuality) tables(quality);
        boolean sub = quality < 90;                  // 4:2:0
        int mw = sub ? 16 : 8;                        // MCU size in pixels
        // Width rounded up to whole MCUs: w = 1000 with 4:2:0 gives pw = 1008 and cw = 504 chroma
        // columns.
        int pw = (w + mw - 1) / mw * mw;
        int cw = sub ? pw / 2 : pw;
        // ys holds one whole strip of mw rows; Cb and Cr hold 8 rows each.
        if (ys.length < pw * mw) ys = new float[pw * mw];
        if (cbs.length < pw * 8) { cbs = new float[pw * 8]; crs = new float[pw * 8]; }
        if (colOff.length < pw) colOff = new int[pw];
        // Padding columns repeat the last pixel.
        for (int x = 0; x < pw; x++) colOff[x] = Math.min(x, w - 1) * 4;
        // The writer restarts for every frame, and so do the DC predictors below, which start at 0
        // as the decoder's do at scan start.
        pos = 0; acc = 0; nbits = 0;
        header(w, h, sub);
        int pY = 0, pCb = 0, pCr = 0;
        // Rows past h are clamped inside the strip methods, so the last strip may be partial.
        for (int y0 = 0; y0 < h; y0 += mw) {
            if (sub) strip420(rgba, w, h, y0, pw); else strip444(rgba, w, h, y0, pw);
            for (int x = 0, cx = 0; x < pw; x += mw, cx += 8) {
                // 4096 bytes covers one MCU's worst case: six blocks of at most 68 codes of up to
                // 26 bits is about 1.3 KB, about 2.7 KB if every byte is stuffed.
                if (out.length - pos < 4096) out = Arrays.copyOf(out, out.length * 2);
                // Four Y blocks in raster order, then one Cb and one Cr block, is the interleaved
                // order that the 2x2 luma sampling in SOF0 implies.
                if (sub) {
                    pY = block(ys, x, pw, fLuma, pY, 0);
                    pY = block(ys, x + 8, pw, fLuma, pY, 0);
                    pY = block(ys, 8 * pw + x, pw, fLuma, pY, 0);
                    pY = block(ys, 8 * pw + x + 8, pw, fLuma, pY, 0);
                } else {
                    pY = block(ys, x, pw, fLuma, pY, 0);
                }
                // Each component keeps its own DC predictor, passed in and returned through block.
                pCb = block(cbs, cx, cw, fChroma, pCb, 2);
                pCr = block(crs, cx, cw, fChroma, pCr, 2);
            }
        }
        // fill the last byte with 1-bits, then EOI
        if (out.length - pos < 16) out = Arrays.copyOf(out, out.length + 16);
        // Seven 1-bits fill whatever part of the last byte is open; flush writes only whole bytes,
        // so the rest is dropped. With 3 bits pending, 10 result: one byte of 3 data bits and 5
        // ones, with 2 ones left over.
        vbits[0] = 0x7F; vlen[0] = 7;
        put(1);
        flush();
        out[pos++] = (byte) 0xFF; out[pos++] = (byte) 0xD9;
        // The caller gets a copy trimmed to pos; out stays with the encoder for the next call.
        return Arrays.copyOf(out, pos);
    }

    // IJG-style scaling: 50 keeps the tables, lower values scale them up, higher down.
    private void tables(int quality) {
        // Quality 75 gives scale 50, so an entry of 16 becomes (16 * 50 + 50) / 100 = 8. Quality
        // 10 gives scale 500 and 80. Quality 100 gives 0, clamped to 1 everywhere. The cap of 255
        // fits the one-byte entries DQT holds.
        int scale = quality < 50 ? 5000 / quality : 200 - 2 * quality;
        for (int i = 0; i < 64; i++) {
            qLuma[i] = Math.max(1, Math.min(255, (LUMA_Q[i] * scale + 50) / 100));
            qChroma[i] = Math.max(1, Math.min(255, (CHROMA_Q[i] * scale + 50) / 100));
            fLuma[i] = 1f / (4 * qLuma[i]);
            fChroma[i] = 1f / (4 * qChroma[i]);
        }
        lastQuality = quality;
    }

    // Converts 16 rows starting at y0 (rows past h repeat the last); a chroma sample is the mean of a 2x2 quad.
    private void strip420(byte[] rgba, int w, int h, int y0, int pw) {
        int cw = pw / 2;
        for (int cy = 0; cy < 8; cy++) {
            // Rows 2cy and 2cy + 1 of the strip feed chroma row cy; rows past h read row h - 1,
            // while colOff already clamps the columns.
            int r0 = Math.min(y0 + 2 * cy, h - 1) * w * 4, r1 = Math.min(y0 + 2 * cy + 1, h - 1) * w * 4;
            int yo = 2 * cy * pw, co = cy * cw;
            for (int cx = 0; cx < cw; cx++) {
                int a = colOff[2 * cx], b = colOff[2 * cx + 1], x = yo + 2 * cx;
                int p0 = r0 + a, p1 = r0 + b, p2 = r1 + a, p3 = r1 + b;
                float r0a = rgba[p0] & 0xFF, g0a = rgba[p0 + 1] & 0xFF, b0a = rgba[p0 + 2] & 0xFF;
                float r0b = rgba[p1] & 0xFF, g0b = rgba[p1 + 1] & 0xFF, b0b = rgba[p1 + 2] & 0xFF;
                float r1a = rgba[p2] & 0xFF, g1a = rgba[p2 + 1] & 0xFF, b1a = rgba[p2 + 2] & 0xFF;
                float r1b = rgba[p3] & 0xFF, g1b = rgba[p3 + 1] & 0xFF, b1b = rgba[p3 + 2] & 0xFF;
                // Luma is shifted by -128 so the samples are centred on zero for the DCT.
                ys[x] = 0.299f * r0a + 0.587f * g0a + 0.114f * b0a - 128f;
                ys[x + 1] = 0.299f * r0b + 0.587f * g0b + 0.114f * b0b - 128f;
                ys[x + pw] = 0.299f * r1a + 0.587f * g1a + 0.114f * b1a - 128f;
                ys[x + pw + 1] = 0.299f * r1b + 0.587f * g1b + 0.114f * b1b - 128f;
                float r = r0a + r0b + r1a + r1b, g = g0a + g0b + g1a + g1b, bl = b0a + b0b + b1a + b1b;
                // chroma is linear in RGB, so the mean of the quad's RGB gives the mean chroma
                cbs[co + cx] = 0.25f * (-0.168736f * r - 0.331264f * g + 0.5f * bl);
                crs[co + cx] = 0.25f * (0.5f * r - 0.418688f * g - 0.081312f * bl);
            }
        }
    }

    /**
     * Same conversion without subsampling: 8 rows, and each pixel gets its own Cb and Cr at the
     * same index as its Y.
     */
    private void strip444(byte[] rgba, int w, int h, int y0, int pw) {
        for (int y = 0; y < 8; y++) {
            int row = Math.min(y0 + y, h - 1) * w * 4, o = y * pw;
            for (int x = 0; x < pw; x++) {
                int p = row + colOff[x];
                float r = rgba[p] & 0xFF, g = rgba[p + 1] & 0xFF, bl = rgba[p + 2] & 0xFF;
                ys[o + x] = 0.299f * r + 0.587f * g + 0.114f * bl - 128f;
                cbs[o + x] = -0.168736f * r - 0.331264f * g + 0.5f * bl;
                crs[o + x] = 0.5f * r - 0.418688f * g - 0.081312f * bl;
            }
        }
    }

    /** DCT, quantise and Huffman-code one 8x8 block; returns its DC for the next prediction. */
    private int block(float[] src, int off, int stride, float[] f, int pred, int t) {
        float[] b = blk;
        // Rows are transformed into blk, then the columns in place. The in-place pass works
        // because dct reads all eight inputs before writing any output.
        for (int r = 0; r < 8; r++) dct(src, off + r * stride, 1, b, r * 8, 1);
        for (int c = 0; c < 8; c++) dct(b, c, 8, b, c, 8);
        int[] q = zz;
        long nz = 0;   // bit k set: AC coefficient k is not zero
        for (int k = 0; k < 64; k++) {
            int n = ZZ[k];
            // floor(v + 0.5) for |v| < 16384
            int v = (int) (b[n] * f[n] + 16384.5f) - 16384;
            q[k] = v;
            // (v | -v) >>> 31 is 1 exactly for non-zero v, so bit k marks zigzag position k.
            nz |= (long) ((v | -v) >>> 31) << k;
        }
        int dc = Math.max(-1023, Math.min(1023, q[0]));   // keeps the DC difference within 11 bits
        int[] code = CODE[t], len = LEN[t], vb = vbits, vn = vlen;
        // s is the size category. A negative difference sends d - 1 in s bits: d = 5 sends size 3
        // then 101, and d = -3 sends size 2 then -4 & 3 = 00.
        int d = dc - pred, s = bitLen(d), m = 0;
        vb[m] = code[s] << s | (d < 0 ? d - 1 : d) & (1 << s) - 1; vn[m++] = len[s] + s;
        code = CODE[t + 1]; len = LEN[t + 1];
        int last = 0;
        // Bit 0 is the DC, already coded, so it is cleared before the AC walk.
        for (nz &= ~1L; nz != 0; nz &= nz - 1) {   // visits only the non-zero ones
            // Example: last = 3 and k = 40 give run 36, so two ZRL codes cover 32 zeros and the
            // coefficient is coded with run 4.
            int k = Long.numberOfTrailingZeros(nz), run = k - last - 1;
            last = k;
            for (; run > 15; run -= 16) { vb[m] = code[0xF0]; vn[m++] = len[0xF0]; }
            // Clamping to 1023 keeps s at 10 or below, the largest size that acValues gives codes
            // to.
            int v = Math.max(-1023, Math.min(1023, q[k]));
            s = bitLen(v);
            int sym = run << 4 | s;
            vb[m] = code[sym] << s | (v < 0 ? v - 1 : v) & (1 << s) - 1; vn[m++] = len[sym] + s;
        }
        // A block whose last non-zero coefficient sits at position 63 ends without EOB.
        if (last < 63) { vb[m] = code[0]; vn[m++] = len[0]; }   // EOB
        put(m);
        // Returns the clamped DC, the value the decoder rebuilds from the coded difference, so the
        // two predictions stay in step.
        return dc;
    }

    /**
     * Bit count of |v|, which is 0 for 0, so a zero difference is coded with no value bits.
     */
    private static int bitLen(int v) { return 32 - Integer.numberOfLeadingZeros(v < 0 ? -v : v); }

    /**
     * 8-point DCT-II without the 1/2 factor: X[u] = C(u) * sum x[k] cos((2k+1)u pi/16),
     * C(0) = 1/sqrt2. Sums and differences of mirrored inputs split it into an even and an odd half.
     */
    private static void dct(float[] in, int i, int is, float[] o, int j, int os) {
        float x0 = in[i], x1 = in[i + is], x2 = in[i + 2 * is], x3 = in[i + 3 * is];
        float x4 = in[i + 4 * is], x5 = in[i + 5 * is], x6 = in[i + 6 * is], x7 = in[i + 7 * is];
        float s0 = x0 + x7, s1 = x1 + x6, s2 = x2 + x5, s3 = x3 + x4;
        float d0 = x0 - x7, d1 = x1 - x6, d2 = x2 - x5, d3 = x3 - x4;
        float e0 = s0 + s3, e1 = s1 + s2, f0 = s0 - s3, f1 = s1 - s2;
        // C4 = 1/sqrt2 serves both as C(0) for X[0] and as cos(4 pi/16) for X[4].
        o[j] = C4 * (e0 + e1);
        o[j + 4 * os] = C4 * (e0 - e1);
        o[j + 2 * os] = C2 * f0 + C6 * f1;
        o[j + 6 * os] = C6 * f0 - C2 * f1;
        o[j + os] = C1 * d0 + C3 * d1 + C5 * d2 + C7 * d3;
        o[j + 3 * os] = C3 * d0 - C7 * d1 - C1 * d2 - C5 * d3;
        o[j + 5 * os] = C5 * d0 - C1 * d1 + C7 * d2 + C3 * d3;
        o[j + 7 * os] = C7 * d0 - C5 * d1 + C3 * d2 - C1 * d3;
    }

    // Writes the block's first m codes. Bits go MSB first, 32 at a time; a 0xFF byte in the
    // entropy data is followed by a stuffed 0x00.
    private void put(int m) {
        long a = acc;
        int nb = nbits, p = pos;
        byte[] o = out;
        for (int i = 0; i < m; i++) {
            // Fewer than 32 bits are pending before each code and a code adds at most 26, so the
            // pending bits always fit in the 64-bit acc. Bits shifted out of the top have already
            // been written.
            a = a << vlen[i] | vbits[i];
            nb += vlen[i];
            if (nb < 32) continue;
            nb -= 32;
            int v = (int) (a >>> nb);
            // The expression is non-zero exactly when ~v has a zero byte, that is when some byte
            // of v is 0xFF; only then does the byte-by-byte loop run.
            if (((~v - 0x01010101) & v & 0x80808080) == 0) {   // no 0xFF byte in v
                o[p] = (byte) (v >> 24); o[p + 1] = (byte) (v >> 16);
                o[p + 2] = (byte) (v >> 8); o[p + 3] = (byte) v;
                p += 4;
            } else {
                for (int sh = 24; sh >= 0; sh -= 8) {
                    byte b = (byte) (v >> sh);
                    o[p++] = b;
                    if (b == -1) o[p++] = 0;
                }
            }
        }
        acc = a;
        nbits = nb;
        pos = p;
    }

    /**
     * Writes only whole bytes, stuffing like put; fewer than 8 bits stay behind, and encode makes
     * those padding ones.
     */
    private void flush() {
        while (nbits >= 8) {
            nbits -= 8;
            byte b = (byte) (acc >>> nbits);
            out[pos++] = b;
            if (b == -1) out[pos++] = 0;
        }
    }

    /**
     * Must run after tables for this call's quality, because the DQT bytes come from qLuma and
     * qChroma.
     */
    private void header(int w, int h, boolean sub) {
        marker(0xD8);
        marker(0xE0); u16(16);                     // APP0 JFIF 1.01, no density, no thumbnail
        out[pos++] = 'J'; out[pos++] = 'F'; out[pos++] = 'I'; out[pos++] = 'F'; out[pos++] = 0;
        out[pos++] = 1; out[pos++] = 1; out[pos++] = 0; u16(1); u16(1); out[pos++] = 0; out[pos++] = 0;
        // Each table is an id byte plus 64 one-byte entries.
        marker(0xDB); u16(2 + 2 * 65);             // DQT: table 0 luma, 1 chroma, zigzag order
        out[pos++] = 0;
        for (int k = 0; k < 64; k++) out[pos++] = (byte) qLuma[ZZ[k]];
        out[pos++] = 1;
        for (int k = 0; k < 64; k++) out[pos++] = (byte) qChroma[ZZ[k]];
        // Length 17 = 2 length bytes + precision + height + width + component count + 3 bytes for
        // each of the 3 components.
        marker(0xC0); u16(17); out[pos++] = 8; u16(h); u16(w); out[pos++] = 3;   // SOF0
        // Only Y carries 2x2 sampling under 4:2:0; Cb and Cr stay 1x1 and use quantisation table
        // 1.
        out[pos++] = 1; out[pos++] = (byte) (sub ? 0x22 : 0x11); out[pos++] = 0;
        out[pos++] = 2; out[pos++] = 0x11; out[pos++] = 1;
        out[pos++] = 3; out[pos++] = 0x11; out[pos++] = 1;
        // Each table adds its class/id byte and 16 counts (the 4 * 17), plus its symbols: 12 per
        // DC table and 162 per AC table.
        marker(0xC4); u16(2 + 4 * 17 + 12 + 162 + 12 + 162);   // DHT: all four tables
        dht(0x00, DC_L_BITS, DC_VALS); dht(0x10, AC_L_BITS, AC_L_VALS);
        dht(0x01, DC_C_BITS, DC_VALS); dht(0x11, AC_C_BITS, AC_C_VALS);
        // Length 12 = 2 length bytes + component count + 2 bytes per component + 3 spectral bytes.
        marker(0xDA); u16(12); out[pos++] = 3;     // SOS: Y tables 0/0, Cb and Cr 1/1, full spectrum
        out[pos++] = 1; out[pos++] = 0x00; out[pos++] = 2; out[pos++] = 0x11; out[pos++] = 3; out[pos++] = 0x11;
        out[pos++] = 0; out[pos++] = 63; out[pos++] = 0;
    }

    /**
     * The symbol count in vals must equal the sum of bits, since the decoder reads exactly that
     * many.
     */
    private void dht(int id, int[] bits, int[] vals) {
        out[pos++] = (byte) id;
        for (int b : bits) out[pos++] = (byte) b;
        for (int v : vals) out[pos++] = (byte) v;
    }

    private void marker(int m) { out[pos++] = (byte) 0xFF; out[pos++] = (byte) m; }

    private void u16(int v) { out[pos++] = (byte) (v >> 8); out[pos++] = (byte) v; }
}
