package com.ixdaro.tech.dictionaries.internal.impl;

import java.util.Arrays;

/**
 * A dictionary of points stored on-heap in buckets of {@code bucketSize} points: the coordinates of
 * a bucket and the hashes of its points each in one int array.
 */
public class BucketedIntegerArrayDictionary extends AFixedLengthIntegerArrayDictionary {

	private static final long serialVersionUID = 1L;

	/** The number of points of a bucket. */
	protected final int bucketSize;

	/** The coordinates, per bucket: point {@code p} of a bucket starts at {@code p * pointLength}. */
	protected int[][] coordinates;

	/** The hashes, per bucket. */
	protected int[][] hashes;

	/**
	 * @param pointLength the number of coordinates of each point
	 * @param bucketSize the number of points of a bucket
	 * @param initialCapacity the number of points expected
	 */
	public BucketedIntegerArrayDictionary(final int pointLength, final int bucketSize, final int initialCapacity) {
		super(pointLength, initialCapacity, false);
		this.bucketSize = bucketSize;
		this.coordinates = new int[0][];
		this.hashes = new int[0][];
	}

	@Override
	public int keyCapacity() {
		return this.capacity;
	}

	@Override
	protected void expandKeys(final int capacity) {
		final int buckets = (capacity + this.bucketSize - 1) / this.bucketSize;
		if (buckets > this.coordinates.length) {
			final int previous = this.coordinates.length;
			this.coordinates = Arrays.copyOf(this.coordinates, buckets);
			this.hashes = Arrays.copyOf(this.hashes, buckets);
			for (int b = previous; b < buckets; b++) {
				this.coordinates[b] = new int[this.bucketSize * Math.max(1, this.pointLength)];
				this.hashes[b] = new int[this.bucketSize];
			}
			this.capacity = buckets * this.bucketSize;
			this.order = computeOrder(this.capacity);
		}
	}

	@Override
	public int readHashCode(final int position) {
		return this.hashes[position / this.bucketSize][position % this.bucketSize];
	}

	@Override
	public int readCoordinate(final int pointPosition, final int coordinateIndex) {
		return this.coordinates[pointPosition / this.bucketSize][(pointPosition % this.bucketSize) * this.pointLength
				+ coordinateIndex];
	}

	@Override
	public int[] readKey(final int row, final int[] mapping) {
		final int[] key = new int[this.pointLength];
		for (int c = 0; c < this.pointLength; c++) {
			key[mapping[c]] = readCoordinate(row, c);
		}
		return key;
	}

	@Override
	protected boolean equals(final int[] key, final int row, final int[] mapping) {
		for (int c = 0; c < this.pointLength; c++) {
			if (readCoordinate(row, c) != key[mapping[c]]) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void storeKey(final int row, final int[] key, final int hash, final int[] mapping) {
		final int[] bucket = this.coordinates[row / this.bucketSize];
		final int start = (row % this.bucketSize) * this.pointLength;
		for (int c = 0; c < this.pointLength; c++) {
			bucket[start + c] = key[mapping[c]];
		}
		this.hashes[row / this.bucketSize][row % this.bucketSize] = hash;
	}

	@Override
	public BucketedIntegerArrayDictionary deepCopy() {
		final BucketedIntegerArrayDictionary copy =
				new BucketedIntegerArrayDictionary(this.pointLength, this.bucketSize, size());
		final int count = size();
		for (int p = 0; p < count; p++) {
			copy.map(read(p));
		}
		return copy;
	}
}
