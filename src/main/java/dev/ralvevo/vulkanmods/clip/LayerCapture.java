package dev.ralvevo.vulkanmods.clip;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;

import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.module.HudModule;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;
import java.util.zip.Deflater;

/**
 * Erfasst je platziertem Mod-HUD die exakte Schicht aus seiner Gruppe und die Umgebung darunter. */
final class LayerCapture {
    /**
     * Module ids map to indices that stay the same across captures. The map is read without a
     * lock, and the second lookup under the lock ensures each id is added only once.
     */
    private static final ConcurrentHashMap<String, Integer> MOD_IDX = new ConcurrentHashMap<>();
    private static final CopyOnWriteArrayList<String[]> MODS = new CopyOnWriteArrayList<>();

    /** Liefert Id und übersetzten Namen des Mods zu einem Index. */
    static String[] module(final int idx) { final String[] m = MODS.get(idx); return new String[] { m[0], L.t(m[1]) }; }

    private static int index(final HudModule m) {
        Integer idx = MOD_IDX.get(m.id);
        if (idx != null) return idx;
        synchronized (MODS) {
            idx = MOD_IDX.get(m.id);
            if (idx == null) {
                MODS.add(new String[] { m.id, m.name });
                idx = MODS.size() - 1;
                MOD_IDX.put(m.id, idx);
            }
            return idx;
        }
    }

    /** Je Region: {Modindex, x, y, Breite, Höhe, Byteversatz im Puffer, Gruppe}. */
    final int[] lr; final int n; final long total;
    private LayerCapture(final int[] lr, final int n, final long total) { this.lr = lr; this.n = n; this.total = total; }
    /** Bytes aus Schicht plus Umgebung. */ long bufferBytes() { return total * 2; }

    /** Plant die Regionen für die Kopien; übersprungen werden Regionen unter 2 Pixeln
     *  Kantenlänge und solche, mit denen {@code cap} Bytes überschritten würden. */
    static LayerCapture plan(final int fw, final int fh, final long cap) {
        final int count = HudComposite.count();
        if (count == 0) return null;
        final int[] lr = new int[count * 7];
        int k = 0; long total = 0;
        for (int i = 0; i < count; i++) {
            final int[] b = HudComposite.pixelBox(i, fw, fh);
            final int rw = b[2] - b[0], rh = b[3] - b[1];
            // cap limits only the layer bytes, so the whole buffer can be up to twice cap. A
            // skipped region does not stop later, smaller ones from fitting.
            if (rw < 2 || rh < 2 || total + (long) rw * rh * 4 > cap) continue;
            final int o = k * 7;
            lr[o] = index(HudComposite.module(i)); lr[o + 1] = b[0]; lr[o + 2] = b[1]; lr[o + 3] = rw; lr[o + 4] = rh; lr[o + 5] = (int) total; lr[o + 6] = HudComposite.group(i);
            total += (long) rw * rh * 4; k++;
        }
        return k == 0 ? null : new LayerCapture(lr, k, total);
    }

    /** Kopiert je Region die Schicht aus ihrer Gruppe und dieselbe Fläche aus {@code under}
     *  in den Puffer; {@code done} läuft nach der letzten Kopie. */
    void issue(final GpuDevice device, final GpuTexture under, final IntFunction<GpuTexture> group,
               final int fh, final GpuBuffer buf, final Runnable done) {
        final CommandEncoder enc = device.createCommandEncoder();
        // Each region needs two copies. done runs exactly once, after the last of all 2·n copies
        // completes.
        final AtomicInteger left = new AtomicInteger(n * 2);
        final Runnable one = () -> { if (left.decrementAndGet() == 0) done.run(); };
        for (int i = 0; i < n; i++) {
            // Texture rows are counted from the bottom. For example, fh = 1080, y = 100 and rh =
            // 50 give ty = 930.
            final int o = i * 7, rw = lr[o + 3], rh = lr[o + 4], ty = fh - lr[o + 2] - rh;
            enc.copyTextureToBuffer(group.apply(lr[o + 6]), buf, lr[o + 5], one, 0, lr[o + 1], ty, rw, rh);
            // The surrounding copies land in the second half, shifted by total.
            enc.copyTextureToBuffer(under, buf, total + lr[o + 5], one, 0, lr[o + 1], ty, rw, rh);
        }
    }

    /** Dreht die Zeilen um, entfernt den Alpha-Kanal der Umgebung und schreibt je Region einen
     *  Eintrag; liefert die Zahl geschriebener Einträge. */
    int encode(final byte[] bytes, final Deflater d, final byte[] tmp, final ByteArrayOutputStream out) {
        int count = 0; byte[] layer = new byte[0], under = new byte[0];
        for (int i = 0; i < n; i++) {
            final int o = i * 7, rw = lr[o + 3], rh = lr[o + 4], base = lr[o + 5], rb = rw * 4;
            // The scratch arrays only grow, and they are reused for each region.
            if (layer.length < rw * rh * 4) layer = new byte[rw * rh * 4];
            if (under.length < rw * rh * 3) under = new byte[rw * rh * 3];
            for (int y = 0; y < rh; y++) {
                // Reading row rh − 1 − y undoes the bottom-up order of the copies.
                final int src = base + (rh - 1 - y) * rb;
                System.arraycopy(bytes, src, layer, y * rb, rb);
                // The surrounding data has the same layout as the layer, offset by total. Only the
                // first three bytes of each pixel are kept.
                int us = (int) total + src, ud = y * rw * 3;
                for (int x = 0; x < rw; x++, us += 4, ud += 3) {
                    under[ud] = bytes[us]; under[ud + 1] = bytes[us + 1]; under[ud + 2] = bytes[us + 2];
                }
            }
            // Only entries that LayerWriter reports as written are counted.
            if (LayerWriter.entry(out, d, tmp, lr[o], lr[o + 1], lr[o + 2], rw, rh, lr[o + 6], layer, under)) count++;
        }
        return count;
    }
}
