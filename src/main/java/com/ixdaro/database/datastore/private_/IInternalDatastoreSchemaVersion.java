package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Datastore schema version that satisfies some internal requirements.
 *
 */
public interface IInternalDatastoreSchemaVersion extends IDatastoreSchemaVersion,
		ISquashableVersion<IInternalDatastoreSchemaVersion>, IVersionTreeRewriting {

	/**
	 * The single-argument variant always throws. Callers have to use the overload taking a store
	 * filter, which decides which stores register their bases.
	 */
	@Override
	default void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
		throw new UnsupportedOperationException("For " + getClass().getSimpleName() + ", use the version with a store filter.");
	}

	/**
	 * Registers the underlying bases of this schema version.
	 *
	 * @param storeFilter  Predicate to only register some stores
	 * @param baseConsumer Consumer for the base objects
	 */
	void registerUnderlyingBases(final Predicate<IStoreMetadata> storeFilter, final Consumer<Object> baseConsumer);
}
