package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.IMultiVersionLongArray;
import com.ixdaro.tech.mvcc.internal.array.squash.ISquashableLongArrayVersion;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import java.util.function.BiConsumer;

/**
 * Transactional {@code long} array: a transaction writes aside, its commit merges the values into
 * the array and creates a version; older versions keep reading their own values.
 */
public class MultiVersionLongArray
		extends ATransactionalMultiVersion<ALongArray, LongArrayTransaction, LongArrayVersion>
		implements IMultiVersionLongArray, IMultiVersionTreeRewriting<MultiVersionLongArray>,
		ICompressible, IInternalMemoryMonitored {

	/**
	 * Creates the transactional array with its initial version.
	 *
	 * @param base the array
	 */
	public MultiVersionLongArray(final ALongArray base) {
		super(base);
	}

	/**
	 * @param base the array
	 * @param latest the most recent version
	 */
	protected MultiVersionLongArray(final ALongArray base, final LongArrayVersion latest) {
		super(base, latest, null);
	}

	@Override
	protected LongArrayTransaction createNewTransaction() {
		return new LongArrayTransaction(this.base);
	}

	@Override
	protected LongArrayVersion createVersion(final IEpoch epoch, final LongArrayTransaction transaction) {
		if (transaction == null) {
			final LongArrayVersion initial = new LongArrayVersion(epoch, this.base, this.base.size());
			this.base.setLastVersion(initial);
			return initial;
		}
		final LongArrayVersion newVersion = new LongArrayVersion(epoch, this.base, transaction.size());
		final LongArrayVersion previous = this.base.getLastVersion();
		// The previous version gets its values before the array is written.
		if (previous != null) {
			previous.setTransition(transaction.getDelta(), newVersion);
		}
		this.base.merge(transaction);
		this.base.setLastVersion(newVersion);
		return newVersion;
	}

	@Override
	public LongArrayVersion commit(final IEpoch epoch) {
		return super.commit(epoch);
	}

	/**
	 * Makes the given version the most recent one.
	 *
	 * @param version the new most recent version
	 */
	public void commitNewLatest(final ISquashableLongArrayVersion version) {
		setLatest((LongArrayVersion) version);
	}

	@Override
	public Runnable destroy() {
		return this.base.destroy();
	}

	@Override
	public boolean isTransient() {
		return this.base.isTransient();
	}

	@Override
	public void drop() {
		this.transaction = null;
		setLatest(null);
	}

	@Override
	public void setDiscardProcedure(final IDiscardProcedure discardProcedure) {
		this.base.setDiscardProcedure(discardProcedure);
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return this.base.compress(destroyOnly);
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector blockIdsCollector) {
		return this.base.getMemoryStatistic(this.latest, blockIdsCollector);
	}

	@Override
	public MultiVersionLongArray spawnMultiVersionTree(final BiConsumer<Object, Object> baseChangeListener) {
		baseChangeListener.accept(this.base, this.base);
		return new MultiVersionLongArray(this.base, this.latest);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + this.base + "]";
	}
}
