package com.ixdaro.database.api.query;

/**
 * Option stages shared by the list query runners.
 */
public interface ListQueryOptionsBuilders {

	/**
	 * A stage that can ask for dictionarized values: dictionarized fields then hold the positions
	 * of their values in their dictionaries.
	 *
	 * @param <T> the stage returned
	 */
	interface IBuilderWithDictionarizedValues<T> {

		/** @return the same stage, asking for dictionarized values */
		T withDictionarizedValues();
	}
}
