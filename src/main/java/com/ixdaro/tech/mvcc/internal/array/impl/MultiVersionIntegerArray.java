package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.IMultiVersionIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.squash.ISquashableIntegerArrayVersion;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import java.util.function.BiConsumer;

/**
 * Transactional {@code int} array: a transaction writes aside, its commit merges the values into
 * the array and creates a version; older versions keep reading their own values.
 */
public class MultiVersionIntegerArray
		extends ATransactionalMultiVersion<AIntegerArray, IntegerArrayTransaction, IntegerArrayVersion>
		implements IMultiVersionIntegerArray, IMultiVersionTreeRewriting<MultiVersionIntegerArray>,
		ICompressible, IInternalMemoryMonitored {

	/**
	 * Creates the transactional array with its initial version.
	 *
	 * @param base the array
	 */
	public MultiVersionIntegerArray(final AIntegerArray base) {
		super(base);
	}

	/**
	 * @param base the array
	 * @param latest the most recent version
	 */
	protected MultiVersionIntegerArray(final AIntegerArray base, final IntegerArrayVersion latest) {
		super(base, latest, null);
	}

	@Override
	protected IntegerArrayTransaction createNewTransaction() {
		return new IntegerArrayTransaction(this.base);
	}

	@Override
	protected IntegerArrayVersion createVersion(final IEpoch epoch, final IntegerArrayTransaction transaction) {
		if (transaction == null) {
			final IntegerArrayVersion initial = new IntegerArrayVersion(epoch, this.base, this.base.size());
			this.base.setLastVersion(initial);
			return initial;
		}
		final IntegerArrayVersion newVersion = new IntegerArrayVersion(epoch, this.base, transaction.size());
		final IntegerArrayVersion previous = this.base.getLastVersion();
		// The previous version gets its values before the array is written.
		if (previous != null) {
			previous.setTransition(transaction.getDelta(), newVersion);
		}
		this.base.merge(transaction);
		this.base.setLastVersion(newVersion);
		return newVersion;
	}

	@Override
	public IntegerArrayVersion commit(final IEpoch epoch) {
		return super.commit(epoch);
	}

	/**
	 * Makes the given version the most recent one.
	 *
	 * @param version the new most recent version
	 */
	public void commitNewLatest(final ISquashableIntegerArrayVersion version) {
		setLatest((IntegerArrayVersion) version);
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
	public MultiVersionIntegerArray spawnMultiVersionTree(final BiConsumer<Object, Object> baseChangeListener) {
		baseChangeListener.accept(this.base, this.base);
		return new MultiVersionIntegerArray(this.base, this.latest);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + this.base + "]";
	}
}
