/*
 * Wraps a record block whose dictionarized columns hold integer positions, and serves the plain
 * values instead. Every typed read first asks the provider for the column's dictionary. With none,
 * the call passes straight to the base block. With one, the base block's int at that cell is
 * treated as a position, and the dictionary returns the value stored there. Null checks, size and
 * iteration follow the base block, and the reported format is the base format undictionarized with
 * the same provider.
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
import lombok.NonNull;

/**
 * Block storing all data of a dictionarized record, but immediately un-dictionarizes any data read from
 * it.
 *
 * @param <RecordT> the type records served by the block
 */
@AllArgsConstructor
public class DictionarizedToPlainRecordBlock<RecordT extends IRecordReader>
		extends ARecordBlock<RecordT> {
    /** Dictionarized base */
	private final IRecordBlock<RecordT> dictionarizedRecordBlock;

	/** Provider mapping column indices to dictionaries */
	private final IDictionaryProvider dictionaries;

	@Override
	public boolean isNull(int row, int column) {
		return this.dictionarizedRecordBlock.isNull(row, column);
	}

	@Override
	public Object read(int row, int column) {
		// A null dictionary marks a column that is stored plainly, so the stored value is already
		// the answer.
		final IDictionary<?> dic = this.dictionaries.getDictionary(column);
		if (dic == null) {
			return this.dictionarizedRecordBlock.read(row, column);
		}
		// Example: if the base cell holds 3, the result is the dictionary's entry at position 3,
		// not 3 itself.
		return dic.read(this.dictionarizedRecordBlock.readInt(row, column));
	}

	@Override
	public boolean readBoolean(int row, int column) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(column);
		if (dic == null) {
			return this.dictionarizedRecordBlock.readBoolean(row, column);
		}
		final int position = this.dictionarizedRecordBlock.readInt(row, column);
		// The dictionary's entry is cast to Boolean, so a dictionary behind a boolean read must
		// hold Boolean values.
		return (Boolean) dic.read(position);
	}

	@Override
	public int readInt(int row, int column) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(column);
		if (dic == null) {
			return this.dictionarizedRecordBlock.readInt(row, column);
		}
		final int position = this.dictionarizedRecordBlock.readInt(row, column);
		return dic.readInt(position);
	}

	@Override
	public long readLong(int row, int column) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(column);
		if (dic == null) {
			return this.dictionarizedRecordBlock.readLong(row, column);
		}
		final int position = this.dictionarizedRecordBlock.readInt(row, column);
		return dic.readLong(position);
	}

	@Override
	public float readFloat(int row, int column) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(column);
		if (dic == null) {
			return this.dictionarizedRecordBlock.readFloat(row, column);
		}
		final int position = this.dictionarizedRecordBlock.readInt(row, column);
		return dic.readFloat(position);
	}

	@Override
	public double readDouble(int row, int column) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(column);
		if (dic == null) {
			return this.dictionarizedRecordBlock.readDouble(row, column);
		}
		final int position = this.dictionarizedRecordBlock.readInt(row, column);
		return dic.readDouble(position);
	}

	@Override
	public int size() {
		return this.dictionarizedRecordBlock.size();
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return IRecordFormat.undictionarize(this.dictionarizedRecordBlock.getRecordFormat(), this.dictionaries);
	}

	@NonNull
	@Override
	public Iterator<RecordT> iterator() {
		final Iterator<RecordT> baseIt = this.dictionarizedRecordBlock.iterator();
		// One reader is created per iterator and reused by every next call, so each returned
		// record is the same object repointed at the next base record. A record kept past the next
		// call shows the newer row.
		final PlainRecordReaderFromDictionarized plainRecordReaderFromDictionarized = new PlainRecordReaderFromDictionarized(this.getRecordFormat(), this.dictionaries);

		return new Iterator<RecordT>() {
			@Override
			public boolean hasNext() {
				return baseIt.hasNext();
			}

			@SuppressWarnings("unchecked")
			@Override
			public RecordT next() {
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
