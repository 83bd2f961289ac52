package dev.ralvevo.vulkanmods.clip;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Streaming OpenDML (AVI 2.0) muxer: one video stream plus up to MAX_AUDIO PCM
 * audio streams in one file, split into RIFF segments of at most SEGMENT bytes.
 *
 * Per segment a std index (ix##) is written for each stream; the OpenDML
 * super-index (indx in strl) per stream holds up to MAX_SUPER segment entries
 * and is written with the header on close. The first segment also carries a
 * legacy idx1.
 */
final class AviWriter implements Closeable {
    static final int MAX_AUDIO = 16;
    // max super-index entries per stream chunk (indx header 24 + 256*16 bytes)
    private static final int MAX_SUPER = 256;
    private static final long SEGMENT = 0x3F000000L; // 1056964608 (~1008 MiB) per RIFF
    private static final int HEADER = 0x20000;      // fixed header area (128 KiB)

    private static final class Stream {
        final int no; final String id; final boolean audio; final String name;
        // in-segment idx1-style chunk entries for the std ix## index (count = n)
        long[] off = new long[1024]; int[] size = new int[1024]; int n;
        long segBytes;                              // payload bytes this segment
        long frames, bytes; int maxChunk;           // totals + strh/avih fill
        final List<long[]> sup = new ArrayList<>(); // per-segment super entries {off,size,dur}
        Stream(int no, boolean audio, String name) {
            this.no = no; this.audio = audio; this.name = name;
            // For example, audio stream 3 gets "03wb" and video gets "00dc".
            this.id = String.format("%02d", no) + (audio ? "wb" : "dc");
        }
        void add(long o, int s) {
            if (n == off.length) { off = Arrays.copyOf(off, n * 2); size = Arrays.copyOf(size, n * 2); }
            off[n] = o; size[n] = s; n++; segBytes += s; bytes += s;
            if (!audio) frames++;
            maxChunk = Math.max(maxChunk, s);
        }
    }

    private final FileChannel ch;
    private final ByteBuffer buf = ByteBuffer.allocateDirect(4 << 20).order(ByteOrder.LITTLE_ENDIAN);
    private long pos;
    private final int w, h; private final double fps; private final String codec;
    private final List<Stream> streams = new ArrayList<>(); // [0]=video, [1..]=audio
    private long riffStart, moviStart; private boolean first = true;
    private long firstRiffSize, firstFrames; // first segment's totals
    private ByteBuffer idx1 = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
    private boolean closed;

    AviWriter(Path file, int w, int h, double fps, String codec) throws IOException {
        this.ch = FileChannel.open(file, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        this.w = w; this.h = h; this.fps = fps; this.codec = codec;
        streams.add(new Stream(0, false, "Video"));
        // Zero-filled placeholder that writeHeader overwrites at offset 0 on close, so the whole
        // header must fit in HEADER bytes.
        ch.write(ByteBuffer.allocate(HEADER), 0);   // reserve hdrl space
        pos = HEADER;
        riffStart = 0; beginMovi();
    }

    /** Add an audio stream. Returns its index (0..), or -1 if there are too many. */
    int addAudio(String name) {
        // The list includes the video stream, so this admits exactly MAX_AUDIO audio streams. The
        // returned track is the stream number minus one.
        if (streams.size() > MAX_AUDIO) return -1;
        streams.add(new Stream(streams.size(), true, name));
        return streams.size() - 2;
    }
    int audioTracks() { return streams.size() - 1; }

    void video(byte[] a, int off, int len) throws IOException { chunk(streams.get(0), a, off, len); }
    void audio(int track, byte[] a, int off, int len) throws IOException {
        if (len > 0) chunk(streams.get(track + 1), a, off, len);
    }

    private void chunk(Stream s, byte[] a, int off, int len) throws IOException {
        // keep this RIFF under SEGMENT bytes: roll before the chunk if it would not fit
        if (pos - riffStart + len + 64 + indexBytes() > SEGMENT) nextSegment();
        ByteBuffer hd = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        fourcc(hd, s.id); hd.putInt(len); put(hd.array(), 0, 8);
        long dataPos = pos;
        put(a, off, len);
        // The pad byte is not counted in the chunk size or its index entry.
        if ((len & 1) != 0) put(new byte[1], 0, 1); // word-align
        s.add(dataPos, len);
        if (first) {   // file-level legacy index, first segment only
            if (idx1.remaining() < 16) idx1 = grow(idx1);
            fourcc(idx1, s.id); idx1.putInt(0x10);  // AVIIF_KEYFRAME
            // idx1 offsets point at the chunk header and are relative to the 'movi' fourcc, so the
            // first chunk gets offset 4.
            idx1.putInt((int) (dataPos - 8 - moviStart)); idx1.putInt(len);
        }
    }

    /** Bytes going to THIS segment's tail at close of the current one. */
    private long indexBytes() {
        // Covers the 8-byte idx1 header and the 16-byte entry the pending chunk adds, with slack.
        // The 32 per stream is the ix## chunk header plus its 24-byte index header.
        long b = first ? idx1.position() + 32 : 0;          // idx1 chunk (first only)
        for (Stream s : streams) b += 32 + 8 * s.n;          // ix## std index
        return b;
    }

    private void beginMovi() throws IOException {
        if (!first) {   // AVIX header
            ByteBuffer r = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            fourcc(r, "RIFF"); r.putInt(0); fourcc(r, "AVIX");
            riffStart = pos; put(r.array(), 0, 12);
        }
        ByteBuffer l = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        fourcc(l, "LIST"); l.putInt(0); fourcc(l, "movi");
        long listPos = pos; put(l.array(), 0, 12);
        // moviStart is the position of the 'movi' fourcc; idx1 offsets and the movi LIST size are
        // measured from it.
        moviStart = listPos + 8;
    }

    /** Close the current segment: ix## per stream + this segment's super
     *  entries, movi LIST size; idx1 (first) or RIFF size (AVIX). */
    private void endSegment() throws IOException {
        for (Stream s : streams) {
            if (s.n == 0) continue;
            ByteBuffer ix = ByteBuffer.allocate(32 + 8 * s.n).order(ByteOrder.LITTLE_ENDIAN);
            fourcc(ix, "ix" + String.format("%02d", s.no));
            ix.putInt(24 + 8 * s.n);
            ix.putShort((short) 2).put((byte) 0).put((byte) 1); // wLongsPerEntry, bIndexSubType, bIndexType
            ix.putInt(s.n);
            fourcc(ix, s.id); ix.putLong(riffStart); ix.putInt(0); // qwBaseOffset
            // Std index offsets point at chunk data, not the header, and are relative to
            // qwBaseOffset (riffStart). They fit an int because a segment stays under SEGMENT.
            for (int i = 0; i < s.n; i++) { ix.putInt((int) (s.off[i] - riffStart)); ix.putInt(s.size[i]); }
            long at = pos; put(ix.array(), 0, ix.position());
            if (s.sup.size() < MAX_SUPER)
                s.sup.add(new long[]{at, ix.position(), s.audio ? s.segBytes / 4 : s.n});
            s.n = 0; s.segBytes = 0;
        }
        // Flush before patching. The movi size field may still sit in the buffer, and a later
        // flush would overwrite the patch with the zero placeholder.
        long moviEnd = pos; flush();
        ByteBuffer v = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        v.putInt(0, (int) (moviEnd - moviStart)); ch.write(v, moviStart - 4); // movi LIST size
        if (first) {
            ByteBuffer hd = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            fourcc(hd, "idx1"); hd.putInt(idx1.position()); put(hd.array(), 0, 8);
            put(idx1.array(), 0, idx1.position());
            // Not used again, since first is false from here on.
            idx1 = null;
            // The first RIFF starts at offset 0, so its size is the end position minus the 8-byte
            // RIFF header.
            firstRiffSize = pos - 8; firstFrames = streams.get(0).frames;
        } else {
            // Same reason here: flush first so the buffered AVIX header cannot overwrite the
            // patched RIFF size.
            flush(); v.clear(); v.putInt(0, (int) (pos - riffStart - 8)); ch.write(v, riffStart + 4); // AVIX RIFF size
        }
        first = false;
    }

    private void nextSegment() throws IOException {
        endSegment();   // size patches are absolute ch.writes: flush keeps ordering
        beginMovi();
    }

    @Override public void close() throws IOException {
        if (closed) return;
        closed = true;
        // endSegment must run first, because the header needs the final super entries and
        // firstRiffSize. The flush writes out the idx1 that endSegment leaves buffered.
        try { endSegment(); flush(); writeHeader(); }
        finally { ch.close(); }
    }

    private void writeHeader() throws IOException {
        ByteBuffer b = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
        Stream video = streams.get(0);
        // For example, 30 fps gives 33333 µs.
        int usPerFrame = (int) Math.round(1_000_000 / fps);
        fourcc(b, "RIFF"); b.putInt((int) firstRiffSize); fourcc(b, "AVI ");
        fourcc(b, "LIST");
        int hdrlSizePos = b.position(); b.putInt(0); fourcc(b, "hdrl");
        // avih
        fourcc(b, "avih"); b.putInt(56);
        b.putInt(usPerFrame);
        b.putInt((int) Math.min(Integer.MAX_VALUE, (long) (video.maxChunk * fps) + 192_000L * (streams.size() - 1))); // file-wide rate est.
        // dwTotalFrames counts only the first RIFF; the dmlh below carries the total over all
        // segments.
        b.putInt(0); b.putInt(0x110); b.putInt((int) firstFrames); // HAS_INDEX|IS_INTERLEAVED
        b.putInt(0); b.putInt(streams.size());
        b.putInt(Math.max(video.maxChunk, 65536));
        b.putInt(w); b.putInt(h); b.putInt(0).putInt(0).putInt(0).putInt(0);
        for (Stream s : streams) {
            fourcc(b, "LIST");
            int strlSizePos = b.position(); b.putInt(0); fourcc(b, "strl");
            fourcc(b, "strh"); b.putInt(56);
            if (s.audio) { fourcc(b, "auds"); b.putInt(0); }
            else { fourcc(b, "vids"); fourcc(b, codec); }
            b.putInt(0);                     // dwFlags
            b.putShort((short) 0).putShort((short) 0); // priority, language
            b.putInt(0);                     // dwInitialFrames
            if (s.audio) {
                b.putInt(4);                 // dwScale (block align)
                b.putInt(192_000);           // dwRate (bytes per second)
                b.putInt(0);                 // dwStart
                // 192000 = 48000 Hz × 2 channels × 2 bytes, and dwLength counts 4-byte sample
                // blocks.
                b.putInt((int) (s.bytes / 4)); // dwLength = file total over 4 bytes
                b.putInt(Math.max(s.maxChunk, 4096)); // dwSuggestedBufferSize
                b.putInt(-1);                // dwQuality (unmeasurable)
                b.putInt(4);                 // dwSampleSize
                b.putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0); // rcFrame
            } else {
                b.putInt(1000);              // dwScale
                // A scale of 1000 keeps three decimals, so 29.97 fps becomes 29970/1000.
                b.putInt((int) Math.round(fps * 1000)); // dwRate
                b.putInt(0);                 // dwStart
                b.putInt((int) s.frames);    // dwLength (all frames)
                b.putInt(s.maxChunk);
                b.putInt(-1); b.putInt(0);   // dwQuality, dwSampleSize
                b.putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h); // rcFrame
            }
            // strf
            fourcc(b, "strf");
            if (s.audio) {
                b.putInt(18);
                b.putShort((short) 1).putShort((short) 2); // PCM, stereo
                b.putInt(48_000).putInt(192_000);
                b.putShort((short) 4).putShort((short) 16).putShort((short) 0);
            } else {
                b.putInt(40);
                b.putInt(40).putInt(w).putInt(h);
                b.putShort((short) 1).putShort((short) 24);
                fourcc(b, codec);
                // biSizeImage at 24 bits per pixel, so 1920×1080 gives 6220800.
                b.putInt(w * h * 3).putInt(0).putInt(0).putInt(0).putInt(0);
            }
            byte[] nm = (s.name + "\0").getBytes(StandardCharsets.UTF_8);
            fourcc(b, "strn"); b.putInt(nm.length); b.put(nm);
            if ((nm.length & 1) != 0) b.put((byte) 0);
            // indx super-index (24-byte fixed header + 256*16 entries = 4120 bytes)
            fourcc(b, "indx"); b.putInt(24 + 16 * MAX_SUPER);
            b.putShort((short) 4).put((byte) 0).put((byte) 0); // wLongsPerEntry, bIndexSubType, bIndexType(0=super)
            b.putInt(s.sup.size());
            fourcc(b, s.id); b.putInt(0).putInt(0).putInt(0);  // chunk id, dwReserved[3]
            for (int i = 0; i < MAX_SUPER; i++) {
                // Unused slots are zero-filled so indx always has its declared 4120 bytes.
                long[] e = i < s.sup.size() ? s.sup.get(i) : new long[3];
                b.putLong(e[0]).putInt((int) e[1]).putInt((int) e[2]);
            }
            b.putInt(strlSizePos, b.position() - strlSizePos - 4);
        }
        // odml LIST
        fourcc(b, "LIST"); b.putInt(4 + 8 + 248); fourcc(b, "odml"); fourcc(b, "dmlh");
        b.putInt(248); b.putInt((int) video.frames);
        // dwTotalFrames (4 bytes) plus 244 reserved bytes make up dmlh's 248.
        b.position(b.position() + 244);    // dmlh reserved
        b.putInt(hdrlSizePos, b.position() - hdrlSizePos - 4);
        // JUNK pad to HEADER
        int left = HEADER - b.position() - 8;
        if (left < 0) throw new IOException("AVI header too large");
        fourcc(b, "JUNK"); b.putInt(left); b.position(HEADER);
        b.flip(); ch.write(b, 0);
    }

    // buffered sequential writer over the channel
    private void put(byte[] a, int off, int len) throws IOException {
        while (len > 0) {
            if (!buf.hasRemaining()) flush();
            int n = Math.min(len, buf.remaining());
            buf.put(a, off, n); off += n; len -= n; pos += n;
        }
    }
    private void flush() throws IOException {
        // pos already counts the buffered bytes, so they start at pos minus the pending count.
        buf.flip(); long at = pos - buf.remaining();
        while (buf.hasRemaining()) at += ch.write(buf, at);
        buf.clear();
    }
    private static ByteBuffer grow(ByteBuffer b) {
        ByteBuffer n = ByteBuffer.allocate(b.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Only the filled part is copied, and the position ends there so later puts append.
        n.put(b.array(), 0, b.position()); return n;
    }
    private static void fourcc(ByteBuffer b, String s) {
        // Needs at least four chars, and each char is truncated to one byte.
        for (int i = 0; i < 4; i++) b.put((byte) s.charAt(i));
    }
}
