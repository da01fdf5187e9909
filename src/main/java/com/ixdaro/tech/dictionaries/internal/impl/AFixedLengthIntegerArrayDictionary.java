package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.util.PointHashing;
import com.ixdaro.tech.dictionaries.private_.impl.AbstractDictionary;

/**
 * Base of the dictionaries of points of a fixed length. A point can also be mapped through a
 * mapping: coordinate {@code c} of the stored point is {@code key[mapping[c]]}.
 */
public abstract class AFixedLengthIntegerArrayDictionary extends AbstractDictionary<int[]>
		implements IFixedLengthIntegerArrayDictionary {

	private static final long serialVersionUID = 1L;

	/** The number of coordinates of each point. */
	protected final int pointLength;

	/** The number of points the storage holds. */
	protected int capacity;

	/** Flag of {@link #mapWithFlags}: the point was added. */
	public static final long NEW_POINT_FLAG = 1L << 33;

	/** Flag of {@link #mapWithFlags}: the point was copied, its array is not kept. */
	public static final long COPIED_POINT_FLAG = 1L << 34;

	/** The identity mapping of the coordinates. */
	protected final int[] identity;

	/**
	 * @param pointLength the number of coordinates of each point
	 * @param initialCapacity the number of points expected
	 * @param isTransient whether the points are stored off-heap
	 */
	protected AFixedLengthIntegerArrayDictionary(final int pointLength, final int initialCapacity, final boolean isTransient) {
		super(initialCapacity, isTransient);
		this.pointLength = pointLength;
		this.identity = new int[pointLength];
		for (int c = 0; c < pointLength; c++) {
			this.identity[c] = c;
		}
	}

	@Override
	public int getPointLength() {
		return this.pointLength;
	}

	@Override
	public int getColumnCount() {
		return this.pointLength;
	}

	@Override
	public int readLength(final int pointPosition) {
		return this.pointLength;
	}

	/** @return the point at the row, coordinate {@code i} written at {@code mapping[i]} */
	public abstract int[] readKey(int row, int[] mapping);

	/** @return a copy of this dictionary */
	public abstract AFixedLengthIntegerArrayDictionary deepCopy();

	/** @return whether the point at the row is the key read through the mapping */
	protected abstract boolean equals(int[] key, int row, int[] mapping);

	/** Stores the key, read through the mapping, at the row. */
	protected abstract void storeKey(int row, int[] key, int hash, int[] mapping);

	@Override
	public int[] read(final int position) {
		return readKey(position, this.identity);
	}

	@Override
	public Point readPoint(final int pointPosition) {
		return new Point(readCoordinates(pointPosition));
	}

	@Override
	public int[] readCoordinates(final int pointPosition) {
		final int[] coordinates = new int[this.pointLength];
		transferCoordinates(pointPosition, coordinates);
		return coordinates;
	}

	@Override
	public void transferCoordinates(final int pointPosition, final int[] coordinates) {
		for (int c = 0; c < this.pointLength; c++) {
			coordinates[c] = readCoordinate(pointPosition, c);
		}
	}

	@Override
	public void transferCoordinates(final int pointPosition, final int[] filter, final int[] coordinates) {
		for (int i = 0; i < filter.length; i++) {
			coordinates[i] = readCoordinate(pointPosition, filter[i]);
		}
	}

	@Override
	protected int hashCode(final int[] key) {
		return PointHashing.hashCode(key);
	}

	@Override
	public long mapWithFlags(final int[] point) {
		final int before = size();
		final int position = map(point);
		// The point is copied into the storage, so the caller may reuse its array.
		final long flags = position >= before ? NEW_POINT_FLAG | COPIED_POINT_FLAG : COPIED_POINT_FLAG;
		return flags | (position & 0xFFFFFFFFL);
	}

	/** @return the position of the key read through the mapping, or -1 */
	public int getPosition(final int[] key, final int[] mapping) {
		final int hash = PointHashing.hashCode(key, mapping);
		final int count = size();
		final HashTable table = this.hashTable;
		final int mask = table.mask();
		for (int slot = hash & mask;; slot = (slot + 1) & mask) {
			final int position = table.read(slot);
			if (position == -1 || position >= count) {
				return -1;
			}
			if (readHashCode(position) == hash && equals(key, position, mapping)) {
				return position;
			}
		}
	}

	/** @return the position of the key read through the mapping, added when new */
	public int map(final int[] key, final int[] mapping) {
		final int hash = PointHashing.hashCode(key, mapping);
		while (true) {
			final int count = size();
			final HashTable table = this.hashTable;
			final int mask = table.mask();
			for (int slot = hash & mask;; slot = (slot + 1) & mask) {
				final int position = table.read(slot);
				if (position == -1) {
					break;
				}
				if (readHashCode(position) == hash && equals(key, position, mapping)) {
					return position;
				}
			}
			if (count < table.length() >> 1) {
				if (count >= keyCapacity()) {
					expandKeys(count + 1);
				}
				storeKey(count, key, hash, mapping);
				int slot = hash & mask;
				while (table.read(slot) != -1) {
					slot = (slot + 1) & mask;
				}
				table.write(slot, count);
				setSize(count + 1);
				return count;
			}
			this.hashTable = expandHashTable(table);
		}
	}

	@Override
	protected boolean equals(final int[] key, final int pos) {
		return equals(key, pos, this.identity);
	}

	@Override
	protected void storeKey(final int pos, final int[] key, final int hash) {
		storeKey(pos, key, hash, this.identity);
	}
}
