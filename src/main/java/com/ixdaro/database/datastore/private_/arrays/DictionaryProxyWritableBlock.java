/*
 * Exposes one row of a writable record block as a flat writable array: every read and write goes
 * to (row, position) in the block. Positions that have a dictionary store int dictionary
 * positions, which are mapped on write and resolved on read. The block is given through setBlock
 * and the row through setRow, and the block must be set before any access. The row starts at 0 and
 * can be switched between calls, so one instance can serve many rows. The record format decides
 * when a generic object write is replaced by the field's default.
 */
package com.ixdaro.database.datastore.private_.arrays;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.chunks.internal.cursor.impl.ObjectArrayCursor;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

/**
 * Implementation of {@link IWritableArray} that intercepts terminal reads and writes to use the record row associated to the block.
 * See {@link #setRow(int)}. Also uses the dictionary when the field is dictionarized.
 *
 */
public class DictionaryProxyWritableBlock implements IWritableArray {

	/**
	 * The dictionaries.
	 */
	protected final IWritableDictionary<Object>[] dictionaries;

	/**
	 * The underlying array reader.
	 */
	protected IWritableRecordBlock<? extends IRecordReader> block;

	/**
	 * The row in the array currently selected. See {@link #setRow(int)}.
	 */
	protected int row;

	/**
	 * The record format.
	 */
	protected final IRecordFormat format;

	/**
	 * The dictionaries array is indexed by field position, and a null entry means the field is
	 * stored plainly; its length must cover every position accessed.
	 */
	public DictionaryProxyWritableBlock(IWritableDictionary<Object>[] dictionaries,
										IRecordFormat format) {
		this.dictionaries = dictionaries;
		this.format = format;
	}

	/**
	 * Dictionarized fields receive only the int from mapLong, not the long itself, so the block
	 * slot for such a field holds dictionary positions.
	 */
	@Override
	public void writeLong(int position, long value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			this.block.writeLong(this.row, position, value);
		} else {
			this.block.writeInt(this.row, position, dic.mapLong(value));
		}
	}

	@Override
	public void writeInt(int position, int value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			this.block.writeInt(this.row, position, value);
		} else {
			this.block.writeInt(this.row, position, dic.mapInt(value));
		}
	}

	@Override
	public void writeFloat(int position, float value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			this.block.writeFloat(this.row, position, value);
		} else {
			this.block.writeInt(this.row, position, dic.mapFloat(value));
		}
	}

	@Override
	public void writeDouble(int position, double value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			this.block.writeDouble(this.row, position, value);
		} else {
			this.block.writeInt(this.row, position, dic.mapDouble(value));
		}
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			this.block.writeBoolean(this.row, position, value);
		} else {
			this.block.writeInt(this.row, position, dic.map(value));
		}
	}

	/**
	 * The default check comes first. For a dictionarized field the default from the format is cast
	 * to int and written as a dictionary position without mapping, while a plain field gets it
	 * through the generic write.
	 */
	@Override
	public void write(int position, Object value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];

		if (this.format.useDefault(position, value)) {
			final Object defaultValue = this.format.getDefault(position);
			if (dic == null) {
				this.block.write(this.row, position, defaultValue);
			} else {
				this.block.writeInt(this.row, position, (int) defaultValue);
			}
		} else {
			if (dic == null) {
				// terminal write
				this.block.write(this.row, position, value);
			} else {
				this.block.writeInt(this.row, position, dic.map(value));
			}
		}
	}


	/**
	 * Implemented as a read followed by a write on the current row, so dictionarized fields are
	 * decoded, summed and re-encoded; for example, a slot resolving to 2.5 under addDouble(p, 1.0)
	 * ends up holding the position mapped for 3.5.
	 */
	@Override
	public void addLong(int position, long addedValue) {
		this.writeLong(position, addedValue + this.readLong(position));
	}

	@Override
	public void addInt(int position, int addedValue) {
		this.writeInt(position, addedValue + this.readInt(position));
	}

	@Override
	public void addFloat(int position, float addedValue) {
		this.writeFloat(position, addedValue + this.readFloat(position));
	}

	@Override
	public void addDouble(int position, double addedValue) {
		this.writeDouble(position, addedValue + this.readDouble(position));
	}

	/**
	 * Reads mirror the writes: a dictionarized slot holds an int that is looked up in the
	 * dictionary to produce the typed value.
	 */
	@Override
	public long readLong(int position) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			return this.block.readLong(this.row, position);
		}
		return dic.readLong(this.block.readInt(this.row, position));
	}

	@Override
	public int readInt(int position) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			return this.block.readInt(this.row, position);
		}
		return dic.readInt(this.block.readInt(this.row, position));
	}

	@Override
	public float readFloat(int position) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			return this.block.readFloat(this.row, position);
		}
		return dic.readFloat(this.block.readInt(this.row, position));
	}

	@Override
	public double readDouble(int position) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			return this.block.readDouble(this.row, position);
		}
		return dic.readDouble(this.block.readInt(this.row, position));
	}

	/**
	 * The boolean comes from the generic dictionary read and is unboxed, matching writeBoolean,
	 * which maps the boxed value.
	 */
	@Override
	public boolean readBoolean(int position) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			return this.block.readBoolean(this.row, position);
		}
		return (boolean) dic.read(this.block.readInt(this.row, position));
	}

	@Override
	public Object read(int position) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			return this.block.read(this.row, position);
		}
		return dic.read(this.block.readInt(this.row, position));
	}

	/**
	 * Null status is read from the block directly, with no dictionary lookup.
	 */
	@Override
	public boolean isNull(int position) {
		return this.block.isNull(this.row, position);
	}

	@Override
	public IArrayCursor createArrayCursor() {
		return new ObjectArrayCursor(this);
	}

	/**
	 * Set the row associated to this block which will be intercepted by writes.
	 */
	public DictionaryProxyWritableBlock setRow(int row) {
		// Only the selected row changes while the block and dictionaries stay the same, and
		// returning this lets setRow be chained with a read or write.
		this.row = row;
		return this;
	}

	/**
	 * Set the underlying block.
	 */
	public void setBlock(final IWritableRecordBlock<? extends IRecordReader> block) {
		// Replacing the block does not reset the row, which keeps its last value.
		this.block = block;
	}
}
