package com.ixdaro.database.datastore.private_.query;

/**
 * Factory to fetch {@link ICursorFactory} instances.
 */
public interface ICursorFactoryProvider {

	/**
	 * Create a new {@link ICursorFactory cursor factory} updating the cursor type created by any of its
	 * factory methods.
	 *
	 * @param dictionarizeValues whether field values in the returned cursor should be left
	 *            dictionarized, when applicable (<code>true</code>), or undergo de-dictionarization
	 *            (<code>false</code>)
	 * @return a new cursor factory with the dictionarized cursor option set
	 */
	ICursorFactory create(boolean dictionarizeValues);
}
