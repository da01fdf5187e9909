package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.AChristmasDictionary;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Factory to create points and values dictionaries.
 *
 */
public final class DictionaryFactory {

    /** Logger */
    private static final Logger LOGGER = TechLoggerConstants.DICTIONARY_LOGGER;
    /**
     * A second logger under this class's own name, passed with the dictionary logger to
     * LoggerSwitcher.
     */
    private static final Logger OLD_LOGGER = Logger.getLogger(DictionaryFactory.class.getName());

    private DictionaryFactory() {
    }

    /**
     * Creates a point dictionary according to given compress boolean and the pointSize.
     *
     * @param compress True if the underlying dictionary should be {@link
     *                 ColumnarIntegerArrayDictionary} else {@link BucketedIntegerArrayDictionary}.
     * @param pointSize Points length.
     * @return A newly created point dictionary.
     */
    public static IWritableDictionary<int[]> createPointDictionary(
            final boolean compress,
            final int pointSize) {
        // Compressed point dictionaries are columnar and non-transient, so their column store may
        // use off-heap memory. Otherwise a bucketed dictionary is built.
        if (compress) {
            return new ColumnarIntegerArrayDictionary(
                    pointSize,
                    Chunks.DEFAULT_CHUNK_SIZE,
                    false);
        } else {
            return new BucketedIntegerArrayDictionary(
                    pointSize, Chunks.DEFAULT_CHUNK_SIZE, 16);
        }
    }

    /**
     * Creates a dictionary able to store values of a field.
     *
     * @param allocationSettings allocationSettings
     * @return the created dictionary
     */
    private static IWritableDictionary<?> createNonNullableSingle(final IFieldType fieldType, final IAllocationSettings allocationSettings) {
        // A switch expression over the enum has no default, so adding a ContentType constant
        // without a case fails compilation. Only the array dictionaries receive the allocation
        // settings.
        final ContentType contentType = fieldType.getContentType();
        // programmer error if not all the types are handled
        final AChristmasDictionary<?> dictionary =
                switch (contentType) {
                    case INTEGER_ARRAY ->
                            new AChristmasDictionaryArray.ChristmasDictionaryIntegerArray(
                                    allocationSettings);
                    case LONG_ARRAY ->
                            new AChristmasDictionaryArray.ChristmasDictionaryLongArray(
                                    allocationSettings);
                    case FLOAT_ARRAY ->
                            new AChristmasDictionaryArray.ChristmasDictionaryFloatArray(
                                    allocationSettings);
                    case DOUBLE_ARRAY ->
                            new AChristmasDictionaryArray.ChristmasDictionaryDoubleArray(
                                    allocationSettings);
                    // Boolean, string and object arrays all share the generic object-array
                    // dictionary.
                    case BOOLEAN_ARRAY, STRING_ARRAY, OBJECT_ARRAY ->
                            new AChristmasDictionaryArray.ChristmasDictionaryObjectArray(
                                    allocationSettings);
                    case INTEGER -> new ChristmasDictionaryInteger();
                    case LONG -> new ChristmasDictionaryLong();
                    case FLOAT -> new ChristmasDictionaryFloat();
                    case DOUBLE -> new ChristmasDictionaryDouble();
                    case STRING -> new ChristmasDictionary.ChristmasDictionaryString();
                    // Boolean and object values share the generic dictionary.
                    case BOOLEAN, OBJECT -> new ChristmasDictionary<>();
                };
        return dictionary;
    }

    /**
     * Creates a dictionary able to store values of a field.
     *
     * @param allocationSettings allocationSettings
     * @return the created dictionary
     */
    public static IWritableDictionary<?> createSingle(
            final IFieldType fieldType,
            final IAllocationSettings allocationSettings) {
        final IWritableDictionary<?> dicoNonNullableSingle =
                createNonNullableSingle(fieldType, allocationSettings);
        // Nullability is added by wrapping the finished non-nullable dictionary, never by choosing
        // another type.
        return fieldType.isNullable() ? NullableDictionary.wrap(dicoNonNullableSingle) : dicoNonNullableSingle;
    }

    /**
     * Wrap the mapping into underlying dictionaries in case of "shared" or same dictionaries
     * containing similar mapping.
     *
     * @param dic Dictionary to wrap.
     * @param mapping Mapping onto the underlying dictionary.
     * @param <T> Type of the data.
     * @return The wrapped dictionary.
     */
    public static <T> IWritableDictionary<T> wrapDicRecursively(final IWritableDictionary<? extends T> dic, final int[] mapping) {
        // Fixed-length and already-permuted dictionaries are both wrapped by a new permutation
        // over them. A permutation over a permutation composes the two mappings through
        // delegation.
        if (dic instanceof final AFixedLengthIntegerArrayDictionary fixedDic) {
            LoggerSwitcher.fine(
                    OLD_LOGGER,
                    LOGGER,
                    () -> "Creating a permuted dictionary "
                            + "over a standard dictionary, with mapping "
                            + Arrays.toString(mapping));
            // This cast is unchecked. The permutation dictionary holds int[] keys, so callers must
            // use T as int[].
            @SuppressWarnings("unchecked")
            final IWritableDictionary<T> result = (IWritableDictionary<T>) new IntegerArrayPermutationDictionary(fixedDic, mapping);
            return result;
        } else if (dic instanceof final IntegerArrayPermutationDictionary permutedDic) {
            LoggerSwitcher.fine(
                    OLD_LOGGER,
                    LOGGER,
                    () -> "Creating a permuted dictionary "
                            + "over another one, with mapping "
                            + Arrays.toString(mapping));
            @SuppressWarnings("unchecked")
            final IWritableDictionary<T> result = (IWritableDictionary<T>) new IntegerArrayPermutationDictionary(permutedDic, mapping);
            return result;
        } else if (dic instanceof final SharedDelegateDictionary<? extends T> sharedDic) {
            LoggerSwitcher.fine(
                    OLD_LOGGER,
                    LOGGER,
                    () -> "Creating a shared permuted dictionary, with mapping "
                            + Arrays.toString(mapping));
            @SuppressWarnings("unchecked")
            final IWritableDictionary<T> underlyingDic = (IWritableDictionary<T>) sharedDic.getUnderlying();
            return new SharedDelegateDictionary<>(
                    wrapDicRecursively(underlyingDic, mapping),
                    sharedDic.getLock());
        } else {
            // Any other dictionary type is rejected.
            throw new UnsupportedOperationException(
                    dic.getClass().getName()
                            + " is not supported as underlying dictionary yet.");
        }
    }
}
