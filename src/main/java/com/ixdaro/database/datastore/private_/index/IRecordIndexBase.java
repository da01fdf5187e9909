package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.function.BiConsumer;

/**
 * Base of a record index.
 *
 */
public interface IRecordIndexBase {

	/**
	 * Spawns a new {@link IRecordIndexBase} with a new dictionary.
	 *
	 * @param newDictionary
	 *            The new {@link IWritableDictionary dictionary} to use.
	 * @param bindBaseVersion
	 *            The consumer of pairs of int arrays given to the spawned index
	 * @return The spawned {@link IRecordIndexBase}
	 */
	IRecordIndexBase spawnWithNewDictionary(final IWritableDictionary<?> newDictionary,
			final BiConsumer<int[], int[]> bindBaseVersion);

}
