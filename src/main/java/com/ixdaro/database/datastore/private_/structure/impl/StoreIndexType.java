package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure.IndexType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Edge between a store (or a reference) and one of its indexes in the structure graph: the type
 * of the index, and whether it is the index of the key fields of the store.
 */
@Getter
@ToString
@EqualsAndHashCode
public final class StoreIndexType {

	private static final StoreIndexType KEY = new StoreIndexType(IndexType.UNIQUE, true);
	private static final StoreIndexType UNIQUE = new StoreIndexType(IndexType.UNIQUE, false);
	private static final StoreIndexType SECONDARY = new StoreIndexType(IndexType.SECONDARY, false);

	/** The type of the index. */
	private final IndexType type;

	/** Whether the index is on the key fields of the store. */
	private final boolean key;

	private StoreIndexType(final IndexType type, final boolean key) {
		this.type = type;
		this.key = key;
	}

	/** @return the link of the unique index of the key fields */
	public static StoreIndexType key() {
		return KEY;
	}

	/** @return the link of a unique index */
	public static StoreIndexType unique() {
		return UNIQUE;
	}

	/** @return the link of a secondary index */
	public static StoreIndexType secondary() {
		return SECONDARY;
	}
}
