/*
 * Checks the vector API: reading, writing and adding values in place, the read-only views (abs,
 * negative part, scaled, translated) and the order statistics. The views wrap another vector and
 * transform its values on read.
 */
package com.ixdaro.tech.chunks.api.vectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.vectors.impl.AbsVector;
import com.ixdaro.tech.chunks.internal.vectors.impl.NegativeVector;
import com.ixdaro.tech.chunks.private_.vectors.SameLongValueVector;
import com.ixdaro.tech.chunks.private_.vectors.ScaledVector;
import com.ixdaro.tech.chunks.private_.vectors.TranslatedVector;

import org.junit.jupiter.api.Test;

class VectorsTest {

	/** Builds a vector, reads, writes, adds another vector and sums it. */
	@Test
	void buildReadWriteSum() {
		final ITransientVector v = ArrayVectorUtils.doubleVector(new double[] {1, -2, 3});
		// Starting from {1, -2, 3}, the write gives {4, -2, 3} and adding 1 at index 2 gives {4,
		// -2, 4}, so the sum is 6.
		v.writeDouble(0, 4);
		v.addDouble(2, 1);
		assertEquals(4d, v.readDouble(0));
		assertEquals(6d, v.sumDouble());
		// Adding an int vector widens each element into the doubles: {4+1, -2+1, 4+1} = {5, -1,
		// 5}.
		v.plus(ArrayVectorUtils.intVector(new int[] {1, 1, 1}));
		assertArrayEquals(new double[] {5, -1, 5}, v.toDoubleArray());

		final IVector longs = ArrayVectorUtils.longVector(new long[] {1, 2, 3, 4});
		// Subtracting four ones turns {1, 2, 3, 4} into {0, 1, 2, 3}, whose sum is 6.
		longs.minus(new SameLongValueVector(4, 1));
		assertEquals(6L, longs.sumLong());
		// The sub-vector starting at 2 with length 2 is {2, 3}.
		assertArrayEquals(new long[] {2, 3}, longs.subVector(2, 2).toLongArray());
		// Starting at 3 with length 2 would reach index 4 of a 4-element vector, so it throws.
		assertThrows(IndexOutOfBoundsException.class, () -> longs.subVector(3, 2));
	}

	/** The view vectors give the transformed values (abs, negative part, scaled, translated). */
	@Test
	void viewVectors() {
		final IVector v = ArrayVectorUtils.doubleVector(new double[] {1, -2, 3});
		assertArrayEquals(new double[] {1, 2, 3}, new AbsVector(v).toDoubleArray());
		// The negative part keeps negative values and puts 0 in place of the others.
		assertArrayEquals(new double[] {0, -2, 0}, new NegativeVector(v).toDoubleArray());
		assertArrayEquals(new double[] {2, -4, 6}, new ScaledVector(v, 2).toDoubleArray());
		assertArrayEquals(new double[] {11, 8, 13}, new TranslatedVector(v, 10).toDoubleArray());
		// The average of the absolute values is (1 + 2 + 3) / 3 = 2.
		assertEquals(2d, new AbsVector(v).average());

		// Adding an abs view adds the absolute values.
		final IVector target = ArrayVectorUtils.doubleVector(new double[3]);
		target.plus(new AbsVector(v));
		assertArrayEquals(new double[] {1, 2, 3}, target.toDoubleArray());
		// Views are read-only, so writing through one throws.
		assertThrows(UnsupportedOperationException.class, () -> new AbsVector(v).writeDouble(0, 1));
	}

	/** Copying a view vector into a longer array leaves the slots past the vector as they were. */
	@Test
	void viewVectorsCopyOnlyTheirOwnSlots() {
		final IVector v = ArrayVectorUtils.doubleVector(new double[] {1, -2});
		final IVector[] views = {new ScaledVector(v, 2), new TranslatedVector(v, 10), new AbsVector(v),
				new NegativeVector(v)};
		for (final IVector view : views) {
			// The last two slots hold 5 and -5, and they must be left as they were after copying a
			// 2-element view.
			final double[] dst = {0, 0, 5, -5};
			view.copyTo(dst);
			assertArrayEquals(new double[] {5, -5}, new double[] {dst[2], dst[3]}, view.getClass().getSimpleName());
		}
	}

	/** Sorting, top-k and quantiles. */
	@Test
	void orderStatistics() {
		final IVector v = ArrayVectorUtils.intVector(new int[] {5, 1, 4, 2, 3});
		assertArrayEquals(new int[] {1, 2, 3, 4, 5}, v.sort().toIntArray());
		final IPrimitiveIterator top = v.topK(2);
		assertEquals(5, top.nextInt());
		assertEquals(4, top.nextInt());
		assertEquals(false, top.hasNext());
		// The two lowest values are 1 at index 1 and 2 at index 3.
		assertArrayEquals(new int[] {1, 3}, v.bottomKIndices(2));
		assertEquals(3, v.quantileInt(0.5));
		// With mean 3, the squared deviations sum to 4+1+1+4+0 = 10, and 10 / 5 = 2, which is the
		// population variance.
		assertEquals(2d, v.variance());
	}

	/** A negative scale factor orders top-k and bottom-k like any vector: greatest first, lowest first. */
	@Test
	void negativelyScaledOrderStatistics() {
		// Scaling by -1 gives {-5, -1, -4, -2, -3}.
		final IVector v = new ScaledVector(ArrayVectorUtils.doubleVector(new double[] {5, 1, 4, 2, 3}), -1);
		final IPrimitiveIterator top = v.topK(2);
		assertArrayEquals(new double[] {-1, -2}, new double[] {top.nextDouble(), top.nextDouble()});
		final IPrimitiveIterator bottom = v.bottomK(2);
		assertArrayEquals(new double[] {-5, -4}, new double[] {bottom.nextDouble(), bottom.nextDouble()});
		// The greatest values, -1 and -2, sit at indices 1 and 3; the lowest, -5 and -4, sit at
		// indices 0 and 2.
		assertArrayEquals(new int[] {1, 3}, v.topKIndices(2));
		assertArrayEquals(new int[] {0, 2}, v.bottomKIndices(2));
	}
}
