package com.ixdaro.tech.chunks.internal;

/** Maps the rows of a chunk to other rows (for instance the rows of a compressed chunk). */
@FunctionalInterface
public interface IRowMapping {

	/** The row that {@code row} maps to. */
	int get(int row);
}
