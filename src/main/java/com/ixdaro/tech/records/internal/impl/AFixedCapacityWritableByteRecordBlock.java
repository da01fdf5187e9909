/*
 * Stores up to a fixed number of records in three flat arrays laid out by a RecordFormat:
 * primitive bytes, null-flag bytes and object references. Each record owns a fixed-width slice of
 * each array, starting at its index times the per-record width. Typed reads and writes go to the
 * format's handler for the field, which works on this block at the given row. writeRecord copies a
 * whole record's slices in, and the iterator hands out RecordView objects that read through the
 * block at a fixed position instead of copying. Capacity never grows: ensureCapacity only checks,
 * and copy and clear are unsupported.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.IByteRecord;
import com.ixdaro.tech.records.internal.IWritableByteRecordBlock;
import com.ixdaro.tech.records.internal.block.ARecordBlock;

import java.util.Iterator;
import java.util.NoSuchElementException;

import lombok.NonNull;

/**
 * Implementation for {@link IWritableByteRecordBlock}.
 */
public abstract class AFixedCapacityWritableByteRecordBlock extends ARecordBlock<IByteRecord>
		implements IWritableByteRecordBlock {

	/** The format of the records in this record list. */
	private final RecordFormat format;

	/** The bytes containing the primitive data of the records. */
	@lombok.Getter
	private final byte[] primitiveData;

	/** The bytes containing the null flags of the records. */
	@lombok.Getter
	private final byte[] nullFlags;

	/** The objects containing the object data of the records. */
	@lombok.Getter
	private final Object[] objectData;

	/** The capacity of this record list. */
	@lombok.Getter
	protected final int capacity;

	/** The size of the primitive data of a record in this store. */
	private final int recordPrimitiveDataSize;

	/** The number of object fields. */
	private final int recordObjectDataSize;

	/**
	 * Creates an instance.
	 *
	 * @param capacity the number of records that can potentially be in the created record list
	 * @param format the format of the stored records
	 */
	protected AFixedCapacityWritableByteRecordBlock(int capacity, IRecordFormat format) {
		// A null format is allowed only for a zero-capacity block, because every size below is
		// read from the format when capacity is positive.
		if (format == null && capacity > 0) {
			throw new IllegalArgumentException(
					"The record format of this block cannot be null if the capacity is strictly positive.");
		}
		this.capacity = capacity;
		// The cast means any non-null format must be a RecordFormat; any other IRecordFormat fails
		// here with a ClassCastException.
		this.format = (RecordFormat) format;

		// Initialize the content from scratch.
		this.recordPrimitiveDataSize = capacity == 0 ? 0 : this.format.primitiveDataSize;
		// With capacity zero both sizes are 0 and the three arrays below stay null, so a null
		// format is never dereferenced.
		this.recordObjectDataSize = capacity == 0 ? 0 : this.format.objectFieldCount;

		// Each array holds capacity times the per-record width, e.g. capacity 100 with a 12-byte
		// primitive layout gives 1200 bytes, and record 5 owns bytes 60 to 71.
		this.primitiveData = capacity == 0 ? null : new byte[capacity * this.format.primitiveDataSize];
		this.nullFlags = capacity == 0 ? null : new byte[capacity * this.format.nullFlagsSize];
		this.objectData = capacity == 0 ? null : new Object[capacity * this.format.objectFieldCount];
	}

	@Override
	public void write(int recordIndex, int fieldIndex, Object rawValue) {
		// Hands this block and the row to the field's handler, which finds the value's place in
		// the arrays from the row.
		this.format.getFieldHandler(fieldIndex).write(this, recordIndex, rawValue);
	}

	@Override
	public void writeBoolean(int recordIndex, int fieldIndex, boolean rawValue) {
		this.format.getFieldHandler(fieldIndex).writeBoolean(this, recordIndex, rawValue);
	}

	@Override
	public void writeInt(int recordIndex, int fieldIndex, int rawValue) {
		this.format.getFieldHandler(fieldIndex).writeInt(this, recordIndex, rawValue);
	}

	@Override
	public void writeLong(int recordIndex, int fieldIndex, long rawValue) {
		this.format.getFieldHandler(fieldIndex).writeLong(this, recordIndex, rawValue);
	}

	@Override
	public void writeFloat(int recordIndex, int fieldIndex, float rawValue) {
		this.format.getFieldHandler(fieldIndex).writeFloat(this, recordIndex, rawValue);
	}

	@Override
	public void writeDouble(int recordIndex, int fieldIndex, double rawValue) {
		this.format.getFieldHandler(fieldIndex).writeDouble(this, recordIndex, rawValue);
	}

	@Override
	public void writeDefault(int recordIndex, int fieldIndex) {
		this.format.getFieldHandler(fieldIndex).writeDefault(this, recordIndex);
	}

	@Override
	public void ensureCapacity(int capacity) {
		// Capacity is fixed at construction, so this call only checks: a request up to the current
		// capacity does nothing, and anything larger throws.
		if (capacity > this.capacity) {
			throw new IllegalArgumentException("Cannot expand the capacity to " + capacity + ". The capacity is " + this.capacity + ".");
		}
	}

	@Override
	public void copy(IRecordReader sourceRecord, int[] sourceFields, int recordIndex, int[] toFields) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	public void writeRecord(final int position, final IByteRecord byteRecord) {
		// The assert compares formats by identity and runs only when assertions are enabled. The
		// copies below assume the source has this block's layout.
		assert byteRecord.getFormat() == this.format : "All records stored in a record list should have the same format";
		// Each part is copied only if the source record has it. The destination offset is position
		// times the per-record width, e.g. position 3 with 12-byte primitives fills bytes 36 to
		// 47. A position at or past capacity makes System.arraycopy throw an
		// IndexOutOfBoundsException.
		if (byteRecord.getPrimitiveData() != null) {
			System.arraycopy(
					byteRecord.getPrimitiveData(), byteRecord.getPrimitiveDataOffset(),
					this.primitiveData,
					position * this.recordPrimitiveDataSize,
					this.recordPrimitiveDataSize);
		}
		if (byteRecord.getNullFlags() != null) {
			System.arraycopy(
					byteRecord.getNullFlags(), byteRecord.getNullFlagsOffset(),
					this.nullFlags,
					position * this.format.nullFlagsSize,
					this.format.nullFlagsSize);
		}
		if (byteRecord.getObjectData() != null) {
			System.arraycopy(
					byteRecord.getObjectData(), byteRecord.getObjectDataOffset(),
					this.objectData,
					position * this.recordObjectDataSize,
					this.recordObjectDataSize);
		}
	}

	/**
	 * @param position
	 *            the position of the record to check
	 * @return <code>true</code> if the record store contains at least the given position
	 */
	protected boolean hasRecord(int position) {
		// Bounded by the size() inherited from the parent block, not by capacity, so iteration
		// stops at whatever count that reports.
		return position < size();
	}

	@Override
	@NonNull
	public Iterator<IByteRecord> iterator() {
		// Each call starts a new iterator at position 0.
		return new RecordIterator();
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.format;
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/** Iterator on this record list values that creates views on each record. */
	private class RecordIterator implements java.util.Iterator<IByteRecord> {

		/** The current position in the record list. */
		private int currentPos = 0;

		@Override
		public boolean hasNext() {
			return hasRecord(this.currentPos);
		}

		@Override
		public IByteRecord next() {
			if (!hasNext()) {
				throw new NoSuchElementException("There is no record at position " + this.currentPos + ".");
			}

			// The post-increment returns the view for the current position and then advances, so
			// views for 0, 1, 2 come out in order. Each view reads live from the block, so later
			// writes to that row show through it.
			return new RecordView(this.currentPos++);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException(
					"Records cannot be removed from a RecordBlock.");
		}

	}

	@Override
	public boolean isNull(int recordIndex, int fieldIndex) {
		return this.format.getFieldHandler(fieldIndex).isNull(this, recordIndex);
	}

	@Override
	public Object read(int recordIndex, int fieldIndex) {
		return this.format.getFieldHandler(fieldIndex).read(this, recordIndex);
	}

	@Override
	public boolean readBoolean(int recordIndex, int fieldIndex) {
		return this.format.getFieldHandler(fieldIndex).readBoolean(this, recordIndex);
	}

	@Override
	public int readInt(int recordIndex, int fieldIndex) {
		return this.format.getFieldHandler(fieldIndex).readInt(this, recordIndex);
	}

	@Override
	public long readLong(int recordIndex, int fieldIndex) {
		return this.format.getFieldHandler(fieldIndex).readLong(this, recordIndex);
	}

	@Override
	public float readFloat(int recordIndex, int fieldIndex) {
		return this.format.getFieldHandler(fieldIndex).readFloat(this, recordIndex);
	}

	@Override
	public double readDouble(int recordIndex, int fieldIndex) {
		return this.format.getFieldHandler(fieldIndex).readDouble(this, recordIndex);
	}

	/**
	 * Convenience class: a record stored at an index.
	 */
	private class RecordView extends ARecordReader implements IByteRecord {

		/** The position of the record in the record store. */
		private final int pos;

		/**
		 * Constructor.
		 *
		 * @param pos
		 *            the position of the record in the record store
		 */
		private RecordView(final int pos) {
			this.pos = pos;
		}

		@Override
		public IRecordFormat getFormat() {
			return AFixedCapacityWritableByteRecordBlock.this.format;
		}

		@Override
		public boolean isNull(int fieldIndex) {
			// Every read delegates back to the enclosing block with the stored position, so the
			// view holds no copy of the data.
			return AFixedCapacityWritableByteRecordBlock.this.isNull(pos, fieldIndex);
		}

		@Override
		public Object read(int fieldIndex) {
			return AFixedCapacityWritableByteRecordBlock.this.read(pos, fieldIndex);
		}

		@Override
		public boolean readBoolean(int fieldIndex) {
			return AFixedCapacityWritableByteRecordBlock.this.readBoolean(pos, fieldIndex);
		}

		@Override
		public int readInt(int fieldIndex) {
			return AFixedCapacityWritableByteRecordBlock.this.readInt(pos, fieldIndex);
		}

		@Override
		public long readLong(int fieldIndex) {
			return AFixedCapacityWritableByteRecordBlock.this.readLong(pos, fieldIndex);
		}

		@Override
		public float readFloat(int fieldIndex) {
			return AFixedCapacityWritableByteRecordBlock.this.readFloat(pos, fieldIndex);
		}

		@Override
		public double readDouble(int fieldIndex) {
			return AFixedCapacityWritableByteRecordBlock.this.readDouble(pos, fieldIndex);
		}

		@Override
		public int readHashCode(int fieldIndex) {
			return AFixedCapacityWritableByteRecordBlock.this.format.getFieldHandler(fieldIndex).readHashCode(
					AFixedCapacityWritableByteRecordBlock.this, this.pos);
		}

		@Override
		public void transfer(final IRecordAcceptor acceptor) {
			// The acceptor sees the start call with the field count, then one handler transfer per
			// field in index order, then the completion call.
			final int length = getFormat().getFieldCount();
			acceptor.transferStarted(length);
			for (int c = 0; c < length; ++c) {
				AFixedCapacityWritableByteRecordBlock.this.format.getFieldHandler(c).transfer(this, acceptor, c);
			}
			acceptor.transferComplete();
		}

		@Override
		public void transfer(Object[] tuple) {
			// Fills the first fieldCount slots of tuple by reading each field through its handler.
			// A shorter array makes the loop throw.
			final int length = getFormat().getFieldCount();
			for (int c = 0; c < length; ++c) {
				tuple[c] = AFixedCapacityWritableByteRecordBlock.this.format.getFieldHandler(c)
						.read(AFixedCapacityWritableByteRecordBlock.this, this.pos);
			}
		}

		@Override
		public byte[] getPrimitiveData() {
			// These methods return the block's own shared arrays, not copies. The matching offset
			// methods locate this record inside them, e.g. pos 4 with 12-byte primitives starts at
			// byte 48. This is what lets a view serve as the source of writeRecord.
			return AFixedCapacityWritableByteRecordBlock.this.primitiveData;
		}

		@Override
		public int getPrimitiveDataOffset() {
			return AFixedCapacityWritableByteRecordBlock.this.recordPrimitiveDataSize * this.pos;
		}

		@Override
		public byte[] getNullFlags() {
			return AFixedCapacityWritableByteRecordBlock.this.nullFlags;
		}

		@Override
		public int getNullFlagsOffset() {
			return AFixedCapacityWritableByteRecordBlock.this.format.nullFlagsSize * this.pos;
		}

		@Override
		public Object[] getObjectData() {
			return AFixedCapacityWritableByteRecordBlock.this.objectData;
		}

		@Override
		public int getObjectDataOffset() {
			return AFixedCapacityWritableByteRecordBlock.this.recordObjectDataSize * this.pos;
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

}
