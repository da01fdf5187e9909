package com.ixdaro.tech.arrow.internal.read;

import com.ixdaro.tech.arrow.internal.read.record.ArrowDoubleVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowLongVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowToStringNotEmptyVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.WithDefaultBooleanVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.WithDefaultDoubleVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.WithDefaultFloatVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.WithDefaultIntVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.WithDefaultLongVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.WithDefaultObjectVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.WithDictionaryVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.multicolumn.ArrowMultiDoubleVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.multicolumn.ArrowMultiLongVectorReader;
import com.ixdaro.tech.arrow.internal.read.record.multicolumn.ArrowMultiObjectVectorReader;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.IFieldType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.TinyIntVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.dictionary.Dictionary;
import org.apache.arrow.vector.types.pojo.DictionaryEncoding;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * Utilities relative to vectors reads.
 */
public final class ArrowReaderUtils {

    private ArrowReaderUtils() {
    }

    /**
     * State of synchronization for a null in a local/remote field type
     */
    private enum NullitySyncState {
        /**
         * DESYNC_NULL_REMOTE means only the remote vector is nullable; DESYNC_NULL_LOCAL means
         * only the local type is nullable.
         */
        SYNC_NOT_NULL, SYNC_NULL, DESYNC_NULL_REMOTE, DESYNC_NULL_LOCAL;
    }

    /**
     * Resolve the nullity sync state for a remote/local field type together
     *
     * @param remoteType remote field type
     * @param type       local field type
     * @return nullity sync state
     */
    private static NullitySyncState resolveNullitySyncState(final FieldType remoteType, final IFieldType type) {
        final boolean nullRemote = remoteType.isNullable();
        final boolean nullLocal = type.isNullable();
        // Equal nullability gives a SYNC state. Otherwise the nullable side names the DESYNC
        // state, e.g. a nullable remote and a non-nullable local type give DESYNC_NULL_REMOTE.
        if (nullRemote == nullLocal) {
            return nullRemote ? NullitySyncState.SYNC_NULL : NullitySyncState.SYNC_NOT_NULL;
        }
        return nullRemote ? NullitySyncState.DESYNC_NULL_REMOTE : NullitySyncState.DESYNC_NULL_LOCAL;
    }

    /**
     * Retrieves an {@link IPositionalReader} on the content of an {@link VectorSchemaRoot} according to a sub column of
     * this block, and an expected synchronised local {@link IFieldType internal datatype}.
     *
     * @param arrowBlock    arrow content
     * @param indices       join indices to reach a possible sub vector
     * @param type          the vector type
     * @param dictionaryMap dictionaries of the arrow block
     * @return positional reader
     */
    public static IPositionalReader getReader(final VectorSchemaRoot arrowBlock,
            final List<Integer> indices,
            final IFieldType type,
            final Map<Long, Dictionary> dictionaryMap) {
        return resolveReader(arrowBlock.getFieldVectors(), indices, type, dictionaryMap);
    }

    private static IPositionalReader resolveReader(final List<FieldVector> vectors,
            final List<Integer> subIndices,
            final IFieldType localType,
            final Map<Long, Dictionary> dictionaryMap) {
        // No sub index means the column is absent from the block, so every row reads as null.
        if (subIndices.isEmpty()) {
            return NullValueReader.INSTANCE;
        } else if (subIndices.size() > 1) {
            // Several indices map one local array field onto several remote columns, one element
            // per column.
            return resolveMultiColumnReader(vectors, subIndices, localType, dictionaryMap);
        } else {
            // A single index addresses a top-level vector of the block directly.
            final int index = subIndices.get(0);
            final FieldVector vector = vectors.get(index);
            return resolveSingleColumnReader(vector, localType, dictionaryMap);
        }
    }

    static ArrowVectorReader resolveSingleColumnReader(final FieldVector vector,
            final IFieldType localType,
            final Map<Long, Dictionary> dictionaryMap) {
        
        final FieldType remoteFieldDesc = vector.getField().getFieldType();
        final DictionaryEncoding dictionary = vector.getField().getDictionary();
        if (dictionary == null) {
            final ArrowVectorReader arrowVectorReader =
                    BaseVectorReaderProvider.resolveBaseReader(remoteFieldDesc, localType, vector);
            return wrapReaderWithNullHandling(remoteFieldDesc, localType, arrowVectorReader);
        } else {
            // The dictionary id must be present in the map, otherwise this throws
            // NullPointerException. The encoded vector holds indices and is cast to TinyIntVector,
            // so any other index vector class fails with ClassCastException.
            final FieldVector dictionaryVector = dictionaryMap.get(dictionary.getId()).getVector();
            // the dictionary vector itself is read without any dictionary map
            return new WithDictionaryVectorReader((TinyIntVector)vector, resolveSingleColumnReader(dictionaryVector, localType, null));
        }
    }

    private static ArrowVectorReader wrapReaderWithNullHandling(final FieldType remoteFieldDesc, final IFieldType type, final ArrowVectorReader reader) {
        switch (resolveNullitySyncState(remoteFieldDesc, type)) {
            case SYNC_NOT_NULL:
                /* both remote/local agree on not null, no need to incur performance impact */
                //$FALL-THROUGH$
            case DESYNC_NULL_LOCAL:
                /* remote vector is not nullable but local type is nullable */
                if ((ContentType.STRING == type.getContentType() || ContentType.OBJECT == type.getContentType()) && !type.supportEmptyString()) {
                    /* the vector type is ARROW STRING/OBJECT centric whereas local model has another opinion about empty string */
                    return new ArrowToStringNotEmptyVectorReader(reader, type.getDefaultValue());
                } else {
                    return reader;
                }
            case SYNC_NULL:
                /* both are nullable, proceed normally */
                if (type.isPrimitive()) {
                    // Primitive local types keep the base reader as is; non-primitive ones are
                    // wrapped with a null default.
                    return reader;
                }
                return new WithDefaultObjectVectorReader(reader, null);
            case DESYNC_NULL_REMOTE:
                /* remote vector is nullable but local type is not: nulls are replaced by the default value */
                return resolveWithDefaultReader(type, reader);
            // Reached only if a state is added to the enum; the base reader is then returned
            // without null handling.
            default:
                return reader;
        }
    }

    private static ArrowVectorReader resolveWithDefaultReader(final IFieldType type, final ArrowVectorReader baseReader) {
        // The default value is cast to the boxed class matching the content type, so a default of
        // another class fails here with ClassCastException.
        switch (type.getContentType()) {
            case INTEGER:
                return new WithDefaultIntVectorReader(baseReader, (Integer) type.getDefaultValue());
            case LONG:
                return new WithDefaultLongVectorReader(baseReader, (Long) type.getDefaultValue());
            case FLOAT:
                return new WithDefaultFloatVectorReader(baseReader, (Float) type.getDefaultValue());
            case DOUBLE:
                return new WithDefaultDoubleVectorReader(baseReader, (Double) type.getDefaultValue());
            case BOOLEAN:
                return new WithDefaultBooleanVectorReader(baseReader, (Boolean) type.getDefaultValue());
            case OBJECT:
            case STRING:
                if (!type.supportEmptyString()) {
                    // The inner reader first replaces empty strings with the default, and the
                    // outer one replaces nulls, so both end as the default value.
                    return new WithDefaultObjectVectorReader(new ArrowToStringNotEmptyVectorReader(baseReader, type.getDefaultValue()), type.getDefaultValue());
                }
                // No break: as normal behaviour
            default:
                return new WithDefaultObjectVectorReader(baseReader, type.getDefaultValue());
        }
    }

    /**
     * Multi column reader for an array type, each sub vector being read with the inner type of the array.
     *
     * @param vectors       vectors indexed on their position
     * @param subIndices    the indices of the sub vectors
     * @param localType     the field type of the resolved vector, expected to be an array type
     * @param dictionaryMap dictionaryMap dictionaries of the arrow block
     * @return the reader
     */
    private static IPositionalReader resolveMultiColumnReader(final List<FieldVector> vectors,
            final List<Integer> subIndices,
            final IFieldType localType,
            final Map<Long, Dictionary> dictionaryMap) {
        // Each sub column is read with the array element type, not with the array type itself.
        final IFieldType innerLocalType = com.ixdaro.tech.chunks.api.types.FieldType.resolveArrayInnerType(localType);
        final List<ArrowVectorReader> readers = subIndices.stream()
                .map(vectors::get)
                .map(v -> resolveSingleColumnReader(v, innerLocalType, dictionaryMap))
                .collect(Collectors.toList());
        // the readers are assumed uniform, so the first one decides the kind of multi column reader
        final ArrowVectorReader firstReader = readers.get(0);
        // The list holds at least two readers here, so get(0) cannot fail. Readers wrapped by
        // WithDefaultObjectVectorReader, or of any other class, fall through to the object multi
        // reader.
        if (firstReader instanceof ArrowLongVectorReader || firstReader instanceof WithDefaultLongVectorReader) {
            return new ArrowMultiLongVectorReader(readers);
        } else if (firstReader instanceof ArrowDoubleVectorReader || firstReader instanceof WithDefaultDoubleVectorReader) {
            return new ArrowMultiDoubleVectorReader(readers);
        } else {
            return new ArrowMultiObjectVectorReader(readers);
        }
    }

    /**
     * Mimic an {@link FieldVector} reader that would encounter only {@code null} values
     * <p> To be used when resolving missing columns
     */
    private static class NullValueReader implements IPositionalReader {

        /** The singleton instance to minimize instance management */
        private static final NullValueReader INSTANCE = new NullValueReader();

        @Override
        public boolean isNull(final int position) {
            // Every position reports null; no vector is ever touched.
            return true;
        }

        @Override
        public Object read(final int position) {
            return null;
        }
    }

}
