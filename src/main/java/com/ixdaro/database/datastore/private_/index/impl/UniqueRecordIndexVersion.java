/*
 * Answers unique-index row lookups for one epoch by passing this version's own mapping array to
 * the shared base, so the same base gives different rows for different versions. Each read holds a
 * fast fence from ActiveCollector for the whole lookup and then checks the discarded flag before
 * returning. Squashing, rewriting and base registration are forwarded to the mapping version,
 * which holds all per-version state apart from the discarded flag.
 */
package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IInternalUniqueRecordIndexVersion;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.exceptions.DiscardedEpochException;
import com.ixdaro.tech.mvcc.internal.array.squash.ISquashableIntegerArrayVersion;
import com.ixdaro.tech.mvcc.internal.impl.ABasedVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Private version of an unique record index.
 *
 */
public class UniqueRecordIndexVersion<B extends AUniqueRecordIndexBase<?>>
		extends ABasedVersion<UniqueRecordIndexVersion<B>, B, AUniqueRecordIndexTransaction<B>>
		implements IInternalUniqueRecordIndexVersion {

	/** The version of the mapping used to look up the stored rows */
	protected final ISquashableIntegerArrayVersion mappingVersion;

	/**
	 * Version status. Reading a discarded version throws a {@link DiscardedEpochException}.
	 */
	protected volatile boolean isDiscarded;

	/**
	 * Constructor.
	 *
	 * @param epoch the handled epoch.
	 * @param base the version base.
	 * @param mappingVersion mapping version.
	 */
	public UniqueRecordIndexVersion(IEpoch epoch, B base, ISquashableIntegerArrayVersion mappingVersion) {
		super(epoch, base);
		this.mappingVersion = mappingVersion;
	}

	@Override
	public ISquashableIntegerArrayVersion getMapping() {
		return this.mappingVersion;
	}

	@Override
	public int getRow(IRecordReader recordReader) {
		// The fence is released in the finally block, so it is freed even when the base lookup or
		// the discard check throws.
		final Object fence = ActiveCollector.acquireFastFence();
		try {
			final int result = this.base.getRow(recordReader, this.mappingVersion);
			// The check comes after the lookup rather than before it, so a discard that happens
			// while the lookup runs still throws instead of returning the result.
			assertNotDiscarded();
			return result;
		} finally {
			ActiveCollector.releaseFastFence(fence);
		}
	}

	@Override
	public int getRow(int[] point) {
		final int result;
		final Object fence = ActiveCollector.acquireFastFence();
		try {
			result = this.base.getRow(point, this.mappingVersion);
			assertNotDiscarded();
			return result;
		} finally {
			ActiveCollector.releaseFastFence(fence);
		}
	}

	@Override
	public int getRow(int key) {
		final int result;
		final Object fence = ActiveCollector.acquireFastFence();
		try {
			result = this.base.getRow(key, this.mappingVersion);
			assertNotDiscarded();
			return result;
		} finally {
			ActiveCollector.releaseFastFence(fence);
		}
	}

	@Override
	public void fetchRow(final int[] point, final Supplier<IBitmap> result) {
		final Object fence = ActiveCollector.acquireFastFence();
		try {
			this.base.fetchRow(point, result, this.mappingVersion);
			// fetchRow writes into the supplied bitmap rather than returning a value, so on a
			// discarded version the exception comes after the bitmap has already been filled.
			assertNotDiscarded();
		} finally {
			ActiveCollector.releaseFastFence(fence);
		}
	}

	@Override
	public IWritableDictionary<?> getDictionary() {
		return this.base.getDictionary();
	}

	@Override
	public int[] getFieldPositions() {
		return this.base.getFieldPositions();
	}

	@Override
	public void squash(
			IInternalUniqueRecordIndexVersion versionBefore,
			Set<IInternalUniqueRecordIndexVersion> forcefullyDiscardedVersions) {
		// A null previous version gives a null previous mapping, which is passed straight to the
		// mapping's own squash.
		final ISquashableIntegerArrayVersion mappingVersionBefore = versionBefore == null ? null : versionBefore.getMapping();
		this.mappingVersion.squash(mappingVersionBefore, null);
	}

	@Override
	public void squashAllAfter() {
		this.mappingVersion.squashAllAfter();
	}

	@Override
	public String toString() {
		return "PRIV(" + this.epoch.toHumanString() + ")@" + this.hashCode();
	}

	@Override
	public void markAsDiscarded() {
		// Because the field is volatile, a reader on another thread that runs assertNotDiscarded
		// after this write sees true and throws.
		isDiscarded = true;
	}

	protected void assertNotDiscarded() {
		if (isDiscarded) {
			throw new DiscardedEpochException(getEpoch());
		}
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return this.base.getMemoryStatistic(this, blockIdsCollector);
	}

	@Override
	public UniqueRecordIndexVersion<B> rewrite(IEpoch newEpoch,
			IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
		// The mapping is rewritten first, then paired with the rewritten base under the new epoch;
		// the discarded flag is not copied, so the new version starts out readable.
		final ISquashableIntegerArrayVersion newMapping = rewriteContext.getRewrittenVersion(this.mappingVersion);

		return new UniqueRecordIndexVersion<>(newEpoch, rewriteContext.getRewrittenBase(this.base), newMapping);
	}

	@Override
	public void registerUnderlyingBases(Consumer<Object> baseConsumer) {
		// The base is registered directly, then the mapping version adds its own underlying bases,
		// so the consumer gets both.
		baseConsumer.accept(this.base);
		this.mappingVersion.registerUnderlyingBases(baseConsumer);
	}

}
