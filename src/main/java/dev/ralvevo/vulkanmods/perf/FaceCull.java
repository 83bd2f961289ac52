package dev.ralvevo.vulkanmods.perf;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

/**
 * CPU face culling of chunk meshes. Every axis-aligned quad is put into a bucket by its facing, the
 * mesh is reordered so each bucket is one contiguous quad range, and per bucket the extreme plane is
 * kept so a whole bucket can be skipped when the camera is behind it.
 */
public final class FaceCull {
	private FaceCull() {}

	/** Kill-switch: {@code -Dvulkanmods.noFaceCull}. */
	public static boolean enabled = !Boolean.getBoolean("vulkanmods.noFaceCull");

	// Bucket index is also the bit index in the mask returned by visible().
	public static final int OTHER = 0;
	public static final int NEG_Y = 1;
	public static final int POS_Y = 2;
	public static final int NEG_Z = 3;
	public static final int POS_Z = 4;
	public static final int NEG_X = 5;
	public static final int POS_X = 6;
	public static final int BUCKETS = 7;

	private static final float EPS = 0.001F;

	/**
	 * Quad ranges per bucket ({@code start}, {@code count}) and per bucket the plane used for the
	 * camera test: the minimum coordinate for positive faces, the maximum for negative faces.
	 */
	public record Split(int[] start, int[] count, float[] plane) {}

	/** Stores the split result of a mesh. */
	public interface Holder {
		Split vulkanmods$split();

		void vulkanmods$setSplit(Split split);
	}

	/** Splits and (if needed) reorders the mesh's quads in place. Null = draw unsplit. */
	public static Split split(MeshData mesh) {
		MeshData.DrawState state = mesh.drawState();
		VertexFormat format = state.format();
		VertexFormatElement posElement = format.getElement("Position");
		// A vertex count that is not a multiple of 4 cannot be cut into whole quads, so the mesh
		// is left unsplit rather than splitting off a partial quad.
		int quads = state.vertexCount() / 4;
		if (posElement == null || quads == 0 || state.vertexCount() % 4 != 0) {
			// not quad geometry: can't be culled per face
			return null;
		}

		int stride = format.getVertexSize();
		int quadSize = stride * 4;
		ByteBuffer buf = mesh.vertexBuffer();
		long base = MemoryUtil.memAddress(buf);
		long pos = base + posElement.offset();

		byte[] bucket = new byte[quads];
		int[] count = new int[BUCKETS];
		float[] plane = new float[BUCKETS];
		// Even buckets (positive faces) start at +infinity and keep the minimum; odd buckets
		// (negative faces) start at -infinity and keep the maximum. An empty bucket keeps its
		// infinite plane.
		for (int b = 1; b < BUCKETS; b++) plane[b] = (b & 1) == 0 ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY;
		for (int q = 0; q < quads; q++) {
			long p = pos + (long) q * quadSize;
			float x0 = MemoryUtil.memGetFloat(p), y0 = MemoryUtil.memGetFloat(p + 4), z0 = MemoryUtil.memGetFloat(p + 8);
			long p1 = p + stride, p2 = p1 + stride, p3 = p2 + stride;
			float x1 = MemoryUtil.memGetFloat(p1), y1 = MemoryUtil.memGetFloat(p1 + 4), z1 = MemoryUtil.memGetFloat(p1 + 8);
			float x2 = MemoryUtil.memGetFloat(p2), y2 = MemoryUtil.memGetFloat(p2 + 4), z2 = MemoryUtil.memGetFloat(p2 + 8);
			float x3 = MemoryUtil.memGetFloat(p3), y3 = MemoryUtil.memGetFloat(p3 + 4), z3 = MemoryUtil.memGetFloat(p3 + 8);
			int b = OTHER;
			float pl = 0;
			// Normal comes from the cross product of the two diagonals (p2-p0) x (p3-p1), so its
			// sign follows the vertex winding. A quad flat in several axes is classed by the first
			// matching test.
			if (x0 == x1 && x0 == x2 && x0 == x3) {
				// quad in an X plane: facing from the sign of the normal's x component
				float nx = (y2 - y0) * (z3 - z1) - (z2 - z0) * (y3 - y1);
				b = nx > 0 ? POS_X : nx < 0 ? NEG_X : OTHER;
				pl = x0;
			} else if (y0 == y1 && y0 == y2 && y0 == y3) {
				float ny = (z2 - z0) * (x3 - x1) - (x2 - x0) * (z3 - z1);
				b = ny > 0 ? POS_Y : ny < 0 ? NEG_Y : OTHER;
				pl = y0;
			} else if (z0 == z1 && z0 == z2 && z0 == z3) {
				float nz = (x2 - x0) * (y3 - y1) - (y2 - y0) * (x3 - x1);
				b = nz > 0 ? POS_Z : nz < 0 ? NEG_Z : OTHER;
				pl = z0;
			}
			if (b != OTHER) {
				// Bucket parity picks the rule: even = positive face (min plane), odd = negative
				// face (max plane).
				if ((b & 1) == 0) plane[b] = Math.min(plane[b], pl);
				else plane[b] = Math.max(plane[b], pl);
			}
			bucket[q] = (byte) b;
			count[b]++;
		}
		int[] start = new int[BUCKETS];
		// Prefix sum of counts. For example, counts {2,3,0,...} give starts {0,2,5,...}.
		for (int b = 1; b < BUCKETS; b++) start[b] = start[b - 1] + count[b - 1];

		boolean sorted = true;
		// Buffer order is left untouched when the buckets are already non-decreasing, which skips
		// the copy.
		for (int q = 1; q < quads && sorted; q++) sorted = bucket[q] >= bucket[q - 1];
		if (!sorted) {
			// reorder quads by bucket through a temporary buffer, then copy back in place
			long size = (long) quads * quadSize;
			long tmp = MemoryUtil.nmemAlloc(size);
			try {
				int[] next = start.clone();
				for (int q = 0; q < quads; q++) {
					// Counting-sort placement: quads keep their original order within each bucket.
					MemoryUtil.memCopy(base + (long) q * quadSize, tmp + (long) next[bucket[q]]++ * quadSize, quadSize);
				}
				MemoryUtil.memCopy(tmp, base, size);
			} finally {
				MemoryUtil.nmemFree(tmp);
			}
		}
		return new Split(start, count, plane);
	}

	/**
	 * Keep-bits for the draws against a camera at {@code (cx, cy, cz)}. Bit {@code b} = "draw bucket
	 * {@code b}"; {@link #OTHER} is always drawn. A bucket is dropped only when the camera is beyond
	 * its plane by more than {@link #EPS}.
	 */
	public static int visible(Split split, float cx, float cy, float cz) {
		float[] pl = split.plane;
		int m = 0b1;
		// Negated comparisons keep a bucket when the plane is NaN. Positive faces are dropped when
		// the camera is below the minimum plane minus EPS, negative faces when it is above the
		// maximum plus EPS.
		if (!(cy > pl[NEG_Y] + EPS)) m |= 1 << NEG_Y;
		if (!(cy < pl[POS_Y] - EPS)) m |= 1 << POS_Y;
		if (!(cz > pl[NEG_Z] + EPS)) m |= 1 << NEG_Z;
		if (!(cz < pl[POS_Z] - EPS)) m |= 1 << POS_Z;
		if (!(cx > pl[NEG_X] + EPS)) m |= 1 << NEG_X;
		if (!(cx < pl[POS_X] - EPS)) m |= 1 << POS_X;
		return m;
	}
}
