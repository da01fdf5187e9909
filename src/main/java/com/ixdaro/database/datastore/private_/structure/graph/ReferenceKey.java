package com.ixdaro.database.datastore.private_.structure.graph;

import com.ixdaro.database.internal.schema.IStructureKey;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Key of the node of a reference in the structure graph. A reference name is unique within its
 * owner store.
 */
@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
public final class ReferenceKey implements IStructureKey {

	/** The name of the reference. */
	@NonNull
	private final String name;

	/** The name of the store owning the reference. */
	@NonNull
	private final String ownerStoreName;

	@Override
	public String toString() {
		return "Reference[" + this.ownerStoreName + "/" + this.name + "]";
	}
}
