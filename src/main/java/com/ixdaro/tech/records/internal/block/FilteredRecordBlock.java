/*
 * Presents chosen rows of another record block as a smaller block. Position i of this view is row
 * indices[i] of the underlying block, and every read and isNull call translates the record index
 * through that array before forwarding it. The view is marked immutable as soon as it is built,
 * has no write methods and uses the underlying format.
 */
package com.ixdaro.tech.records.internal.block;

import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A read-only view of the records of a block at the given indices.
 *
 * @param <RecordT> the type of the records
 */
public class FilteredRecordBlock<RecordT extends IRecordReader> extends ARecordBlock<RecordT> {

	/** The underlying block. */
	protected final IRecordBlock<RecordT> underlying;

	/** The indices, in the underlying block, of the records of this view. */
	protected final int[] indices;

	/**
	 * The array is kept as given, not copied, and may hold duplicates in any order: with indices
	 * {4, 1, 4}, size() is 3 and positions 0 and 2 both read row 4. Indices are not checked here,
	 * so a bad one fails only when it is read.
	 */
	protected FilteredRecordBlock(final IRecordBlock<RecordT> underlying, final int[] indices) {
		this.underlying = underlying;
		this.indices = indices;
		markImmutable();
	}

	/** @return the view of the records of the block at the indices */
	public static <T extends IRecordReader> IRecordBlock<T> create(
			final IRecordBlock<T> block,
			final TIntArrayList indices) {
		// toArray on the Trove list gives a fresh int array, so later changes to the list do not
		// reach the view.
		return new FilteredRecordBlock<>(block, indices.toArray());
	}

	@Override
	public int size() {
		return this.indices.length;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.underlying.getRecordFormat();
	}

	@Override
	public Iterator<RecordT> iterator() {
		// Collects every underlying record through its iterator, since records are reached here
		// only by iteration, then picks them by index. Each call therefore costs time and memory
		// in proportion to the whole underlying block, not to the view.
		final List<RecordT> all = new ArrayList<>(this.underlying.size());
		this.underlying.forEach(all::add);
		final List<RecordT> selected = new ArrayList<>(this.indices.length);
		for (final int index : this.indices) {
			// An index at or beyond the underlying size makes List.get throw
			// IndexOutOfBoundsException.
			selected.add(all.get(index));
		}
		return selected.iterator();
	}

	@Override
	public boolean isNull(final int recordIndex, final int fieldIndex) {
		// Only the record index is translated; the field index passes through unchanged.
		return this.underlying.isNull(this.indices[recordIndex], fieldIndex);
	}

	@Override
	public Object read(final int recordIndex, final int fieldIndex) {
		return this.underlying.read(this.indices[recordIndex], fieldIndex);
	}

	@Override
	public boolean readBoolean(final int recordIndex, final int fieldIndex) {
		return this.underlying.readBoolean(this.indices[recordIndex], fieldIndex);
	}

	@Override
	public int readInt(final int recordIndex, final int fieldIndex) {
		return this.underlying.readInt(this.indices[recordIndex], fieldIndex);
	}

	@Override
	public long readLong(final int recordIndex, final int fieldIndex) {
		return this.underlying.readLong(this.indices[recordIndex], fieldIndex);
	}

	@Override
	public float readFloat(final int recordIndex, final int fieldIndex) {
		return this.underlying.readFloat(this.indices[recordIndex], fieldIndex);
	}

	@Override
	public double readDouble(final int recordIndex, final int fieldIndex) {
		return this.underlying.readDouble(this.indices[recordIndex], fieldIndex);
	}
}
