package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.query.plan.IQueriedStore;
import com.ixdaro.database.datastore.private_.query.plan.IStoreSearchBuilder;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A representation of a store that is queried by the query.
 * <p>
 * It keeps track of all its associated conditions, the store itself and an optional search builder for this
 * store.
 *
 */
public class QueriedStore implements IQueriedStore {

	/** The store queried. */
	protected final IStoreMetadata store;

	/** The filter conditions applied to the store. */
	protected final Set<ICondition> conditions;

	/** The search builder for this store. */
	protected IStoreSearchBuilder storeSearchBuilder;

	/**
	 * Constructor.
	 *
	 * @param store The store queried.
	 */
	public QueriedStore(IStoreMetadata store) {
		// Only checked when assertions are enabled.
		assert store != null;
		this.store = store;
		// Conditions are kept in a HashSet, so equal conditions are stored once.
		this.conditions = new HashSet<>();
	}

	@Override
	public Collection<ICondition> getConditions() {
		// Returns the live set rather than a copy, so changes made through it affect this store's
		// conditions.
		return this.conditions;
	}

	@Override
	public IStoreSearchBuilder getStoreSearchBuilder() {
		// Null until setStoreSearchBuilder is called.
		return this.storeSearchBuilder;
	}

	@Override
	public void setStoreSearchBuilder(IStoreSearchBuilder storeSearchBuilder) {
		this.storeSearchBuilder = storeSearchBuilder;

	}

	@Override
	public IStoreMetadata getStore() {
		return this.store;
	}

	@Override
	public String toString() {
		return "QueriedStore [store=" + this.store + ", conditions=" + this.conditions + ", storeSearchBuilder=" + this.storeSearchBuilder + "]";
	}

}
