package com.ixdaro.database.datastore.api.description;

/**
 * Staged builder: each step returns an interface exposing only the next call, so the compiler
 * enforces source, target, name, then mappings.
 */
public interface IReferenceDescriptionBuilder {

	/**
	 * Entry point of the builder
	 * @param ownerStore name of the source store
	 * @return next step
	 */
	IHasFromStore fromStore(final String ownerStore);


	/**
	 * Has specified the name of the owning store
	 */
	interface IHasFromStore {
		/**
		 * Adds a name of the target store
		 * @param targetStore name of the target store
		 * @return next step
		 */
		IHasStores toStore(final String targetStore);
	}

	/**
	 * Has specified the name of the owning store and of the target store
	 */
	interface IHasStores {
		/**
		 * Adds a name to the join
		 * @param associationName name of the join
		 * @return next step
		 */
		IHasName withName(final String associationName);
	}

	/**
	 * build() exists only on IHasMapping, so a join needs at least one field mapping.
	 */
	interface IHasName {
		/**
		 * Adds a field mapping
		 * @param ownerField source field
		 * @param targetField target field
		 * @return next step
		 */
		IHasMapping withMapping(final String ownerField, final String targetField);
	}

	/**
	 * Extends IHasName so that further withMapping calls can be chained for multi-field joins.
	 */
	interface IHasMapping extends IHasName {
		/**
		 * Declares the join as not indexed on the owner side.
		 * @return itself
		 */
		IHasMapping dontIndexOwner();

		/**
		 * Build the join
		 * @return the join description
		 */
		IReferenceDescription build();
	}
}
