/*
 * Records a sequence of frames of per-mod image layers into one file through a positional
 * FileChannel. Callers build each frame's entry blob with entry(), which deflates an RGBA layer
 * and an RGB under-image behind an 11-byte head. They pass that blob to frame(), or call repeat()
 * to reuse the previous one. frame() rewrites mod ids into per-file indices and appends the frame
 * after a reserved header region, remembering its offset. close(names) then appends the offset
 * table and fills the header; if no frame ever had entries, the file is deleted instead.
 */
package dev.ralvevo.vulkanmods.clip;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.zip.Deflater;

final class LayerWriter implements Closeable {
    /**
     * Bytes reserved at offset zero for the header; frame data starts right after, and close
     * rewrites this whole region.
     */
    private static final int HEADER = 65536;
    /**
     * Five shorts (mod, x, y, w, h) plus one group byte.
     */
    static final int ENTRY_HEAD = 11;
    private final Path file;
    private final FileChannel channel;
    private final int w, h;
    private long pos = HEADER;
    /**
     * Start offset of each frame in write order; write doubles the array when full, for example
     * from 4096 to 8192 entries.
     */
    private long[] offsets = new long[4096];
    private int frames;
    /**
     * remap maps a global mod id to its local index, and used lists global ids by local index, so
     * ids 700, 12, 700 become 0, 1, 0 and used holds [700, 12].
     */
    private final Map<Integer, Integer> remap = new HashMap<>();
    private final List<Integer> used = new ArrayList<>();
    private byte[] last;
    private int lastCount;
    /**
     * Set once a frame with at least one entry is written; close uses it to keep or delete the
     * file.
     */
    private boolean any;

    LayerWriter(Path file, int w, int h) throws IOException {
        this.file = file;
        this.channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
        this.w = w;
        this.h = h;
    }

    void frame(byte[] blob, int count) throws IOException {
        if (blob == null) count = 0;
        if (count > 0) {
            // Cloning keeps the caller's array unchanged and lets last hold this frame's remapped
            // bytes for repeat.
            blob = blob.clone();
            ByteBuffer buf = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
            // Replace each entry's mod id with a compact per-file index, then skip both length-prefixed blocks.
            for (int p = 0, i = 0; i < count; i++) {
                int mod = buf.getShort(p) & 0xFFFF;
                Integer localId = remap.get(mod);
                if (localId == null) {
                    localId = used.size();
                    used.add(mod);
                    remap.put(mod, localId);
                }
                buf.putShort(p, (short) (int) localId);
                p += ENTRY_HEAD;
                // Each block is a 4-byte little-endian length followed by that many compressed
                // bytes, as laid out by deflate.
                p += 4 + buf.getInt(p);
                p += 4 + buf.getInt(p);
            }
            any = true;
        }
        last = blob;
        lastCount = count;
        write(blob, count);
    }

    /**
     * Appends a new frame with the same content and its own offset; before any frame, last is null
     * and count zero, so an empty frame is written.
     */
    void repeat() throws IOException {
        write(last, lastCount);
    }

    private void write(byte[] blob, int count) throws IOException {
        if (frames == offsets.length) offsets = java.util.Arrays.copyOf(offsets, frames * 2);
        // The recorded offset points at the frame's 4-byte entry count.
        offsets[frames++] = pos;
        ByteBuffer countBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, count);
        writeAt(countBytes);
        if (count > 0) writeAt(ByteBuffer.wrap(blob));
    }

    /**
     * Loops because a positional write may take only part of the buffer; pos advances by the bytes
     * written, so it always marks the end of data.
     */
    private void writeAt(ByteBuffer buf) throws IOException {
        while (buf.hasRemaining()) pos += channel.write(buf, pos);
    }

    boolean hasLayers() {
        return any;
    }

    void close(IntFunction<String[]> names) throws IOException {
        try {
            if (!any) return;
            ByteBuffer table = ByteBuffer.allocate(frames * 8 + 12).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < frames; i++) table.putLong(offsets[i]);
            // pos has not moved yet, so this last long is the table's own start offset; for 3
            // frames the table is 3*8+8+4 = 36 bytes.
            table.putLong(pos);
            table.put("VMCE".getBytes(StandardCharsets.US_ASCII));
            table.flip();
            writeAt(table);

            // Fixed-size header at the start of the file: magic, version, frame count, size and mod names.
            ByteBuffer head = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
            head.put("VMCL".getBytes(StandardCharsets.US_ASCII))
                    .putInt(5).putInt(frames).putInt(w).putInt(h).putInt(used.size());
            for (int mod : used) {
                String[] m = names.apply(mod);
                byte[] idBytes = m[0].getBytes(StandardCharsets.UTF_8);
                byte[] nameBytes = m[1].getBytes(StandardCharsets.UTF_8);
                // Stops adding names once the remaining header space is too small for the next
                // pair.
                if (head.remaining() < 8 + idBytes.length + nameBytes.length) break;
                head.putShort((short) idBytes.length).put(idBytes).putShort((short) nameBytes.length).put(nameBytes);
            }
            // Writes all 65536 bytes at offset zero, so unused header space is zero-filled.
            head.position(0);
            head.limit(HEADER);
            while (head.hasRemaining()) channel.write(head, head.position());
        } finally {
            channel.close();
            if (!any) Files.deleteIfExists(file);
        }
    }

    @Override
    public void close() throws IOException {
        close(i -> new String[]{"?", "?"});
    }

    static boolean entry(ByteArrayOutputStream out, Deflater deflater, byte[] tmp, int mod, int x, int y, int w, int h,
            int group, byte[] layer, byte[] under) {
        boolean any = false;
        // Checks every fourth byte, the alpha channel; a fully transparent layer adds nothing and
        // returns false.
        for (int i = 3; i < w * h * 4; i += 4) if (layer[i] != 0) {
            any = true;
            break;
        }
        if (!any) return false;
        ByteBuffer hd = ByteBuffer.allocate(ENTRY_HEAD).order(ByteOrder.LITTLE_ENDIAN);
        hd.putShort((short) mod).putShort((short) x).putShort((short) y).putShort((short) w).putShort((short) h)
                .put((byte) group);
        out.writeBytes(hd.array());
        // The layer is RGBA and the under-image RGB, so a 2x2 entry compresses 16 and 12 bytes.
        deflate(out, deflater, tmp, layer, w * h * 4);
        deflate(out, deflater, tmp, under, w * h * 3);
        return true;
    }

    private static void deflate(ByteArrayOutputStream out, java.util.zip.Deflater deflater, byte[] tmp,
            byte[] data, int len) {
        // Reset lets one Deflater serve many calls; tmp needs a nonzero length for the loop to
        // make progress.
        deflater.reset();
        deflater.setInput(data, 0, len);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(Math.max(64, len / 4));
        while (!deflater.finished()) {
            int n = deflater.deflate(tmp);
            compressed.write(tmp, 0, n);
        }
        byte[] lengthBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, compressed.size()).array();
        out.writeBytes(lengthBytes);
        out.writeBytes(compressed.toByteArray());
    }
}
