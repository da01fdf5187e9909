/*
 * Multi-version wrapper over a base that owns two multi-version integer arrays, a key mapping and
 * a linked index. A transaction on the index gets or creates a transaction on each array. Creating
 * a version commits both arrays at the same epoch, or reuses their most recent versions when there
 * is no transaction. Rollback and commitNewLatest update the wrapper and both arrays together, so
 * their latest states match. Chunk discarding is delegated only to the linked index array's base.
 */
package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IMultiVersionIndex;
import com.ixdaro.tech.chunks.internal.memory.IDiscardableChunkComponent;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.impl.AIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.impl.ChunkedIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.impl.IntegerArrayVersion;
import com.ixdaro.tech.mvcc.internal.array.impl.MultiVersionIntegerArray;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.function.BiConsumer;

/**
 * Multi-version {@link LazyDeleteLinkedIndexBase linked index}: maps a key to the rows holding it.
 * A transaction writes into transactions of its two arrays, which are committed together.
 */
public class MultiVersionLazyDeleteLinkedIndex
		extends ATransactionalMultiVersion<LazyDeleteLinkedIndexBase, LazyDeleteLinkedIndexTransaction, LazyDeleteLinkedIndexVersion>
		implements IMultiVersionIndex, IMultiVersionTreeRewriting<MultiVersionLazyDeleteLinkedIndex>,
		IDiscardableChunkComponent {

	/**
	 * Creates an empty index.
	 *
	 * @param chunkSize the chunk size of its arrays
	 * @param isTransient whether the content of its arrays can be destroyed
	 */
	public MultiVersionLazyDeleteLinkedIndex(final int chunkSize, final boolean isTransient) {
		// Both arrays get the same chunk size and transient flag.
		super(new LazyDeleteLinkedIndexBase(
				new MultiVersionIntegerArray(new ChunkedIntegerArray(chunkSize, isTransient)),
				new MultiVersionIntegerArray(new ChunkedIntegerArray(chunkSize, isTransient))));
	}

	/**
	 * @param base the base
	 * @param latest the most recent version
	 */
	protected MultiVersionLazyDeleteLinkedIndex(final LazyDeleteLinkedIndexBase base, final LazyDeleteLinkedIndexVersion latest) {
		// No transaction is pending in a tree built this way.
		super(base, latest, null);
	}

	@Override
	protected LazyDeleteLinkedIndexTransaction createNewTransaction() {
		// getOrCreateTransaction reuses a transaction already open on an array, so repeated calls
		// share array transactions.
		return new LazyDeleteLinkedIndexTransaction(
				this.base,
				this.base.getKeyMapping().getOrCreateTransaction(),
				this.base.getLinkedIndex().getOrCreateTransaction());
	}

	@Override
	protected LazyDeleteLinkedIndexVersion createVersion(final IEpoch epoch, final LazyDeleteLinkedIndexTransaction transaction) {
		final IntegerArrayVersion keyMappingVersion;
		final IntegerArrayVersion linkedIndexVersion;
		// Without a transaction, the new version pins the arrays' current most recent versions
		// without committing anything.
		if (transaction == null) {
			keyMappingVersion = this.base.getKeyMapping().getMostRecentVersion();
			linkedIndexVersion = this.base.getLinkedIndex().getMostRecentVersion();
		} else {
			// Both arrays are committed at the same epoch, so the two array versions held by the
			// index version belong together.
			keyMappingVersion = this.base.getKeyMapping().commit(epoch);
			linkedIndexVersion = this.base.getLinkedIndex().commit(epoch);
		}
		return new LazyDeleteLinkedIndexVersion(epoch, this.base, keyMappingVersion, linkedIndexVersion);
	}

	@Override
	public void rollback() {
		// Each array is rolled back as well; otherwise its pending transaction would be picked up
		// again by the next createNewTransaction.
		super.rollback();
		this.base.getKeyMapping().rollback();
		this.base.getLinkedIndex().rollback();
	}

	/**
	 * Makes the given version the most recent one.
	 *
	 * @param version the new most recent version
	 */
	public void commitNewLatest(final LazyDeleteLinkedIndexVersion version) {
		// The wrapper's latest is set first, then each array's latest is set to the matching
		// component of the version.
		setLatest(version);
		this.base.getKeyMapping().commitNewLatest(version.keyMappingVersion);
		this.base.getLinkedIndex().commitNewLatest(version.linkedIndexVersion);
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return this.base.compress(destroyOnly);
	}

	@Override
	public Runnable destroy() {
		return this.base.destroy();
	}

	/** Drops the content of the index. */
	public void drop() {
		this.base.drop();
		// Clearing the transaction and latest version after dropping the base leaves no
		// transaction or version pointing at the dropped content.
		this.transaction = null;
		setLatest(null);
	}

	@Override
	public Runnable discardChunk(final int chunkId) {
		// Only the linked index array's base takes part; when it cannot discard chunks, a no-op
		// task is returned.
		final AIntegerArray rows = this.base.getLinkedIndex().getBase();
		return rows instanceof IDiscardableChunkComponent discardable ? discardable.discardChunk(chunkId) : () -> {};
	}

	@Override
	public boolean isChunkDiscarded(final int chunkId) {
		final AIntegerArray rows = this.base.getLinkedIndex().getBase();
		// Reports false when the linked index base cannot discard chunks.
		return rows instanceof IDiscardableChunkComponent discardable && discardable.isChunkDiscarded(chunkId);
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		// Passing a null version asks the base for the statistic of the whole index rather than of
		// one version.
		return this.base.getMemoryStatistic(null);
	}

	@Override
	public MultiVersionLazyDeleteLinkedIndex spawnMultiVersionTree(final BiConsumer<Object, Object> baseConsumer) {
		// The spawned tree gets a spawned base but keeps this tree's latest version object.
		return new MultiVersionLazyDeleteLinkedIndex(this.base.spawnMultiVersionTree(baseConsumer), this.latest);
	}
}
