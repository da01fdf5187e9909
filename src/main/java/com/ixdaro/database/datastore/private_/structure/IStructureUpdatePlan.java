/*
 * A structure update plan passes its update actions to a visitor, exposes a store metadata holder,
 * and builds from a schema the runnables meant to run after commit.
 */
package com.ixdaro.database.datastore.private_.structure;

import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.private_.structure.impl.StoreMetadataHolder;

import java.util.List;

public interface IStructureUpdatePlan {

	public void accept(IUpdateActionVisitor visitor);
	
	public StoreMetadataHolder getStoreMetadataHolder();

	public List<Runnable> getAfterCommitActions(IMultiVersionDatastoreSchema schema);
}
