/*
 * Pairs a compiled query with the update-where procedure, read and write dictionaries, priority
 * and name that the parent class keeps, and hands that query back through getQuery.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

public class UpdateWhereInfo extends AUpdateWhereInfo {

	/**
	 * Stored as given, with no copy or null check, so getQuery returns this same instance.
	 */
	protected final ICompiledQuery query;

	public UpdateWhereInfo(ICompiledQuery query,
			ITransactionManager.IUpdateWhereProcedure updateWhereProcedure,
			IDictionary<Object>[] readDictionnaries,
			IWritableDictionary<Object>[] writeDictionnaries,
			int priority,
			String name) {
		super(updateWhereProcedure, readDictionnaries, writeDictionnaries, priority, name);
		this.query = query;
	}

	@Override
	public ICompiledQuery getQuery() {
		return this.query;
	}

}
