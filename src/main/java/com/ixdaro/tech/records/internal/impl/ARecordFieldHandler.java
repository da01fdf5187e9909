/*
 * Gives each field of a format one handler, picked by physical type in createHandler. The handler
 * reads and writes that field either in a single byte record, located by the record's arrays and
 * offsets, or in a row of a byte record block, where all rows share arrays at a fixed stride.
 * Object fields take a slot in the object data. Primitive fields store their bytes through
 * PrimitiveEncoding at an offset in the primitive data, plus one null bit per primitive field. The
 * base class routes typed reads and writes through the boxed read and write; primitive subclasses
 * override them to reach the bytes directly, and their typed writes clear the null bit.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.IByteRecord;
import com.ixdaro.tech.records.internal.IByteRecordBlock;
import com.ixdaro.tech.records.internal.IWritableByteRecord;
import com.ixdaro.tech.records.private_.encoding.PrimitiveEncoding;

import java.util.Objects;

/**
 * Reads and writes one field of a {@link RecordFormat} in a byte record or in a byte record block.
 * <p>
 * Primitive fields live in the primitive data at their offset, with a null flag; object fields
 * live in the object data.
 */
public abstract class ARecordFieldHandler {

	/** The format the field belongs to. */
	protected final RecordFormat format;

	/** The default value of the field. */
	protected final Object defaultObject;

	/**
	 * The default is kept boxed and may be null; writeDefault then writes null.
	 */
	protected ARecordFieldHandler(final RecordFormat format, final Object defaultObject) {
		this.format = format;
		this.defaultObject = defaultObject;
	}

	/** Creates the handler matching the physical type of the field. */
	public static ARecordFieldHandler createHandler(
			final RecordFormat format,
			final int fieldIndex,
			final Object defaultValue) {
		final int type = format.getType(fieldIndex);
		// Switches on the physical type of the field type. Any type other than the five primitive
		// kinds, including an unknown one, gets an ObjectHandler.
		return switch (Types.getPhysicalType(type)) {
			case Types.CONTENT_BOOLEAN -> new PrimitiveBooleanHandler(format, fieldIndex, defaultValue);
			case Types.CONTENT_INT -> new PrimitiveIntHandler(format, fieldIndex, defaultValue);
			case Types.CONTENT_LONG -> new PrimitiveLongHandler(format, fieldIndex, defaultValue);
			case Types.CONTENT_FLOAT -> new PrimitiveFloatHandler(format, fieldIndex, defaultValue);
			case Types.CONTENT_DOUBLE -> new PrimitiveDoubleHandler(format, fieldIndex, defaultValue);
			default -> new ObjectHandler(format, fieldIndex, defaultValue);
		};
	}

	// Record access

	public abstract Object read(IByteRecord byteRecord);

	public abstract boolean isNull(IByteRecord byteRecord);

	public abstract void write(IByteRecord byteRecord, Object rawValue);

	public boolean readBoolean(final IByteRecord byteRecord) {
		// Unboxes the result of the boxed read. A null field makes the unboxing throw
		// NullPointerException, and a value that is not a Boolean throws ClassCastException.
		return (Boolean) read(byteRecord);
	}

	public int readInt(final IByteRecord byteRecord) {
		// Converts through Number, so a long value read as int is narrowed by intValue:
		// 4294967297L gives 1. A null field throws NullPointerException.
		return ((Number) read(byteRecord)).intValue();
	}

	public long readLong(final IByteRecord byteRecord) {
		return ((Number) read(byteRecord)).longValue();
	}

	public float readFloat(final IByteRecord byteRecord) {
		return ((Number) read(byteRecord)).floatValue();
	}

	public double readDouble(final IByteRecord byteRecord) {
		return ((Number) read(byteRecord)).doubleValue();
	}

	public int readHashCode(final IByteRecord byteRecord) {
		// Objects.hashCode gives 0 for a null field.
		return Objects.hashCode(read(byteRecord));
	}

	public void writeBoolean(final IByteRecord byteRecord, final boolean rawValue) {
		// Boxes the value and takes the generic write path; the subclass for the matching type
		// overrides this to skip the boxing.
		write(byteRecord, rawValue);
	}

	public void writeInt(final IByteRecord byteRecord, final int rawValue) {
		write(byteRecord, rawValue);
	}

	public void writeLong(final IByteRecord byteRecord, final long rawValue) {
		write(byteRecord, rawValue);
	}

	public void writeFloat(final IByteRecord byteRecord, final float rawValue) {
		write(byteRecord, rawValue);
	}

	public void writeDouble(final IByteRecord byteRecord, final double rawValue) {
		write(byteRecord, rawValue);
	}

	public void writeDefault(final IByteRecord byteRecord) {
		// A null default makes a primitive field null through its null bit and leaves null in an
		// object slot.
		write(byteRecord, this.defaultObject);
	}

	// Block access

	public abstract Object read(IByteRecordBlock block, int row);

	public abstract boolean isNull(IByteRecordBlock block, int row);

	public abstract void write(IByteRecordBlock block, int row, Object rawValue);

	public boolean readBoolean(final IByteRecordBlock block, final int row) {
		return (Boolean) read(block, row);
	}

	public int readInt(final IByteRecordBlock block, final int row) {
		return ((Number) read(block, row)).intValue();
	}

	public long readLong(final IByteRecordBlock block, final int row) {
		return ((Number) read(block, row)).longValue();
	}

	public float readFloat(final IByteRecordBlock block, final int row) {
		return ((Number) read(block, row)).floatValue();
	}

	public double readDouble(final IByteRecordBlock block, final int row) {
		return ((Number) read(block, row)).doubleValue();
	}

	public int readHashCode(final IByteRecordBlock block, final int row) {
		return Objects.hashCode(read(block, row));
	}

	public void writeBoolean(final IByteRecordBlock block, final int row, final boolean rawValue) {
		write(block, row, rawValue);
	}

	public void writeInt(final IByteRecordBlock block, final int row, final int rawValue) {
		write(block, row, rawValue);
	}

	public void writeLong(final IByteRecordBlock block, final int row, final long rawValue) {
		write(block, row, rawValue);
	}

	public void writeFloat(final IByteRecordBlock block, final int row, final float rawValue) {
		write(block, row, rawValue);
	}

	public void writeDouble(final IByteRecordBlock block, final int row, final double rawValue) {
		write(block, row, rawValue);
	}

	public void writeDefault(final IByteRecordBlock block, final int row) {
		write(block, row, this.defaultObject);
	}

	// Transfers

	/** Writes the value of the field of the record into the acceptor, at the given index. */
	public void transfer(final IByteRecord byteRecord, final IRecordAcceptor acceptor, final int toField) {
		// Passes the boxed value, null included, to the acceptor's generic write; primitive
		// handlers override this to call the typed writer.
		acceptor.write(toField, read(byteRecord));
	}

	/** Writes the default of the field in the row of a block. */
	public void transferDefault(final IWritableRecordBlock<?> block, final int row, final int toField) {
		// Writes into field toField of the given block row, which need not be this handler's own
		// field index.
		block.write(row, toField, this.defaultObject);
	}

	/** Copies the cell of the table into the field of the record. */
	protected void transferFrom(
			final ITable sourceTable,
			final int columnIndex,
			final int rowIndex,
			final IWritableByteRecord destinationRecord) {
		// The table cell arrives boxed and goes through the generic write, so a null cell makes
		// the field null.
		write(destinationRecord, sourceTable.read(rowIndex, columnIndex));
	}

	/** Handler of a field held in the object data. */
	public static class ObjectHandler extends ARecordFieldHandler {

		/** The slot of the field in the object data of a record. */
		protected final int slot;

		public ObjectHandler(final RecordFormat format, final int fieldIndex, final Object defaultValue) {
			super(format, defaultValue);
			// In fieldMap, object fields are numbered after the primitive ones, so subtracting
			// primitiveFieldCount gives the slot: with 3 primitive fields and fieldMap[f] = 4, the
			// slot is 1.
			this.slot = format.fieldMap[fieldIndex] - format.primitiveFieldCount;
		}

		@Override
		public Object read(final IByteRecord byteRecord) {
			// In a single record, the slot is counted from the record's own object data offset.
			return byteRecord.getObjectData()[byteRecord.getObjectDataOffset() + this.slot];
		}

		@Override
		public boolean isNull(final IByteRecord byteRecord) {
			return read(byteRecord) == null;
		}

		@Override
		public void write(final IByteRecord byteRecord, final Object rawValue) {
			byteRecord.getObjectData()[byteRecord.getObjectDataOffset() + this.slot] = rawValue;
		}

		@Override
		public Object read(final IByteRecordBlock block, final int row) {
			// In a block, every row takes objectFieldCount slots: with 2 object fields, row 3 and
			// slot 1 land at index 7.
			return block.getObjectData()[row * this.format.objectFieldCount + this.slot];
		}

		@Override
		public boolean isNull(final IByteRecordBlock block, final int row) {
			return read(block, row) == null;
		}

		@Override
		public void write(final IByteRecordBlock block, final int row, final Object rawValue) {
			block.getObjectData()[row * this.format.objectFieldCount + this.slot] = rawValue;
		}
	}

	/** Base of the handlers of a field held in the primitive data, with a null flag. */
	public abstract static class APrimitiveHandler extends ARecordFieldHandler {

		/** Offset of the field in the primitive data of one record. */
		protected final int offset;

		/** Index of the field among the primitive fields: its null flag. */
		protected final int primitiveIndex;

		protected APrimitiveHandler(final RecordFormat format, final int fieldIndex, final Object defaultValue) {
			super(format, defaultValue);
			// For a primitive field, fieldMap gives its rank among the primitive fields. That rank
			// is both the key into primitiveFieldOffsets and the position of the field's null bit.
			this.primitiveIndex = format.fieldMap[fieldIndex];
			this.offset = format.primitiveFieldOffsets[this.primitiveIndex];
		}

		/** @return the offset of the field in the primitive data of the record */
		protected int getOffset(final IByteRecord byteRecord) {
			return byteRecord.getPrimitiveDataOffset() + this.offset;
		}

		/** @return the offset of the field of the row in the primitive data of a block */
		protected int getOffset(final int row) {
			// Rows in a block are primitiveDataSize bytes apart: with 16 bytes per row and a field
			// offset of 8, row 2 reads from byte 40.
			return row * this.format.primitiveDataSize + this.offset;
		}

		protected int nullFlag(final IByteRecord byteRecord) {
			// Gives a bit position: the record's null flags offset in bytes times 8, plus the
			// primitive rank. With offset 2 and rank 5 the bit is 21.
			return (byteRecord.getNullFlagsOffset() << 3) + this.primitiveIndex;
		}

		protected int nullFlag(final int row) {
			// Each block row owns nullFlagsSize bytes of flags: with 1 byte per row, row 3 and
			// rank 2 give bit 26.
			return ((row * this.format.nullFlagsSize) << 3) + this.primitiveIndex;
		}

		/** Reads the value at the offset. */
		protected abstract Object readValue(byte[] data, int at);

		/** Writes the (non-null) value at the offset. */
		protected abstract void writeValue(byte[] data, int at, Object value);

		@Override
		public Object read(final IByteRecord byteRecord) {
			// The null bit is checked first, so a null field returns null without its bytes being
			// decoded.
			return isNull(byteRecord) ? null : readValue(byteRecord.getPrimitiveData(), getOffset(byteRecord));
		}

		@Override
		public boolean isNull(final IByteRecord byteRecord) {
			return RecordFormat.readFlag(byteRecord.getNullFlags(), nullFlag(byteRecord));
		}

		@Override
		public void write(final IByteRecord byteRecord, final Object rawValue) {
			// A null value leaves the old bytes in place and changes only the null bit; reads that
			// check the bit hide those bytes.
			if (rawValue != null) {
				writeValue(byteRecord.getPrimitiveData(), getOffset(byteRecord), rawValue);
			}
			// The third argument is true for null, so a non-null write also clears a bit left set
			// by an earlier null.
			RecordFormat.writeFlag(byteRecord.getNullFlags(), nullFlag(byteRecord), rawValue == null);
		}

		@Override
		public Object read(final IByteRecordBlock block, final int row) {
			return isNull(block, row) ? null : readValue(block.getPrimitiveData(), getOffset(row));
		}

		@Override
		public boolean isNull(final IByteRecordBlock block, final int row) {
			return RecordFormat.readFlag(block.getNullFlags(), nullFlag(row));
		}

		@Override
		public void write(final IByteRecordBlock block, final int row, final Object rawValue) {
			if (rawValue != null) {
				writeValue(block.getPrimitiveData(), getOffset(row), rawValue);
			}
			RecordFormat.writeFlag(block.getNullFlags(), nullFlag(row), rawValue == null);
		}

		/** Clears the null flag of the field of the record. */
		protected void markNotNull(final IByteRecord byteRecord) {
			RecordFormat.writeFlag(byteRecord.getNullFlags(), nullFlag(byteRecord), false);
		}

		/** Clears the null flag of the field of the row. */
		protected void markNotNull(final IByteRecordBlock block, final int row) {
			RecordFormat.writeFlag(block.getNullFlags(), nullFlag(row), false);
		}
	}

	/** Handler of a boolean field. */
	public static class PrimitiveBooleanHandler extends APrimitiveHandler {

		public PrimitiveBooleanHandler(final RecordFormat format, final int fieldIndex, final Object defaultValue) {
			super(format, fieldIndex, defaultValue);
		}

		@Override
		protected Object readValue(final byte[] data, final int at) {
			return PrimitiveEncoding.getBoolean(data, at);
		}

		@Override
		protected void writeValue(final byte[] data, final int at, final Object value) {
			PrimitiveEncoding.putBoolean(data, at, (Boolean) value);
		}

		@Override
		public boolean readBoolean(final IByteRecord byteRecord) {
			// Decodes the bytes without checking the null bit, so a null field gives whatever
			// bytes its offset holds; check isNull first when null matters.
			return PrimitiveEncoding.getBoolean(byteRecord.getPrimitiveData(), getOffset(byteRecord));
		}

		@Override
		public boolean readBoolean(final IByteRecordBlock block, final int row) {
			return PrimitiveEncoding.getBoolean(block.getPrimitiveData(), getOffset(row));
		}

		@Override
		public void writeBoolean(final IByteRecord byteRecord, final boolean rawValue) {
			PrimitiveEncoding.putBoolean(byteRecord.getPrimitiveData(), getOffset(byteRecord), rawValue);
			// The bytes are written first and the null bit cleared afterwards, so the field counts
			// as set.
			markNotNull(byteRecord);
		}

		@Override
		public void writeBoolean(final IByteRecordBlock block, final int row, final boolean rawValue) {
			PrimitiveEncoding.putBoolean(block.getPrimitiveData(), getOffset(row), rawValue);
			markNotNull(block, row);
		}

		@Override
		public void transfer(final IByteRecord byteRecord, final IRecordAcceptor acceptor, final int toField) {
			// Null goes through the generic write; any other value goes to the typed writer
			// without boxing.
			if (isNull(byteRecord)) {
				acceptor.write(toField, null);
			} else {
				acceptor.writeBoolean(toField, readBoolean(byteRecord));
			}
		}
	}

	/** Handler of an int field (also used for dictionarized fields, which hold positions). */
	public static class PrimitiveIntHandler extends APrimitiveHandler {

		/** The default value, 0 when the field has none. */
		protected final int defaultValue;

		public PrimitiveIntHandler(final RecordFormat format, final int fieldIndex, final Object defaultValue) {
			super(format, fieldIndex, defaultValue);
			// Null becomes 0 and any Number is narrowed with intValue, so a default of 7L gives 7.
			// defaultObject still keeps the original object, null included.
			this.defaultValue = defaultValue == null ? 0 : ((Number) defaultValue).intValue();
		}

		/**
		 * The int is boxed into defaultObject, so with this constructor defaultObject is never
		 * null and writeDefault always writes the int.
		 */
		protected PrimitiveIntHandler(final RecordFormat format, final int fieldIndex, final int defaultValue) {
			super(format, fieldIndex, defaultValue);
			this.defaultValue = defaultValue;
		}

		@Override
		protected Object readValue(final byte[] data, final int at) {
			return PrimitiveEncoding.getInt(data, at);
		}

		@Override
		protected void writeValue(final byte[] data, final int at, final Object value) {
			PrimitiveEncoding.putInt(data, at, ((Number) value).intValue());
		}

		@Override
		public int readInt(final IByteRecord byteRecord) {
			// Reads the int bytes directly and ignores the null bit.
			return PrimitiveEncoding.getInt(byteRecord.getPrimitiveData(), getOffset(byteRecord));
		}

		@Override
		public long readLong(final IByteRecord byteRecord) {
			// Widens the int read from the bytes; like readInt, it ignores the null bit.
			return readInt(byteRecord);
		}

		@Override
		public int readInt(final IByteRecordBlock block, final int row) {
			return PrimitiveEncoding.getInt(block.getPrimitiveData(), getOffset(row));
		}

		@Override
		public long readLong(final IByteRecordBlock block, final int row) {
			return readInt(block, row);
		}

		@Override
		public int readHashCode(final IByteRecord byteRecord) {
			// A null field hashes to 0; any other value goes through PrimitiveEncoding.hashCode on
			// the unboxed int.
			return isNull(byteRecord) ? 0 : PrimitiveEncoding.hashCode(readInt(byteRecord));
		}

		@Override
		public int readHashCode(final IByteRecordBlock block, final int row) {
			return isNull(block, row) ? 0 : PrimitiveEncoding.hashCode(readInt(block, row));
		}

		@Override
		public void writeInt(final IByteRecord byteRecord, final int rawValue) {
			PrimitiveEncoding.putInt(byteRecord.getPrimitiveData(), getOffset(byteRecord), rawValue);
			markNotNull(byteRecord);
		}

		@Override
		public void writeInt(final IByteRecordBlock block, final int row, final int rawValue) {
			PrimitiveEncoding.putInt(block.getPrimitiveData(), getOffset(row), rawValue);
			markNotNull(block, row);
		}

		@Override
		public void writeDefault(final IByteRecord byteRecord) {
			// The test is on defaultObject, not on the int: with no default the field becomes
			// null, while any given default, 0 included, is written as a non-null int.
			if (this.defaultObject == null) {
				write(byteRecord, null);
			} else {
				writeInt(byteRecord, this.defaultValue);
			}
		}

		@Override
		public void writeDefault(final IByteRecordBlock block, final int row) {
			if (this.defaultObject == null) {
				write(block, row, null);
			} else {
				writeInt(block, row, this.defaultValue);
			}
		}

		@Override
		public void transfer(final IByteRecord byteRecord, final IRecordAcceptor acceptor, final int toField) {
			if (isNull(byteRecord)) {
				acceptor.write(toField, null);
			} else {
				acceptor.writeInt(toField, readInt(byteRecord));
			}
		}

		@Override
		public void transferDefault(final IWritableRecordBlock<?> block, final int row, final int toField) {
			// Makes the same choice for a block row: with no default it writes null, otherwise it
			// writes the int through the typed block write.
			if (this.defaultObject == null) {
				block.write(row, toField, null);
			} else {
				block.writeInt(row, toField, this.defaultValue);
			}
		}
	}

	/** Handler of a long field. */
	public static class PrimitiveLongHandler extends APrimitiveHandler {

		public PrimitiveLongHandler(final RecordFormat format, final int fieldIndex, final Object defaultValue) {
			super(format, fieldIndex, defaultValue);
		}

		@Override
		protected Object readValue(final byte[] data, final int at) {
			return PrimitiveEncoding.getLong(data, at);
		}

		@Override
		protected void writeValue(final byte[] data, final int at, final Object value) {
			// Any Number is accepted and converted by longValue, so an Integer 5 is stored as 5L.
			PrimitiveEncoding.putLong(data, at, ((Number) value).longValue());
		}

		@Override
		public long readLong(final IByteRecord byteRecord) {
			// Reads the long bytes directly and ignores the null bit.
			return PrimitiveEncoding.getLong(byteRecord.getPrimitiveData(), getOffset(byteRecord));
		}

		@Override
		public long readLong(final IByteRecordBlock block, final int row) {
			return PrimitiveEncoding.getLong(block.getPrimitiveData(), getOffset(row));
		}

		@Override
		public void writeLong(final IByteRecord byteRecord, final long rawValue) {
			PrimitiveEncoding.putLong(byteRecord.getPrimitiveData(), getOffset(byteRecord), rawValue);
			markNotNull(byteRecord);
		}

		@Override
		public void writeLong(final IByteRecordBlock block, final int row, final long rawValue) {
			PrimitiveEncoding.putLong(block.getPrimitiveData(), getOffset(row), rawValue);
			markNotNull(block, row);
		}

		@Override
		public void transfer(final IByteRecord byteRecord, final IRecordAcceptor acceptor, final int toField) {
			if (isNull(byteRecord)) {
				acceptor.write(toField, null);
			} else {
				acceptor.writeLong(toField, readLong(byteRecord));
			}
		}
	}

	/** Handler of a float field. */
	public static class PrimitiveFloatHandler extends APrimitiveHandler {

		public PrimitiveFloatHandler(final RecordFormat format, final int fieldIndex, final Object defaultValue) {
			super(format, fieldIndex, defaultValue);
		}

		@Override
		protected Object readValue(final byte[] data, final int at) {
			return PrimitiveEncoding.getFloat(data, at);
		}

		@Override
		protected void writeValue(final byte[] data, final int at, final Object value) {
			PrimitiveEncoding.putFloat(data, at, ((Number) value).floatValue());
		}

		@Override
		public float readFloat(final IByteRecord byteRecord) {
			return PrimitiveEncoding.getFloat(byteRecord.getPrimitiveData(), getOffset(byteRecord));
		}

		@Override
		public double readDouble(final IByteRecord byteRecord) {
			// The float is widened to double and keeps float precision: a stored 0.1f reads as
			// 0.10000000149011612.
			return readFloat(byteRecord);
		}

		@Override
		public float readFloat(final IByteRecordBlock block, final int row) {
			return PrimitiveEncoding.getFloat(block.getPrimitiveData(), getOffset(row));
		}

		@Override
		public double readDouble(final IByteRecordBlock block, final int row) {
			return readFloat(block, row);
		}

		@Override
		public void writeFloat(final IByteRecord byteRecord, final float rawValue) {
			PrimitiveEncoding.putFloat(byteRecord.getPrimitiveData(), getOffset(byteRecord), rawValue);
			markNotNull(byteRecord);
		}

		@Override
		public void writeFloat(final IByteRecordBlock block, final int row, final float rawValue) {
			PrimitiveEncoding.putFloat(block.getPrimitiveData(), getOffset(row), rawValue);
			markNotNull(block, row);
		}

		@Override
		public void transfer(final IByteRecord byteRecord, final IRecordAcceptor acceptor, final int toField) {
			if (isNull(byteRecord)) {
				acceptor.write(toField, null);
			} else {
				acceptor.writeFloat(toField, readFloat(byteRecord));
			}
		}
	}

	/** Handler of a double field. */
	public static class PrimitiveDoubleHandler extends APrimitiveHandler {

		public PrimitiveDoubleHandler(final RecordFormat format, final int fieldIndex, final Object defaultValue) {
			super(format, fieldIndex, defaultValue);
		}

		@Override
		protected Object readValue(final byte[] data, final int at) {
			return PrimitiveEncoding.getDouble(data, at);
		}

		@Override
		protected void writeValue(final byte[] data, final int at, final Object value) {
			// doubleValue converts any Number, so an Integer or a Float value is stored as a
			// double.
			PrimitiveEncoding.putDouble(data, at, ((Number) value).doubleValue());
		}

		@Override
		public double readDouble(final IByteRecord byteRecord) {
			return PrimitiveEncoding.getDouble(byteRecord.getPrimitiveData(), getOffset(byteRecord));
		}

		@Override
		public double readDouble(final IByteRecordBlock block, final int row) {
			return PrimitiveEncoding.getDouble(block.getPrimitiveData(), getOffset(row));
		}

		@Override
		public void writeDouble(final IByteRecord byteRecord, final double rawValue) {
			PrimitiveEncoding.putDouble(byteRecord.getPrimitiveData(), getOffset(byteRecord), rawValue);
			markNotNull(byteRecord);
		}

		@Override
		public void writeDouble(final IByteRecordBlock block, final int row, final double rawValue) {
			PrimitiveEncoding.putDouble(block.getPrimitiveData(), getOffset(row), rawValue);
			markNotNull(block, row);
		}

		@Override
		public void transfer(final IByteRecord byteRecord, final IRecordAcceptor acceptor, final int toField) {
			// Null goes to the generic write; any other value goes to writeDouble unboxed.
			if (isNull(byteRecord)) {
				acceptor.write(toField, null);
			} else {
				acceptor.writeDouble(toField, readDouble(byteRecord));
			}
		}
	}
}
