package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.IByteRecord;
import com.ixdaro.tech.records.internal.IByteRecordBlock;
import com.ixdaro.tech.records.internal.block.AppendOnlyByteRecordBlock;

import java.util.Arrays;
import java.util.Iterator;

/** Utility methods to manipulate records. */
public final class Records {

    /** Hidden constructor. */
    private Records() {
    }

    /** The shared instance representing an empty {@link IRecordBlock record block}. */
    public static final IRecordBlock<IByteRecord> EMPTY_RECORD_BLOCK =
            new AppendOnlyByteRecordBlock(0, null);

    /**
     * Copies the data of the supplied reader to the acceptor. Note that if the objects returned by
     * the reader need to be shared, a deep copy should be used.
     *
     * @param from The reader, not null.
     * @param to The acceptor, not null.
     * @throws NullPointerException if from or to is null.
     */
    public static void transfer(final IRecordReader from, final IRecordAcceptor to)
            throws NullPointerException {
        // Both arguments are checked before any call on the acceptor, so a null never leaves it
        // with a transfer started and not completed.
        if (from == null) {
            throw new NullPointerException("Cannot transfer null record.");
        } else if (to == null) {
            throw new NullPointerException("Cannot transfer to a null acceptor");
        }

        final int numFields = from.getFormat().getFieldCount();
        // The acceptor is told the field count before any field arrives, and transferComplete is
        // called only after every field has been copied in order.
        to.transferStarted(numFields);
        for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex++) {
            // Source and target field indices are the same, so the acceptor receives fields in the
            // reader's format order.
            Records.copy(from, to, fieldIndex, fieldIndex);
        }
        to.transferComplete();
    }

    /**
     * Transfers the data at the given index of the from block to the given index of the toBlock.
     *
     * <p>Both block must have an equal record format.
     *
     * @param from The block to read.
     * @param fromIdx The index to read within the given block.
     * @param to The block to write within.
     * @param recordIdx The index to write within the to block.
     */
    public static void transfer(
            final IRecordBlock<? extends IRecordReader> from,
            final int fromIdx,
            final IWritableRecordBlock<? extends IRecordReader> to,
            final int recordIdx) {
        // This check runs only with assertions enabled. Otherwise the source format alone decides
        // the field count and types.
        assert from.getRecordFormat().equals(to.getRecordFormat());
        final IRecordFormat format = from.getRecordFormat();
        final int numFields = format.getFieldCount();
        // Field writes are bracketed by writeStarted and writeComplete on the same record index.
        to.writeStarted(recordIdx);
        for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex++) {
            // Null fields are written as null before the type is looked at, so the switch only
            // sees non-null values.
            if (from.isNull(fromIdx, fieldIndex)) {
                to.write(recordIdx, fieldIndex, null);
            } else {
                final int type = format.getType(fieldIndex);
                // Each physical type code picks the matching typed read and write pair. Codes 128
                // and 144 share the generic object path, and any other code throws.
                switch (Types.getPhysicalType(type)) {
                    case 0:
                        to.writeBoolean(
                                recordIdx,
                                fieldIndex,
                                from.readBoolean(fromIdx, fieldIndex));
                        break;
                    case 48:
                        to.writeInt(recordIdx, fieldIndex, from.readInt(fromIdx, fieldIndex));
                        break;
                    case 64:
                        to.writeLong(recordIdx, fieldIndex, from.readLong(fromIdx, fieldIndex));
                        break;
                    case 80:
                        to.writeFloat(recordIdx, fieldIndex, from.readFloat(fromIdx, fieldIndex));
                        break;
                    case 96:
                        to.writeDouble(recordIdx, fieldIndex, from.readDouble(fromIdx, fieldIndex));
                        break;
                    case 128:
                    case 144:
                        to.write(recordIdx, fieldIndex, from.read(fromIdx, fieldIndex));
                        break;
                    default:
                        throw new IllegalStateException(
                                "Unknown data type at field index "
                                        + fieldIndex
                                        + " (type="
                                        + Types.toString(type)
                                        + ")");
                }
            }
        }
        to.writeComplete(recordIdx);
    }

    /**
     * Copies the data of the supplied reader into the block. Note that if the objects returned by
     * the reader need to be shared, a deep copy should be used.
     *
     * @param from The reader, not null.
     * @param to The block, not null.
     * @param recordIdx The index to write within the to block.
     * @throws NullPointerException if from or to is null.
     */
    public static void transfer(
            final IRecordReader from,
            final IWritableRecordBlock<? extends IRecordReader> to,
            final int recordIdx) {
        if (from == null) {
            throw new NullPointerException("Cannot transfer null record.");
        } else if (to == null) {
            throw new NullPointerException("Cannot transfer to a null acceptor");
        }

        final IRecordFormat format = from.getFormat();
        final int numFields = format.getFieldCount();
        // Same protocol as the block-to-block transfer, but reading from a single record.
        to.writeStarted(recordIdx);
        for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex++) {
            if (from.isNull(fieldIndex)) {
                to.write(recordIdx, fieldIndex, null);
            } else {
                final int type = format.getType(fieldIndex);
                switch (Types.getPhysicalType(type)) {
                    case 0:
                        to.writeBoolean(recordIdx, fieldIndex, from.readBoolean(fieldIndex));
                        break;
                    case 48:
                        to.writeInt(recordIdx, fieldIndex, from.readInt(fieldIndex));
                        break;
                    case 64:
                        to.writeLong(recordIdx, fieldIndex, from.readLong(fieldIndex));
                        break;
                    case 80:
                        to.writeFloat(recordIdx, fieldIndex, from.readFloat(fieldIndex));
                        break;
                    case 96:
                        to.writeDouble(recordIdx, fieldIndex, from.readDouble(fieldIndex));
                        break;
                    case 128:
                    case 144:
                        to.write(recordIdx, fieldIndex, from.read(fieldIndex));
                        break;
                    default:
                        throw new IllegalStateException(
                                "Unknown data type at record index "
                                        + fieldIndex
                                        + " (type="
                                        + Types.toString(type)
                                        + ")");
                }
            }
        }
        to.writeComplete(recordIdx);
    }

    /**
     * Checks if two block of records are identical in terms of content, comparing each pair of
     * records with {@link #sameContent(IRecordReader, IRecordReader)}.
     *
     * <p>The blocks must be sorted in the same way.
     */
    public static boolean sameLists(final IByteRecordBlock la, final IByteRecordBlock lb) {
        // This also covers both arguments being null, which counts as equal.
        if (la == lb) {
            return true;
        } else if (la == null || lb == null) {
            return false;
        } else if (la.size() != lb.size()) {
            return false;
        } else {
            final Iterator<IByteRecord> ia = la.iterator();
            final Iterator<IByteRecord> ib = lb.iterator();
            while (ia.hasNext()) {
                final IByteRecord a = ia.next();
                final IByteRecord b = ib.next();
                // Comparison is positional, so the same records in a different order do not match.
                if (!sameContent(a, b)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Checks if two readers have an equal record format and the exact same content.
     *
     * @param a The first reader to compare.
     * @param b The second reader to compare.
     * @return <tt>true</tt> if the content of the two records is identical.
     */
    public static boolean sameContent(final IRecordReader a, final IRecordReader b) {
        final IRecordFormat format = a.getFormat();
        // Different formats never match, even if the values would compare equal.
        if (!format.equals(b.getFormat())) {
            return false;
        } else {
            final int fieldCount = format.getFieldCount();
            for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                final boolean isNull = a.isNull(fieldIndex);
                // A field that is null on one side only is a mismatch. A field that is null on
                // both sides matches without reading a value.
                if (isNull != b.isNull(fieldIndex)) {
                    return false;
                } else if (!isNull) {
                    final int type = format.getType(fieldIndex);
                    if (!sameFieldContent(a, b, type, fieldIndex)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * See {@link #sameContent(IRecordReader, IRecordReader)}. The content of the field is not null in
     * the two records. {@link Types#isDictionarized(int) Dictionarized values} and
     * {@link Types#isPrimitive(int) primitive values} are compared directly.
     *
     * @param a The first reader to compare.
     * @param b The second reader to compare.
     * @param type The type of the field.
     * @param idx Index of the field to check within each record.
     * @return <tt>true</tt> if the content of the record at given idx is identical for the two
     *     readers.
     */
    private static boolean sameFieldContent(
            final IRecordReader a, final IRecordReader b, final int type, final int idx) {
        // The dictionarized check comes first, so those fields are compared through their int
        // reads and never reach the primitive or object paths.
        if (Types.isDictionarized(type)) {
            return a.readInt(idx) == b.readInt(idx);
        } else if (Types.isPrimitive(type)) {
            return samePrimitiveFieldContent(a, b, type, idx);
        } else {
            return sameObjectFieldContent(a, b, type, idx);
        }
    }

    private static boolean samePrimitiveFieldContent(
            final IRecordReader a, final IRecordReader b, final int type, final int idx) {
        boolean value;
        // This dispatches on the content type, unlike the copy methods, which use the physical
        // type.
        switch (Types.getContentType(type)) {
            case 0:
                value = a.readBoolean(idx) == b.readBoolean(idx);
                break;
            case 96:
                // Primitive == is used, so a NaN never matches itself, and 0.0 matches -0.0. The
                // same holds for the float case.
                value = a.readDouble(idx) == b.readDouble(idx);
                break;
            case 80:
                value = a.readFloat(idx) == b.readFloat(idx);
                break;
            case 48:
                value = a.readInt(idx) == b.readInt(idx);
                break;
            case 64:
                value = a.readLong(idx) == b.readLong(idx);
                break;
            default:
                throw new IllegalStateException("Undefined type: " + type + ", " + Types.toString(type));
        }
        return value;
    }

    private static boolean sameObjectFieldContent(
            final IRecordReader a, final IRecordReader b, final int type, final int idx) {
        final Object oa = a.read(idx);
        final Object ob = b.read(idx);
        // Identity, equals, and element-wise equality of Object[] are tried in that order.
        // Arrays.equals is shallow, so nested arrays are compared by reference.
        if (oa == ob
                || oa.equals(ob)
                || (oa instanceof Object[] oaArray && ob instanceof Object[] obArray && Arrays.equals(oaArray, obArray))
        ) {
            return true;
        } else if (
            Types.isArray(type)
                &&
                (
                    (oa instanceof IVector && ob.getClass().isArray())
                        ||
                        (ob instanceof IVector && oa.getClass().isArray())
                )
        ) {
            // One side is a vector and the other a raw array: compare them as vectors
            return convertArrayToVector(oa).equals(convertArrayToVector(ob));
        } else {
            return false;
        }
    }

    private static IVector convertArrayToVector(final Object array) {
        // Vectors are returned as they are, and only raw arrays are wrapped.
        if (array instanceof IVector v) {
            return v;
        } else if (array.getClass().isArray()) {
            final var clazz = array.getClass();
            // Only int, long, float and double component types get typed vectors. Every other
            // array is cast to Object[].
            if (clazz.getComponentType().equals(int.class)) {
                return ArrayVectorUtils.intVector((int[]) array);
            } else if (clazz.getComponentType().equals(long.class)) {
                return ArrayVectorUtils.longVector((long[]) array);
            } else if (clazz.getComponentType().equals(float.class)) {
                return ArrayVectorUtils.floatVector((float[]) array);
            } else if (clazz.getComponentType().equals(double.class)) {
                return ArrayVectorUtils.doubleVector((double[]) array);
            } else {
                return ArrayVectorUtils.objectVector((Object[]) array);
            }
        } else {
            // This case should not happen
            throw new IllegalStateException("This should never happen. " + array);
        }
    }

    /**
     * Copies the given reader into a new record created by the {@link IRecordFormat#newRecord()
     * format} of the reader.
     */
    public static IWritableRecord copy(final IRecordReader toCopy) {
        // The copy uses the reader's own format, so its field count and types match the source.
        final IWritableRecord copy = toCopy.getFormat().newRecord();
        final int numFields = toCopy.getFormat().getFieldCount();
        for (int f = 0; f < numFields; f++) {
            // Fields are copied index for index through the single-field copy, so nulls stay null.
            Records.copy(toCopy, copy, f, f);
        }
        return copy;
    }

    /** Copies a single field. */
    public static void copy(
            final IRecordReader from,
            final IArrayWriter to,
            final int fromField,
            final int toField) {
        // A null source field is written as null, whatever its type.
        if (from.isNull(fromField)) {
            to.write(toField, null);
        } else {
            final int type = from.getFormat().getType(fromField);
            // The switch uses the same type dispatch as transfer, so copy and transfer handle each
            // type code the same way.
            switch (Types.getPhysicalType(type)) {
                case 0:
                    to.writeBoolean(toField, from.readBoolean(fromField));
                    break;
                case 48:
                    to.writeInt(toField, from.readInt(fromField));
                    break;
                case 64:
                    to.writeLong(toField, from.readLong(fromField));
                    break;
                case 80:
                    to.writeFloat(toField, from.readFloat(fromField));
                    break;
                case 96:
                    to.writeDouble(toField, from.readDouble(fromField));
                    break;
                case 128:
                case 144:
                    to.write(toField, from.read(fromField));
                    break;
                default:
                    throw new IllegalStateException(
                            "Unknown data type at record index "
                                    + fromField
                                    + " (type="
                                    + Types.toString(from.getFormat().getType(fromField))
                                    + ")");
            }
        }
    }

    /**
     * Writes a value into an {@link IArrayWriter}, dynamically determining which method to call
     * based on the value type.
     *
     * @param to The target array writer.
     * @param toField The field index to write.
     * @param value The value to write.
     * @param valueType The type of the value.
     */
    public static void writeTypedValue(
            final IArrayWriter to,
            final int toField,
            final Object value,
            final int valueType) {
        // A null value is written as null without looking at valueType.
        if (value == null) {
            to.write(toField, null);
        } else {
            switch (Types.getPhysicalType(valueType)) {
                case 0:
                    // The value must be the wrapper matching valueType. Otherwise the cast throws
                    // ClassCastException.
                    to.writeBoolean(toField, (Boolean) value);
                    break;
                case 48:
                    to.writeInt(toField, (Integer) value);
                    break;
                case 64:
                    to.writeLong(toField, (Long) value);
                    break;
                case 80:
                    to.writeFloat(toField, (Float) value);
                    break;
                case 96:
                    to.writeDouble(toField, (Double) value);
                    break;
                case 128:
                case 144:
                    to.write(toField, value);
                    break;
                // An unknown physical type writes nothing and does not throw, unlike copy.
                default:
                    break;
            }
        }
    }

    /**
     * Computes a hash from the hash of the fields of the record.
     *
     * @param recordReader The reader, not null.
     * @return A hash on the content.
     */
    public static int hashCode(final IRecordReader recordReader) {
        final IRecordFormat format = recordReader.getFormat();
        final int fieldCount = format.getFieldCount();
        // This is the same 31-based scheme as List.hashCode. Field hashes 5 and 7 give
        // 31*(31*1+5)+7 = 1123. A record with no fields hashes to 1, and overflow wraps silently.
        int hashCode = 1;
        for (int f = 0; f < fieldCount; f++) {
            // Field order matters, so records with the same field hashes in a different order
            // usually hash differently.
            hashCode = 31 * hashCode + recordReader.readHashCode(f);
        }
        return hashCode;
    }
}
