/*
 * Indexes a RIFF/AVI recording once, then reads single frames from disk when asked. open passes a
 * newly opened channel to parse, which walks the consecutive RIFF segments. It takes frame rate
 * and picture size from the header list and records the file offset and length of each video chunk
 * in the movie list. If parsing fails, open closes the channel; otherwise the object keeps it open
 * so frameDirect can read by position until close.
 */
package dev.ralvevo.vulkanmods.clip;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * Random-Access-Leser für einen aufgezeichneten AVI-Clip. Nimmt nur die Header und
 * die Sprung-Tabelle in den Heap; die Bilddaten werden je Frame aus der Datei gelesen.
 * Format, Auflösung und Länge werden hier bestimmt, ohne den Inhalt zu laden.
 */
public final class ClipFile implements Closeable {
   public final Path path;
   public final int width;
   public final int height;
   public final int frames;
   public final double fps;
   // Pro Frame: Offset der Bilddaten in der Datei und deren Länge.
   private final long[] offsets;
   private final int[] lengths;
   private final FileChannel ch;

   private ClipFile(final Path path, final FileChannel ch, final int w, final int h,
         final double fps, final long[] offsets, final int[] lengths) {
      this.path = path;
      this.ch = ch;
      this.width = w;
      this.height = h;
      this.fps = fps;
      this.offsets = offsets;
      this.lengths = lengths;
      this.frames = offsets.length;
   }

   public double seconds() {
      // The 0.001 floor avoids dividing by zero; 200 frames at 20 fps give 10 seconds.
      return this.frames / Math.max(0.001, this.fps);
   }

   /** Öffnet und indiziert einen Clip. Wirft mit verständlicher Meldung, wenn die Datei
    *  kein gültiges (vollständiges) AVI ist. */
   public static ClipFile open(final Path path) throws IOException {
      final FileChannel ch = FileChannel.open(path, StandardOpenOption.READ);
      try {
         return parse(path, ch);
      } catch (final IOException | RuntimeException e) {
         ch.close();
         // IOExceptions pass through unchanged. Runtime exceptions, such as an index error from a
         // header shorter than the fixed offsets read in parse, are wrapped so callers only handle
         // IOException.
         throw e instanceof IOException io ? io :
               new IOException("Kein gültiger Clip: " + e.getMessage(), e);
      }
   }

   private static ClipFile parse(final Path path, final FileChannel ch) throws IOException {
      final long size = ch.size();
      ByteBuffer b = read(ch, 0, 12);
      if (!fourcc(b, 0, "RIFF") || !fourcc(b, 8, "AVI "))
         throw new IOException("Kein AVI");

      int w = 0, h = 0;
      double fps = 20.0;
      long[] o = new long[256];
      int[] l = new int[256];
      int k = 0;
      boolean movi = false;

      long riff = 0;
      while (riff + 12 <= size) {
         final ByteBuffer r = read(ch, riff, 12);
         if (!fourcc(r, 0, "RIFF")) break;
         final long riffLen = Integer.toUnsignedLong(r.getInt(4));
         // A zero length means the segment runs to end of file. Otherwise the declared length,
         // which excludes the 8-byte header, is clamped to the file size so a cut-off file still
         // parses.
         final long riffEnd = riffLen == 0 ? size : Math.min(size, riff + 8 + riffLen);
         long pos = riff + 12;
         while (pos + 8 <= riffEnd) {
            final ByteBuffer c = read(ch, pos, 12);
            String id = id(c, 0);
            final long len = Integer.toUnsignedLong(c.getInt(4));
            if (id.equals("LIST") && fourcc(c, 8, "hdrl")) {
               // Reads the list body after its 4-byte type, at most 4096 bytes; a length under 4
               // gives an empty buffer because read clamps negative sizes to zero.
               final ByteBuffer hdrl = read(ch, pos + 12, (int) Math.min(len - 4, 4096));
               if (fourcc(hdrl, 0, "avih")) {
                  // Main AVI header data starts at offset 8, holding microseconds per frame first,
                  // width at data offset 32 and height at 36; 50000 per frame gives 20 fps.
                  final int us = hdrl.getInt(8);
                  if (us > 0) fps = 1_000_000.0 / us;
                  w = hdrl.getInt(40);
                  h = hdrl.getInt(44);
               }
               // The first strh anywhere in the buffer wins; scale and rate sit at data offsets 20
               // and 24, and the bounds check keeps both reads inside the buffer. Rate 30 with
               // scale 1 yields 30 fps.
               final int st = indexOf(hdrl, "strh");
               if (st >= 0 && st + 8 + 28 <= hdrl.limit()) {
                  final int scale = hdrl.getInt(st + 8 + 20), rate = hdrl.getInt(st + 8 + 24);
                  if (scale > 0 && rate > 0) fps = (double) rate / scale;
               }
            } else if (id.equals("LIST") && fourcc(c, 8, "movi")) {
               movi = true;
               final long end = len == 0 ? riffEnd : Math.min(riffEnd, pos + 8 + len);
               long p = pos + 12;
               while (p + 8 <= end) {
                  final ByteBuffer cc = read(ch, p, 8);
                  final long cl = Integer.toUnsignedLong(cc.getInt(4));
                  // A chunk reaching past the end of file ends the scan, so a recording cut off
                  // mid-write keeps the frames before it.
                  if (p + 8 + cl > size) break;
                  final String cid = id(cc, 0);
                  // Only chunks whose id ends in dc, the compressed video chunks, become frames;
                  // other chunks are stepped over.
                  if (cid.endsWith("dc")) {
                     if (k == o.length) {
                        o = Arrays.copyOf(o, k * 2);
                        l = Arrays.copyOf(l, k * 2);
                     }
                     if (cl == 0 && k > 0) { // leerer Chunk: letztes Bild halten
                        o[k] = o[k - 1]; l[k] = l[k - 1]; k++;
                     } else if (cl > 0) {
                        o[k] = p + 8; l[k++] = (int) cl;
                     }
                  }
                  // RIFF pads odd-sized chunks to even length: a 5-byte chunk advances 8 + 5 + 1 =
                  // 14 bytes.
                  p += 8 + cl + (cl & 1);
               }
            }
            if (len == 0 && id.equals("LIST")) break; // unbekannte Länge ohne Grenze
            pos += 8 + len + (len & 1);
         }
         riff += 8 + riffLen + (riffLen & 1);
         if (riffLen == 0) break;
      }
      if (!movi || w <= 0 || h <= 0) throw new IOException("Clip unvollständig");
      o = Arrays.copyOf(o, k);
      l = Arrays.copyOf(l, k);
      if (o.length == 0) throw new IOException("Clip hat keine Bilder");
      return new ClipFile(path, ch, w, h, fps, o, l);
   }

   /**
    * Liest die Daten von Frame {@code i} (auf den gültigen Bereich begrenzt) in einen
    * direkten Puffer; der Aufrufer muss ihn mit {@link org.lwjgl.system.MemoryUtil#memFree}
    * freigeben.
    */
   public java.nio.ByteBuffer frameDirect(final int i) throws IOException {
      // Clamps the index: with 100 frames, 150 reads frame 99 and -3 reads frame 0.
      final int idx = Math.max(0, Math.min(this.frames - 1, i));
      final java.nio.ByteBuffer buf = org.lwjgl.system.MemoryUtil.memAlloc(this.lengths[idx]);
      try {
         long p = this.offsets[idx];
         while (buf.hasRemaining()) {
            // Positional reads leave the channel position untouched and may return fewer bytes,
            // hence the loop until the buffer is full.
            final int r = this.ch.read(buf, p);
            if (r < 0) throw new IOException("Clip abgeschnitten");
            p += r;
         }
         buf.flip();
         return buf;
      } catch (final IOException | RuntimeException e) {
         // Frees the native buffer before rethrowing, since the caller never receives it.
         org.lwjgl.system.MemoryUtil.memFree(buf);
         throw e;
      }
   }

   @Override
   public void close() throws IOException {
      this.ch.close();
   }

   private static ByteBuffer read(final FileChannel ch, final long pos, final int len) throws IOException {
      // Little-endian as RIFF requires. Reading stops at end of file, so the buffer can be shorter
      // than len and callers check its limit.
      final ByteBuffer b = ByteBuffer.allocate(Math.max(0, len)).order(ByteOrder.LITTLE_ENDIAN);
      while (b.hasRemaining()) {
         final int r = ch.read(b, pos + b.position());
         if (r < 0) break;
      }
      b.flip();
      return b;
   }

   private static String id(final ByteBuffer b, final int at) {
      // Fewer than four bytes give an empty string, so fourcc comparisons fail instead of
      // throwing.
      if (at + 4 > b.limit()) return "";
      final char[] c = new char[4];
      for (int i = 0; i < 4; i++) c[i] = (char) (b.get(at + i) & 0xFF);
      return new String(c);
   }

   private static boolean fourcc(final ByteBuffer b, final int at, final String s) {
      return id(b, at).equals(s);
   }

   private static int indexOf(final ByteBuffer b, final String s) {
      for (int i = 0; i + 4 <= b.limit(); i++)
         if (fourcc(b, i, s)) return i;
      return -1;
   }
}
