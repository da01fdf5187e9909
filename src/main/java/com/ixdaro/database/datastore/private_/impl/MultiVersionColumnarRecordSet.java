/*
 * Keeps a columnar record set under multiversion control, with one shared mutable base record set
 * that transactions and versions are built over. A new transaction starts from the current base
 * and the epoch of the most recent version. When a transaction prepares its commit, its base
 * replaces the shared one, and each version then records that base together with its size at that
 * moment. commitNewLatest installs the base of a version handed in from outside, and drop clears
 * the transaction and the latest version, which may be done only once.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IInternalRecordSetVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionRecordSet;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkSet;
import com.ixdaro.tech.chunks.internal.factory.IDiscardChunkProcedure;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalMultiVersion;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Implementation of the {@link IMultiVersionRecordSet} interface.
 */
public class MultiVersionColumnarRecordSet extends
		ATransactionalMultiVersion<ColumnarRecordSet, ColumnarRecordSetTransaction, ColumnarRecordSetVersion>
		implements
		IMultiVersionRecordSet {

	/** This tree has been dropped */
	protected volatile boolean dropped = false;

	/**
	 * @param base the base record set
	 */
	public MultiVersionColumnarRecordSet(ColumnarRecordSet base) {
		super(base);
	}

	@Override
	public void setDiscardProcedure(IDiscardChunkProcedure discardProcedure) {
		this.base.setDiscardProcedure(discardProcedure);
	}

	@Override
	public int getChunkSize() {
		// The chunk order is a power-of-two exponent: an order of 10 gives 1 << 10 = 1024 records
		// per chunk.
		return 1 << this.base.getChunkOrder();
	}

	@Override
	protected ColumnarRecordSetTransaction createNewTransaction() {
		return new FencedColumnarRecordSetTransaction(
				this.base,
				this.getMostRecentVersion().getEpoch());
	}

	@Override
	protected void afterTransactionPrepareCommit(
			ColumnarRecordSetTransaction transaction,
			IEpoch txEpoch) {
		super.afterTransactionPrepareCommit(transaction, txEpoch);
		// From here on, versions and new transactions are built on the transaction's base, not on
		// the one it started from.
		this.base = transaction.base;
	}

	@Override
	protected ColumnarRecordSetVersion createVersion(
			IEpoch epoch,
			ColumnarRecordSetTransaction tx) {
		// The record count is read from the base now and fixed in the version.
		return new FencedColumnarRecordSetVersion(this.base, this.base.size(), epoch);
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroy) {
		ColumnarRecordSetVersion latest = this.getMostRecentVersion();
		// With no version yet there is nothing to compress, so an empty task set is returned;
		// otherwise compression is limited to the latest version's size.
		if (latest != null) {
			return new TasksPerNumaNode().add(() -> this.base.compress(latest.size(), destroy));
		} else {
			return TasksPerNumaNode.empty();
		}
	}

	@Override
	public Runnable destroy() {
		List<Runnable> destroyers = new ArrayList<>();
		for (ChunkSet<?> cs : this.base.unsafeGetChunks()) {
			// Null or already dead chunk sets are skipped, and the destroy runnables are merged
			// into one for the caller to run.
			if (cs != null && !cs.isDead()) {
				destroyers.add(cs.destroy());
			}
		}
		return ActiveCollector.merge(destroyers);
	}

	@Override
	public void drop() {
		assert !this.dropped : "Trying to release latest twice";
		this.dropped = true;
		this.transaction = null;
		this.setLatest(null);
	}

	@Override
	public TIntIntMap getPartitionedByValueMap() {
		return this.base.singleValueByField;
	}

	@Override
	public IMultiVersionRecordSet spawnMultiVersionTree(BiConsumer<Object, Object> baseChangeListener) {
		// The spawned tree shares this base, so the listener is given the same object as both
		// arguments.
		baseChangeListener.accept(this.base, this.base);
		return new MultiVersionColumnarRecordSet(this.base);
	}

	@Override
	public void commitNewLatest(IInternalRecordSetVersion version) {
		ColumnarRecordSetVersion columnarVersion = (ColumnarRecordSetVersion) version;
		this.base = columnarVersion.getBase();
		this.setLatest(columnarVersion);
	}
}
