/*
 * Describes initializing one index: its type and position come from suppliers resolved on demand,
 * while its field names are read from the index key.
 */
package com.ixdaro.database.datastore.private_.structure.action;

import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;

import java.util.Set;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

public interface IInitializeIndexAction extends IUpdateIndexAction {

	public Supplier<IInternalDatastoreStructure.IndexType> getType();
	
	public IntSupplier getPosition();
		
	public default Set<String> getFieldNames() {
		return getIndexKey().getFields();
	}
	
}
