package com.ixdaro.database.datastore.private_.query.plan;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.datastore.internal.IStoreMetadata;

import java.util.Collection;

/** A leaf node of a {@link IQueryStoreTree queried store tree}. */
public interface IQueriedStore {

	/** @return store */
	IStoreMetadata getStore();

	/** @return stored content values selectors to apply on this store */
	Collection<ICondition> getConditions();

	/**
	 * @return search builder to create the search queries; this allows the optimisation of the store
	 *     searches
	 */
	IStoreSearchBuilder getStoreSearchBuilder();

	/**
	 * @param storeSearchBuilder search builder to create the search queries; this allows the
	 *     optimisation of the store searches
	 */
	void setStoreSearchBuilder(IStoreSearchBuilder storeSearchBuilder);
}
