package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.database.datastore.private_.IPartitionContentFactory;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.List;

/**
 * Supplier object that partitions can use to get their {@link IWritableDictionary dictionaries} out of.
 *
 * @see IPartitionContentFactory
 */
public interface IPartitionDictionaryFactory extends IPartitionContentFactory<IWritableDictionary<?>> {

    /**
     * Makes all known, currently existing dictionaries concurrent ones.
     */
    void enableConcurrentDictionaries();

    /**
     * Tells whether this factory creates concurrent dictionaries.
     *
     * @return {@code true} if the created dictionaries are concurrent ones.
     */
    boolean isConcurrent();

    /**
     * Makes all the states of the dictionary concurrent ones.
     *
     * @param states The {@link IWritableDictionary dictionaries} to convert.
     * @return The list with all dictionaries concurrent.
     */
    List<IWritableDictionary<?>> convertToConcurrentDictionaries(final List<IWritableDictionary<?>> states);

    /**
     * Makes the {@link #getCache(int) cache} of the dictionaries available.
     */
    void enableCache();

    /**
     * Gets the cached version of the dictionary.
     *
     * @param position The position of the field to return the dictionary of.
     * @return The cached dictionary.
     */
    IWritableDictionary<?> getCache(final int position);

    /**
     * Sets the cached version of the dictionary.
     *
     * @param position The position of the field to set the dictionary of.
     * @param cache The dictionary to cache.
     * @return The old cached dictionary.
     */
    IWritableDictionary<?> setCache(final int position, IWritableDictionary<?> cache);

    /**
     * Reverts the cached version of the dictionary.
     *
     * @param position The position of the field to revert the dictionary of.
     * @return The old cached dictionary.
     */
    IWritableDictionary<?> clearCache(final int position);

}
