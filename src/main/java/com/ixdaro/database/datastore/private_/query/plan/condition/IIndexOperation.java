/*
 * Exposes one integer identifier through getIndexId and declares nothing else.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition;

public interface IIndexOperation {

	int getIndexId();
}
