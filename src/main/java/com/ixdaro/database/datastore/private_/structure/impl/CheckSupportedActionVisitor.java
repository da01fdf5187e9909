/*
 * Checks each structural update action before it runs and lets it through unless the current
 * schema cannot support it, in which case an exception stops the update. Store additions, index
 * and reference actions, dictionary rebinds and concurrency settings pass unchecked. Field updates
 * that change a dictionary, and every partitioning change, go through the schema's
 * continuous-selection check. Field initialization that needs joined fields is refused once the
 * datastore has several branches.
 */
package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.private_.structure.IUpdateActionVisitor;
import com.ixdaro.database.datastore.private_.structure.action.IAddReferenceAction;
import com.ixdaro.database.datastore.private_.structure.action.IAddStoresAction;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeFieldAction;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeIndexAction;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeReferenceAction;
import com.ixdaro.database.datastore.private_.structure.action.IRebindTargetDictionaryAction;
import com.ixdaro.database.datastore.private_.structure.action.IRebuildIndexDictionaryAction;
import com.ixdaro.database.datastore.private_.structure.action.ISetIndexDictionariesConcurrentAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateFieldsAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateIndexesAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdatePartitioningAction;

import lombok.RequiredArgsConstructor;

/**
 * Check that update actions are supported, throwing an exception otherwise.
 */
@RequiredArgsConstructor
class CheckSupportedActionVisitor implements IUpdateActionVisitor {
	/**
	 * Schema as it stands before the update; both the continuous-selection check and the branch
	 * count are read from it.
	 */
	private final IMultiVersionDatastoreSchema schema;

	@Override
	public void visit(final IAddStoresAction action) {
		// OK
	}

	@Override
	public void visit(final IUpdateFieldsAction action) {
		// Only a dictionary change triggers the check; other field updates pass unchanged.
		if (action.isDictionaryChanged()) {
			this.schema.throwOnContinuousSelections();
		}
	}

	@Override
	public void visit(final IUpdateIndexesAction action) {
		// OK
	}

	@Override
	public void visit(final IInitializeIndexAction action) {
		// OK
	}

	@Override
	public void visit(final IRebuildIndexDictionaryAction action) {
		// OK
	}

	@Override
	public void visit(final IRebindTargetDictionaryAction action) {
		// OK
	}

	@Override
	public void visit(final IAddReferenceAction action) {
		// OK
	}

	@Override
	public void visit(final IInitializeReferenceAction action) {
		// OK
	}

	@Override
	public void visit(final ISetIndexDictionariesConcurrentAction action) {
		// OK
	}

	@Override
	public void visit(final IUpdatePartitioningAction action) {
		// Unlike field updates, a partitioning change is checked with no condition on the action.
		this.schema.throwOnContinuousSelections();
	}

	@Override
	public void visit(final IInitializeFieldAction action) {
		// Both conditions must hold: joined fields alone, or several branches alone, are accepted.
		if (action.needJoinedFields() && this.hasBranch()) {
			throw new UnsupportedOperationException(
					"Cannot add a new field with an initialization procedure containing joined fields if "
							+ "there are already multiple branches in the datastore.");
		}
	}

	private boolean hasBranch() {
		// Two or more branches give true; a datastore with its single branch gives false, so
		// joined-field initialization is then allowed.
		return this.schema.getBranches().size() > 1;
	}
}
