package com.ixdaro.database.api.query;

import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

/**
 * A prepared {@link GetByKeyQuery}.
 */
public interface IPreparedGetByKeyQuery extends IPreparedQuery {

	/** @return the table queried */
	default String getTableName() {
		return getUnderlyingQuery().getBaseTable();
	}

	/** @return the query this one was prepared from */
	GetByKeyQuery getUnderlyingQuery();

	/** @return the dictionaries of the key fields, to give a key as dictionary positions */
	IDictionaryProvider getKeyFieldsDictionaries();
}
