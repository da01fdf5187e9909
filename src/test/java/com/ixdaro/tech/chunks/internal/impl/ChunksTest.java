/*
 * Checks chunk allocation for each type code, null and initial-value handling, row searches into
 * bitmaps, the generated bindings that copy values between chunks, and an off-heap double chunk.
 * Each chunk comes from Chunks.allocator() or the transient allocator. destroy() returns a
 * runnable that must be run to release the chunk.
 */
package com.ixdaro.tech.chunks.internal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkBinding;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkDouble;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ChunksTest {

	/** Allocates a chunk of each content type, writes and reads a value, then releases it. */
	@Test
	void allocateWriteReadRelease() {
		final IVector vector = ArrayVectorUtils.doubleVector(new double[] {1, 2});
		final int[] types = {Types.TYPE_BOOLEAN, Types.TYPE_INT, Types.TYPE_LONG, Types.TYPE_FLOAT,
				Types.TYPE_DOUBLE, Types.TYPE_STRING, Types.TYPE_OBJECT, Types.TYPE_DOUBLE_ARRAY,
				Types.dictionarize(Types.TYPE_STRING)};
		// These values line up with the type codes above; the dictionarized string chunk takes the
		// int 3.
		final Object[] values = {true, 7, 8L, 1.5f, 2.5d, "a", Set.of(1), vector, 3};
		for (int i = 0; i < types.length; i++) {
			final IChunk<?> chunk = Chunks.allocator().allocateChunk(types[i], Chunks.DEFAULT_CHUNK_SIZE);
			assertEquals(Chunks.DEFAULT_CHUNK_SIZE, chunk.capacity());
			chunk.write(3, values[i]);
			// The type name is used as the failure message, so a failing case shows which type
			// broke.
			assertEquals(values[i], chunk.read(3), Types.toString(types[i]));
			chunk.destroy().run();
		}
		final IChunk<?> ints = Chunks.transientAllocator().allocateChunk(Types.TYPE_INT, 4);
		ints.writeInt(1, 5);
		// 5 plus 2 is 7, and the int chunk also reads it as a long.
		ints.addInt(1, 2);
		assertEquals(7L, ints.readLong(1));
	}

	/** Nullable chunks record nulls; non-nullable ones hold their initial value instead. */
	@Test
	void nullsAndInitialValues() {
		final IChunk<?> nullable = Chunks.allocator().allocateChunk(Types.TYPE_LONG_NULLABLE, 4);
		// A new nullable chunk starts with every row null.
		assertTrue(nullable.isNull(0));
		nullable.writeLong(0, 4L);
		assertFalse(nullable.isNull(0));
		nullable.write(0, null);
		assertNull(nullable.read(0));

		// A non-nullable long chunk whose initial value is -1 returns -1 for rows never written.
		final IChunkLong versions = Chunks.allocator().allocateChunkLong(4, -1L);
		assertEquals(-1L, versions.readLong(2));
		// Writing null to it stores the initial value -1, and reset brings every row back to -1.
		versions.write(1, null);
		assertEquals(-1L, versions.readLong(1));
		versions.reset();
		assertTrue(versions.equals(0, -1L));
	}

	/** The searches add the matching rows (shifted by the chunk base) up to the limit. */
	@Test
	void findRows() {
		final IChunk<?> chunk = Chunks.allocator().allocateChunk(Types.TYPE_INT, 8);
		for (int row = 0; row < 8; row++) {
			// The rows hold {0, 1, 2, 0, 1, 2, 0, 1}.
			chunk.writeInt(row, row % 3);
		}
		final IBitmap result = ResultMerger.createEmptyBitmap();
		// Value 1 sits at rows 1, 4 and 7; the base 100 shifts them to 101, 104 and 107. A limit
		// of 0 caps nothing, so all three are added.
		chunk.findRowsEqualTo(1, 100, 8, null, 0, result);
		assertEquals("{101, 104, 107}", result.toString());

		final IBitmap limited = ResultMerger.createEmptyBitmap();
		// Values 0 and 2 match rows 0, 2, 3, 5 and 6, but the limit of 2 keeps only rows 0 and 2.
		chunk.findRowsInSet(Set.of(0, 2), 0, 8, null, 2, limited);
		assertEquals("{0, 2}", limited.toString());
	}

	/** The Javassist binding copies values between two chunks, keeping nulls of nullable ones. */
	@Test
	void chunkBindingCopiesValues() {
		final IChunk<?> from = Chunks.allocator().allocateChunkDouble(4, true);
		final IChunk<?> to = Chunks.allocator().allocateChunkDouble(4, false);
		from.writeDouble(0, 1.5);
		from.writeDouble(2, 3.5);
		to.writeDouble(1, 9);

		final IChunkBinding binding = Chunks.bind(from, to);
		// Copies rows 0 to 2. Source row 1 was null, so the non-nullable target row 1 gets 0,
		// replacing its 9.
		binding.copy(0, 0, 3);
		assertEquals(1.5, to.readDouble(0));
		assertEquals(0d, to.readDouble(1));
		assertEquals(3.5, to.readDouble(2));

		to.reset();
		// The array holds source and target rows in pairs: 2 goes to 3 and 0 goes to 1, for 2
		// pairs.
		binding.transfer(new int[] {2, 3, 0, 1}, 2);
		assertEquals(3.5, to.readDouble(3));
		assertEquals(1.5, to.readDouble(1));

		// The source rows 2 and 0 are written to target rows 0 and 1 in order.
		binding.transferContiguously(new int[] {2, 0}, 2);
		assertEquals(3.5, to.readDouble(0));
		assertEquals(1.5, to.readDouble(1));
	}

	/** A direct chunk takes its memory from the allocator the project hands out, as ChunkBindingCompiler.main does. */
	@Test
	void directChunkOverTheNativeMemoryAllocator() {
		// Off-heap chunk of 100 doubles; its last row, 99, is written.
		final IChunk<?> direct = new DirectChunkDouble(100, Chunks.allocator().getNativeMemoryAllocator());
		direct.writeDouble(99, 2.5);
		final IChunk<?> heap = Chunks.allocator().allocateChunkDouble(100, false);
		// The first argument is the source row and the second the target row, so row 99 lands in
		// heap row 0.
		Chunks.bind(direct, heap).copy(99, 0, 1);
		assertEquals(2.5, heap.readDouble(0));
		direct.destroy().run();
		assertTrue(direct.isDead());
	}
}
