package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.internal.trove.impl.QObjectIntMap;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.IByteRecordFormat;
import com.ixdaro.tech.records.internal.IWritableByteRecord;

import gnu.trove.map.TObjectIntMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IByteRecordFormat}.
 * 
 */
public class RecordFormat implements IByteRecordFormat {

	/**
	 * Must stay fixed so that formats written by writeExternal can still be read back.
	 */
	private static final long serialVersionUID = 60106L;

	/**
	 * Bit in the flag byte written before each UTF-coded object field. When it is set the value is
	 * null and no string follows.
	 */
	private static final int FLAG_STRING_NULL = 1;

	private List<String> fieldNames;

	/** The physical types of fields. */
	private int[] types;
	/**
	 * Null entries are filled by initialize with the class of the physical type. The caller's
	 * array is modified in place.
	 */
	private Class<?>[] contentClasses;

	/**
	 * Mapping between the index of a field and its index among primitive field, if it is a primitive field, the it index
	 * among object field otherwise.
	 */
	protected int[] fieldMap;

	/**
	 * The reverse mapping of {@link #fieldMap}.
	 */
	protected int[] reverseFieldMap;

	/** Offsets of the data of primitive fields in the primitive section of a record. */
	protected int[] primitiveFieldOffsets;

	/**
	 * Byte length of the primitive section: the sum of Types.getLength over the primitive fields,
	 * e.g. lengths 4 and 8 give 12.
	 */
	protected int primitiveDataSize;
	protected int objectFieldCount;
	protected int primitiveFieldCount;
	/**
	 * Size of the null-flag section, from Record.nullFlagsSize for the primitive field count.
	 */
	protected int nullFlagsSize;

	/**
	 * Not serialized; initialize rebuilds it, including when readExternal runs.
	 */
	private transient ARecordFieldHandler[] fieldHandlers;

	/**
	 * One entry per field, handed to each field handler when it is created.
	 */
	protected Object[] defaultValues;

	/**
	 * Serialization constructor for {@link Externalizable}.
	 */
	public RecordFormat() {
		// empty for serialization
	}

	/**
	 * Constructs a new RecordFormat.
	 *
	 * @param fieldNames the names of the fields of the format
	 * @param types the types of the fields
	 */
	public RecordFormat(final String[] fieldNames, final int... types) {
		// All defaults are null, and the content classes are derived from the types by initialize.
		this(fieldNames, new Object[types.length], new Class<?>[types.length], types);
	}

	/**
	 * Constructs a new RecordFormat.
	 *
	 * @param fieldNames the names of the fields of the format
	 * @param defaultValues the default values for field during
	 *     {@link IByteRecordFormat#writeDefault(IWritableRecord, int)}
	 * @param types the types of the fields
	 *
	 * @throws IllegalArgumentException if the lengths of the arrays are not equal
	 */
	public RecordFormat(final String[] fieldNames, final Object[] defaultValues, final int... types)
			throws IllegalArgumentException {
		this(fieldNames, defaultValues, new Class<?>[types.length], types);
	}

	/**
	 * Constructs a new RecordFormat.
	 *
	 * @param fieldNames the names of the fields of the format
	 * @param defaultValues the default values for field during
	 *     {@link IByteRecordFormat#writeDefault(IWritableRecord, int)}
	 * @param contentClasses The classes representing the content type of each field.
	 * @param types the types of the fields
	 *
	 * @throws IllegalArgumentException if the lengths of the arrays are not equal
	 */
	public RecordFormat(final String[] fieldNames, final Object[] defaultValues, final Class<?>[] contentClasses,
			final int... types)
			throws IllegalArgumentException {
		assert fieldNames != null;
		// Arrays.asList wraps the caller's array rather than copying it, so later writes to that
		// array show through here.
		this.fieldNames = Arrays.asList(fieldNames);
		this.defaultValues = defaultValues;
		this.contentClasses = contentClasses;

		// These checks run before initialize, which reads defaultValues and
		// contentClasses at every type index.
		if (fieldNames.length != types.length) {
			throw new IllegalArgumentException(
					"Types and field names arrays have not the same length (" + types.length + " and " + fieldNames.length + ").");
		}
		if (defaultValues.length != types.length) {
			throw new IllegalArgumentException(
					"Types and default values arrays have not the same length (" + types.length + " and " + defaultValues.length + ").");
		}

		// Initializes the fields
		initialize(types);
	}

	/**
	 * Lays out a record with primitive fields first, in declaration order, then object fields. For
	 * types [int, String, long] with lengths 4 and 8: fieldMap = reverseFieldMap = [0, 2, 1],
	 * offsets = [0, 4], primitiveDataSize = 12.
	 */
	protected void initialize(final int[] notPhysicalTypes) {

		int currentPrimitiveDataSize = 0;
		int currentPrimitiveFieldCount = 0;
		int currentObjectFieldCount = 0;

		// Ensuring the given types are the physical types.
		final int[] currentTypes = new int[notPhysicalTypes.length];
		// Every layout decision below uses physical types, and equals and hashCode compare these
		// stored physical types.
		for (int i = 0; i < currentTypes.length; i++) {
			currentTypes[i] = Types.addPhysicalType(notPhysicalTypes[i]);
		}

		final int[] currentFieldMap = new int[currentTypes.length];
		final int[] currentReverseFieldMap = new int[currentTypes.length];

		// Compute the sizes of the data structures
		for (final int type : currentTypes) {
			// This first pass only counts, to size the offsets array.
			if (Types.storedAsPrimitive(type)) {
				++currentPrimitiveFieldCount;
			}
		}

		// Initialize the primitive field offsets
		final int[] currentPrimitiveFieldOffsets = new int[currentPrimitiveFieldCount];

		// Compute the mapping of the fields
		currentPrimitiveFieldCount = 0;
		// The counter was reset above and is reused as the next primitive slot, so it ends equal
		// to the primitive count again.
		for (int c = 0; c < currentTypes.length; c++) {
			final int type = currentTypes[c];
			if (Types.storedAsPrimitive(type)) {
				currentFieldMap[c] = currentPrimitiveFieldCount;
				currentReverseFieldMap[currentPrimitiveFieldCount] = c;
				currentPrimitiveFieldOffsets[currentPrimitiveFieldCount] = currentPrimitiveDataSize;
				currentPrimitiveFieldCount++;
				currentPrimitiveDataSize += Types.getLength(type);
			}
		}

		// Runs after the primitive pass so that object slots start at primitiveFieldCount. An
		// object slot minus primitiveFieldCount is its index in objectData.
		for (int c = 0; c < currentTypes.length; c++) {
			final int type = currentTypes[c];
			if (!Types.storedAsPrimitive(type)) {
				currentFieldMap[c] = currentPrimitiveFieldCount + currentObjectFieldCount;
				currentReverseFieldMap[currentPrimitiveFieldCount + currentObjectFieldCount] = c;
				currentObjectFieldCount++;
			}
		}

		// The fields are assigned only after every array is complete.
		this.types = currentTypes;
		this.fieldMap = currentFieldMap;
		this.reverseFieldMap = currentReverseFieldMap;
		this.primitiveFieldOffsets = currentPrimitiveFieldOffsets;
		this.primitiveDataSize = currentPrimitiveDataSize;
		this.objectFieldCount = currentObjectFieldCount;
		this.primitiveFieldCount = currentPrimitiveFieldCount;
		this.nullFlagsSize = Record.nullFlagsSize(currentPrimitiveFieldCount);

		// Built after the layout fields are set, since each handler receives this format.
		// defaultValues needs an entry for every type.
		final ARecordFieldHandler[] currentFieldHandlers = new ARecordFieldHandler[currentTypes.length];
		for (int c = 0; c < currentTypes.length; c++) {
			currentFieldHandlers[c] = ARecordFieldHandler.createHandler(this, c, this.defaultValues[c]);
		}
		this.fieldHandlers = currentFieldHandlers;

		// Fills only null entries, so explicitly given content classes are kept.
		for (int i = 0; i < currentTypes.length; i++) {
			if (this.contentClasses[i] == null) {
				this.contentClasses[i] = Types.getTypeClass(currentTypes[i]);
			}
		}
	}

	@Override
	public int getFieldCount() {
		return types.length;
	}

	@Override
	public String getFieldName(final int fieldIndex) {
		return fieldNames.get(fieldIndex);
	}

	@Override
	public List<String> getFieldNames() {
		// Read-only view; the names themselves are never changed through it.
		return Collections.unmodifiableList(fieldNames);
	}

	/** Stores the field indexes in a lazy cache. */
	protected transient volatile TObjectIntMap<String> fieldIndexes;

	@Override
	public int getFieldIndex(final String fieldName) {
		// Double-checked lazy build. The volatile field publishes only a fully filled map, and the
		// local copy avoids a second volatile read.
		TObjectIntMap<String> fieldIdx = this.fieldIndexes;
		if (fieldIdx == null) {
			synchronized (this) {
				fieldIdx = this.fieldIndexes;
				if (fieldIdx == null) {
					final int fieldCount = this.getFieldCount();
					fieldIdx = new QObjectIntMap<String>(-1, fieldCount);
					for (int f = 0; f < fieldCount; ++f) {
						fieldIdx.put(this.getFieldName(f), f);
					}
					this.fieldIndexes = fieldIdx;
				}
			}
		}

		return fieldIdx.get(fieldName);
	}

	@Override
	public int getType(final int fieldIndex) {
		return types[fieldIndex];
	}

	@Override
	public Class<?> getContentClass(final int fieldIndex) {
		return this.contentClasses[fieldIndex];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getDefault(final int fieldIndex) {
		return this.defaultValues[fieldIndex];
	}

	/**
	 * A null value always takes the default. An empty string takes it only when the field type
	 * does not support empty strings. Any other value never does.
	 */
	@Override
	public boolean useDefault(final int fieldIndex, final Object value) {
		// Default value is used if the value is null or if it the empty string and the type associated to this field does
		// not support it.
		if (value == null) {
			return true;
		} else if ("".equals(value)) {
			final int fieldType = this.getType(fieldIndex);
			// Empty strings are only expected on fields of content type 144.
			assert Types.getContentType(fieldType) == 144;
			return !Types.supportEmptyString(fieldType);
		} else {
			// Checked only when assertions are enabled.
			assert this.hasValidToString(fieldIndex, value) :
					"Field " + fieldIndex + " received a value with null or empty toString: " + value;
			return false;
		}
	}

	/**
	 * Checks that the {@link Object#toString()} of the given value is not null or empty
	 *
	 * <p>
	 * This check is done for fields with values that are serialized as strings (special types like Set, LocalDateTime, etc.
	 * are not concerned).
	 *
	 * @param fieldIndex the index of the field to check
	 * @param value the value to check
	 * @return is the value has a valid toString value
	 */
	protected boolean hasValidToString(final int fieldIndex, final Object value) {
		final int fieldType = this.getType(fieldIndex);
		// Only fields of content type 128 without empty-string support are checked; every other
		// field passes.
		if ((Types
				.getContentType(fieldType) == 128) && !Types.supportEmptyString(fieldType)) {
			final String toString = value.toString();
			return toString != null && !toString.isEmpty();
		} else {
			return true;
		}
	}

	@Override
	public void writeDefault(final IWritableRecord writableRecord, final int fieldIndex) {
		// The record must carry this format. The cast accepts only Record instances.
		assert this.equals(writableRecord.getFormat());
		this.fieldHandlers[fieldIndex].writeDefault((Record) writableRecord);
	}

	/**
	 * Only the first numRows entries of fromRows are read. Rows whose source is Integer.MAX_VALUE
	 * get the default, wrapped in writeStarted and writeComplete; other rows are left untouched.
	 * Returns the count of untouched rows, e.g. fromRows [3, MAX, 7] defaults row 1 and returns 2.
	 */
	@Override
	public int writeDefault(
			final IWritableRecordBlock<?> recordBlock,
			final int fieldIndex,
			final int[] fromRows,
			final int numRows) {
		assert this.equals(recordBlock
				.getRecordFormat()) : "Record formats should be identical.\n" + this + "\n" + recordBlock.getRecordFormat();

		int actualRowCount = 0;
		final ARecordFieldHandler handler = this.fieldHandlers[fieldIndex];
		for (int r = 0; r < numRows; r++) {
			if (fromRows[r] == Integer.MAX_VALUE) {
				recordBlock.writeStarted(r);
				handler.transferDefault(recordBlock, r, fieldIndex);
				recordBlock.writeComplete(r);
			} else {
				actualRowCount++;
			}
		}
		return actualRowCount;
	}

	/**
	 * Constructs an empty record from this format.
	 *
	 * @return the newly built record
	 */
	@Override
	public Record newRecord() {
		return new Record(this);
	}

	/**
	 * Constructs a record from this format and with values contained in the given tuple.
	 *
	 * @param tuple the values of the record
	 * @return the newly built record
	 */
	@Override
	public Record newRecord(final Object... tuple) {
		// Checked before any write, so a tuple of the wrong length builds nothing.
		if (tuple.length != this.types.length) {
			throw new IllegalArgumentException(
					"Incorrect tuple length: " + tuple.length + ", expected record length: " + this.types.length);
		}

		try {
			final Record writableRecord = this.newRecord();
			for (int c = 0; c < tuple.length; c++) {
				this.writeObject(writableRecord, c, tuple[c]);
			}
			return writableRecord;
		} catch (ClassCastException | IllegalArgumentException exception) {
			throw new IllegalArgumentException("Type issue when writing the record : [" + Arrays
					.stream(tuple)
					.map(String::valueOf)
					.collect(Collectors.joining(", ")) + "] : " + exception.getMessage(), exception);
		}
	}

	/**
	 * Gets the reading helper from the internal array of helpers
	 *
	 * @param fieldIndex the given field index
	 * @return the reading helper for the given index
	 */
	protected ARecordFieldHandler getFieldHandler(final int fieldIndex) {
		return this.fieldHandlers[fieldIndex];
	}

	protected boolean readBoolean(final Record recordData, final int fieldIndex) {
		return this.fieldHandlers[fieldIndex].readBoolean(recordData);
	}

	protected int readInt(final Record recordData, final int fieldIndex) {
		return this.fieldHandlers[fieldIndex].readInt(recordData);
	}

	protected long readLong(final Record recordData, final int fieldIndex) {
		return this.fieldHandlers[fieldIndex].readLong(recordData);
	}

	protected float readFloat(final Record recordData, final int fieldIndex) {
		return this.fieldHandlers[fieldIndex].readFloat(recordData);
	}

	protected double readDouble(final Record recordData, final int fieldIndex) {
		return this.fieldHandlers[fieldIndex].readDouble(recordData);
	}

	protected Object readObject(final Record recordData, final int fieldIndex) {
		return this.fieldHandlers[fieldIndex].read(recordData);
	}

	protected boolean isNull(final Record recordData, final int fieldIndex) {
		return this.fieldHandlers[fieldIndex].isNull(recordData);
	}

	protected int readHashCode(final Record recordData, final int fieldIndex) {
		return this.fieldHandlers[fieldIndex].readHashCode(recordData);
	}

	/**
	 * Reads a flag in an array of nulls bytes.
	 * <p>
	 * A flag is read by reading the first important byte of its positional bucket, then we read the flag bit at the given
	 * index.
	 *
	 * @param nulls The array of bytes in which are stored all nulls flags in a compressed manner.
	 * @param flagIndex The index of the flag to read
	 * @return If the given flag is <code>true</code> or <code>false</code>
	 */
	public static boolean readFlag(final byte[] nulls, final int flagIndex) {
		// Flag i sits in byte i / 8 at bit i % 8, counting from the low bit, e.g. flag 10 is byte
		// 1 with mask 4.
		final int buckedIndex = flagIndex >>> 3;
		final int bucketFlags = Byte.toUnsignedInt(nulls[buckedIndex]);

		final int flagMask = 1 << (flagIndex & 7);
		return (bucketFlags & flagMask) != 0;
	}

	/**
	 * Writes a flag in an array of nulls bytes.
	 * <p>
	 * The flag is written by reading the first important byte of the bucket to which belongs the flag to write. Then the
	 * corresponding bit is set to 1 if the flag to write is true, 0 otherwise.
	 *
	 * @param nulls The array of bytes in which are stored all nulls flags in a compressed manner.
	 * @param flag The index of the flag to write
	 * @param value The value of the flag to write
	 */
	public static void writeFlag(final byte[] nulls, final int flag, final boolean value) {
		// Same layout as readFlag. Only the addressed bit changes.
		if (value) {
			nulls[flag >>> 3] |= 1 << (flag & 7);
		} else {
			nulls[flag >>> 3] &= ~(1 << (flag & 7));
		}
	}

	protected void writeBoolean(final Record recordData, final int fieldIndex, final boolean value) {
		this.fieldHandlers[fieldIndex].writeBoolean(recordData, value);
	}

	protected void writeInt(final Record recordData, final int fieldIndex, final int value) {
		this.fieldHandlers[fieldIndex].writeInt(recordData, value);
	}

	protected void writeLong(final Record recordData, final int fieldIndex, final long value) {
		this.fieldHandlers[fieldIndex].writeLong(recordData, value);
	}

	protected void writeFloat(final Record recordData, final int fieldIndex, final float value) {
		this.fieldHandlers[fieldIndex].writeFloat(recordData, value);
	}

	protected void writeDouble(final Record recordData, final int fieldIndex, final double value) {
		this.fieldHandlers[fieldIndex].writeDouble(recordData, value);
	}

	protected void writeObject(final Record recordData, final int fieldIndex, final Object value) {
		this.fieldHandlers[fieldIndex].write(recordData, value);
	}

	/**
	 * The acceptor sees transferStarted with the field count, then every field in index order,
	 * then transferComplete.
	 */
	protected void transfer(final Record recordData, final IRecordAcceptor acceptor) {
		final int length = this.getFieldCount();
		acceptor.transferStarted(length);
		for (int i = 0; i < length; i++) {
			this.fieldHandlers[i].transfer(recordData, acceptor, i);
		}
		acceptor.transferComplete();
	}

	/**
	 * tuple needs at least getFieldCount entries.
	 */
	protected void transfer(final Record recordData, final Object[] tuple) {
		final int length = this.getFieldCount();
		for (int i = 0; i < length; i++) {
			tuple[i] = this.fieldHandlers[i].read(recordData);
		}
	}

	/**
	 * Fill the {@link Record} passed as argument with a row of the provided {@link ITable} specified by its rowId.
	 *
	 * <p>
	 * Each field of the {@link Record} is mapped to a field of the {@link ITable} thanks to an array which maps the field
	 * id of the {@link Record} to the column index of the {@link ITable}.
	 *
	 * @param byteRecord the record to fill
	 * @param sourceTable {@link ITable} supplying the segmented arrays of data
	 * @param rowId the index of the row to retrieve
	 * @param columnIds the mapping used between the Record and the table
	 */
	public void fillRecordWithTableRow(
			final IWritableByteRecord byteRecord,
			final ITable sourceTable,
			final int rowId,
			final int[] columnIds) {
		// columnIds[i] is the table column for field i and must cover every field.
		final int length = this.getFieldCount();
		for (int i = 0; i < length; i++) {
			this.fieldHandlers[i].transferFrom(sourceTable, columnIds[i], rowId, byteRecord);
		}
	}

	/* Utilities */

	@Override
	public int hashCode() {
		// Built from names and physical types only, matching equals. Defaults and content classes
		// are ignored.
		final int prime = 31;
		int result = 1;
		result = prime * result + this.fieldNames.hashCode();
		result = prime * result + Arrays.hashCode(this.types);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same class, so a subclass with identical fields is not equal.
		if (this.getClass() != obj.getClass()) {
			return false;
		}

		final RecordFormat other = (RecordFormat) obj;
		if (!this.fieldNames.equals(other.fieldNames)) {
			return false;
		}
		return Arrays.equals(this.types, other.types);

	}

	/**
	 * Checks whether the given object field can be serialized as an UTF String. The object field to be serialized has the
	 * index {@code objectFieldId} (that is the number of the field among only object fields).
	 *
	 * @param objectFieldId id of the object field from which the object to serialize is taken.
	 * @return {@code true} if the object can be serialized using {@link ObjectOutput#writeUTF(String)} instead of
	 *     {@link ObjectOutput#writeObject(Object)}, {@code false} otherwise.
	 */
	protected boolean canObjectBeSerializedViaUtf(final int objectFieldId) {
		// objectFieldId counts object fields only. Adding primitiveFieldCount gives the slot in
		// reverseFieldMap, e.g. with 2 primitive fields, object field 0 is slot 2.
		return canFieldBeSerializedViaUtf(this.reverseFieldMap[objectFieldId + this.primitiveFieldCount]);
	}

	/**
	 * True only when the physical type is 144. dumpObject then requires the value to be a String
	 * or null.
	 */
	protected boolean canFieldBeSerializedViaUtf(final int fieldIndex) {
		// Returns true if the physical type of the type is String to avoid serialization if possible
		return Types.getPhysicalType(this.getType(fieldIndex)) == 144;
	}

	/**
	 * Fetches a {@link Record} from an {@link ObjectInput}.
	 *
	 * @param in the input from which the fetch is done
	 * @return a new instance of {@link Record} with the fetched data.
	 */
	public Record fetch(final ObjectInput in) throws IOException, ClassCastException, ClassNotFoundException {

		// Must read in the order dump writes: primitive bytes, null flags, then object fields by
		// slot. The lengths come from the new record's arrays.
		final Record newRecord = this.newRecord();

		// primitive fields are coded on a byte array -> easy dump/fetch
		in.readFully(newRecord.primitiveData);
		in.readFully(newRecord.nulls);

		// object fields are coded on an object array - except String which we handle as UTF
		if (this.objectFieldCount != 0) {
			for (int i = 0; i < this.objectFieldCount; i++) {
				newRecord.objectData[i] = this.fetchObject(in, this.canObjectBeSerializedViaUtf(i));
			}
		}
		return newRecord;
	}

	/**
	 * Dumps a {@link Record} to an {@link ObjectOutput}.
	 *
	 * @param recordData the record to dump
	 * @param out the output on which the data of the record will be written out
	 * @see Record
	 */
	public void dump(final Record recordData, final ObjectOutput out) throws IOException {
		// primitive fields are coded on a byte array -> easy dump/fetch
		if (this.primitiveDataSize != 0) {
			// Primitive bytes come first, then the null flags.
			out.write(recordData.primitiveData);
			out.write(recordData.nulls);
		}

		// object fields are coded on an object array - except String which we handle as UTF
		if (this.objectFieldCount != 0) {
			for (int i = 0; i < this.objectFieldCount; ++i) {
				final Object toWrite = recordData.objectData[i];
				// A non-String in a UTF-coded slot is reported with its field name. Bytes written
				// for earlier fields remain in the stream.
				if (!this.dumpObject(out, toWrite, this.canObjectBeSerializedViaUtf(i))) {
					throw new ClassCastException("The value " + toWrite + " of type " + toWrite
							.getClass()
							.getName() + " cannot be cast to String." + "Exception thrown when logging the tuple: " + Arrays
									.toString(recordData.objectData) + ", " +
									"incorrect type in field: " + recordData.getFormat().getFieldName(
											this.reverseFieldMap[i + this.primitiveFieldCount]));
				}
			}
		}
	}

	/**
	 * Read an object from an {@link ObjectInput}.
	 *
	 * @param in the {@link ObjectInput} to read the data from
	 * @param canBeSerializedViaUtf whether the object must be read via an UTF operation instead of object deserialization
	 * @return the fetched object
	 */
	protected Object fetchObject(final ObjectInput in, final boolean canBeSerializedViaUtf) throws IOException,
			ClassNotFoundException {
		if (canBeSerializedViaUtf) {
			// A UTF-coded value is always preceded by a flag byte.
			final byte flag = in.readByte();
			if ((flag & FLAG_STRING_NULL) != 0) {
				return null;
			} else {
				return in.readUTF();
			}
		} else {
			return in.readObject();
		}
	}

	/**
	 * Writes an object to an {@link ObjectOutput}.
	 *
	 * @param out the {@link ObjectOutput} on which data will be written
	 * @param toWrite the object to be serialized
	 * @param canBeSerializedViaUtf whether the object must ve written via an UTF operation instead of object serialization.
	 * @return {@code true} if the write operation is done, {@code false} otherwise (resulting from a casting error)
	 */
	protected boolean dumpObject(final ObjectOutput out, final Object toWrite, final boolean canBeSerializedViaUtf)
			throws IOException {
		// Only String values are written as UTF, preceded by a null flag byte
		if (canBeSerializedViaUtf) {
			if (toWrite == null) {
				out.writeByte(FLAG_STRING_NULL);
			} else {
				// The flag byte 0 is followed by the string. writeUTF throws
				// UTFDataFormatException when the encoded form exceeds 65535 bytes.
				if (toWrite instanceof String) {
					out.writeByte(0);
					out.writeUTF((String) toWrite);
				} else {
					return false;
				}
			}
		} else {
			out.writeObject(toWrite);
		}
		return true;
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this).append("Fields", Arrays.asList(this.fieldNames)).toString();
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Stream order: field count, defaults array, then type, name and content class for each
		// field. readExternal reads the same order.
		out.writeInt(this.types.length);
		out.writeObject(this.defaultValues);
		for (int t = 0; t < this.types.length; t++) {
			out.writeInt(this.types[t]);
			out.writeUTF(this.fieldNames.get(t));
			out.writeObject(this.contentClasses[t]);
		}
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		final int length = in.readInt();
		// Must be read before initialize, which builds handlers from these defaults.
		this.defaultValues = (Object[]) in.readObject();

		final int[] types = new int[length];
		this.fieldNames = new ArrayList<>(length);
		this.contentClasses = new Class<?>[length];
		for (int t = 0; t < types.length; t++) {
			types[t] = in.readInt();
			this.fieldNames.add(in.readUTF());
			this.contentClasses[t] = (Class<?>) in.readObject();
		}

		// Rebuilds the layout and the transient handlers. The fieldIndexes cache stays null until
		// getFieldIndex first runs.
		this.initialize(types);
	}
}
