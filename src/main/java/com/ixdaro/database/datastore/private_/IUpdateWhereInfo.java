/*
 * Bundles what an update-where trigger needs: the procedure to run, the compiled query that picks
 * rows, dictionaries to read and write through, a name and a priority.
 */
package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

public interface IUpdateWhereInfo {
	ITransactionManager.IUpdateWhereProcedure getUpdateWhereProcedure();

	IDictionary<Object>[] getReadDictionnaries();

	IWritableDictionary<Object>[] getWriteDictionnaries();

	String getName();

	int getPriority();

	ICompiledQuery getQuery();
}
