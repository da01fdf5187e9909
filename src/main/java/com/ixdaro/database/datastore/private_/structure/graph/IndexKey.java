package com.ixdaro.database.datastore.private_.structure.graph;

import com.ixdaro.database.internal.schema.IStructureKey;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * Key of the node of an index in the structure graph: the store and the set of indexed fields.
 */
@Getter
@EqualsAndHashCode
public final class IndexKey implements IStructureKey {

	/** The name of the indexed store. */
	private final String store;

	/** The names of the indexed fields. */
	private final Set<String> fields;

	/**
	 * @param store the name of the indexed store
	 * @param fields the names of the indexed fields
	 */
	public IndexKey(@NonNull final String store, @NonNull final Set<String> fields) {
		this.store = store;
		this.fields = Collections.unmodifiableSet(new TreeSet<>(fields));
	}

	@Override
	public String toString() {
		return "Index[" + this.store + this.fields + "]";
	}
}
