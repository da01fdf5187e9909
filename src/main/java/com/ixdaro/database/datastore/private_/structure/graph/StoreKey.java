package com.ixdaro.database.datastore.private_.structure.graph;

import com.ixdaro.database.internal.schema.IStructureKey;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Key of the node of a store in the structure graph.
 */
@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
public final class StoreKey implements IStructureKey {

	/** The name of the store. */
	@NonNull
	private final String name;

	@Override
	public String toString() {
		return "Store[" + this.name + "]";
	}
}
