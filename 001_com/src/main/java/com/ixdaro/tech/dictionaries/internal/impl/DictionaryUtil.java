package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DictionaryStatistic;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility class around {@link IDictionary} providing common methods relative to them .
 */
public final class DictionaryUtil {

    /**
     * Not instantiable class.
     */
    private DictionaryUtil() {
    }

    /**
     * Reads all distinct values of a dictionary.
     *
     * @param dictionary the dictionary from which to read values
     * @param <K> the type of read values
     * @return a set containing all the distinct values
     */
    public static <K> Set<K> getDistinctValues(final IDictionary<K> dictionary) {
        final int size = dictionary.getSize();
        // Presized to the dictionary size, the upper bound on the number of distinct values.
        final Set<K> distinctValues = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            // Reads positions 0 to size - 1. Equal values collapse into one entry of the set.
            distinctValues.add(dictionary.read(i));
        }
        return distinctValues;
    }

    public static AMemoryStatisticBuilder<DictionaryStatistic> createDefaultMemoryStatistics(
            final IDictionary<?> dictionary) {
        // Length is taken from size() and order from getOrder(). The class is recorded both as a
        // creator and as a simple-name attribute.
        return new DictionaryStatistic.Builder()
                .withName("Dictionary")
                .withCreatorClasses(dictionary.getClass())
                .withAttribute("class", dictionary.getClass().getSimpleName())
                .withAttribute("length", dictionary.size())
                .withAttribute("order", dictionary.getOrder())
                .withAttribute("dictionaryId", dictionary.getDictionaryId());
    }
}
