package com.ixdaro.database.datastore.private_.structure.graph;

import com.ixdaro.database.internal.schema.IStructureKey;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/**
 * Key of the node of a dictionary (of fields or of an index) in the structure graph.
 */
@EqualsAndHashCode
@RequiredArgsConstructor
public final class DictionaryKey implements IStructureKey {

	/** The id of the dictionary. */
	private final int id;

	@Override
	public String toString() {
		return "Dictionary[" + this.id + "]";
	}
}
