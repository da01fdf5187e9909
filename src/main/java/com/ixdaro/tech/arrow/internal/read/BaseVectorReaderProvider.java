/*
 * Picks the Arrow vector reader for a remote vector and the content type of a local field.
 * resolveBaseReader branches on the remote Arrow type id. List vectors go to the array registry,
 * keyed by the class of their inner data vector and the local content type. Every other vector
 * goes to the single registry, keyed by the vector's own class and the content type. A pairing
 * missing from a registry falls back to a generic object reader rather than failing; only a
 * disagreement about whether the value is an array throws. Both registries are immutable maps
 * built once at class initialization and shared by all calls.
 */
package com.ixdaro.tech.arrow.internal.read;

import static java.util.Map.entry;

import com.ixdaro.tech.arrow.internal.read.record.ArrowBooleanVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowDoubleFromIntVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowDoubleFromLongVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowDoubleVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowFloatVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowIntFromLongVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowIntVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowLocalDateTimeVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowLocalDateVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowLongFromDecimalVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowLongFromDoubleVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowLongVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowObjectVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowStringVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowTimeMicroVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowTimeNanoVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowTimeStampVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.vector.ArrowDoubleArrayVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.vector.ArrowFloatArrayVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.vector.ArrowIntegerArrayVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.vector.ArrowLongArrayVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.vector.ArrowObjectArrayVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.vector.ArrowStringArrayVectorReader;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.util.Pair;

import java.util.Map;

import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float4Vector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.TimeMicroVector;
import org.apache.arrow.vector.TimeNanoVector;
import org.apache.arrow.vector.TimeStampMicroTZVector;
import org.apache.arrow.vector.TimeStampMicroVector;
import org.apache.arrow.vector.TimeStampMilliTZVector;
import org.apache.arrow.vector.TimeStampNanoTZVector;
import org.apache.arrow.vector.TimeStampSecTZVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.complex.ListVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * Mapping from components' perspective to {@link ContentType content type} perspective
 */
public class BaseVectorReaderProvider {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private BaseVectorReaderProvider() {
    }

    /**
     * Each key pairs a vector class with a local content type. Several keys reuse the reader for
     * the vector's own width: a BigIntVector read as FLOAT, an IntVector read as LONG or FLOAT,
     * and a Float4Vector read as DOUBLE all get the plain reader of that vector. Conversions that
     * have a dedicated reader get it instead: BigInt to DOUBLE or INTEGER, Int to DOUBLE, Float8
     * to LONG, and Decimal to LONG. Every temporal vector is mapped only under OBJECT.
     * Map.ofEntries throws at class initialization if two entries have equal keys.
     */
    private static final Map<Pair<Class<? extends FieldVector>, ContentType>, SingleVectorReaderFactory> SINGLE_READERS_REGISTRY = Map
            .ofEntries(
                    entry(new Pair<>(BitVector.class, ContentType.BOOLEAN),
                            (SingleVectorReaderFactory) v -> new ArrowBooleanVectorReader((BitVector) v)),
                    entry(new Pair<>(BigIntVector.class, ContentType.LONG),
                            (SingleVectorReaderFactory) v -> new ArrowLongVectorReader((BigIntVector) v)),
                    entry(new Pair<>(BigIntVector.class, ContentType.FLOAT),
                            (SingleVectorReaderFactory) v -> new ArrowLongVectorReader((BigIntVector) v)),
                    entry(new Pair<>(BigIntVector.class, ContentType.DOUBLE),
                            (SingleVectorReaderFactory) v -> new ArrowDoubleFromLongVectorReader((BigIntVector) v)),
                    entry(new Pair<>(BigIntVector.class, ContentType.INTEGER),
                            (SingleVectorReaderFactory) v -> new ArrowIntFromLongVectorReader((BigIntVector) v)),
                    entry(new Pair<>(IntVector.class, ContentType.INTEGER),
                            (SingleVectorReaderFactory) v -> new ArrowIntVectorReader((IntVector) v)),
                    entry(new Pair<>(IntVector.class, ContentType.LONG),
                            (SingleVectorReaderFactory) v -> new ArrowIntVectorReader((IntVector) v)),
                    entry(new Pair<>(IntVector.class, ContentType.FLOAT),
                            (SingleVectorReaderFactory) v -> new ArrowIntVectorReader((IntVector) v)),
                    entry(new Pair<>(IntVector.class, ContentType.DOUBLE),
                            (SingleVectorReaderFactory) v -> new ArrowDoubleFromIntVectorReader((IntVector) v)),
                    entry(new Pair<>(Float8Vector.class, ContentType.DOUBLE),
                            (SingleVectorReaderFactory) v -> new ArrowDoubleVectorReader((Float8Vector) v)),
                    entry(new Pair<>(Float8Vector.class, ContentType.LONG),
                            (SingleVectorReaderFactory) v -> new ArrowLongFromDoubleVectorReader((Float8Vector) v)),
                    entry(new Pair<>(DecimalVector.class, ContentType.LONG),
                            (SingleVectorReaderFactory) v -> new ArrowLongFromDecimalVectorReader((DecimalVector) v)),
                    entry(new Pair<>(Float4Vector.class, ContentType.FLOAT),
                            (SingleVectorReaderFactory) v -> new ArrowFloatVectorReader((Float4Vector) v)),
                    entry(new Pair<>(Float4Vector.class, ContentType.DOUBLE),
                            (SingleVectorReaderFactory) v -> new ArrowFloatVectorReader((Float4Vector) v)),
                    entry(new Pair<>(VarCharVector.class, ContentType.STRING),
                            (SingleVectorReaderFactory) v -> new ArrowStringVectorReader((VarCharVector) v)),
                    entry(new Pair<>(DateDayVector.class, ContentType.OBJECT),
                            (SingleVectorReaderFactory) v -> new ArrowLocalDateVectorReader((DateDayVector) v)),
                    entry(new Pair<>(TimeStampMicroTZVector.class, ContentType.OBJECT),
                            (SingleVectorReaderFactory) v -> new ArrowTimeStampVectorReader(
                                    (TimeStampMicroTZVector) v)),
                    entry(new Pair<>(TimeStampMilliTZVector.class, ContentType.OBJECT),
                            (SingleVectorReaderFactory) v -> new ArrowTimeStampVectorReader(
                                    (TimeStampMilliTZVector) v)),
                    entry(new Pair<>(TimeStampNanoTZVector.class, ContentType.OBJECT),
                            (SingleVectorReaderFactory) v -> new ArrowTimeStampVectorReader(
                                    (TimeStampNanoTZVector) v)),
                    entry(new Pair<>(TimeStampSecTZVector.class, ContentType.OBJECT),
                            (SingleVectorReaderFactory) v -> new ArrowTimeStampVectorReader(
                                    (TimeStampSecTZVector) v)),
                    entry(new Pair<>(TimeMicroVector.class, ContentType.OBJECT),
                            (SingleVectorReaderFactory) v -> new ArrowTimeMicroVectorReader((TimeMicroVector) v)),
                    entry(new Pair<>(TimeNanoVector.class, ContentType.OBJECT),
                            (SingleVectorReaderFactory) v -> new ArrowTimeNanoVectorReader((TimeNanoVector) v)),
                    entry(new Pair<>(TimeStampMicroVector.class, ContentType.OBJECT),
                            (SingleVectorReaderFactory) v -> new ArrowLocalDateTimeVectorReader(
                                    (TimeStampMicroVector) v))
            );
    /**
     * Keys name the class of the list's inner data vector, not the ListVector, together with an
     * array content type. Each factory casts v.getDataVector() to the class named in its key,
     * which holds because resolveArrayReader builds the key from that same data vector. Only these
     * five exact pairs are mapped; for example, Float8 data with a FLOAT_ARRAY local type is
     * absent and falls back to the object array reader.
     */
    private static final Map<Pair<Class<? extends FieldVector>, ContentType>, ListVectorReaderFactory> ARRAY_READERS_REGISTRY = Map
            .ofEntries(
                    entry(new Pair<>(Float8Vector.class, ContentType.DOUBLE_ARRAY),
                            (ListVectorReaderFactory) v -> new ArrowDoubleArrayVectorReader(v,
                                    (Float8Vector) v.getDataVector())),
                    entry(new Pair<>(Float4Vector.class, ContentType.FLOAT_ARRAY),
                            (ListVectorReaderFactory) v -> new ArrowFloatArrayVectorReader(v,
                                    (Float4Vector) v.getDataVector())),
                    entry(new Pair<>(BigIntVector.class, ContentType.LONG_ARRAY),
                            (ListVectorReaderFactory) v -> new ArrowLongArrayVectorReader(v,
                                    (BigIntVector) v.getDataVector())),
                    entry(new Pair<>(IntVector.class, ContentType.INTEGER_ARRAY),
                            (ListVectorReaderFactory) v -> new ArrowIntegerArrayVectorReader(v,
                                    (IntVector) v.getDataVector())),
                    entry(new Pair<>(VarCharVector.class, ContentType.STRING_ARRAY),
                            (ListVectorReaderFactory) v -> new ArrowStringArrayVectorReader(v,
                                    (VarCharVector) v.getDataVector())));

    /**
     * @param localType the field type of the resolved vector
     * @return an {@link ArrowVectorReader} for the arrow vector
     */
    public static ArrowVectorReader resolveBaseReader(final FieldType remoteTypeDesc,
            final IFieldType localType,
            final FieldVector vector) {
        // The content type comes from the local field, while the branch is chosen from the remote
        // Arrow type. Both must agree on whether the value is an array, or the chosen resolve
        // method throws.
        final ContentType contentType = localType.getContentType();
        final ArrowType.ArrowTypeID remoteType = remoteTypeDesc.getType().getTypeID();
        // Only the List type id takes the array path, and the cast relies on the vector being the
        // one described by the remote field. Every other type id, including other nested types,
        // takes the scalar path.
        if (remoteType == ArrowType.ArrowTypeID.List) {
            return resolveArrayReader((ListVector) vector, contentType);
        } else {
            return resolveSingleReader(vector, contentType);
        }
    }

    private static ArrowVectorReader resolveArrayReader(final ListVector vector, final ContentType contentType) {
        // A list vector read into a scalar local type is rejected here instead of silently falling
        // back to a generic reader.
        if (!contentType.isArray()) {
            throw new IllegalStateException("Expecting an array type but got " + contentType);
        }
        // A list of doubles has a Float8Vector as its data vector, so with DOUBLE_ARRAY the key
        // (Float8Vector, DOUBLE_ARRAY) selects ArrowDoubleArrayVectorReader.
        final FieldVector dataVector = vector.getDataVector();
        final Class<? extends FieldVector> dataVectorClass = dataVector.getClass();
        final Pair<Class<? extends FieldVector>, ContentType> key = new Pair<>(dataVectorClass, contentType);
        final ListVectorReaderFactory readerFactory = ARRAY_READERS_REGISTRY.get(key);
        if (null == readerFactory) {
            // An unmapped data vector class or array content type still yields a reader, one that
            // returns elements as generic objects.
            return new ArrowObjectArrayVectorReader(vector);
        } else {
            return readerFactory.apply(vector);
        }
    }

    private static ArrowVectorReader resolveSingleReader(final FieldVector vector, final ContentType contentType) {
        // The reverse of the array guard: a non-list vector cannot satisfy a local array type.
        if (contentType.isArray()) {
            throw new IllegalStateException("Expecting a scalar type but got " + contentType);
        }
        // The key uses the runtime class of the vector. For example, an IntVector with a LONG
        // local type resolves to ArrowIntVectorReader, while an IntVector with a STRING local type
        // has no entry.
        final Class<? extends FieldVector> dataVectorClass = vector.getClass();
        final Pair<Class<? extends FieldVector>, ContentType> key = new Pair<>(dataVectorClass, contentType);
        final SingleVectorReaderFactory readerFactory = SINGLE_READERS_REGISTRY.get(key);
        if (null == readerFactory) {
            // Unmapped pairings, such as a VarCharVector read as INTEGER or any vector class
            // absent from the registry, get a reader that returns values as generic objects with
            // no conversion to the local content type.
            return new ArrowObjectVectorReader(vector);
        } else {
            return readerFactory.apply(vector);
        }
    }
}
