/*
 * Wraps an internal store partition version so that a caller sees it only through
 * IStorePartitionVersion. getRecords is the one method that adds a wrapper: it returns a new
 * UserRecordSetVersion around the delegate's records, carrying this partition's schema version.
 * Every other method forwards to the delegate, and indexes, references, metadata and the pool are
 * returned without wrapping. UserStoreVersion.getPartition creates these views and passes in its
 * own schema version.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IInternalStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IRecordSetVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndexVersion;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndexVersion;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceVersion;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.mvcc.internal.impl.AVersionDelegate;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.concurrent.ForkJoinTask;

/**
 * Prevents a client from accessing {@link IStorePartitionVersion} features it is not supposed to.
 * 
 *
 */
public class UserStorePartitionVersion
extends AVersionDelegate<IInternalStorePartitionVersion>
implements IStorePartitionVersion {
	
	/**
	 * The schema version handed to the {@link UserRecordSetVersion} views created by this partition.
	 */
	protected final IDatastoreSchemaVersion schemaVersion;
	
	/**
	 * Constructor.
	 * 
	 * @param underlying the wrapped partition version
	 * @param schemaVersion the schema version this view was created for
	 */
	public UserStorePartitionVersion(final IInternalStorePartitionVersion underlying, final IDatastoreSchemaVersion schemaVersion) {
		// The base class keeps the internal partition in the inherited delegate field that the
		// methods below read.
		super(underlying);
		
		// This check applies only when assertions are enabled.
		assert underlying != null && schemaVersion != null;
		
		this.schemaVersion = schemaVersion;
	}

	@Override
	public IRecordSetVersion getRecords() {
		// Each call builds a new wrapper, so two calls return distinct objects over the same
		// delegate records.
		return new UserRecordSetVersion(this.delegate.getRecords(), this.schemaVersion);
	}

	@Override
	public int hashCode() {
		// hashCode, equals and toString all come from the wrapped partition, so the wrapper hashes
		// and prints exactly like its delegate.
		return this.delegate.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return this.delegate.equals(obj);
	}

	@Override
	public int getPartitionId() {
		return this.delegate.getPartitionId();
	}

	@Override
	public void submitTask(ForkJoinTask<?> task) {
		// The task is handed to the delegate, which decides where and when it runs.
		this.delegate.submitTask(task);		
	}

	@Override
	public IUniqueRecordIndexVersion getKeyIndex() {
		// The index is returned as the delegate gives it, without a user-facing wrapper.
		return delegate.getKeyIndex();
	}

	@Override
	public IConcreteReferenceVersion getConcreteReference(int index) {
		// The index is passed through as given, so its valid range is whatever the delegate
		// accepts.
		return delegate.getConcreteReference(index);
	}

	@Override
	public int getReferenceCount() {
		return delegate.getReferenceCount();
	}

	@Override
	public IUniqueRecordIndexVersion[] getUniqueIndexes() {
		return delegate.getUniqueIndexes();
	}

	@Override
	public ISecondaryRecordIndexVersion[] getSecondaryIndexes() {
		return delegate.getSecondaryIndexes();
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	@Override
	public IStoreMetadata getStoreMetadata() {
		return delegate.getStoreMetadata();
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		return delegate.getMixedWorkloadPool();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return delegate.getMemoryStatistic(blockIdsCollector);
	}
}
