package com.ixdaro.tech.chunks.internal;

import java.util.function.IntPredicate;

/** A chunk holding vectors that can be collected once their rows are freed. */
public interface ICanCollectVectors<T> {

	boolean canCollectVectors();

	T read(int row);

	/**
	 * Collects the vectors of the rows that are not free among the first {@code chunkRowCount}
	 * rows ({@code rowToVectorRow}, when not null, gives the row holding the vector).
	 */
	void collectVectors(IntPredicate isFree, IRowMapping rowToVectorRow, int chunkRowCount);
}
