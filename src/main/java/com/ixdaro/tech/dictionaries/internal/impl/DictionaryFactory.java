/*
 * Builds dictionaries in three ways. createSingle picks an implementation from a field's content
 * type and wraps it with NullableDictionary when the field is nullable. createPointDictionary
 * builds dictionaries of fixed-length int[] points. wrapDicRecursively puts a coordinate
 * permutation over an existing point dictionary, unwrapping shared delegates first. The factory
 * keeps no state besides its logger, so its methods may be called in any order.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.IDictionaryFactory;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory class for dictionary objects.
 *
 */
public class DictionaryFactory implements IDictionaryFactory {

    /** Class logger. */
    private static final Logger LOGGER = Logger.getLogger(DictionaryFactory.class.getName());

    @Override
    public IWritableDictionary<int[]> createPointDictionary(boolean compress, int pointSize) {
        // When compress is true, the columnar dictionary is built with its isTransient flag set to
        // false; otherwise a bucketed dictionary is built with the same default chunk size.
        if (compress) {
            return new ColumnarIntegerArrayDictionary(pointSize, Chunks.DEFAULT_CHUNK_SIZE, false);
        } else {
            return new BucketedIntegerArrayDictionary(pointSize, Chunks.DEFAULT_CHUNK_SIZE, 16);
        }
    }

    private static IWritableDictionary<?> createNonNullableSingle(IFieldType fieldType,
            IAllocationSettings allocationSettings) {
        final ContentType contentType = fieldType.getContentType();
        // Scalar types each get a specialized dictionary. Arrays of int, long, float and double
        // get a typed array dictionary, while boolean, string and object arrays share the
        // object-array one.
        switch (contentType) {
            // Primitive types
            case INTEGER:
                return new ChristmasDictionaryInteger();
            case LONG:
                return new ChristmasDictionaryLong();
            case FLOAT:
                return new ChristmasDictionaryFloat();
            case DOUBLE:
                return new ChristmasDictionaryDouble();
            case STRING:
                return new ChristmasDictionary.ChristmasDictionaryString();
            // BOOLEAN falls through to the generic dictionary used for OBJECT.
            case BOOLEAN:
            case OBJECT:
                return new ChristmasDictionary<>();
            // Arrays of primitive types
            case INTEGER_ARRAY:
                return new AChristmasDictionaryArray.ChristmasDictionaryIntegerArray(allocationSettings);
            case LONG_ARRAY:
                return new AChristmasDictionaryArray.ChristmasDictionaryLongArray(allocationSettings);
            case FLOAT_ARRAY:
                return new AChristmasDictionaryArray.ChristmasDictionaryFloatArray(allocationSettings);
            case DOUBLE_ARRAY:
                return new AChristmasDictionaryArray.ChristmasDictionaryDoubleArray(allocationSettings);
            case BOOLEAN_ARRAY:
            case STRING_ARRAY:
            case OBJECT_ARRAY:
                return new AChristmasDictionaryArray.ChristmasDictionaryObjectArray(allocationSettings);

            // Any content type not listed falls back on isArray: an array type gets the
            // object-array dictionary, and anything else gets the generic one.
            default:
                return contentType.isArray()
                        ? new AChristmasDictionaryArray.ChristmasDictionaryObjectArray(allocationSettings)
                        : new ChristmasDictionary<>();
        }
    }

    @Override
    public IWritableDictionary<?> createSingle(IFieldType fieldType, IAllocationSettings allocationSettings) {
        // createNonNullableSingle reads only the content type, so nullability is added here by
        // wrapping its result.
        final IWritableDictionary<?> dicoNonNullableSingle = createNonNullableSingle(fieldType, allocationSettings);
        return fieldType.isNullable() ? NullableDictionary.wrap(dicoNonNullableSingle) : dicoNonNullableSingle;
    }

    /**
     * Wraps a dictionary into a permuted dictionary whose point coordinates are reordered according to
     * {@code mapping}, going through shared delegate dictionaries to wrap their underlying dictionary.
     *
     * @param dic         The dictionary to wrap
     * @param mapping The permutation of the field.
     * @return The wrapped dictionnary.
     */
    @SuppressWarnings("unchecked")
    public static <T> IWritableDictionary<T> wrapDicRecursively(final IWritableDictionary<? extends T> dic, final int[] mapping) {
        // Each FINE log below is guarded by isLoggable, so the mapping is formatted with
        // Arrays.toString only when that level is enabled.
        if (dic instanceof AFixedLengthIntegerArrayDictionary fixedDic) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Creating a permuted dictionary over a standard dictionary, with mapping " + Arrays.toString(mapping));
            }
            return (IWritableDictionary<T>) new IntegerArrayPermutationDictionary(fixedDic, mapping);
        } else if (dic instanceof IntegerArrayPermutationDictionary permutatedDic) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Creating a permuted dictionary over another one, with mapping " + Arrays.toString(mapping));
            }
            return (IWritableDictionary<T>) new IntegerArrayPermutationDictionary(permutatedDic, mapping);
        } else if (dic instanceof SharedDelegateDictionary<? extends T> sharedDic) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Creating a shared permuted dictionary, with mapping " + Arrays.toString(mapping));
            }
            // A shared delegate is not permuted itself. Its underlying dictionary is wrapped
            // recursively, and the result goes into a new SharedDelegateDictionary holding the
            // same lock, so callers still synchronize on the original lock.
            final IWritableDictionary<T> underlyingDic = (IWritableDictionary<T>) sharedDic.getUnderlying();
            return new SharedDelegateDictionary<>(wrapDicRecursively(underlyingDic, mapping), sharedDic.getLock());
        } else {
            // Any other dictionary type ends here with UnsupportedOperationException, including a
            // shared delegate whose underlying dictionary is unsupported.
            throw new UnsupportedOperationException(
                    dic.getClass().getName() + " is not supported as underlying dictionary yet.");
        }
    }
}
