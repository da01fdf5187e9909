package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.records.api.IRecord;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.IRecordMapper;

import java.util.Arrays;

/**
 * Maps a {@link IRecordReader} to another format (possibly redundant or incomplete), using the given mapping of field
 * identifiers.
 *
 */
public class RecordReaderMapper extends ARecordReader implements IRecordMapper {

	/** The underlying object to map. */
	protected IRecordReader underlying;
	/** The format of the mapped reader. */
	protected final IRecordFormat format;
	/** Mapping in read mode i.e :mapping (mapped position)=underlying position. */
	protected int[] mapping;

	/**
	 * Constructs a new {@link RecordReaderMapper}.
	 *
	 * @param format the format of the mapped reader
	 * @param mapping the mapping in read mode i.e :mapping (mapped position)=underlying position
	 */
	public RecordReaderMapper(final IRecordFormat format, final int[] mapping) {
		// mapping[i] is the underlying index for field i. Negative entries mark fields with no
		// source, and toString prints them as _. The array is kept, not copied.
		this.mapping = mapping;
		this.format = format;
	}

	@Override
	public IRecordMapper setUnderlying(final IRecordReader underlying) {
		// Swapping the underlying reader lets one mapper be reused. Returns this for chaining.
		this.underlying = underlying;
		return this;
	}

	// Transfer

	@Override
	public void transfer(final Object[] tuple) {
		// If we need, we can implement it.
		throw new UnsupportedOperationException("TODO if really needed, currently there is no use case.");
	}

	@Override
	public void transfer(final IRecordAcceptor acceptor) {
		throw new UnsupportedOperationException("TODO if really needed, currently there is no use case.");
	}

	@Override
	public IRecordFormat getFormat() {
		return this.format;
	}

	@Override
	public Object read(final int fieldIndex) {
		// Requires setUnderlying to have been called first.
		return this.underlying.read(this.mapping[fieldIndex]);
	}

	@Override
	public int readInt(final int fieldIndex) {
		return this.underlying.readInt(this.mapping[fieldIndex]);
	}

	@Override
	public long readLong(final int fieldIndex) {
		return this.underlying.readLong(this.mapping[fieldIndex]);
	}

	@Override
	public float readFloat(final int fieldIndex) {
		return this.underlying.readFloat(this.mapping[fieldIndex]);
	}

	@Override
	public double readDouble(final int fieldIndex) {
		return this.underlying.readDouble(this.mapping[fieldIndex]);
	}

	@Override
	public boolean readBoolean(final int fieldIndex) {
		return this.underlying.readBoolean(this.mapping[fieldIndex]);
	}

	@Override
	public int readHashCode(final int fieldIndex) {
		return this.underlying.readHashCode(this.mapping[fieldIndex]);
	}

	@Override
	public boolean isNull(final int fieldIndex) {
		return this.underlying.isNull(this.mapping[fieldIndex]);
	}

	// Rest

	@Override
	public boolean equals(final Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		// Prints the mapped values in this reader's field order.
		if (null == this.underlying) {
			return "[underlying=null]";
		}
		final StringBuilder builder = new StringBuilder();
		builder.append('[');
		for (int i = 0; i < this.mapping.length; i++) {
			if (i > 0) {
				// Only entries after the first get a separator. Unmapped entries are shown as _
				// and never read.
				if (this.mapping[i] < 0) {
					builder.append(",_");
				} else {
					builder.append(", ").append(this.read(i));
				}
			} else {
				if (this.mapping[i] < 0) {
					builder.append("_");
				} else {
					builder.append(this.read(i));
				}
			}
		}
		builder.append(']');
		return builder.toString();
	}

	/**
	 * Creates a mapping to be used by a {@link IRecordMapper}.
	 *
	 * @param length length of the mapping
	 * @param from where to read from the underlying reader
	 * @param to where to store in the reader
	 */
	public static int[] createMapping(final int length, final int[] from, final int[] to) {
		// Fields not listed in to stay -1. from and to are read pairwise, and every to entry must
		// be below length. E.g. length 4, from [5, 2], to [0, 3] gives [5, -1, -1, 2]. When to
		// repeats an index, the last pair wins.
		final int[] mapping = new int[length];
		Arrays.fill(mapping, -1);
		for (int i = 0; i < to.length; i++) {
			mapping[to[i]] = from[i];
		}
		return mapping;
	}

	/**
	 * Implementation of a {@link IRecordMapper} for a {@link Record}. Only exists so that the mapper can not switch
	 * underlying reader.
	 *
	 */
	public static class RecordMapper extends RecordReaderMapper implements IRecord {

		/**
		 * Constructs a new {@link RecordMapper}.
		 *
		 * @param mapping the mapping to apply
		 * @param recordReader the underlying record
		 */
		public RecordMapper(final int[] mapping, final IRecord recordReader) {
			// The format is null, so getFormat returns null here. underlying is set directly
			// because setUnderlying is overridden to throw.
			super(null, mapping);
			this.underlying = recordReader;
		}

		@Override
		public IRecordMapper setUnderlying(final IRecordReader underlying) {
			// Keeps the record fixed for the life of the mapper.
			throw new IllegalStateException("The underlying record cannot be set.");
		}
	}

	/** Mapper that doesn't actually do anything since the underlying is read entirely. */
	public static class IdentityRecordMapper implements IRecordMapper {
		/** The underlying reader. */
		protected IRecordReader underlying;

		@Override
		public IRecordMapper setUnderlying(final IRecordReader underlying) {
			// Every call passes its index through unchanged. Returns this for chaining.
			this.underlying = underlying;
			return this;
		}

		@Override
		public boolean isNull(final int position) {
			return this.underlying.isNull(position);
		}

		@Override
		public Object read(final int position) {
			return this.underlying.read(position);
		}

		@Override
		public Object read(final String fieldName) {
			return this.underlying.read(fieldName);
		}

		@Override
		public IRecordFormat getFormat() {
			// If we need, we can implement it.
			throw new UnsupportedOperationException("TODO if really needed, currently there is no use case.");
		}

		@Override
		public boolean readBoolean(final int position) {
			return this.underlying.readBoolean(position);
		}

		@Override
		public void transfer(final Object[] tuple) {
			this.underlying.transfer(tuple);
		}

		@Override
		public void transfer(final IRecordAcceptor acceptor) {
			this.underlying.transfer(acceptor);
		}

		@Override
		public int readHashCode(final int fieldIndex) {
			return this.underlying.readHashCode(fieldIndex);
		}

		@Override
		public int readInt(final int position) {
			return this.underlying.readInt(position);
		}

		@Override
		public long readLong(final int position) {
			return this.underlying.readLong(position);
		}

		@Override
		public double readDouble(final int position) {
			return this.underlying.readDouble(position);
		}

		@Override
		public float readFloat(final int position) {
			return this.underlying.readFloat(position);
		}
	}
}
