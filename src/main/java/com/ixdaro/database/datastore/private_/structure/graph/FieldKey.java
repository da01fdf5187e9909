package com.ixdaro.database.datastore.private_.structure.graph;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.schema.IStructureKey;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Key of the node of a field of a store in the structure graph.
 */
@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
public final class FieldKey implements IStructureKey {

	/** The name of the store of the field. */
	@NonNull
	private final String store;

	/** The name of the field. */
	@NonNull
	private final String name;

	/**
	 * @param field a field of a store
	 * @return the key of its node
	 */
	public static FieldKey fromStoreField(final StoreField field) {
		return new FieldKey(field.getStore(), field.getName());
	}

	/** @return the field this key stands for */
	public StoreField toStoreField() {
		return new StoreField(this.store, this.name);
	}

	@Override
	public String toString() {
		return "Field[" + this.store + "." + this.name + "]";
	}
}
