/*
 * Describes an action that binds a reference, named by store and reference, to a new target
 * dictionary per partition. The dictionary function is not exposed through a getter; callers reach
 * it only through getNewDictionary with a partition id. A visitor handles the action through
 * accept, and implies treats any rebind of the same store and reference as covered by this one.
 */
package com.ixdaro.database.datastore.private_.structure.action.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.structure.IUpdateActionVisitor;
import com.ixdaro.database.datastore.private_.structure.action.IRebindTargetDictionaryAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateAction;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.function.Function;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Simple implementation of {@link IRebindTargetDictionaryAction}.
 *
 */
@Getter
@SuppressWarnings("PMD.ImmutableField")
@AllArgsConstructor
public class RebindTargetDictionaryAction implements IRebindTargetDictionaryAction {

	/** The name of the store containing the reference. */
	protected final String storeName;
	/** The name of the reference. */
	protected final String referenceName;
	/** Supplier for the {@link IStoreMetadata} on this reference */
	protected final Supplier<IStoreMetadata> storeMetadata;
	/** Supplier for the new target {@link IWritableDictionary} of this reference */
	@Getter(AccessLevel.NONE)
	protected final Function<Integer, IWritableDictionary<?>> dictionarySupplier;

	@Override
	public IWritableDictionary<?> getNewDictionary(final int partitionId) {
		// The function is applied on every call with the boxed partition id, and nothing here
		// caches the result, so repeated calls for one partition return whatever the function
		// gives each time.
		return dictionarySupplier.apply(partitionId);
	}

	@Override
	public void accept(final IUpdateActionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean implies(final IUpdateAction otherAction) {
		// Only another rebind action can be implied; any other action type returns false.
		if (otherAction instanceof IRebindTargetDictionaryAction) {
			final IRebindTargetDictionaryAction action = (IRebindTargetDictionaryAction) otherAction;
			// Both names must be equal, so rebinding the same reference name in another store is a
			// separate action.
			return getStoreName().equals(action.getStoreName()) && this.referenceName.equals(action.getReferenceName());
		}
		return false;
	}

	/**
	 * Only the two names are printed; neither the metadata supplier nor the dictionary function is
	 * invoked.
	 */
	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("RebindTargetDictionaryAction [");
		b.append("storeName=");
		b.append(this.storeName);
		b.append(", referenceName=");
		b.append(this.referenceName);
		b.append("]");

		return b.toString();
	}

}
