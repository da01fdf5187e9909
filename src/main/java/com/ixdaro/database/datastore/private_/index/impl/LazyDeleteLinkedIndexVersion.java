/*
 * Holds one epoch's view of a lazy-delete linked index: the shared base plus one version each of
 * its key mapping and linked index integer arrays. Both reads go through static helpers of the
 * base, each called between a fence acquire and release. Squashing, rewriting and base
 * registration are forwarded to both array versions, so the two stay paired. Memory statistics are
 * computed by the base for this version.
 */
package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IInternalIndexVersion;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.impl.IntegerArrayVersion;
import com.ixdaro.tech.mvcc.internal.impl.ABasedVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Version of a {@link MultiVersionLazyDeleteLinkedIndex}: the versions of its key mapping and of
 * its linked index at one epoch.
 */
public class LazyDeleteLinkedIndexVersion
		extends ABasedVersion<LazyDeleteLinkedIndexVersion, LazyDeleteLinkedIndexBase, LazyDeleteLinkedIndexTransaction>
		implements IInternalIndexVersion {

	/** Version of the key mapping. */
	protected final IntegerArrayVersion keyMappingVersion;

	/** Version of the linked index. */
	protected final IntegerArrayVersion linkedIndexVersion;

	/** {@code true} once the version has been discarded. */
	protected volatile boolean discarded;

	/**
	 * @param epoch the epoch of the version
	 * @param base the base of the index
	 * @param keyMappingVersion the version of the key mapping
	 * @param linkedIndexVersion the version of the linked index
	 */
	public LazyDeleteLinkedIndexVersion(
			final IEpoch epoch,
			final LazyDeleteLinkedIndexBase base,
			final IntegerArrayVersion keyMappingVersion,
			final IntegerArrayVersion linkedIndexVersion) {
		super(epoch, base);
		this.keyMappingVersion = keyMappingVersion;
		this.linkedIndexVersion = linkedIndexVersion;
	}

	@Override
	public IBitmap getValues(final int key) {
		// The fence is released in the finally block, so it is given back even when the read
		// throws.
		final Object fence = LazyDeleteLinkedIndexBase.acquireFence();
		try {
			return LazyDeleteLinkedIndexBase.getValues(this.linkedIndexVersion, this.keyMappingVersion, key);
		} finally {
			LazyDeleteLinkedIndexBase.releaseFence(fence);
		}
	}

	@Override
	public void fetchValues(final int key, final Supplier<IClearableBitmap> result) {
		final Object fence = LazyDeleteLinkedIndexBase.acquireFence();
		try {
			// Results go into the bitmap handed out by the supplier rather than into a returned
			// bitmap.
			LazyDeleteLinkedIndexBase.fetchValues(this.linkedIndexVersion, this.keyMappingVersion, key, result);
		} finally {
			LazyDeleteLinkedIndexBase.releaseFence(fence);
		}
	}

	@Override
	public void squash(final IInternalIndexVersion versionBefore, final Set<IInternalIndexVersion> versionsOnTheLeftToSquash) {
		// The previous version must be of this class; a null one (no earlier version) is passed as
		// null to both arrays, and the set of versions to squash is not forwarded.
		final LazyDeleteLinkedIndexVersion before = (LazyDeleteLinkedIndexVersion) versionBefore;
		this.keyMappingVersion.squash(before == null ? null : before.keyMappingVersion, null);
		this.linkedIndexVersion.squash(before == null ? null : before.linkedIndexVersion, null);
	}

	@Override
	public void squashAllAfter() {
		this.keyMappingVersion.squashAllAfter();
		this.linkedIndexVersion.squashAllAfter();
	}

	@Override
	public void markAsDiscarded() {
		// Volatile, so a discard made on one thread is seen by readers on others; the array
		// versions are left untouched here.
		this.discarded = true;
	}

	@Override
	public LazyDeleteLinkedIndexVersion rewrite(
			final IEpoch newEpoch,
			final IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
		// The context maps the old base and each old array version to its rewritten counterpart,
		// and the epoch is replaced by the new one.
		return new LazyDeleteLinkedIndexVersion(
				newEpoch,
				rewriteContext.getRewrittenBase(this.base),
				rewriteContext.getRewrittenVersion(this.keyMappingVersion),
				rewriteContext.getRewrittenVersion(this.linkedIndexVersion));
	}

	@Override
	public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
		// The version's own base is registered first, then whatever bases each array version
		// reports.
		baseConsumer.accept(this.base);
		this.keyMappingVersion.registerUnderlyingBases(baseConsumer);
		this.linkedIndexVersion.registerUnderlyingBases(baseConsumer);
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		// The collector is not used; the base builds the statistic from this version.
		return this.base.getMemoryStatistic(this);
	}

	@Override
	public String toString() {
		// The hash code tells apart versions that share an epoch.
		return "LDLIV(" + this.epoch.toHumanString() + ")@" + hashCode();
	}
}
