/*
 * Describes the initialization of one index, named by its key, with its store metadata, index type
 * and field position read lazily through suppliers. A visitor handles it by double dispatch
 * through accept. The implies check lets this action cover a later initialize or
 * rebuild-dictionary action on the same index.
 */
package com.ixdaro.database.datastore.private_.structure.action.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.private_.structure.IUpdateActionVisitor;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeIndexAction;
import com.ixdaro.database.datastore.private_.structure.action.IRebuildIndexDictionaryAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateIndexAction;
import com.ixdaro.database.datastore.private_.structure.graph.IndexKey;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Simple implementation of {@link IInitializeIndexAction}.
 *
 */
@Getter
@SuppressWarnings("PMD.ImmutableField")
@AllArgsConstructor
public class InitializeIndexAction implements IInitializeIndexAction {

	/** The key representing the initialized index */
	protected final IndexKey indexKey;
	/** The {@link IStoreMetadata} where the initialized index is declared. */
	protected final Supplier<IStoreMetadata> storeMetadata;
	/** The type of index being initialized */
	protected final Supplier<IInternalDatastoreStructure.IndexType> type;
	/** The position for all fields in their respective arrays */
	protected final IntSupplier position;

	@Override
	public void accept(final IUpdateActionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean implies(final IUpdateAction otherAction) {

		// Both action kinds are covered when they target the same index, so a rebuild of the index
		// dictionary adds nothing once this initialization is planned.
		if ((otherAction instanceof IInitializeIndexAction) || (otherAction instanceof IRebuildIndexDictionaryAction)) {
			final IUpdateIndexAction action = (IUpdateIndexAction) otherAction;
			// Equality of index keys alone decides; the index type and position suppliers are not
			// compared.
			return indexKey.equals(action.getIndexKey());
		}
		return false;
	}

	/**
	 * getStoreName and getFieldNames come from the implemented interface rather than from fields
	 * here; the suppliers are left out, so printing never triggers their lazy evaluation.
	 */
	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("InitializeIndexAction [");
		b.append("storeName=");
		b.append(getStoreName());
		b.append(", fields=");
		b.append(getFieldNames());
		b.append("]");

		return b.toString();
	}
}
