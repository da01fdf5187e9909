package com.ixdaro.database.datastore.private_.structure.action.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.structure.IUpdateActionVisitor;
import com.ixdaro.database.datastore.private_.structure.action.IAddReferenceAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateAction;

import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Simple implementation of {@link IAddReferenceAction}.
 *
 */
@Getter
@SuppressWarnings("PMD.ImmutableField")
@AllArgsConstructor
@ToString(of = {"storeName", "referenceName"})
public class AddReferenceAction implements IAddReferenceAction {

	/** The name of the store containing the reference. */
	protected final String storeName;
	/** The name of the reference. */
	protected final String referenceName;
	/** Supplier for the {@link IStoreMetadata} on this reference */
	protected final Supplier<IStoreMetadata> storeMetadata;
	/** Supplier for the {@link IReferenceMetadata} on this reference */
	protected final Supplier<IReferenceMetadata> referenceMetadata;

	@Override
	public void accept(final IUpdateActionVisitor visitor) {
		visitor.visit(this);
	}

	// Another add-reference action is implied only when it names the same store and the same
	// reference; the metadata suppliers are not compared. Any other action type is never implied.
	@Override
	public boolean implies(final IUpdateAction otherAction) {
		if (otherAction instanceof IAddReferenceAction) {
			final IAddReferenceAction action = (IAddReferenceAction) otherAction;
			// Both names must be equal; a match on the store alone or on the reference alone
			// returns false.
			return getStoreName().equals(action.getStoreName()) && getReferenceName().equals(action.getReferenceName());
		}
		return false;
	}

}
