package com.ixdaro.tech.concurrency.internal.impl;

/**
 * Work over a range of indices {@code [0, size)} that can be split in sub-ranges of at most a
 * given size, run by a {@link RecursiveBoundedAction}.
 */
public abstract class BoundedAction {

	/** Number of indices. */
	protected final int size;

	/** Largest range executed without splitting. */
	protected final int batchSize;

	/**
	 * @param size number of indices
	 * @param batchSize largest range executed without splitting (at least 1)
	 */
	protected BoundedAction(final int size, final int batchSize) {
		this.size = size;
		this.batchSize = Math.max(1, batchSize);
	}

	/** @return number of indices */
	public int getSize() {
		return this.size;
	}

	/** @return largest range executed without splitting */
	public int getBatchSize() {
		return this.batchSize;
	}

	/**
	 * Executes the range {@code [from, to)}.
	 *
	 * @param from first index
	 * @param to end index (excluded)
	 * @throws Exception on failure
	 */
	protected abstract void execute(int from, int to) throws Exception;
}
