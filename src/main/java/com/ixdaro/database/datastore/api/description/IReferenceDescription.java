package com.ixdaro.database.datastore.api.description;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.tech.core.api.annotations.DeprecatedApi;

/**
 * Describes a join field index between an owner store location and a target store location.
 *
 */
public interface IReferenceDescription extends ITableJoin {

	/**
	 * Returns the name of the owner store.
	 *
	 * @return The name of the owner store.
	 *
	 * @deprecated Use {@link ITableJoin#getSourceTableName()} instead.
	 */
	@Deprecated(forRemoval = true, since = "6.1")
	@DeprecatedApi(forRemoval = "6.2", rationale = "Renamed into getSourceTableName() ")
	default String getOwnerStore() {
		// Deprecated aliases forward to the ITableJoin names. Implement getSourceTableName() and
		// getTargetTableName(), not these.
		return getSourceTableName();
	}

	/**
	 * Returns the name of the target store.
	 *
	 * @return The name of the target store.
	 *
	 * @deprecated Use {@link ITableJoin#getTargetTableName()} instead
	 */
	@Deprecated(forRemoval = true, since = "6.1")
	@DeprecatedApi(forRemoval = "6.2", rationale = "Renamed into getTargetTableName() ")
	default String getTargetStore() {
		// Forwards unchanged, so unless overridden both names return the same store.
		return getTargetTableName();
	}

	/**
	 * Returns whether the join is indexed.
	 *
	 * @return whether the join is indexed.
	 */
	boolean isIndexed();
}
