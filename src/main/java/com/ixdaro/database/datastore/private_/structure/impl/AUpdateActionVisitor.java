package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.IInternalStorePartitionVersion;
import com.ixdaro.database.datastore.private_.impl.DatastoreBaseRewriteContext;
import com.ixdaro.database.datastore.private_.impl.DatastoreStructuralTransaction;
import com.ixdaro.database.datastore.private_.impl.StorePartitionBase;
import com.ixdaro.database.datastore.private_.structure.IUpdateActionVisitor;
import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Base class for classes implementing {@link IUpdateActionVisitor}.
 */
@SuppressWarnings("checkstyle:VisibilityModifier")
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AUpdateActionVisitor implements IUpdateActionVisitor {
	/** Transaction being used for updating the {@link IDatastoreStructure}. */
	protected final DatastoreStructuralTransaction datastoreTransaction;
	/** Context for handling rewriting of base in the {@link IStorePartitionVersion}s. */
	protected final DatastoreBaseRewriteContext baseContext;

	/**
	 * Updates the given field of each {@link StorePartitionBase} of the {@link IStorePartitionVersion}
	 * for which this method was not already called.
	 *
	 * @param storeName the store for which to update the partitions
	 * @param baseExtractor how to extract the field to be updated from the previous partition version
	 * @param baseUpdater how to update the field of the new partition version from the value it had in
	 *        the previous partition version
	 * @param <T> Type of the field to update
	 */
	protected <T> void updateEachBase(
			final String storeName,
			final Function<IInternalStorePartitionVersion, T> baseExtractor,
			final UnaryOperator<T> baseUpdater) {
		// Adapts a value-only updater to the two-argument form by ignoring the partition version
		// argument, so both overloads share one rewrite path.
		this.updateEachBase(storeName, baseExtractor, (p, f) -> baseUpdater.apply(f));
	}

	/**
	 * Updates the given field of each {@link StorePartitionBase} of the {@link IStorePartitionVersion}
	 * for which this method was not already called.
	 *
	 * @param storeName the store for which to update the partitions
	 * @param baseExtractor how to extract the field to be updated from the previous partition version
	 * @param baseUpdater how to update the field of the new partition version from the value it had in
	 *        the previous partition version
	 * @param <T> Type of the field to update
	 */
	protected <T> void updateEachBase(
			final String storeName,
			final Function<IInternalStorePartitionVersion, T> baseExtractor,
			final DatastoreBaseRewriteContext.IBaseUpdater<T> baseUpdater) {
		// All rewriting goes through the shared base context, so every visitor records its changes
		// in the same place for this transaction.
		this.baseContext.updateEachBase(storeName, baseExtractor, baseUpdater);
	}

	/**
	 * Performs an in-place update of each {@link StorePartitionBase} of the {@link
	 * IStorePartitionVersion} for which this method was not already called.
	 * <p>
	 * In particular, the partition is copied so that it can be updated while leaving the previous
	 * version of the partition unchanged.
	 *
	 * @param storeName the store for which to update the partitions
	 * @param updater how to update the store partition of the new partition version
	 */
	protected void updateEachPartitionInPlace(
			final String storeName,
			final DatastoreBaseRewriteContext.IBaseConsumer<StorePartitionBase> updater) {
		this.updateEachBaseInPlace(storeName, IInternalStorePartitionVersion::getBase, updater);
	}

	/**
	 * Performs an in-place update of the given field of each {@link StorePartitionBase} of the
	 * {@link IStorePartitionVersion} for which this method was not already called.
	 * <p>
	 * In particular, the partition is copied so that it can be updated while leaving the previous
	 * version of the partition unchanged.
	 *
	 * @param storeName the store for which to update the partitions
	 * @param baseExtractor how to extract the field to be updated from the previous partition version
	 * @param updater how to update the field of the new partition version
	 * @param <T> Type of the field to update
	 */
	protected <T> void updateEachBaseInPlace(
			final String storeName,
			final Function<IInternalStorePartitionVersion, T> baseExtractor,
			final DatastoreBaseRewriteContext.IBaseConsumer<T> updater) {
		// Each base is passed to updateBase before being changed, so the update works on a copy
		// and the previous partition version keeps its own object.
		this.baseContext.forEachBase(
				storeName,
				baseExtractor,
				(p, f) -> this.baseContext.updateBase(
						// In-place update, so if the base has not been changed:
						// it is reused from the previous partition version and thus must be updated
						f,
						newBase -> {
							// The context must hand over a copy here. Mutating f itself would
							// change the previous partition version as well.
							assert f != newBase;
							// The partition has been copied, so update the given field of the copy
							updater.accept(p, newBase);
							// The mutated copy is returned to the context as the new value of the
							// field.
							return newBase;
						}));
	}

	/**
	 * @param storeName the name of a store
	 * @return the {@link IStoreMetadata store metadata} of the given store <b>BEFORE</b> this update
	 * is applied
	 */
	protected IStoreMetadata getPreviousStoreMetadata(final String storeName) {
		// This reads the metadata from before the update, so changes made by this update are not
		// visible here.
		return this.datastoreTransaction.getPreviousDatastoreMetadata().getStoreMetadata(storeName);
	}

	/**
	 * @return the {@link IEpochMapper epoch mapper} <b>AFTER</b> this update is applied
	 */
	protected IEpochMapper getEpochMapper() {
		// Unlike getPreviousStoreMetadata, this reads the mapper after this update is applied.
		return this.datastoreTransaction.getEpochMapper();
	}
}
