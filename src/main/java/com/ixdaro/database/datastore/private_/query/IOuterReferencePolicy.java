package com.ixdaro.database.datastore.private_.query;

import java.util.Map;
import java.util.Set;

/**
 * Handle automatic detection of outer reference.
 */
public interface IOuterReferencePolicy {

	/**
	 * @return <code>true</code> if left joins are auto set from the filter paths if they are only in
	 *         one direction on the field's store
	 */
	boolean autoDetectSimple();

	/**
	 * @return the pre-determined (forced) outer references
	 */
	Map<String, Set<String>> getForcedOuterReferences();

}
