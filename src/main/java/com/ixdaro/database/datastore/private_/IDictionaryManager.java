package com.ixdaro.database.datastore.private_;

import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;

/**
 * Manager of the {@link IWritableDictionary}s.
 */
public interface IDictionaryManager extends ICompressible {

    /** Identifier of the field dictionaries */
    public static final String IDENTIFIER = "Field dictionaries";

    /**
     * Returns the dictionary of the requested field.
     *
     * @param storeName the name of the store of the field
     * @param fieldName the name of the field
     * @return the associated dictionary
     */
    IWritableDictionary<?> getFieldDictionary(
            final String storeName,
            final String fieldName);


	/**
     * Returns a dictionary for each field of the given store.
     *
     * @param storeName     the name of the store to get the dictionaries from
     * @return a dictionary for each field of the given store
     */
    IWritableDictionary<?>[] getDictionaries(final String storeName);


    /**
     * Returns a memory statistics for a store's dictionaries.
     *
     * @param storeName name of the store
     * @return the memory statistics of the dictionaries of the store
     */
    AMemoryStatistic getMemoryStatisticForStore(String storeName);

}
