/*
 * Wraps an internal store version so that a caller sees it only through IStoreVersion.
 * getPartition is the one method that adds a wrapper: it returns a UserStorePartitionVersion built
 * with this store's schema version. That schema version then flows from the partition into the
 * record-set views it creates. All other methods, including equality, hashing and memory
 * statistics, forward to the delegate.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IInternalStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IInternalStoreVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.mvcc.internal.impl.AVersionDelegate;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.List;

/**
 * Prevents a client from accessing {@link IStoreVersion} features it is not supposed to.
 * 
 *
 */
public class UserStoreVersion
extends AVersionDelegate<IInternalStoreVersion>
implements IStoreVersion {
	
	/**
	 * The schema version handed to the {@link UserStorePartitionVersion} views created by this store.
	 */
	protected final IDatastoreSchemaVersion schemaVersion;

	/**
	 * Constructor.
	 * 
	 * @param store the wrapped store version
	 * @param schema the schema version this view was created for
	 */
	public UserStoreVersion(final IInternalStoreVersion store, final IDatastoreSchemaVersion schema) {
		// The base class keeps the internal store version as the delegate read below.
		super(store);
		// This check applies only when assertions are enabled.
		assert store != null && schema != null;
		
		this.schemaVersion = schema;
	}

	@Override
	public IStorePartitionVersion getPartition(int partitionId) {
		IInternalStorePartitionVersion partition = this.delegate.getPartition(partitionId);
		// An unknown partition id yields null. Without this check the wrapper would be built
		// around null, and its constructor's assertion would fail when assertions are enabled.
		// Each call for a valid id returns a new wrapper.
		return partition == null ? null : new UserStorePartitionVersion(partition, this.schemaVersion);
	}

	@Override
	public String toString() {
		return this.delegate.toString();
	}

	@Override
	public int hashCode() {
		return this.delegate.hashCode();
	}

	@Override
	public int getPartitionCount() {
		// The count and the largest id are both read from the delegate, so the wrapper adds
		// nothing to either.
		return this.delegate.getPartitionCount();
	}

	@Override
	public int getMaxPartitionId() {
		return this.delegate.getMaxPartitionId();
	}

	@Override
	public IStoreMetadata getMetadata() {
		return this.delegate.getMetadata();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is the delegate's, so the result depends only on how the wrapped store compares
		// itself with obj.
		return this.delegate.equals(obj);
	}

	@Override
	public List<? extends IReferenceMetadata> getReferences() {
		return this.delegate.getReferences();
	}

	@Override
	public long getMaxSize() {
		return this.delegate.getMaxSize();
	}

	@Override
	public IDictionaryProvider getDictionaryProvider() {
		return this.delegate.getDictionaryProvider();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return this.delegate.getMemoryStatistic(blockIdsCollector);
	}
}
