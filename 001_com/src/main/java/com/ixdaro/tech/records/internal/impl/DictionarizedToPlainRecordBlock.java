/*
 * Shows a block whose dictionarized columns hold int positions as if they held the decoded values.
 * Each typed read looks up the column's dictionary. If there is one, the delegate's int at that
 * cell is passed to it; otherwise the delegate's value is returned unchanged. Size comes from the
 * delegate, and iteration wraps the delegate's iterator with one reusable decoding reader.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.block.ARecordBlock;

import java.util.Iterator;

import lombok.AllArgsConstructor;

/**
 * A view of an {@link IRecordBlock} that converts dictionarized fields back into their normal type
 * representation.
 * <p>
 * This implementation is read-only and CPU intensive.
 *
 * @param <RecordT> The row type for this block.
 */
@SuppressWarnings("rawtypes")
@AllArgsConstructor
public class DictionarizedToPlainRecordBlock<RecordT extends IRecordReader>
		extends ARecordBlock<RecordT> {

	// target delegate
	private final IRecordBlock<RecordT> dictionarizedRecordBlock;
	// relevant dictionaries
	private final IDictionaryProvider dictionaries;

	@Override
	public boolean isNull(int row, int column) {
		return dictionarizedRecordBlock.isNull(row, column);
	}

	@Override
	public Object read(int row, int column) {
		IDictionary<?> dic = dictionaries.getDictionary(column);
		// A null dictionary marks a column that is not dictionarized, so its stored value is
		// already plain.
		if (dic == null) {
			return dictionarizedRecordBlock.read(row, column);
		}
		// For a dictionarized column the cell holds a position. For example, readInt gives 3 and
		// dic.read(3) returns the value kept at position 3.
		return dic.read(dictionarizedRecordBlock.readInt(row, column));
	}

	@Override
	public boolean readBoolean(int row, int column) {
		return dictionarizedRecordBlock.readBoolean(row, column);
	}

	@Override
	public int readInt(int row, int column) {
		IDictionary<?> dic = dictionaries.getDictionary(column);
		if (dic == null) {
			return dictionarizedRecordBlock.readInt(row, column);
		}
		int position = dictionarizedRecordBlock.readInt(row, column);
		// The cast unboxes, so the dictionary must hold Integer values here. Any other type throws
		// ClassCastException, and a null entry throws NullPointerException.
		return (int) dic.read(position);
	}

	@Override
	public long readLong(int row, int column) {
		IDictionary<?> dic = dictionaries.getDictionary(column);
		if (dic == null) {
			return dictionarizedRecordBlock.readLong(row, column);
		}
		int position = dictionarizedRecordBlock.readInt(row, column);
		// Same unboxing rule: the decoded value must be a Long, and an Integer entry is not
		// widened.
		return (long) dic.read(position);
	}

	@Override
	public double readDouble(int row, int column) {
		IDictionary<?> dic = dictionaries.getDictionary(column);
		if (dic == null) {
			return dictionarizedRecordBlock.readDouble(row, column);
		}
		int position = dictionarizedRecordBlock.readInt(row, column);
		return (double) dic.read(position);
	}

	@Override
	public float readFloat(int row, int column) {
		IDictionary<?> dic = dictionaries.getDictionary(column);
		if (dic == null) {
			return dictionarizedRecordBlock.readFloat(row, column);
		}
		int position = dictionarizedRecordBlock.readInt(row, column);
		return (float) dic.read(position);
	}

	@Override
	public int size() {
		return this.dictionarizedRecordBlock.size();
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return IRecordFormat.undictionarize(this.dictionarizedRecordBlock.getRecordFormat(), this.dictionaries);
	}

	@Override
	public Iterator<RecordT> iterator() {
		Iterator<RecordT> baseIt = this.dictionarizedRecordBlock.iterator();
		// One reader is shared by all calls to next() on this iterator, and it is built with the
		// undictionarized format only once.
		PlainRecordReaderFromDictionarized plainRecordReaderFromDictionarized = new PlainRecordReaderFromDictionarized(
				this.getRecordFormat(),
				this.dictionaries);

		return new Iterator<RecordT>() {

			@Override
			public boolean hasNext() {
				return baseIt.hasNext();
			}

			@SuppressWarnings("unchecked")
			@Override
			public RecordT next() {
				// Re-points the shared reader at the next delegate record, so a record obtained
				// earlier from this iterator then reads the new row; callers must copy it to keep
				// it.
				plainRecordReaderFromDictionarized.setDictionarizedRecord(baseIt.next());
				return (RecordT) plainRecordReaderFromDictionarized;
			}

			@Override
			public void remove() {
				baseIt.remove();
			}
		};
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
